/*
 * Wraps one Android VideoView in a process-wide singleton that converts between the view's
 * millisecond positions and whole seconds, and tracks play, prepare, pause-permission and seek
 * flags. setHLSPlayer must be called first; until then, or after clearVideoPlayer, most methods
 * log and return 0 or false, or do nothing. setPrepared(true) gates setPlayState, a start enables
 * later pauses, and isPlaying reports true only once setSeekComplete(true) has been called since
 * the last seek or reset. The view object itself serves as the lock for calls that touch playback.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.util.Log;
import android.widget.VideoView;

public class HLSPlayer implements PlayerIF
{
	private final static String TAG = "HLSPlayer";
	private VideoView  		mVideoView		= null;
	private int				mVideoWidth		= 0;
	private int				mVideoHeight	= 0;
	private boolean			mPlaying 		= false;
	private boolean			mPrepared		= false;
	private boolean			mPermitPause 	= false;
	private boolean			mSeekComplete 	= false;

	/**
	 * Created eagerly; getInstance always returns this same object, so every caller shares its
	 * view and flags.
	 */
	private static HLSPlayer mInstance = new HLSPlayer();

	private HLSPlayer()
	{

	}

	/**
	 * インスタンス取得
	 * @return HLSPlayerのインスタンス
	 */
	public static HLSPlayer getInstance(){
		return mInstance;
	}

	/**
	 *  VideoViewをセット
	 * @param view
	 */
	public void setHLSPlayer(VideoView view){
		mVideoView = view;
	}

	/**
	 *  VideoViewをクリア
	 */
	public void clearVideoPlayer(){
		mVideoView 		= null;
		mVideoWidth		= 0;
		mVideoHeight 	= 0;
		mPlaying 		= false;
		mPrepared 		= false;
		mPermitPause 	= false;
		mSeekComplete 	= false;
	}

	/**
	 * 現在の再生位置取得(秒)
	 * @return 再生位置(秒)
	 */
	@Override
	public int getCurrentPosition()
	{
		if (mVideoView == null) {
			Log.d(TAG, "[getCurrentPosition] mVideoView is null." );
			return 0;
		}

		synchronized(mVideoView){
			// Integer division truncates the milliseconds, so 12,345 ms reports 12 s.
			return (mVideoView.getCurrentPosition() / 1000);
		}
	}

	/**
	 * 再生位置変更
	 * @param sec 秒
	 */
	public void setCurrentPosition(int sec )
	{
		if (mVideoView == null) {
			Log.d(TAG, "[setCurrentPosition] mVideoView is null." );
			return;
		}

	    synchronized (mVideoView) {

			// Cleared before seeking so isPlaying reports false until setSeekComplete(true)
			// confirms the seek.
			mSeekComplete = false;
			// Negative seconds clamp to 0, then seconds scale to milliseconds, so 90 becomes
			// 90,000.
			if(sec < 0 ){ sec = 0; }

	    	mVideoView.seekTo( sec * 1000 );
			Log.d(TAG, "[setCurrentPosition] sec ... " + sec);
	    }
	}

	/**
	 * 準備完了をセット
	 * @param prepared
	 */
	@Override
	public void setPrepared(boolean prepared )
	{
		if (mVideoView == null){
			return;
		}

		mPrepared = prepared;
		Log.d(TAG, "[setPrepared] mPrepared:" + mPrepared);
		// Losing prepared state also revokes pause permission, so a later pause is ignored until
		// playback is started again.
		if( prepared == false ){
			mPermitPause = false;
		}
	}

	/**
	 * 準備完了しているか
	 * @return true:準備完了
	 */
	@Override
	public boolean isPrepared()
	{
		if (mVideoView == null){
			return false;
		}

		return this.mPrepared;
	}

	/**
	 * シーク終了フラグ
	 * @param complete
	 */
	public void setSeekComplete(boolean complete)
	{
		mSeekComplete = complete;
	}

	/**
	 * 全体の時間を取得(秒)
	 * @return 全体の時間(秒)
	 */
	public int getTotalTime()
	{
		if (mVideoView != null) {
			// A zero duration returns 0; otherwise the value truncates to whole seconds, so 61,900
			// ms gives 61.
			if(mVideoView.getDuration() != 0 ){
				return (mVideoView.getDuration() / 1000);
			}
		}

		return 0;
	}

	/**
	 * 再生しているか
	 * @return true:再生中かつシーク完了
	 */
	@Override
	public boolean isPlaying()
	{
		return (this.mPlaying && mSeekComplete);
	}
	
	/**
	 * 再生・一時停止
	 * @param playing
	 */
	@Override
	public void setPlayState( boolean playing )
	{
		Log.d(TAG, "[setPlayState] " + (playing ? "start" : "pause" ) );

		if (mVideoView == null) {
			return;
		}

		if (!mPrepared) {
			return;
		}

		synchronized (mVideoView) {
			if (playing) {
                if (!mVideoView.isPlaying()) {
                    mVideoView.start();
                }
				mPermitPause = true;
			} else if( mPermitPause ){
				if(mVideoView.isPlaying()){ mVideoView.pause(); }
			}
	        this.mPlaying = playing;
		}

		Log.d(TAG, "[setPlayState] isPlaying :" + mVideoView.isPlaying());
		Log.d(TAG, "[setPlayState] end");
	}

	/**
	 * 再生可能かチェック
	 * @return true:再生可能
	 */
	@Override
	public boolean isPlayable()
	{
		if (mVideoView == null || !mPrepared) {
			return false;
		}
		return true;
	}

	/**
	 * 動画の幅を取得
	 *
	 * @return 0～
	 */
	@Override
	public int getVideoWidth()
	{
		// Zero means not yet read, so it retries each call; the first nonzero value is kept until
		// clearVideoPlayer. Without a view it stays 0.
		if ( mVideoWidth == 0 && mVideoView != null ) {
			mVideoWidth = mVideoView.getWidth();
		}

		return mVideoWidth;
	}

	/**
	 * 動画の縦幅を取得
	 *
	 * @return 0～
	 */
	@Override
	public int getVideoHeight()
	{
		if ( mVideoHeight == 0 && mVideoView != null ) {
			mVideoHeight = mVideoView.getHeight();
		}

		return mVideoHeight;
	}
}
