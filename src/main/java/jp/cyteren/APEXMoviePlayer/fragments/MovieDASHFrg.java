/*
 * Plays a list of DASH video files as one continuous timeline, rendering through ExoPlayer onto a
 * SurfaceView and sharing state with a singleton DASHPlayer wrapper. onStart swaps the VideoView
 * for the SurfaceView and sizes the seek and progress bars; playback begins once the surface
 * exists. setPlaySec maps a timeline second to a file index and an offset inside that file by
 * walking mSecList, then either seeks the live player or rebuilds it through setVideoSource.
 * setVideoSource builds a DRM-backed DASH source whose listeners mark the wrapper prepared, call
 * restore, chain to the next file on end and resize the surface when the video size changes. The
 * fields mVideoIndex, mCurrentFileSec and mReachEnd are shared between these seek and listener
 * paths.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.analytics.AnalyticsListener;

import java.io.IOException;
import java.util.ArrayList;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.CastManager;
import jp.cyteren.APEXMoviePlayer.controller.DASHPlayer;
import jp.cyteren.APEXMoviePlayer.controller.StateManager;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;

/**
 * Fragment for DASH content on top of MovieBaseFrg; it keeps its own ExoPlayer and passes each
 * newly built instance to the shared DASHPlayer wrapper, which the rest of the fragment uses for
 * position and video size.
 */
public class MovieDASHFrg extends MovieBaseFrg {
	// ======================
	// 定数
	// ======================
	static final String TAG = "MovieDASHFrg";

	// ======================
	// private変数
	// ======================
	private ExoPlayer mExoPlayer;
  /**
   * Shown in place of the VideoView in onStart; ExoPlayer draws into it, and its layout params are
   * rewritten to scale the picture to the movie area.
   */
  private SurfaceView mSurfaceView;
  /**
   * Obtained in onStart; setVideoSource returns without building a player while this is null, so
   * no playback can start before onStart has run.
   */
  private SurfaceHolder mSurfaceHolder;


  /**
   * Same object as mPlayer, cast to DASHPlayer; free sets it to null and setPlaySec takes it back
   * from mPlayer.
   */
  private DASHPlayer mDASHPlayer;
  /**
   * Holds mCurrentSec as it was just before a forward or rewind; this file only writes it.
   */
  private int mPreSeekSec = 0;
  
	// ----------------------------------------------------------------------
	public MovieDASHFrg() {
		// getInstance returns a wrapper shared across fragment instances, so a new fragment can
		// start with a prepared flag left over from an earlier one, which the log line below
		// reports.
		mPlayer = DASHPlayer.getInstance();
    mDASHPlayer = (DASHPlayer)mPlayer;
    Log.d(TAG, "[MovieDASHFrg] mDASHPlayer.isPrepared() ... " + mDASHPlayer.isPrepared());
	  mChpSecList = new ArrayList<Integer>();
	}

	// ----------------------------------------------------------------------
	/* (非 Javadoc)
	 * @see jp.cyteren.APEXMoviePlayer.fragments.MovieBaseFrg#free()
	 */
	@Override
	public void free() {
    // The base cleanup runs first; after this, mExoPlayer is null, so a later onStart does not
    // take its early return and sets up the surface again.
    super.free();
    Log.d(TAG, "[free] start");
    if(mExoPlayer != null) {
      mExoPlayer.stop();
      mExoPlayer = null;
    }
    if(mDASHPlayer != null) {
      // Detaches the player from the shared wrapper before the local reference is dropped.
      mDASHPlayer.clearVideoPlayer();
      mDASHPlayer = null;
    }
  }
	
	// --------------------------------------------------------------------------
	/**
	 * システムによってランが少ない時に呼ばれる
	 */
	@Override
	public void onLowMemory() {
		try {
			super.onLowMemory();

			// Releases the player and wrapper under memory pressure; any exception here is only
			// logged.
			free();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// --------------------------------------------------------------------------
	/* (非 Javadoc)
	 * @see android.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		try {
			super.onStart();

			// A hidden fragment does no view or player setup.
			if(isHidden()) {
				return;
			}

			// 何度もプレイヤーを作成しないようにしたい。
			if(mExoPlayer != null) {
        return;
			}

			// Both views belong to the activity layout, not the fragment; only the SurfaceView
			// stays visible for DASH playback.
			VideoView videoView = (VideoView)getActivity().findViewById(R.id.videoView);
			videoView.setVisibility(View.GONE);
			mSurfaceView = (SurfaceView)getActivity().findViewById(R.id.surfaceView);
			mSurfaceView.setVisibility(View.VISIBLE);
			mSurfaceHolder = mSurfaceView.getHolder();
			// Player setup waits for the surface: surfaceCreated calls startPlayingMovie, and any
			// exception there is logged rather than thrown into the surface callback.
			mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
			  @Override
        public void surfaceCreated(SurfaceHolder holder) {
			    try {

            startPlayingMovie();

        } catch (Exception e) {
          e.printStackTrace();
        } 
        }
			  
			  @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        
        Log.v(TAG, "[surfaceChanged]");
        } 

			  @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        Log.v(TAG, "[surfaceDestroyed]");
        } 
			});

      // Bars and the total-time label use mTotalTime, or mLimit in recording mode; for example
      // with mRecMode true and mLimit 600 the seek bar max is 600, and setPlaySec treats any
      // second of 600 or more as the end.
      int max = mTotalTime;
      if(mRecMode) {
        max = mLimit;
      }
      
      mSeekBar.setMax(max);
      mProgressBar.setMax(max);
      mTotalTimeView.setText(getTimeText(max));

      setCtrlEnabled(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			// mParent is set before super.onAttach so it is available to the base class from the
			// start; the fragment then registers itself on the activity.
			mParent = (MainActivity) activity;

			super.onAttach(activity);

			mParent.mMovieDASHFrg = this;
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

  /* （非 Javadoc）
   * @see android.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    try {
      super.onConfigurationChanged(newConfig);
      
      //画面モード変更後のレイアウトがviewに反映されるまで待ち時間を設けてサーフェスサイズを補正する
      new Thread(new Runnable() {
        public void run() {
          //thread実行
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // setSurfaceSize changes view layout params, so the resize is posted back to the UI
          // thread after the 500 ms wait on the background thread.
          mParent.runOnUiThread(new Runnable() {
            public void run() {
              //サーフェスのサイズ変更処理
              try {
                setSurfaceSize();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }
      }).start();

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
  protected void setPlaying(boolean bool) {
    super.setPlaying(bool);
  }

  @Override
  protected void pauseInnerProcess() {
    
  }
  
  /**
   * Marks the content seekable, sets the PLAYING state and moves to mStartSec through setPlaySec,
   * which builds the player for the file holding that second.
   */
  @Override
  protected void initInnerProcess() {
    Log.d(TAG, "[initInnerProcess] start");
    mSeekable = true;
    mStateManager.setState(StateManager.PlayState.PLAYING, StateManager.CtrlView.NONE);
    setPlaySec(mStartSec);
  }

  @Override
  protected void forward() {
    // Captured before the base forward changes mCurrentSec.
    mPreSeekSec = mCurrentSec;
    Log.d(TAG, "[forward] mPreSeekSec : " + mPreSeekSec);
    super.forward();
  }

  @Override
  protected void rewind() {
    mPreSeekSec = mCurrentSec;

    super.rewind();
  }
  
  /**
   * Synchronized so that a seek and the player callbacks that also set mVideoIndex and
   * mCurrentFileSec do not interleave through this method.
   */
  @Override
  protected synchronized void setPlaySec(int nSec) {
    // free() drops the shared wrapper; a later restart or seek takes it up again.
    mDASHPlayer = (DASHPlayer)mPlayer;
    // Base hooks get the raw nSec; the clamp to zero below applies only to this class's own
    // mapping.
    super.preSetPlaySec();
    super.setPlaySec(nSec);
    
    if(nSec < 0) {
      nSec = 0;
    }
    mCurrentSec = nSec;
    
    // Past the end: for example with max 600 and nSec 600 the player is stopped, the index goes
    // back to 0, mReachEnd is set and no new player is built.
    if(mSeekBar.getMax() <= mCurrentSec) {
      setPlaying(true);
      mCurrentFileSec = 0;
      mStateManager.setState(StateManager.PlayState.PAUSE, StateManager.CtrlView.NONE);
      mVideoIndex = 0;
      // Clearing prepared makes the next READY callback hide the loading bar and call restore
      // again.
      mDASHPlayer.setPrepared(false);
      if(mExoPlayer != null) {
        mExoPlayer.stop();
      }
      mReachEnd = true;
      Log.d(TAG, "[setPlaySec] ReachEnd");
      return;
    }

    int realSec = nSec;

    // In recording mode the timeline is shifted by mOffset; for example nSec 30 with mOffset 100
    // gives realSec 130.
    if(mRecMode) {
      realSec = nSec + mOffset;
    }
    setCtrlEnabled(true);

    // 再生位置が含まれる動画ファイルとそのファイル内の秒数を求める
    mCurrentFileSec = realSec;
    int totalTime = 0;
    int videoIndex = 0;

    // Example with mSecList {100, 200, 150} and realSec 130: the first pass makes totalTime 100,
    // 130 is not below it, so 100 is subtracted (30) and the index becomes 1; the second pass
    // makes totalTime 300, so the loop breaks with videoIndex 1 and mCurrentFileSec 30. If realSec
    // is past the sum of all entries, videoIndex ends equal to the list size.
    for(int sec : mSecList) {
      totalTime += sec;

      if(realSec < totalTime) {
        break;
      } else {
        mCurrentFileSec -= sec;
      }

      videoIndex++;
    }

    // Within the current file with a live player, only a seek is needed; any other target, or a
    // player stopped or ended at the end of playback, rebuilds the player for the file.
    if(mVideoIndex == videoIndex && mExoPlayer != null && mExoPlayer.getPlaybackState() != Player.STATE_IDLE
        && mExoPlayer.getPlaybackState() != Player.STATE_ENDED) {
      // Seek inside the current file only, in seconds relative to that file.
      mDASHPlayer.setCurrentPosition(mCurrentFileSec);
    } else {
      mVideoIndex = videoIndex;
      // The new player picks up mCurrentFileSec at the end of setVideoSource, so the offset
      // computed above is kept.
      setPlaying(false);
      setVideoSource(mVideoIndex);
    }
  }
  
  @Override
  protected void changeRatio() {
    super.changeRatio();
    mMagnification = !mMagnification;

    // These sizes come from onVideoSizeChanged through the wrapper.
    int videoWidth = mDASHPlayer.getVideoWidth();
    int videoHeight = mDASHPlayer.getVideoHeight();
    float videoRatioW = (float)mMovieAreaLyaout.getWidth()/(float)videoWidth;
    float videoRatioH = (float)mMovieAreaLyaout.getHeight()/(float)videoHeight;

    // 拡大時は枠を埋める倍率、通常時は枠内に収まる倍率を使う
    if(mMagnification) {
      if (videoRatioW < videoRatioH) {
        videoRatioW = videoRatioH;
      }
      mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
          (int) ((float) videoWidth * videoRatioW),
          (int) ((float) videoHeight * videoRatioW)));
    } else {
      if (!(videoRatioW < videoRatioH)) {
        videoRatioW = videoRatioH;
      }
      mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
          (int) ((float) videoWidth * videoRatioW),
          (int) ((float) videoHeight * videoRatioW)));
    }
  }
  
  /**
   * Does nothing after free; otherwise it sets the surface buffer to the video's pixel size and
   * scales the view by the smaller area-to-video ratio, so the whole frame fits with its aspect
   * ratio kept.
   */
  private void setSurfaceSize() {
    if(mDASHPlayer == null) {
      return;
    }
    int videoWidth = mDASHPlayer.getVideoWidth();
    int videoHeight = mDASHPlayer.getVideoHeight();
    
    mSurfaceHolder.setFixedSize(videoWidth, videoHeight);
    float videoRatioW = (float)mMovieAreaLyaout.getWidth()/(float)videoWidth;
    float videoRatioH = (float)mMovieAreaLyaout.getHeight()/(float)videoHeight;
    // 枠内に収まる倍率を選択
    if(!(videoRatioW < videoRatioH)) {
      videoRatioW = videoRatioH;
    }

    mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
             (int)((float)videoWidth * videoRatioW),
             (int)((float)videoHeight * videoRatioW)));
  }

  // ---------------------------------------------------------------------------
  /**
   * 動画のソースを設定します。
   * @param index リストの番号
   */
  private void setVideoSource(final int index) {
    // An index past the file list or a missing surface holder leaves the current player untouched.
    if(mNameList.size() <= index) {
      return;
    }
    
    if(mSurfaceHolder == null) {
      return;
    }
    
    // The previous player is released before a new one is built, so the fragment holds at most one
    // ExoPlayer.
    if(mExoPlayer != null) {
      mExoPlayer.release();
      mExoPlayer = null;
    }

    String videoUri = mNameList.get(index);

    Uri contentUri = Uri.parse(videoUri);

    // ライセンスサーバURLを生成
    StringBuffer sb = new StringBuffer();
    // The query string is built from mProductId and the user and session IDs in UserInfo; sample=1
    // is added only when SampleFlag equals "1". It is appended to a fixed base URL for
    // HttpMediaDrmCallback.
    sb.append("?productid=" + mProductId);
    sb.append("&version=1.0.0");
    sb.append("&applicationid=APPLICATION_ID");
    sb.append("&osplatform=Win32");
    sb.append("&osversion=");
    sb.append("&drmsessionuser=" + UserInfo.UserId);
    sb.append("&drmsessionvars=" + UserInfo.SessionId);
    if("1".equals(mPMInfo.SampleFlag)) {
      sb.append("&sample=1");
    }
    String licenseServerURL = "https://cms.example/prog/widevine" + sb.toString();

    try {
      // ファクトリを作成して配置する
      DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mParent, Util.getUserAgent(
          mParent.getApplicationContext(), "MoviePlayer"));
      

      // Bound to the looper of the thread calling setVideoSource; media source events below are
      // delivered on that thread.
      Handler mainHandler = new Handler();
      DefaultTrackSelector trackSelector = new DefaultTrackSelector();
      DefaultLoadControl loadControl = new DefaultLoadControl();
      HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseServerURL,
          new DefaultHttpDataSourceFactory(Util.getUserAgent(
              mParent.getApplicationContext(), "MoviePlayer")));

      // Most callbacks only log player state; onLoadCompleted also does the same prepared handoff
      // as the READY branch of onPlayerStateChanged.
      MediaSourceEventListener eventListener = new MediaSourceEventListener() {
        public void onMediaPeriodCreated(int trackIndex, MediaSource.MediaPeriodId mediaPeriodId) {
          if(mExoPlayer != null) {
            Log.d(TAG, "[MediaSourceEvent][onMediaPeriodCreated] " +
                String.format("(isPlaying, getDuration, getPlaybackState) ... (%b, %s, %s, %s)", mExoPlayer.isPlayingAd(), mExoPlayer.getDuration(), mExoPlayer.getPlaybackState(), mExoPlayer.getCurrentPosition()));
          }
        }

        public void onReadingStarted(int trackIndex, MediaSource.MediaPeriodId mediaPeriodId) {
          if(mExoPlayer != null) {
            Log.d(TAG, "[MediaSourceEvent][onReadingStarted] " +
                String.format("(isPlaying, getDuration, getPlaybackState) ... (%b, %s, %s, %s)", mExoPlayer.isPlayingAd(), mExoPlayer.getDuration(), mExoPlayer.getPlaybackState(), mExoPlayer.getCurrentPosition()));
          }
        }

        @Override
        public void onLoadStarted(int trackIndex, MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData) {
          if(mExoPlayer != null) {
            Log.d(TAG, "[MediaSourceEvent][onLoadStarted] " +
                String.format("(isPlaying, getDuration, getPlaybackState) ... (%b, %s, %s, %s)", mExoPlayer.isPlayingAd(), mExoPlayer.getDuration(), mExoPlayer.getPlaybackState(), mExoPlayer.getCurrentPosition()));
          }
        }

        @Override
        public void onLoadCompleted(int trackIndex, MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData) {
          try {
            // While a cast session is connected, completed loads do not change local playback
            // state.
            if(CastManager.isConnectedCast()) {
              return;
            }
            if(mExoPlayer != null) {
              Log.d(TAG, "[MediaSourceEvent][onLoadCompleted] " +
                  String.format("(isPlaying, getDuration, getPlaybackState) ... (%b, %s, %s, %s)", mExoPlayer.isPlayingAd(), mExoPlayer.getDuration(), mExoPlayer.getPlaybackState(), mExoPlayer.getCurrentPosition()));

              // The prepared flag makes this handoff run once per preparation, whichever of this
              // callback or onPlayerStateChanged sees READY first.
              if(mExoPlayer.getPlaybackState() == Player.STATE_READY && mDASHPlayer.isPrepared() == false) {
                mLoadingBar.setVisibility(View.GONE);
                mDASHPlayer.setPrepared(true);
                restore();
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onLoadCanceled(int trackIndex, MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData) {
          if(mExoPlayer != null) {
            Log.d(TAG, "[MediaSourceEvent][onLoadCanceled] " +
                String.format("(isPlaying, getDuration, getPlaybackState) ... (%b, %s, %s, %s)", mExoPlayer.isPlayingAd(), mExoPlayer.getDuration(), mExoPlayer.getPlaybackState(), mExoPlayer.getCurrentPosition()));
          }
        }

        @Override
        public void onLoadError(int trackIndex, MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData, IOException exception, boolean bool) {
          if(mExoPlayer != null) {
            Log.d(TAG, "[MediaSourceEvent][onLoadError] " +
                String.format("(isPlaying, getDuration, getPlaybackState) ... (%b, %s, %s, %s)", mExoPlayer.isPlayingAd(), mExoPlayer.getDuration(), mExoPlayer.getPlaybackState(), mExoPlayer.getCurrentPosition()));
          }
        }

        @Override
        public void onDownstreamFormatChanged(int trackIndex, MediaSource.MediaPeriodId mediaPeriodId,
            MediaLoadData mediaLoadData) {
          if(mExoPlayer != null) {
            Log.d(TAG, "[MediaSourceEvent][onDownstreamFormatChanged] " +
                String.format("(isPlaying, getDuration, getPlaybackState) ... (%b, %s, %s, %s)", mExoPlayer.isPlayingAd(), mExoPlayer.getDuration(), mExoPlayer.getPlaybackState(), mExoPlayer.getCurrentPosition()));
          }
        }

        @Override
        public void onUpstreamDiscarded(int trackIndex, MediaSource.MediaPeriodId mediaPeriodId,
            MediaLoadData mediaLoadData) {
          if(mExoPlayer != null) {
            Log.d(TAG, "[MediaSourceEvent][onUpstreamDiscarded] " +
                String.format("(isPlaying, getDuration, getPlaybackState) ... (%b, %s, %s, %s)", mExoPlayer.isPlayingAd(), mExoPlayer.getDuration(), mExoPlayer.getPlaybackState(), mExoPlayer.getCurrentPosition()));
          }
        }

        public void onMediaPeriodReleased(int trackIndex, MediaSource.MediaPeriodId mediaPeriodId) {
          if(mExoPlayer != null) {
            Log.d(TAG, "[MediaSourceEvent][onMediaPeriodReleased] " +
                String.format("(isPlaying, getDuration, getPlaybackState) ... (%b, %s, %s, %s)", mExoPlayer.isPlayingAd(), mExoPlayer.getDuration(), mExoPlayer.getPlaybackState(), mExoPlayer.getCurrentPosition()));
          }
        }
      };
      DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder().build(drmCallback);
      // Each file gets a fresh player with a new track selector and load control.
      mExoPlayer = new SimpleExoPlayer.Builder(
          mParent.getApplicationContext()).setTrackSelector(
          trackSelector).setLoadControl(loadControl).build();

      DefaultDashChunkSource.Factory chunk = new DefaultDashChunkSource.Factory(dataSourceFactory);
      // DashMediaSource.Factory takes the chunk factory for segments and this second factory for
      // loading the manifest.
      DefaultHttpDataSourceFactory mediaDataSourceFactory = new DefaultHttpDataSourceFactory("ua");
      
      // Represents the MPD file
      DashMediaSource.Factory sourceFactory = new DashMediaSource.Factory(chunk, mediaDataSourceFactory).setDrmSessionManager(drmSessionManager);
      
      // The source for the file at index, with media source events posted through mainHandler.
      DashMediaSource mds = sourceFactory.createMediaSource(MediaItem.fromUri(contentUri));
      mds.addEventListener(mainHandler, eventListener);
      mExoPlayer.addListener(new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

          try {Log.d(TAG, "[PlayerEvent][onPlayerStateChanged] " +
              String.format("playWhenReady, playbackState) ... (%b, %s)", playWhenReady, playbackState));

          // On first READY after a build or reset, the loading bar is hidden and restore is
          // called.
          if(playbackState == Player.STATE_READY) {
            if(mExoPlayer != null) {
              Log.d(TAG, "[PlayerEvent][onPlayerStateChanged] " +
                  String.format("(isPlaying, getDuration, getPlaybackState) ... (%b, %s, %s, %s)", mExoPlayer.isPlayingAd(), mExoPlayer.getDuration(), mExoPlayer.getPlaybackState(), mExoPlayer.getCurrentPosition()));
              if(mDASHPlayer.isPrepared() == false) {
                mLoadingBar.setVisibility(View.GONE);
                mDASHPlayer.setPrepared(true);
                restore();
              }
            }
          } else if(playbackState == Player.STATE_ENDED) {
            // mReachEnd set by setPlaySec or by the last-file branch below makes later ENDED
            // events do nothing.
            if(mReachEnd == true) {
              return;
            }

            // 現在再生している動画が最後までいったら次の動画を再生或は一時停止状態にする。
            mCurrentFileSec = 0;
            // With three files, ending file 1 moves to file 2 and builds its player from second 0;
            // ending file 2 pauses with controls visible, resets the index and clears prepared.
            if(mVideoIndex < mNameList.size()-1) {
              mVideoIndex++;

              // 一時停止状態から半透明を解除
              mStateManager.setState(StateManager.PlayState.PLAYING, StateManager.CtrlView.NONE);
              setVideoSource(mVideoIndex);
            } else {
              mStateManager.setState(StateManager.PlayState.PAUSE, StateManager.CtrlView.VISIBLE);
              mVideoIndex = 0;
              mDASHPlayer.setPrepared(false);
              mReachEnd = true;
              Log.d(TAG, "[PlayerEvent][onPlayerStateChanged] ReachEnd");
            }

          }
          
          // The listener's default handling still runs after the state logic above.
          Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
      
      // Prepares without resetting position or state, then attaches the SurfaceView as the video
      // output.
      mExoPlayer.prepare(mds, false, false);
      ((SimpleExoPlayer)mExoPlayer).setVideoSurfaceView(mSurfaceView);
      
      ((SimpleExoPlayer)mExoPlayer).addAnalyticsListener(new AnalyticsListener() {
        @Override
        public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
          Log.d(TAG, "[VideoRendererEvent][onVideoEnabled]");
        }

        @Override
        public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
            long initializationDurationMs) {
          Log.d(TAG, "[VideoRendererEvent][onVideoDecoderInitialized]");
        }

        @Override
        public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
          Log.d(TAG, "[VideoRendererEvent][onVideoInputFormatChanged]");
        }

        @Override
        public void onDroppedVideoFrames(EventTime eventTime, int count, long elapsedMs) {
          Log.d(TAG, "[VideoRendererEvent][onDroppedFrames]");
        }

        @Override
        public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
          Log.v(TAG, "[VideoRendererEvent][onVideoSizeChanged]");
          // The new size is stored in the wrapper before resizing, so setSurfaceSize and
          // changeRatio read the current dimensions.
          mDASHPlayer.setVideoSize(width, height);
          
          setSurfaceSize();
        }

        @Override
        public void onRenderedFirstFrame(EventTime eventTime, Object surface, long renderTimeMs) {
          
          Log.d(TAG, "[VideoRendererEvent][onRenderedFirstFrame]");
        }

        @Override
        public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
          Log.d(TAG, "[VideoRendererEvent][onVideoDisabled]");
        }
      });
      
      // The wrapper now drives this player; the start position is mCurrentFileSec from setPlaySec,
      // or 0 after a file has ended.
      mDASHPlayer.setDASHPlayer(mExoPlayer);
      mDASHPlayer.setCurrentPosition(mCurrentFileSec);
      
      
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
