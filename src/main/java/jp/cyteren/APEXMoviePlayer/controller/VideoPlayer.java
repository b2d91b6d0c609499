/*
 * Wraps one MediaPlayer, supplied from outside, in a single shared instance that reports and seeks
 * positions in whole seconds. A prepared flag and a pause-permission flag decide which play and
 * pause calls actually reach the player. clearVideoPlayer drops the player and resets every flag
 * and cached size so that the next setVideoPlayer starts fresh.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.media.MediaPlayer;

public class VideoPlayer implements PlayerIF{

    private static final String TAG = VideoPlayer.class.getSimpleName();

    private static VideoPlayer mInstance = new VideoPlayer();

    private MediaPlayer mMediaPlayer;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private boolean mPlaying = false;
    private boolean mPrepared = false;
    private boolean mPermitPause = false;

    //シングルトンなので外部からnewはできない
    private VideoPlayer() {}

    public static VideoPlayer getInstance() {
        return mInstance;
    }

    public void setVideoPlayer(MediaPlayer mp) {
        mMediaPlayer = mp;
    }

    public void clearVideoPlayer() {
        mMediaPlayer = null;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mPlaying = false;
        mPrepared = false;
        mPermitPause = false;
    }

    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer == null) {
            return 0;
        }

        // Integer division truncates, so 12345 ms reports as 12 s.
        return mMediaPlayer.getCurrentPosition() / 1000;//ms単位から秒単位
    }

    public void setCurrentPosition(int sec) {
        if (mMediaPlayer == null) {
            return;
        }

        // Example: 90 seeks to 90000 ms.
        mMediaPlayer.seekTo(sec * 1000);//秒単位からms単位
    }

    @Override
    public void setPrepared(boolean prepared) {
        mPrepared = prepared;
        if (!prepared) {
            // Pause permission is granted again only by a later start.
            mPermitPause = false; //start()されるまでは一時停止を許可しない
        }
    }

    @Override
    public boolean isPrepared() {
        return mPrepared;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    //trueは再生、falseは停止
    @Override
    public void setPlayState(boolean play) {
        // Ignored until a player is set and marked prepared; in that case mPlaying is left
        // unchanged.
        if (mMediaPlayer == null || !mPrepared) {
            return;
        }

        if (play) {
            mMediaPlayer.start();
            mPermitPause = true; //start()された後にpause()を許可する
        } else {
            // MediaPlayer accepts pause() only after playback has started, so a stop request
            // before any start is not passed on.
            if (mPermitPause) {
                mMediaPlayer.pause();
            }
        }
        // Records the requested state even when pause() was skipped, so isPlaying reports the last
        // request rather than asking MediaPlayer.
        mPlaying = play;
    }

    @Override
    public boolean isPlayable() {
        //準備が完了していればnullチェックはいらないはずだが一応
        return (mMediaPlayer != null && mPrepared);
    }

    @Override
    public int getVideoWidth() {
        // 0 doubles as "not yet read", so a player that reports width 0 is asked again on every
        // call.
        if (mVideoWidth == 0) {
            mVideoWidth = mMediaPlayer.getVideoWidth();
        }

        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        if (mVideoHeight == 0) {
            mVideoHeight = mMediaPlayer.getVideoHeight();
        }

        return mVideoHeight;
    }

}
