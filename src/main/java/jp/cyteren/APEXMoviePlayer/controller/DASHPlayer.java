/*
 * Adapts a single ExoPlayer to PlayerIF as a singleton. The player is injected through
 * setDASHPlayer and released by clearVideoPlayer, which also resets every flag. Positions are
 * passed in and out in whole seconds. Playback calls are ignored until a player is present and
 * setPrepared(true) has been called. The video size is only what setVideoSize last stored.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;

public class DASHPlayer implements PlayerIF{

	private static final String TAG = "DASHPlayer";
	private static DASHPlayer mInstance = new DASHPlayer();
	private ExoPlayer mExoPlayer;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private boolean mPlaying = false;
	private boolean mPrepared = false;
	private boolean mPermitPause = false;

	
	private DASHPlayer(){
	}
	
	
	public static DASHPlayer getInstance(){
		return mInstance;
	}

	
	public void setDASHPlayer(ExoPlayer exoPlayer){
		mExoPlayer = exoPlayer;
	}

	
	/**
	 * Calls release directly, so a player must have been set first.
	 */
	public void clearVideoPlayer(){
		mExoPlayer.release();
		mExoPlayer = null;
		mVideoWidth = 0;
		mVideoHeight = 0;
		mPlaying = false;
		mPrepared = false;
		mPermitPause = false;
	}
	
	
	@Override
	public int getCurrentPosition(){
		if(mExoPlayer == null){
			Log.d(TAG, "[getCurrentPosition] mExoPlayer is null.");
			return 0;
		}
		synchronized(mExoPlayer){
			// Converts milliseconds to seconds by integer division; 65432 ms becomes 65.
			return (int)mExoPlayer.getCurrentPosition() / 1000;
		}
	}

	
	public void setCurrentPosition(int sec){
		if(mExoPlayer == null){
			Log.d(TAG, "[setCurrentPosition] mExoPlayer is null.");
			return;
		}
		synchronized(mExoPlayer){
			// Negative seconds are clamped to zero; 90 seeks to 90000 ms.
			if(sec < 0)
				sec = 0;
			mExoPlayer.seekTo(sec * 1000);
			Log.d(TAG, "[setCurrentPosition] sec ... "+sec);
		}
	}
	
	
	@Override
	public void setPrepared(boolean prepared){
		if(mExoPlayer == null)
			return;
		
		mPrepared = prepared;
		Log.d(TAG, "[setPrepared] mPrepared:" + mPrepared);
		// Clearing prepared also withdraws permission to pause, so a pause requested before the
		// next accepted play does not reach the player.
		if(prepared == false){
			mPermitPause = false;
		}
	}
	

	@Override
	public boolean isPrepared(){
		if(mExoPlayer == null)
			return false;
		return mPrepared;
	}
	
	
	@Override
	public boolean isPlaying(){
		return mPlaying;
	}
	
	
	@Override
	public void setPlayState(boolean play){
		Log.d(TAG, "[setPlayState] " + (play?"start":"pause"));
		// With no player or not prepared, mPlaying keeps its previous value.
		if(mExoPlayer == null || mPrepared == false)
			return;

		synchronized(mExoPlayer){
			if(play){
				// For a dynamic window, play is not forwarded, yet mPlaying still becomes true and
				// pausing is permitted.
				if(mExoPlayer.isCurrentWindowDynamic()== false)
					mExoPlayer.setPlayWhenReady(true);
				mPermitPause = true;
			}else{
				// A pause is forwarded only after a play has been accepted since the last time
				// prepared was cleared.
				if(mPermitPause){
					mExoPlayer.setPlayWhenReady(false);
				}
			}
			mPlaying = play;
		}
		Log.d(TAG, "[setPlayState] isPlaying :" + mExoPlayer.isPlayingAd());
		Log.d(TAG, "[setPlayState] end");
	}

	
	@Override
	public boolean isPlayable(){
		return (mExoPlayer == null || mPrepared == false)?false:true;
	}

	@Override
	public int getVideoWidth(){
		return mVideoWidth;
	}


	@Override
	public int getVideoHeight(){
		return mVideoHeight;
	}

	public void setVideoSize(int width, int height){
		mVideoWidth = width;
		mVideoHeight = height;
	}
}
