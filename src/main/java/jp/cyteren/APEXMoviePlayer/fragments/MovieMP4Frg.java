/*
 * Plays a list of MP4 files one after another as a single continuous timeline, drawing each file
 * on a SurfaceView through its own MediaPlayer. onStart shows the surface and starts playback once
 * the surface has been created. initInnerProcess builds a 200 ms polling handler and the four
 * player listeners. setPlaySec maps a timeline second to a file index and an offset inside that
 * file, and setVideoSource creates a new MediaPlayer for that file and prepares it asynchronously.
 * onPrepared seeks to the in-file offset, marks the shared VideoPlayer singleton as prepared and
 * starts or resumes play, and onCompletion moves on to the next file or marks the end; that
 * prepared flag is the state that gates setPlaying and the loading bar.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AppConf;
import jp.cyteren.APEXMoviePlayer.controller.CastManager;
import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.controller.StateManager;
import jp.cyteren.APEXMoviePlayer.controller.VideoPlayer;
import jp.cyteren.Lib.Const;

/**
 * MP4動画再生を制御するFragment
 */
public class MovieMP4Frg extends MovieBaseFrg {

    static final String TAG = "MovieMP4Frg";

    /**
     * Video総合制御
     */
    private VideoPlayer mVideoPlayer;

    /**
     * 動画再生
     */
    private MediaPlayer mMediaPlayer;

    // Surface
    private SurfaceView mSurfaceView;
    /**
     * Null until onStart runs; setVideoSource returns early while it is null, so no file can be
     * prepared before the surface view is set up.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * Created in initInnerProcess; free removes its pending messages and drops it, which is what
     * stops its self-rescheduling loop.
     */
    private PlayStateHandler mPlayStateHandler;

    /**
     * The four listeners are built once in initInnerProcess and attached to every new MediaPlayer
     * in setVideoSource, so state held inside them, such as isInitialized in the prepared
     * listener, survives switching files.
     */
    private MediaPlayer.OnBufferingUpdateListener mMediaPlayerBuffLis;
    private MediaPlayer.OnPreparedListener mMediaPlayerPrepLis;
    private MediaPlayer.OnInfoListener mMediaPlayerInfoLis;
    private MediaPlayer.OnCompletionListener mMediaPlayerCompLis;

    // ユーザーがアプリを離れたかどうかのフラグ
    private boolean mUserLeaveHint = false;

    /**
     * mPlayer (from the base class) and mVideoPlayer refer to the same singleton; the second is
     * typed as VideoPlayer for its prepared, position and player-registration methods.
     */
    public MovieMP4Frg() {
        super();
        //Video総合制御を取得
        mPlayer = VideoPlayer.getInstance();
        mVideoPlayer = (VideoPlayer) mPlayer;
    }

    @Override
    public void free() {
        super.free();

        // removeMessages(0) cancels the pending 200 ms tick; without it the handler would keep
        // posting itself after the fragment is freed.
        if (mPlayStateHandler != null) {
            mPlayStateHandler.removeMessages(0);
            mPlayStateHandler = null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Clears the singleton's reference after the local MediaPlayer has been released above.
        if(mVideoPlayer != null) mVideoPlayer.clearVideoPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();

            if(isHidden()) {
                return;
            }

            // すでに制御クラスが存在する場合はスキップ
            if(mMediaPlayer != null && mSurfaceHolder != null) return;


            // Videoタグを非表示にする
            ((VideoView) getActivity().findViewById(R.id.videoView)).setVisibility(View.GONE);

            // Surfaceタグを表示する
            mSurfaceView = getActivity().findViewById(R.id.surfaceView);
            mSurfaceView.setVisibility(View.VISIBLE);
            mSurfaceHolder = mSurfaceView.getHolder();
            // Only surface creation starts playback (via startPlayingMovie); size changes and
            // destruction are just logged, and exceptions are swallowed so a failure cannot crash
            // the callback.
            mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        startPlayingMovie();
                    }catch(Exception e)     {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    try {
                        Log.v(TAG,"[surfaceChanged]");
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    try {
                        Log.v(TAG,"[surfaceDestroyed]");
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // In record mode the bars span mLimit instead of the total length, and setPlaySec
            // treats reaching this max as the end of playback.
            int maxSec = mTotalTime;
            if(mRecMode) maxSec = mLimit;
            mSeekBar.setMax(maxSec);
            mProgressBar.setMax(maxSec);
            mTotalTimeView.setText(getTimeText(maxSec));
            setCtrlEnabled(true);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            mParent = (MainActivity) activity;
            super.onAttach(activity);
            mParent.mMovieMP4Frg = this;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            if(isHidden()) return;

            // Only the first resume after the user left the app does this: it re-seeks to
            // mCurrentSec (which re-prepares the current file) and shows the paused state,
            // skipping it while casting.
            if (mUserLeaveHint) {
                // The worker thread only posts the real work back to the UI thread, because
                // setPlaySec touches views and the player.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //キャスト中は処理抜け
                                    if(CastManager.isConnectedCast()) return;

                                    setPlaySec(mCurrentSec);
                                    mStateManager.setState(StateManager.PlayState.PAUSE,StateManager.CtrlView.VISIBLE);
                                }catch(Exception e)   {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();
                mUserLeaveHint = false;
            }
            super.onResume();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            //画面サイズ適切化処理
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mParent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setSurfaceSize();
                            }catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserLeaveHint() {
        try {
            super.onUserLeaveHint();
            // Clearing the prepared flag makes the next setPlaying go through the re-prepare
            // branch instead of the base class.
            mVideoPlayer.setPrepared(false);
            mUserLeaveHint = true;
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setPlaying(boolean shiftState) {

        //再生準備完了していれば再生/停止実行
        if(mVideoPlayer.isPrepared()) {
            super.setPlaying(shiftState);
        }else {
            //動画ファイルまだセットされていなければ処理抜け
            if(mMediaPlayer == null) return;

            // 現在の再生状態を維持する
            if(mPlayer.isPrepared()) {
                // Keeps the controls showing the current playing or paused state while the file is
                // re-prepared.
                StateManager.PlayState state = StateManager.PlayState.PAUSE;
                if(mPlayer.isPlaying()) state = StateManager.PlayState.PLAYING;
                mStateManager.setState(state,StateManager.CtrlView.NONE);
            }
            mLoadingBar.setVisibility(View.VISIBLE);

            // 準備が完了していない場合は、再生準備をしてから戻る
            setVideoSource(mVideoIndex);
        }
    }

    /**
     * 初期化処理
     */
    @Override
    protected void initInnerProcess() {

        // 既にプレイヤーがある場合はSurfaceを付け直すだけ
        if(mMediaPlayer != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
            return;
        }

        mSeekable = true;

        // 200msec間隔で呼ばれるハンドラ
        mPlayStateHandler = new PlayStateHandler();
        mPlayStateHandler.mLoadingBar = mLoadingBar;
        mPlayStateHandler.mVideoPlayer = mVideoPlayer;
        mPlayStateHandler.sendEmptyMessage(0);

        try {
            // 再生中に毎回呼ばれるリスナー
            mMediaPlayerBuffLis = new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    try {
                        //キャスト中は処理抜け
                        if (CastManager.isConnectedCast()) return;
                        if (!mVideoPlayer.isPrepared()) return;

                        // Progress is the full length of every earlier file plus the buffered
                        // share of the current one; e.g. mSecList [60, 90], index 1, percent 50
                        // gives 60 + 45 = 105, minus mOffset in record mode.
                        int totalSec = 0;
                        for (int i = 0; i < mVideoIndex; i++) {
                            totalSec += mSecList.get(i);
                        }
                        totalSec += mSecList.get(mVideoIndex) * percent / 100;
                        if (mRecMode) totalSec -= mOffset;
                        mProgressBar.setProgress(totalSec);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // 準備完了時に呼ばれるリスナー
            mMediaPlayerPrepLis = new MediaPlayer.OnPreparedListener() {

                // Shared across every prepare of every file: the first prepare sizes the surface
                // and starts play (paused while casting), and each later one calls restore
                // instead.
                boolean isInitialized = false;

                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        // 再生位置のセット
                        mVideoPlayer.setCurrentPosition(mCurrentFileSec);

                        // 再生準備完了状態のセットをこのイベント後にする
                        mVideoPlayer.setPrepared(true);

                        if (isInitialized) {
                            restore();
                            return;
                        }
                        // レイアウト適切化処理
                        setSurfaceSize();
                        if (CastManager.isConnectedCast()) {
                            setPlaying(false);
                        } else {
                            setPlaying(true);
                        }
                        isInitialized = true;

                    } catch(Exception e)    {
                        e.printStackTrace();
                    }
                }
            };

            // 再生中の状態変化があればリスナーが呼ばれる
            mMediaPlayerInfoLis = new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    try {
                        // Fragmentの再生準備完了状態が消えている場合は何もせず戻る
                        if (!mVideoPlayer.isPlayable()) return false;

                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            Log.d(TAG,"[onInfo] MEDIA_INFO_BUFFERING_START mMediaPlayer.getCurrentPosition():" + mVideoPlayer.getCurrentPosition());
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            Log.d(TAG,"[onInfo] MEDIA_INFO_BUFFERING_END mMediaPlayer.getCurrentPosition():" + mVideoPlayer.getCurrentPosition());
                        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            Log.d(TAG,"[onInfo] MEDIA_INFO_VIDEO_RENDERING_START mMediaPlayer.getCurrentPosition():" + mVideoPlayer.getCurrentPosition());
                            // 再生位置が指定位置より先にある場合は補正する
                            if (mCurrentFileSec - mVideoPlayer.getCurrentPosition() < 0) {
                                int diff = mCurrentFileSec - mVideoPlayer.getCurrentPosition();
                                mVideoPlayer.setCurrentPosition(mCurrentFileSec + diff);
                            }
                        }
                        return true;
                    }catch(Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            };
            // 終了検知リスナー
            mMediaPlayerCompLis = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        // 終端到達済みなら何もしない
                        if (mReachEnd) return;

                        mCurrentFileSec = 0;

                        // While more files remain, play continues with the next file from its
                        // start; after the last file, the state becomes paused at index 0,
                        // unprepared and marked as ended.
                        if (mVideoIndex < mNameList.size() - 1) {
                            mVideoIndex++;
                            mStateManager.setState(StateManager.PlayState.PLAYING, StateManager.CtrlView.NONE);
                            setVideoSource(mVideoIndex);
                            return;
                        }
                        mStateManager.setState(StateManager.PlayState.PAUSE, StateManager.CtrlView.VISIBLE);
                        mVideoIndex = 0;
                        mVideoPlayer.setPrepared(false);
                        mReachEnd = true;
                        Log.d(TAG,"[onCompletion] ReachEnd");
                    }catch(Exception e)     {
                        e.printStackTrace();
                    }
                }
            };

            // 開始位置から再生
            mStateManager.setState(StateManager.PlayState.PLAYING,StateManager.CtrlView.NONE);
            setPlaySec(mStartSec);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    @Override
    protected void forward() {
        super.forward();
    }

    @Override
    protected void rewind() {
        super.rewind();
    }

    @Override
    protected void setPlaySec(int playSec) {
        // preSetPlaySec runs before the base setPlaySec, and the timeline position is stored
        // before the end check so both paths keep it.
        super.preSetPlaySec();
        super.setPlaySec(playSec);

        // 秒数取得
        mCurrentSec = playSec;

        // 移動先が最大以上の場合は終端扱い
        if(mSeekBar.getMax() <= mCurrentSec) {
            setPlaying(true);  // 一旦停止を解除
            mCurrentFileSec = 0;
            mStateManager.setState(StateManager.PlayState.PAUSE, StateManager.CtrlView.NONE);
            mVideoIndex = 0;
            mVideoPlayer.setPrepared(false);
            if(mMediaPlayer != null) mMediaPlayer.stop();
            mReachEnd = true;
            Log.d(TAG,"[setPlaySec] ReachEnd");
            return;
        }

        // Timeline seconds in record mode count from the recording start, so mOffset is added to
        // reach the position in the files' own timeline.
        if(mRecMode) {
            playSec += mOffset;
        }

        // コントローラ押下可能に
        setCtrlEnabled(true);

        // 再生位置から対象ファイルとファイル内の位置を求める
        mCurrentFileSec = playSec;
        int totalSec = 0;
        int videoIndex = 0;
        for(int sec: mSecList) {
            totalSec += sec;
            if(playSec < totalSec) break;
            mCurrentFileSec -= sec;
            videoIndex++;
        }
        // 動画再生位置を作成したリストで再生
        if(videoIndex < mNameList.size()) {
            // If playSec is at or past the sum of all durations, the loop passes every entry; when
            // that index is not below the name count, playback is reset to the first file and
            // setPlaying(false) is called.
            mVideoIndex = videoIndex;
        }else{
            mVideoIndex = 0;
            setPlaying(false);
        }

        setVideoSource(mVideoIndex);
    }

    /**
     * 画面の拡大/縮小を切り替える
     */
    @Override
    protected void changeRatio() {
        // Toggles between fill, which uses the larger scale and may crop, and fit, which uses the
        // smaller one; e.g. a 1000x1000 area and a 1000x500 video give X 1.0 and Y 2.0, so fill
        // makes 2000x1000 and fit makes 1000x500.
        super.changeRatio();
        mMagnification = !mMagnification;

        int vw = mMediaPlayer.getVideoWidth();
        int vh = mMediaPlayer.getVideoHeight();
        mSurfaceHolder.setFixedSize(vw, vh);
        float magnificationX = (float) mMovieAreaLyaout.getWidth() / vw;
        float magnificationY = (float) mMovieAreaLyaout.getHeight() / vh;
        if (mMagnification) {
            if (magnificationX < magnificationY) magnificationX = magnificationY;
            mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams((int)(vw * magnificationX), (int)(vh * magnificationX)));
        } else {
            if (!(magnificationX < magnificationY)) magnificationX = magnificationY;
            mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams((int)(vw * magnificationX), (int)(vh * magnificationX)));
        }
    }

    private void setVideoSource(int videoIndex) {
        //動画タイトルが取得できない場合は処理抜け（まだ取得完了してない状態はこの処理を実行しない）
        if(mNameList.size() <= videoIndex) return;

        if(mSurfaceHolder == null) return;

        // 前のデータを消す
        if(mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // 再生動画選択
        String name = mNameList.get(videoIndex);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDisplay(mSurfaceHolder);

            // ドキュメントファイル利用であれば対象ファイルからUriを生成
            if(AppConf.UseDF && FileController.isDownloaded(mContentsId, Const.QUALITY_SHORT.get(mQuality))) {
                DocumentFile df = FileController.getDF(name);
                mMediaPlayer.setDataSource(mParent, df.getUri());
            }else {
                mMediaPlayer.setDataSource(name);
            }
            mMediaPlayer.setOnBufferingUpdateListener(mMediaPlayerBuffLis);
            mMediaPlayer.setOnPreparedListener(mMediaPlayerPrepLis);
            mMediaPlayer.setOnInfoListener(mMediaPlayerInfoLis);
            mMediaPlayer.setOnCompletionListener(mMediaPlayerCompLis);

            // The new player is registered with the singleton and marked unprepared before
            // prepareAsync, so only onPrepared sets it ready again.
            mVideoPlayer.setVideoPlayer(mMediaPlayer);
            mVideoPlayer.setPrepared(false);

            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * 動画に合わせてSurfaceViewの大きさを調整
     */
    private void setSurfaceSize() {
        // Always fits the whole video inside the area with the smaller of the two scales, the same
        // math as the fit branch of changeRatio, whatever mMagnification holds.
        if(mMediaPlayer == null) return;

        int vw = mMediaPlayer.getVideoWidth();
        int vh = mMediaPlayer.getVideoHeight();
        mSurfaceHolder.setFixedSize(vw, vh);
        float magnificationX = (float) mMovieAreaLyaout.getWidth() / vw;
        float magnificationY = (float) mMovieAreaLyaout.getHeight() / vh;
        if (!(magnificationX < magnificationY)) magnificationX = magnificationY;
        mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams((int)(vw * magnificationX), (int)(vh * magnificationX)));
    }

    /**
     * 再生状態を監視するHandler
     */
    private static class PlayStateHandler extends Handler {
        /**
         * Set by initInnerProcess right after construction; the nested class is static and reaches
         * the fragment's state only through these two references.
         */
        private RelativeLayout mLoadingBar;
        private VideoPlayer mVideoPlayer;

        @Override
        public void handleMessage(Message msg) {
            try {
                // ローディング表示
                if (mLoadingBar.getVisibility() == View.VISIBLE) {
                    if (mVideoPlayer.isPrepared()) {
                        if (!CastManager.isConnectedCast()) {
                            mLoadingBar.setVisibility(View.GONE);
                        }
                    }
                }

                super.handleMessage(msg);
                // Re-posts itself every 200 ms, so the check keeps running until free removes the
                // pending message.
                sendEmptyMessageDelayed(0, 200);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
