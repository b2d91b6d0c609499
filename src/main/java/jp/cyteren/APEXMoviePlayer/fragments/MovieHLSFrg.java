/*
 * Plays a list of HLS files in one VideoView as a single timeline, mapping seek-bar seconds to a
 * file index and an offset inside that file. onStart binds the VideoView to the shared HLSPlayer
 * and posts startPlayingMovie to the UI thread. initInnerProcess builds the MediaPlayer listeners
 * once, then seeks to mStartSec through setPlaySec, which picks the file from mSecList and either
 * seeks within it or loads a new source whose onPrepared runs setInitPos. On API 19 and lower,
 * buffering info events and a 200 ms PlayStateHandler poll decide when a forward or rewind has
 * settled and retry it in 10-second steps; on newer APIs onSeekComplete clears the seek state. The
 * seek flags, mPreSeekSec, mSeekSec, mInBuffering and mInfoBufferingEnd are shared by all of these
 * callbacks and must be reset together once a seek settles.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.Random;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.CastManager;
import jp.cyteren.APEXMoviePlayer.controller.HLSPlayer;
import jp.cyteren.APEXMoviePlayer.controller.StateManager;

/**
 * HLS再生フラグメント
 */
public class MovieHLSFrg extends MovieBaseFrg {

    static final String TAG = "MovieHLSFrg";

    // プレイヤー
    private HLSPlayer mHLSPlayer;

    // プレーヤ状態監視ハンドラ
    private PlayStateHandler mPlayStateHandler;

    // ビデオ再生用ビューオブジェクト
    private VideoView mVideoView;
    // ファースト・プレイ初期化フラグ
    private boolean mInnerProcessInitialized = false;
    // 準備完了リスナ
    private MediaPlayer.OnPreparedListener mMediaPlayerPrepLis;
    // 終了リスナ
    private MediaPlayer.OnCompletionListener mMediaPlayerCompLis;
    // インフォリスナ
    private MediaPlayer.OnInfoListener mMediaPlayerInfoLis;
    // シークリスナ
    private MediaPlayer.OnSeekCompleteListener mMediaPlayerSeekLis;

    // シーク-早送り
    private boolean mSeekForward = false;
    // シーク-早戻し
    private boolean mSeekRewind = false;
    // バッファリング検出フラグ
    private boolean mInBuffering = false;
    // バッファリング終了フラグ
    private boolean mInfoBufferingEnd = false;

    // シーク前の秒数
    private int mPreSeekSec = 0;
    // シーク時の秒数
    private int mSeekSec = 0;

    // 再生開始待ちループ処理
    private Runnable mLoopRunnable;

    /**
     * Takes the HLSPlayer singleton as both the base-class mPlayer and the typed mHLSPlayer, so
     * base-class code and this class drive the same player instance.
     */
    public MovieHLSFrg() {
        super();
        mPlayer = HLSPlayer.getInstance();
        mHLSPlayer = (HLSPlayer)mPlayer;
        Log.d(TAG, "[MovieHLSFrg] mHLSPlayer.isPrepared() ... " + mHLSPlayer.isPrepared());
    }

    /**
     * Teardown order: drop the poll's pending messages so it stops reposting, stop and null the
     * VideoView, then clear the player's view reference. A null mVideoView also makes the
     * listeners release any MediaPlayer they later receive and ends the start-wait loop in
     * setInitPos; it lets a later onStart bind a fresh view.
     */
    @Override
    public void free() {
        super.free();
        Log.d(TAG, "[free] start");

        if (mPlayStateHandler != null) {
            mPlayStateHandler.removeMessages(0);
            mPlayStateHandler = null;
        }
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        if (mHLSPlayer != null) {
            mHLSPlayer.clearVideoPlayer();
        }
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
            // Dropping the view here means the next visible onStart rebinds the player and
            // restarts playback from scratch.
            free();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();

            // 非表示時の対応
            if (isHidden()) return;

            // Already bound: repeated onStart calls must not rebind the player or start a second
            // playback; free() clears this to allow a rebind.
            if (mVideoView != null) return;
            mVideoView = (VideoView) mRootView.findViewById(R.id.videoView);

            // The player is marked not prepared until onPrepared, setInitPos or the info and poll
            // paths mark it ready again.
            mHLSPlayer.setHLSPlayer(mVideoView);
            mHLSPlayer.setPrepared(false);

            // In recording mode the seek bar and progress bar span mLimit instead of mTotalTime;
            // setPlaySec compares against this same max to detect the end.
            int totalTime = mTotalTime;
            // 録画モード時はlimitをSeekBarレンジにする
            if (mRecMode) totalTime = mLimit;
            mSeekBar.setMax(totalTime);
            mProgressBar.setMax(totalTime);

            mTotalTimeView.setText(getTimeText(totalTime));

            // The thread only posts back to the UI thread, so startPlayingMovie runs after onStart
            // has returned rather than inside it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mParent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startPlayingMovie();
                        }
                    });
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // mParent is assigned before super.onAttach, then the activity's mMovieHLSFrg field is
            // pointed at this instance.
            mParent = (MainActivity) activity;
            super.onAttach(activity);
            mParent.mMovieHLSFrg = this;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            Log.d(TAG, "[onDestroy]");
            // Clearing mLoopRunnable makes any running start-wait loop in setInitPos exit at its
            // next check, since it no longer equals that loop's runnable.
            mLoopRunnable = null;
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void restore() {
        super.restore();
    }

    @Override
    protected void setPlaying(boolean playing) {
        super.setPlaying(playing);
    }

    /**
     * プレイヤーを初期化する
     */
    @Override
    protected  void initInnerProcess() {

        // Builds the prepared, info, completion and seek listeners, starts the poll on older APIs,
        // then seeks to mStartSec. The return-to-start paths in onInfo clear
        // mInnerProcessInitialized and call this again, which replaces every listener and so
        // resets their private counters.
        Log.d(TAG, "[initInnerProcess] start");

        // Seeking is allowed right away outside recording mode; in recording mode it waits until
        // the starting point is known or a seek settles.
        if (!mRecMode) mSeekable = true;

        // Set only after everything below has run, so listeners and the poll are built once per
        // initialization; mSeekable above is still set on every call.
        if (mInnerProcessInitialized) return;

        // OSバージョン確認　API <= 19(KITKAT)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // The polling handler exists only on API 19 and lower. On newer versions
            // onSeekComplete clears the seek flags directly instead.
            // A restart stops the poll it replaces.
            if (mPlayStateHandler != null) mPlayStateHandler.removeMessages(0);
            // The handler uses the looper of the calling thread; the first message is sent
            // immediately and each tick reposts itself.
            mPlayStateHandler = new PlayStateHandler();
            mPlayStateHandler.sendEmptyMessage(0);
        }


        // prepareリスナ
        mMediaPlayerPrepLis = new MediaPlayer.OnPreparedListener() {
            // Distinguishes the first file prepared by this listener from later files; it resets
            // only when initInnerProcess builds a new listener.
            boolean isInitialized = false;

            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    Log.d(TAG, "[onPrepared] start");
                    // Castプレイング中は処理しない
                    if (CastManager.isConnectedCast()) return;

                    // Once the end is reached, the first file reloaded by setPlaySec or left by
                    // onCompletion is not positioned or started here.
                    if (mReachEnd) return;
                    // The view was released by free(), so the prepared MediaPlayer is detached,
                    // stopped and released instead of being used.
                    if (mVideoView == null) {
                        if (mp != null) {
                            // プレーヤオブジェクトが存在していれば解放する
                            mp.setDisplay(null);
                            mp.stop();
                            mp.release();
                            Log.d(TAG, "[onPrepared] mp.setDisplay(null)");
                        }
                        return;
                    }

                    // 初回のみシークフラグ初期化
                    if (!isInitialized) {
                        mSeekForward = false;
                        mSeekRewind = false;
                        mInBuffering = false;
                    }

                    Log.d(TAG, String.format("[onPrepared] (mOffset, mCurrentSec, mStartingPoint) ... (%s, %s, %s)", mOffset, mCurrentSec, mStartingPoint));

                    // 動画ファイル秒数の設定
                    Log.d(TAG, "[onPrepared] mCurrentFileSec:" + mCurrentFileSec);

                    // MediaPlayerの追加設定
                    mp.setOnSeekCompleteListener(mMediaPlayerSeekLis);
                    mp.setOnInfoListener(mMediaPlayerInfoLis);

                    // For later files the player is marked not prepared so setInitPos controls
                    // when it becomes prepared again.
                    if (isInitialized) {
                        // 2ファイル目以降の再生時
                        mHLSPlayer.setPrepared(false);
                    } else {
                        // 1ファイル目の再生時
                        isInitialized = true;
                    }

                    // setInitPos chooses between seeking directly and starting playback, then
                    // waiting for the position to move.
                    setInitPos();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // infoリスナ
        mMediaPlayerInfoLis = new MediaPlayer.OnInfoListener() {
            // Listener-private state: setStartingPoint makes the recording start time be read
            // once, loopCnt counts retries within one seek, and playState holds the state saved at
            // the first retry so it can be restored once the seek settles.
            boolean setStartingPoint = false;
            int loopCnt = 0;
            StateManager.PlayState playState = StateManager.PlayState.NONE;

            @Override
            public boolean onInfo(final MediaPlayer mp, int what, int extra) {
                try {
                    // On newer APIs every info event is consumed without action; onSeekComplete
                    // handles settling there.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                        return true;

                    if (mVideoView == null) {
                        if (mp != null) {
                            // プレーヤオブジェクトが存在していれば解放する
                            mp.setDisplay(null);
                            mp.stop();
                            mp.release();
                            Log.d(TAG, "[OnInfoListener.onInfo()] mp.setDisplay(null)");
                        }
                        return false;
                    }

                    // Buffering start only raises the flag; all decisions are made when buffering
                    // ends.
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        // ローディング業アニメーション始まり
                        Log.d(TAG, "[OnInfoListener.onInfo()] *** what == " + MediaPlayer.MEDIA_INFO_BUFFERING_START + " ***");
                        mInBuffering = true;
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        // ローディング業アニメーション終わり
                        Log.d(TAG, "[OnInfoListener.onInfo()] *** what == " + MediaPlayer.MEDIA_INFO_BUFFERING_END + " ***");
                        Log.d(TAG, "[onInfo] mInBuffering ... " + mInBuffering);
                        // Tells the poll handler that an end event arrived, which stops its
                        // position-compare and delay checks for this round.
                        mInfoBufferingEnd = true;
                        // Acts only if buffering was seen to start, either from BUFFERING_START or
                        // from onSeekComplete on older APIs.
                        if (mInBuffering) {
                            if (mVideoView == null) {
                                if (mp != null) {
                                    // プレーヤオブジェクトが存在していれば解放する
                                    mp.setDisplay(null);
                                    mp.stop();
                                    mp.release();
                                    Log.d(TAG, "[onInfo] mp.setDisplay(null)");
                                }
                                return false;
                            }
                            // Playback pauses while the buffered position is judged; the settle
                            // path below calls restore().
                            synchronized (mVideoView) {
                                if (mVideoView.isPlaying()) {
                                    Log.d(TAG, "[onInfo] mVideoView.pause()");
                                    mVideoView.pause();
                                }
                            }

                            // loopCnt is 0 at the start of each round, so the play state is
                            // captured once, before any retry.
                            if (loopCnt == 0) playState = mStateManager.getPlayState();
                            loopCnt ++;
                            int tmp = getPlaySec();

                            Log.d(TAG, "[onInfo] tmp:" + tmp);
                            Log.d(TAG, "[onInfo] mPreSeekSec + mOffset = " + (mPreSeekSec + mOffset));

                            if (mSeekForward) {
                                Log.d(TAG, "[onInfo] mPreSeekSec:" + mPreSeekSec);
                                Log.d(TAG, "[onInfo] setPlaySec(+) ... loopCnt:" + loopCnt);
                                Log.d(TAG, "[onInfo] mSeekSec:" + mSeekSec);
                                Log.d(TAG, "[onInfo] mCurrentSec:" + mCurrentSec);
                                // The forward seek has not gone past the pre-seek point (the
                                // player second minus one is still at or below it), so the seek is
                                // retried further ahead. With mPreSeekSec 30, the first retry
                                // (loopCnt 1) targets 30 + 2 * 10 = 50, the second 60.
                                if ((tmp - 1) <= mPreSeekSec) {
                                    // The retry runs on the UI thread and reads loopCnt when it
                                    // runs; returning here skips the settle code, so the flags
                                    // stay set and the next buffering end counts another round.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mParent.runOnUiThread(new Runnable() {
                                                @Override
                                                public synchronized void run() {
                                                    Log.d(TAG, "[onInfo] mPreSeekSec:" + mPreSeekSec);
                                                    // mSeekSec 0 means setPlaySec last targeted second
                                                    // 0, so instead of stepping forward, the whole
                                                    // player is reset to the start and initInnerProcess
                                                    // is rerun, ending in setPlaySec(0).
                                                    if (mSeekSec != 0) {
                                                        Log.d(TAG, "[onInfo] run() ... loopCnt:" + loopCnt);
                                                        Log.d(TAG, "[onInfo] run() ... mPreSeekSec:" + mPreSeekSec);

                                                        mInBuffering = false;
                                                        setPlaySec(mPreSeekSec + ((loopCnt + 1) * 10));
                                                    } else {
                                                        // 先頭へ戻る
                                                        mSeekForward = false;
                                                        setStartingPoint = false;
                                                        mInBuffering = false;
                                                        mHLSPlayer.clearVideoPlayer();
                                                        mHLSPlayer.setHLSPlayer(mVideoView);
                                                        mHLSPlayer.setCurrentPosition(0);
                                                        mVideoView.stopPlayback();
                                                        Log.d(TAG, "[onInfo] setHLSPlayer(+)");
                                                        mCurrentSec = 0;
                                                        mStartSec = 0;
                                                        mSeekBar.setProgress(mCurrentSec);
                                                        mCurrentTimeView.setText(getTimeText(mCurrentSec));
                                                        // Clearing the flag lets initInnerProcess rebuild
                                                        // the listeners and poll instead of returning early.
                                                        mInnerProcessInitialized = false;
                                                        initInnerProcess();
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                    return true;
                                }
                            } else if (mSeekRewind) {
                                Log.d(TAG, "[onInfo] mPreSeekSec:" + mPreSeekSec);
                                Log.d(TAG, "[onInfo] setPlaySec(-) ... loopCnt:" + loopCnt);
                                // The pre-seek point is already at or before the timeline start,
                                // so there is nothing to rewind to; position 0 is accepted and the
                                // code falls through to settle.
                                if ((mPreSeekSec + mOffset) <= 0) {
                                    tmp = 0;
                                } else if (mPreSeekSec <= tmp) {
                                    // 0秒前でない場合
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mParent.runOnUiThread(new Runnable() {
                                                @Override
                                                public synchronized void run() {
                                                    Log.d(TAG, "[onInfo] mPreSeekSec:" + mPreSeekSec);
                                                    if ((mPreSeekSec - (loopCnt * 10)) >= 0) {
                                                        mInBuffering = false;
                                                        setPlaySec(mPreSeekSec - (loopCnt * 10));
                                                    } else {
                                                        // 先頭に戻る
                                                        mSeekRewind = false;
                                                        setStartingPoint = false;
                                                        mInBuffering = false;
                                                        mHLSPlayer.clearVideoPlayer();
                                                        mHLSPlayer.setHLSPlayer(mVideoView);
                                                        mHLSPlayer.setCurrentPosition(0);
                                                        mVideoView.stopPlayback();
                                                        Log.d(TAG, "[onInfo] setHLSPlayer(-)");
                                                        mCurrentSec = 0;
                                                        mStartSec = 0;
                                                        mSeekBar.setProgress(mCurrentSec);
                                                        mCurrentTimeView.setText(getTimeText(mCurrentSec));
                                                        mInnerProcessInitialized = false;
                                                        initInnerProcess();
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                    return true;
                                }
                            } else if (!setStartingPoint) {
                                if (mRecMode) {
                                    // 録画モードは開始時間をはじめに設定
                                    mStartingPoint = tmp;
                                    mCurrentTimeView.setText(getTimeText(mStartingPoint));
                                    Log.d(TAG, "[onInfo] mStartingPoint:" + mStartingPoint);
                                    mSeekable = true;
                                }
                                setStartingPoint = true;
                            }
                            // Settle path: reapply the state saved at the start of this round,
                            // show the controls and take the player's second as current.
                            mStateManager.setState(playState, StateManager.CtrlView.VISIBLE);
                            Log.d(TAG, "[onInfo] restore()");
                            restore();
                            Log.d(TAG, "[onInfo] mCurrentSec:" + mCurrentSec);
                            mCurrentSec = tmp;
                            Log.d(TAG, "[onInfo] mCurrentSec:" + mCurrentSec);

                            // While casting, the curtain that hides the local view stays up.
                            if (!CastManager.isConnectedCast()) mDropCurtain.setVisibility(View.GONE);

                            // All seek state is reset together; leaving any flag set would make
                            // the poll or the next buffering end treat playback as a seek still in
                            // progress.
                            mSeekForward = false;
                            mSeekRewind = false;
                            mInBuffering = false;
                            mInfoBufferingEnd = false;
                            loopCnt = 0;
                            mPreSeekSec = 0;
                            // Marking the player seek-complete and prepared lets the poll hide the
                            // loading bar on its next tick.
                            mHLSPlayer.setSeekComplete(true);
                            Log.d(TAG, "[onInfo] mHLSPlayer.setPrepared(true)");
                            mHLSPlayer.setPrepared(true);
                            playState = StateManager.PlayState.NONE;

                            Log.d(TAG, "[onInfo] end");
                            // Negative seconds are shown as 0 on the seek bar; the time text uses
                            // the raw value.
                            mSeekBar.setProgress((mCurrentSec >= 0) ? mCurrentSec : 0);
                            mCurrentTimeView.setText(getTimeText(mCurrentSec));
                            // Seek可能
                            setCtrlEnabled(true);
                        }
                    } else {
                        Log.d(TAG, "[OnInfoListener.onInfo()] --- what == " + what + " ---");
                    }
                    // True marks the event as handled; false is returned after an exception or
                    // when the player was released.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        // 終了リスナ
        mMediaPlayerCompLis = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    Log.d(TAG, "[onCompletion]");

                    // After the end is reached, completion events cause no further action.
                    if (mReachEnd) return;

                    // The next file starts from its own beginning.
                    mCurrentFileSec = 0;

                    // More files remain: advance the index and load it, and its onPrepared
                    // positions and starts it. On the last file, the state is paused, the index
                    // rewound and mReachEnd set, without reloading a source.
                    if (mVideoIndex < mNameList.size() - 1) {
                        // 次のビデオファイル再生
                        mVideoIndex ++;
                        mStateManager.setState(StateManager.PlayState.PLAYING, StateManager.CtrlView.NONE);
                        setVideoSource(mVideoIndex);
                    } else {
                        // 終了
                        mStateManager.setState(StateManager.PlayState.PAUSE, StateManager.CtrlView.VISIBLE);
                        mVideoIndex = 0;
                        mHLSPlayer.setPrepared(false);
                        mReachEnd = true;
                        Log.d(TAG, "[onCompletion] ReachEnd");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // シークリスナ
        mMediaPlayerSeekLis = new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public synchronized void onSeekComplete(MediaPlayer mp) {
                try {

                    Log.d(TAG, "[onSeekComplete]");

                    // On newer APIs a finished seek counts as settled: every seek flag is cleared,
                    // the loading bar and curtain are hidden, except that the curtain stays up
                    // while casting, and seeking is re-enabled.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        Log.d(TAG, "[onSeekComplete] mLoadingBar.setVisibility(View.GONE)");
                        mSeekForward = false;
                        mSeekRewind = false;
                        mInBuffering = false;
                        mInfoBufferingEnd = false;
                        if (!CastManager.isConnectedCast()) mDropCurtain.setVisibility(View.GONE);
                        mLoadingBar.setVisibility(View.GONE);
                        mSeekable = true;
                        return;
                    }

                    Log.d(TAG, "[onSeekComplete] mInBuffering ... " + mInBuffering);
                    Log.d(TAG, "[onSeekComplete] mHLSPlayer.isPrepared() ... " + mHLSPlayer.isPrepared());

                    // On older APIs, a seek on a prepared player opens a buffering watch:
                    // mInBuffering with mInfoBufferingEnd false lets the poll compare positions,
                    // and onInfo's buffering end can settle it. Playback is started so the
                    // position can move.
                    if (mHLSPlayer.isPrepared()) {
                        mInBuffering = true;
                        mInfoBufferingEnd = false;
                        mLoadingBar.setVisibility(View.VISIBLE);
                        mDropCurtain.setVisibility(View.VISIBLE);
                        synchronized (mVideoView) {
                            Log.d(TAG, "[onSeekComplete] mVideoView.isPlaying() ... " + mVideoView.isPlaying());
                            if (!mVideoView.isPlaying()) {
                                mVideoView.start();
                            }
                            Log.d(TAG, "[onSeekComplete] mVideoView.isPlaying() ... " + mVideoView.isPlaying());
                        }
                    } else {
                        Log.d(TAG, "[onSeekComplete] mVideoView.isPlaying() ... " + mHLSPlayer.isPrepared());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The initial seek picks the file for mStartSec and loads it, which leads to onPrepared
        // and setInitPos.
        mStateManager.setState(StateManager.PlayState.PLAYING, StateManager.CtrlView.NONE);
        setPlaySec(mStartSec);
        mInnerProcessInitialized = true;
    }

    /**
     * 動画再生初期設定を行う
     */
    private void setInitPos() {
        // Positions a freshly prepared file at mCurrentFileSec. At timeline start with no offset,
        // or when the player already reports a position, it seeks directly; otherwise it starts
        // playback and a background loop waits until the VideoView position leaves 0 before
        // seeking, as a seek before playback has begun is not relied on.
        int playerPos = mHLSPlayer.getCurrentPosition();
        Log.d(TAG, "[setInitPos] playerPos:" + playerPos);

        // OffsetまたはPos0以外で再生
        if ((mOffset == 0 && mCurrentSec == 0) || playerPos != 0) {
            // 開始位置にシークバーノブを移動
            Log.d(TAG, "[setInitPos] setCurrentPosition(mCurrentFileSec):" + mCurrentFileSec);
            mHLSPlayer.setCurrentPosition(mCurrentFileSec);
            Log.d(TAG, "[setInitPos] mHLSPlayer.setPrepared(true)");
            mHLSPlayer.setPrepared(true);
            // Newer APIs have no info-driven settle, so the seek state is reset and marked
            // complete here; onSeekComplete later hides the curtain.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                mInBuffering = false;
                mInfoBufferingEnd = false;
                mDropCurtain.setVisibility(View.VISIBLE);
                mHLSPlayer.setSeekComplete(true);
            }
            // While casting, local playback is kept in the paused state.
            if (CastManager.isConnectedCast()) mStateManager.setState(StateManager.PlayState.PAUSE, StateManager.CtrlView.NONE);
            restore();
        } else {
            mDropCurtain.setVisibility(View.VISIBLE);
            // The state saved here is reapplied after the wait loop, so changes made by setPlaying
            // in between do not stick.
            final StateManager.PlayState playState = mStateManager.getPlayState();

            setPlaying(true);
            if (mVideoView == null) return;
            synchronized (mVideoView) {
                if (!mVideoView.isPlaying()) {
                    Log.d(TAG, "[setInitPos] mVideoView.start()");
                    mVideoView.start();
                }
            }
            // The chronometer is stopped and the loading bar shown while playback is not yet
            // confirmed.
            mChronometer.stop();
            mLoadingBar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The random number only tags log lines so each loop's start and end can
                        // be paired.
                        Random random = new Random();
                        int num = random.nextInt(100000);
                        Log.d(TAG, "[setInitPos] run() start : " + num);

                        int loopCnt = 0;
                        // The loop gives up after 101 half-second rounds, about 50 seconds,
                        // without running the UI step, so the file is never positioned.
                        int maxLoop = 100;
                        // Registers this loop as the current one; a later setInitPos overwrites
                        // it, and the older loop exits at the identity check.
                        mLoopRunnable = this;

                        while (true) {
                            // 最大回数を超えた場合は終了
                            if (loopCnt > maxLoop) return;
                            if (mParent == null) return;
                            if (mLoopRunnable != this) {
                                Log.d(TAG, "[setInitPos] other thread started!");
                                return;
                            }
                            if (mVideoView == null) return;
                            // Locks the same VideoView object that the UI-thread code locks, so
                            // the start call and position check from this thread are serialized
                            // with theirs.
                            synchronized (mVideoView) {
                                if (!mVideoView.isPlaying()) {
                                    Log.d(TAG, "[setInitPos] mVideoView.start()");
                                    mVideoView.start();
                                }
                                // A non-zero position means playback has really begun, so the loop
                                // ends and the seek can be made.
                                if (mVideoView.getCurrentPosition() != 0) {
                                    Log.d(TAG, "[setInitPos] mVideoView.getCurrentPosition():" + mVideoView.getCurrentPosition());
                                    break;
                                }
                            }
                            // 0.5秒周期でVideoViewの再生状態をチェック
                            Thread.sleep(500);
                            loopCnt ++;
                            Log.d(TAG, "[setInitPos](" + this + ") loopCnt:" + loopCnt);
                        }
                        // On the UI thread: playing is switched off and back on around the seek,
                        // the player is marked prepared and moved to the file offset, the saved
                        // state is reapplied, and mTotalTime is read from the player.
                        mParent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    setPlaying(false);

                                    Log.d(TAG, "[setInitPos] mHLSPlayer.setPrepared(true)");
                                    mHLSPlayer.setPrepared(true);
                                    // 開始位置にシークバーノブを移動
                                    Log.d(TAG, "[setInitPos] setCurrentPosition(mCurrentFileSec):" + mCurrentFileSec);
                                    mHLSPlayer.setCurrentPosition(mCurrentFileSec);
                                    Log.d(TAG, "[setInitPos] getPlaySec():" + getPlaySec());
                                    setPlaying(true);
                                    mStateManager.setState(playState, StateManager.CtrlView.NONE);
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                        mInBuffering = false;
                                        mInfoBufferingEnd = false;
                                        mDropCurtain.setVisibility(View.VISIBLE);
                                        mHLSPlayer.setSeekComplete(true);
                                    }
                                    if (CastManager.isConnectedCast()) mStateManager.setState(StateManager.PlayState.PAUSE, StateManager.CtrlView.NONE);
                                    restore();

                                    mTotalTime = mHLSPlayer.getTotalTime();
                                    Log.d(TAG, "[setInitPos] run() end : " + num);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        // Any exception is logged and the loop ends without the UI step.
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * 早送り処理
     */
    @Override
    protected void forward() {
        // The flag and mPreSeekSec are set before super.forward() so they are in place for any
        // seek it starts; onInfo and the poll measure retries from mPreSeekSec.
        mSeekForward = true;
        mPreSeekSec = mCurrentSec;
        Log.d(TAG, "[forward] mPreSeekSec : " + mPreSeekSec);
        super.forward();
    }

    /**
     * 早戻し処理
     */
    @Override
    protected void rewind() {
        // Same as forward(): the direction and pre-seek second must be recorded before the base
        // class runs.
        mSeekRewind = true;
        mPreSeekSec = mCurrentSec;
        super.rewind();
    }

    /***
     * プログレスバーの設定を行う
     *
     * @param sec
     */
    @Override
    protected synchronized void setPlaySec(int sec) {
        // Maps a timeline second to a file index and an in-file offset. Negative input is clamped
        // to 0. Past the end of the seek range it rewinds to the first file paused; otherwise it
        // seeks within the current file or loads another. The method is synchronized on the
        // fragment, so the poll and UI-thread callers do not run it at the same time.
        super.preSetPlaySec();
        super.setPlaySec(sec);
        int newSec = sec;
        if (newSec < 0) newSec = 0;
        mCurrentSec = newSec;

        Log.d(TAG, "[setPlaySec] mCurrentSec ... "  + mCurrentSec);

        // The end test uses the second before mOffset is added, plus mStartingPoint; with max 100
        // and mStartingPoint 20, any second from 80 on counts as the end.
        if (mSeekBar.getMax() <= mCurrentSec + mStartingPoint) {

            // Only outside recording mode is the player position reset to 0 here.
            if (!mRecMode) {
                Log.d(TAG, "[setPlaySec] mHLSPlayer.setCurrentPosition(0)");
                mHLSPlayer.setCurrentPosition(0);
            }
            mSeekForward = false;
            mSeekRewind = false;
            mInBuffering = false;
            setPlaying(true);
            mVideoIndex = 0;
            mCurrentSec = 0;
            mCurrentFileSec = 0;
            mStateManager.setState(StateManager.PlayState.PAUSE, StateManager.CtrlView.VISIBLE);

            // The first file is reloaded and the view paused; mReachEnd makes its onPrepared
            // return early, so it stays paused.
            setVideoSource(mVideoIndex);
            mLoadingBar.setVisibility(View.GONE);
            mDropCurtain.setVisibility(View.VISIBLE);
            synchronized (mVideoView) {
                mVideoView.pause();
            }
            mReachEnd = true;
            Log.d(TAG, "[setPlaySec] " + mSeekBar.getMax() + " <= " + mCurrentSec + " + " + mStartingPoint);
            Log.d(TAG, "[setPlaySec] mOffset:" + mOffset);
            Log.d(TAG, "[setPlaySec] ReachEnd");
        } else {
            // mSeekSec keeps the target, plus mOffset in recording mode; 0 makes onInfo restart
            // from the beginning and disables the poll's delay retries.
            mSeekSec = mCurrentSec;
            if (mRecMode) mSeekSec += mOffset;
            if (mRecMode) newSec += mOffset;
            // Seek可能
            setCtrlEnabled(true);
            int idx = 0;
            int tmp = 0;
            mCurrentFileSec = newSec;

            // 次に再生すべきインデックスの算出
            for (Integer s : mSecList) {
                tmp += s;
                if (newSec < tmp) {
                    break;
                }
                mCurrentFileSec -= s;
                idx ++;
            }

            // 最後の動画以外を再生した場合
            if (idx < mNameList.size()) {

                Log.d(TAG, "[setPlaySec] mVideoIndex : " + mVideoIndex);
                Log.d(TAG, "[setPlaySec] idx : " + idx);
                Log.d(TAG, "[setPlaySec] mHLSPlayer.isPlayable() : " + mHLSPlayer.isPlayable());

                // Same file and the player is playable: seek in place. Otherwise the new source is
                // loaded, and onPrepared through setInitPos applies mCurrentFileSec.
                if (mVideoIndex == idx && mHLSPlayer.isPlayable()) {
                    mHLSPlayer.setCurrentPosition(mCurrentFileSec);
                } else {
                    mVideoIndex = idx;
                    setVideoSource(mVideoIndex);
                }
            } else {
                // 最後まで再生できた場合
                setPlaying(true);
                mVideoIndex = 0;
                setVideoSource(mVideoIndex);
                mReachEnd = true;
            }
        }
    }

    /**
     * 画面表示切り替え
     */
    @Override
    protected void changeRatio() {
        // Toggles between fill and fit. With a 1920x1080 area and 640x480 video, xscale is 3.0 and
        // yscale 2.25: magnified uses 3.0, giving 1920x1440 (overflowing the height), while fit
        // uses 2.25, giving 1440x1080.
        super.changeRatio();

        mMagnification = !mMagnification;

        final int videoWidth = mHLSPlayer.getVideoWidth();
        final int videoHeight = mHLSPlayer.getVideoHeight();
        float xscale = (float)mMovieAreaLyaout.getWidth() / videoWidth;
        float yscale = (float)mMovieAreaLyaout.getHeight() / videoHeight;
        if (mMagnification) {
            // 拡大
            xscale = (xscale < yscale) ? yscale : xscale;
            yscale = xscale;
            mVideoView.setLayoutParams(
                    new RelativeLayout.LayoutParams((int) (videoWidth * xscale), (int) (videoHeight * yscale)));
        } else {
            // 縮小
            yscale = xscale = (xscale < yscale) ? xscale : yscale;
            mVideoView.setLayoutParams(
                    new RelativeLayout.LayoutParams((int) (videoWidth * xscale), (int) (videoHeight * yscale)));
        }
    }

    /**
     * 再生するファイルを設定する
     *
     * @param idx
     */
    private void setVideoSource(int idx) {
        // ビデオを再生
        if (mNameList.size() <= idx) return;
        // An index past the list is ignored and leaves the current source playing.
        String path = mNameList.get(idx);
        try {
            if (mVideoView == null) return;
            synchronized (mVideoView) {
                // Paths not ending in .m3u8 get "&ext=.m3u8" appended, so the string passed to the
                // view always ends in .m3u8.
                if (!path.endsWith(".m3u8")) {
                    path += "&ext=.m3u8";
                }
                mVideoView.setVideoPath(path);
                // Listeners are reattached on every load, and the player is rebound and marked not
                // prepared until the new file's onPrepared path marks it ready.
                mVideoView.setOnPreparedListener(mMediaPlayerPrepLis);
                mVideoView.setOnCompletionListener(mMediaPlayerCompLis);
                mHLSPlayer.setHLSPlayer(mVideoView);
                mHLSPlayer.setPrepared(false);
            }
        } catch (IllegalArgumentException e) {
            // A failed load is logged; the previous source and listeners remain.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void pauseInnerProcess() {
    }


    /**
     * プレーヤ状態監視クラス
     */
    private class PlayStateHandler extends Handler {
        /**
         * lastPos and setLastPos form a two-tick check: the first buffering tick records the
         * position, and a later tick showing a different position means playback is moving again,
         * so the seek is settled.
         */
        private int lastPos = 0;
        private boolean setLastPos = false;
        // 早送り・早戻しの待機回数上限
        private static final int DELAY_MAX = 15;
        /**
         * Counts consecutive ticks in which a forward or rewind is stuck buffering; at DELAY_MAX,
         * about 3 seconds of 200 ms ticks, the seek steps 10 more seconds.
         */
        private int delayCount = 0;

        @Override
        public void handleMessage(Message msg) {
            try {
                // The watch applies only while buffering with no info buffering-end seen, since
                // onInfo settles the rounds that do get one.
                if (mInBuffering && !mInfoBufferingEnd) {
                    // バッファリング中
                    if (!setLastPos) {
                        setLastPos = true;
                        lastPos = mVideoView.getCurrentPosition();
                    } else if (lastPos != mVideoView.getCurrentPosition()) {
                        setLastPos = false;
                        mInBuffering = false;
                        mSeekForward = false;
                        mSeekRewind = false;
                        mHLSPlayer.setSeekComplete(true);
                        mHLSPlayer.setPrepared(true);
                        if (!CastManager.isConnectedCast()) mDropCurtain.setVisibility(View.GONE);
                        Log.d(TAG, "[handleMessage] restore()");
                        restore();
                    }
                } else {
                    // バッファリング中でない
                    setLastPos = false;
                }

                // Once the player is prepared and not buffering, the loading bar is hidden and
                // controls enabled; while casting the bar is left alone.
                if (mLoadingBar.getVisibility() == View.VISIBLE && mHLSPlayer.isPrepared() && !mInBuffering
                        && !CastManager.isConnectedCast()) {
                    // プレイヤーの準備完了
                    Log.d(TAG, "[handleMessage] mLoadingBar.setVisibility(View.GONE)");
                    mLoadingBar.setVisibility(View.GONE);
                    mSeekable = true;
                    setCtrlEnabled(true);
                }

                // A seek to second 0 or a seek after the end never takes this step. With
                // mCurrentSec 40, a stuck forward jumps to 50 and a stuck rewind to 30.
                if ((mSeekForward || mSeekRewind) && mInBuffering && !mInfoBufferingEnd && !mReachEnd && mSeekSec != 0) {
                    delayCount ++;
                    Log.d(TAG, "[handleMessage] delay! count:" + delayCount);
                    if (DELAY_MAX <= delayCount) {
                        Log.d(TAG, "[handleMessage] mPreSeekSec : " + mPreSeekSec);
                        Log.d(TAG, "[handleMessage] mCurrentSec : " + mCurrentSec);
                        mInBuffering = false;
                        delayCount = 0;
                        if (mSeekForward) setPlaySec(mCurrentSec + 10);
                        else setPlaySec(mCurrentSec - 10);
                    }
                } else if (delayCount != 0) {
                    delayCount = 0;
                }

                super.handleMessage(msg);
                // The handler reposts itself every 200 ms indefinitely. Only removeMessages(0), in
                // free() or when initInnerProcess replaces the handler, stops the polling.
                sendEmptyMessageDelayed(0, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
