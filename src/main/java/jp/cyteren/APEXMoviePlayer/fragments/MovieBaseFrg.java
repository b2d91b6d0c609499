/*
 * Runs a movie player screen that plays locally or on a cast receiver. setPlayMovieInfo loads the
 * request. onStart wires the controls once and has each Chronometer tick resync the seek bar, time
 * label and record bar with the player. Positions are overall seconds across files whose lengths
 * sit in mSecList, shifted by mOffset in record mode; getPlaySec and getFileSec convert them to
 * and from a (file index, second in file) pair. initInnerProcess and pauseInnerProcess are empty
 * here and setPlaySec only updates views, so real playback control comes from overriding classes.
 * When a cast route is selected, the same controls drive a RemoteMediaPlayer queue and a
 * one-second timer mirrors its position.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AppConf;
import jp.cyteren.APEXMoviePlayer.controller.CastManager;
import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.controller.HLSServer;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.MP4Server;
import jp.cyteren.APEXMoviePlayer.controller.PlayMovieInfo;
import jp.cyteren.APEXMoviePlayer.controller.PlayTypeSelector;
import jp.cyteren.APEXMoviePlayer.controller.PlayerIF;
import jp.cyteren.APEXMoviePlayer.controller.StateManager;
import jp.cyteren.APEXMoviePlayer.controller.StateManager.PlayState;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.widget.GDRelativeLayout;
import jp.cyteren.APEXMoviePlayer.widget.GDRelativeLayout.OnGDScrollListener;
import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the resume dialog listener so the dialog can hand back the second chosen by the user,
 * which then starts playback from there.
 */
public class MovieBaseFrg extends BaseFragment implements ResumeDialog.OnResumeDialogListener {
	static final String TAG = "MovieBaseFrg";

	/**
	 * Step in seconds for fast-forward and rewind, used by both the local and cast paths.
	 */
	final protected int SEC_DISTANCE = 10;
	/**
	 * Margins and widths below are passed through getPX before they are applied to layout params.
	 */
	final private float POS_MARGIN_TOP = 0;
	final private float POS_MARGIN_LEFT = 0;
	final private float CHP_MARGIN_LEFT = 10;
	/**
	 * Left offset of the seek thumb, added to the computed pixel position in drawSeekImage.
	 */
	final private float THM_MARGIN_LEFT = (float)7.8;
	/**
	 * Negative offset that centres the preview above the thumb; drawSeekImage clamps the resulting
	 * margin at 0.
	 */
	final private float PRV_MARGIN_LEFT = -25;
	/**
	 * Group widths applied in record mode, where the record and chapter buttons are hidden and
	 * repeat and shuffle are shown.
	 */
	final private float REC_CTRL_BASE_WIDTH = 250;
	final private float REC_CTRL_OPT_WIDTH = 140;
	/**
	 * The revert and cast areas take these widths when expanded, and mProgressBarWidth shrinks by
	 * their sum.
	 */
	final private float REVERT_GROUP_WIDTH = 43;
	final private float CAST_LAYOUT_WIDTH = 36;
	/**
	 * playNextChapter looks for a chapter strictly after mCurrentSec + 1. So pressing next while
	 * sitting at a chapter mark, or one second before it, skips to the following one.
	 */
	final private int IGNORE_RANGE_NEXT = 1;
	/**
	 * playPrevChapter takes the last chapter at or before mCurrentSec - 3. Example: with chapters
	 * [30, 60] and position 61, it compares against 58 and picks 30, not 60, so a press just after
	 * a chapter starts goes back one more.
	 */
	final private int IGNORE_RANGE_PREV = 3;

	protected View mRootView;
	protected View mDropCurtain;
	protected RelativeLayout mMovieAreaLyaout;
	/**
	 * Set at the end of the first full onStart so views and listeners are wired only once.
	 * onCreate restores from saved state only while this is false.
	 */
	protected boolean mFrgCreated = false;
	protected BroadcastReceiver mReceiver;
	/**
	 * Starts with screen-off only; onStart adds the user-present action before the receiver is
	 * registered in onResume.
	 */
	final protected IntentFilter mFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

	protected GDRelativeLayout mCtrlGroup;
	protected LinearLayout mCtrlBaseGroup;
	protected LinearLayout mOptionGroup;
	protected RelativeLayout mRecTimeGroup;
	protected TextView mRecTimeView;
	/**
	 * Pixel width of the progress bar, used to turn seconds into x offsets. It is measured on
	 * first layout and after a configuration change, and setSeekGroupOption adjusts it when the
	 * side areas open or close.
	 */
	private int mProgressBarWidth = 0;
	private Button mRecBtn;
	private Button mChapterBtn;
	private ImageButton mRepeatBtn;
	private ImageButton mShuffleBtn;

	private RelativeLayout mRevertGroup;
	private Button mRevertBtn;
	private MediaRouteButton mMediaRouteBtn;
	private MediaRouteSelector mMediaRouteSelector;
	private MediaRouter mMediaRouter;
	private MediaRouter.Callback mMediaRouterCallback;
	private CastDevice mSelectedDevice;
	/**
	 * Route count kept by MyMediaRouterCallback: added routes raise it and removed routes lower
	 * it.
	 */
	private int mRouteCount = 0;
	private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks;
	private ConnectionFailedListener mConnectionFailedListener;
	private Cast.Listener mCastClientListener;
	private GoogleApiClient mApiClient;
	private RemoteMediaPlayer mRemoteMediaPlayer;
	/**
	 * One queue item per file, built in setChromecastInfo and passed to queueLoad.
	 */
	private MediaQueueItem[] mMediaQueueItems;
	/**
	 * Becomes true only after a successful queueLoad. Status updates, remote seeks and the
	 * receiver-status check all do nothing until then.
	 */
	private boolean mRemoteMediaLoaded = false;
	/**
	 * Set when a queue jump succeeds while the pause button shows the start image. The next
	 * PLAYING status then pauses the receiver instead of showing it as playing.
	 */
	private boolean mCastKeepPause = false;
	private Timer mCastSeekBarTimer;
	/**
	 * Clickable transparent view laid over the media route button so taps do not reach it;
	 * showChromecastLayout removes it.
	 */
	private View mMediaRouteLid;
	/**
	 * Local and cast click handlers for the pause button, swapped when a cast route is connected
	 * or unselected.
	 */
	private View.OnClickListener mPauseBtnCL;
	private View.OnClickListener mCastPauseBtnCL;
	private FrameLayout mChromecastLayout;

	protected RelativeLayout mSeekGroup;
	protected View mSeekGroupLid;
	protected TextView mTotalTimeView;
	protected TextView mCurrentTimeView;
	protected Chronometer mChronometer;
	protected ProgressBar mProgressBar;
	protected SeekBar mSeekBar;
	protected Button mPauseBtn;
	protected Button mFFBtn;
	protected Button mFRBtn;
	private Button mVolumeBtn;
	private SeekBar mVolumeBar;
	private ImageView mVolumeArea;
	protected Button mNextsceneBtn;
	protected Button mPrevsceneBtn;
	private Button mRatioBtn;
	private ImageView mChapterTag;
	private ImageView mRecBarImage;
	private ImageView mPreviewImage;
	private ImageView mSeekThumbImage;
	private ViewGroup.LayoutParams mSeekThumbLP;
	private ViewGroup.LayoutParams mRecBarLP;
	private ViewGroup.LayoutParams mPreviewLP;
	protected RelativeLayout mLoadingBar;
	private int mChapterSoundId;
	private int mRecSoundId;
	protected String mContentsId;
	protected String mProductId;
	protected String mSampleFlag;
	protected String mViewType;
	protected String mDlType;
	protected String mAdultFlag;
	protected String mProductTypeId;
	protected String mQuality;
	protected String mBitRate;
	protected String CONTENTSDIR_PATH;
	/**
	 * Chapter seconds kept sorted ascending, so next and previous lookups can scan in order.
	 */
	protected ArrayList<Integer> mChpSecList;
	protected boolean mMagnification = false;
	/**
	 * Current overall position in seconds, as shown on the seek bar. In record mode it is relative
	 * to mOffset.
	 */
	protected int mCurrentSec = 0;
	protected int mStartSec = 0;
	/**
	 * Target second of the last chapter or start jump. FF, FR and seek reset it to 0.
	 */
	protected int mChapterSec = 0;
	/**
	 * Set when playback has run past the end. The chronometer tick then either leaves the screen
	 * or, in record mode, applies the repeat setting.
	 */
	protected boolean mReachEnd = false;
	/**
	 * True between startSeeking and finishSeeking, so chronometer ticks do not overwrite the
	 * position the user is dragging.
	 */
	protected boolean mSeekingFlag = false;
	protected int mCurrentFileSec = 0;
	protected int mTotalTime = 0;
	/**
	 * Index in mSecList of the file being played. onRouteUnselected sets it to -1.
	 */
	protected int mVideoIndex = 0;
	protected boolean mLocalMode = false;
	protected ArrayList<ImageView> mChpPosViewList = new ArrayList<ImageView>();
	/**
	 * Percent of the bar (0 to 100) where recording began; drawSeekImage starts the record bar
	 * here.
	 */
	private int mRecSttPer = 0;
	/**
	 * Second where recording began. Seeking and rewinding are clamped to it while mRecNow is true.
	 */
	private int mRecSttSec = 0;
	/**
	 * True between the first and second presses of the record button.
	 */
	private boolean mRecNow = false;
	/**
	 * Record mode plays one saved range: mOffset is its start in seconds and mLimit its length.
	 */
	protected boolean mRecMode = false;
	protected int mOffset = 0;
	protected int mLimit = 0;
	/**
	 * Subtracted from mCurrentSec before it becomes the chronometer base in record mode, and added
	 * back to the chronometer reading on each tick.
	 */
	protected int mStartingPoint = 0;
	protected int mRecCurrentIndex = 0;

	protected boolean mSeekable = false;
	protected AlphaAnimation mFadeinAnimationCtrl = new AlphaAnimation(0,1);
	protected AlphaAnimation mFadeinAnimationSeek = new AlphaAnimation(0,1);
	protected AlphaAnimation mFadeoutAnimationCtrl = new AlphaAnimation(1,0);
	protected AlphaAnimation mFadeoutAnimationSeek = new AlphaAnimation(1,0);
	protected AlphaAnimation mFadeoutAnimationChp = new AlphaAnimation(1,0);
	/**
	 * Chronometer ticks since the last user interaction. Most controls reset it to 0, and the tick
	 * handler hides the controls once it has reached 5.
	 */
	protected int mCtrlAlphaCnt = 0;
	/**
	 * When true, the tick handler never auto-hides the controls; it is set while recording and
	 * while casting.
	 */
	private boolean mAutoFadeFuncOff = false;

	protected MainActivity mParent;
	protected PlayerIF mPlayer;
	protected PlayMovieInfo mPMInfo;
	protected ListDataManager mLDM;
	protected ArrayList<String> mNameList;
	protected ArrayList<Integer> mSecList;

	/**
	 * Cast content type keyed by the simple class name of the running fragment, looked up in
	 * setChromecastInfo.
	 */
	private static final Map<String, String> VIDEO_MIME;
	static {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("MovieMP4Frg", "video/mp4");
		map.put("MovieHLSFrg", "application/x-mpegurl");
		map.put("MovieDASHFrg", "application/dash+xml");
		VIDEO_MIME = Collections.unmodifiableMap(map);
	}

	private SoundPool mSoundPool;

	protected StateManager mStateManager = StateManager.getInstance();


	/**
	 * Lists start empty and are replaced by setPlayMovieInfo.
	 */
	public MovieBaseFrg() {
		mLDM = ListDataManager.getInstance();
		mNameList = new ArrayList<String>();
		mSecList = new ArrayList<Integer>();
	}


	/**
	 * Copies the play request into fields and derives values from it. It must run before onStart,
	 * which reads mLocalMode and mRecMode to choose layouts.
	 */
	public void setPlayMovieInfo(PlayMovieInfo pmInfo) {
		mPMInfo = pmInfo;
		mContentsId = pmInfo.ContentsId;
		mProductId = pmInfo.ProductId;
		// Stored as "1" or an empty string; the maps sent to ListDataManager turn anything other
		// than "1" into "0".
		mSampleFlag = pmInfo.SampleFlag.equals("1") ? "1" :  "";
		mViewType = pmInfo.ViewType;
		mDlType = pmInfo.DlType;
		mAdultFlag = pmInfo.AdultFlag;
		mProductTypeId = pmInfo.ProductTypeId;
		mQuality = pmInfo.Quality;
		mBitRate = pmInfo.BitRate;
		mNameList = pmInfo.FileNameList;
		mSecList = pmInfo.FileSecList;
		mLocalMode = pmInfo.LocalMode;
		// Total length is the sum of per-file seconds. Example: files of 600 and 540 seconds give
		// 1140.
		mTotalTime = 0;
		for (int f : mSecList) {
			mTotalTime += f;
		}

		// Chapters for this content are copied from ListDataManager and sorted so the chapter
		// jumps can scan them in ascending order.
		mChpSecList = new ArrayList<Integer>() ;
		if (mLDM.chapterMap().containsKey(mContentsId)) {
			mChpSecList.addAll(mLDM.chapterMap().get(mContentsId));
			Collections.sort(mChpSecList);
		}
		// Also sets the chapter target and records the PLAYING state.
		setStartSec(pmInfo.StartSec);

		// Record mode is switched on only when the requested index is inside the record list;
		// otherwise setRecMode leaves it off.
		if (pmInfo.RecMode) {
			setRecMode(pmInfo.RecListIdx);
		}
	}


	/**
	 * Clears the shared play state and cancels preview generation before leaving this content or
	 * switching to another record.
	 */
	public void free() {
		mStateManager.clear();
		mPMInfo.cancelPreviewCreate();
	}


	/**
	 * After recreation the saved JSON is parsed back into a PlayMovieInfo, so fields are filled
	 * again before onStart runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null && !mFrgCreated) {
				Log.d(TAG, "[onCreate] redraw");

				String pmInfoJson = savedInstanceState.getString("PlayMovieInfo");
				PlayMovieInfo pmInfo = new PlayMovieInfo(pmInfoJson);
				setPlayMovieInfo(pmInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Created at most once per fragment; startPlayingMovie returns early while it exists.
	 */
	ResumeDialog mResumeDialog;
	@Override
	public void onResumeDialogClick(int sec) {
		try {
			mResumeDialog.dismiss();
			new Thread(new Runnable() {
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								setStartSec(sec);
								initInnerProcess();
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
	/**
	 * Skips the resume prompt in record mode, when the previous screen was the chapter list, or
	 * when a position is already set.
	 */
	protected void startPlayingMovie() {
		if (mRecMode || mParent.getPreFrg() instanceof ListChapterFrg || mCurrentSec > 0) {
			Log.d(TAG, "[startPlayingMovie] mRecMode");
			initInnerProcess();
			return;
		}
		// Prevents a second dialog from being built or shown when this is called again.
		if (mResumeDialog != null) return;
		// Shows the paused state while the stored resume position is fetched.
		setPlaying(false);
		mResumeDialog = ResumeDialog.newInstance(null, this);
		Runnable resumeCheck = new Runnable() {
			public void run() {
				try {
					if (mLDM.currentContentsResumePos() == 0) {
						initInnerProcess();
					}else {
						mResumeDialog.show(getFragmentManager(), "");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// resumeCheck runs once the position has been fetched. A stored position of 0 starts at
		// once; any other value shows the dialog.
		mLDM.getResumePos(resumeCheck, mContentsId, mSampleFlag);
	}


	/**
	 * The view is inflated only once and reused, so fields found in onStart stay valid when the
	 * fragment's view is shown again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			super.onCreateView(inflater, container, savedInstanceState);
			if(mRootView == null) {
				mRootView = inflater.inflate(R.layout.fragment_movie, container, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return mRootView;
	}


	/**
	 * Heavy setup runs once per fragment: the sound pool and receiver setup come first, then the
	 * method returns early when mFrgCreated is set.
	 */
	@Override
    public void onStart(){
		try {
			super.onStart();
			if (isHidden() == true) {
				return;
			}


			// Two simultaneous streams on the music stream; the chapter and record sounds are
			// reloaded on every visible start.
			mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			mChapterSoundId = mSoundPool.load(mParent.getApplicationContext(), R.raw.sound_chapter, 1);
			mRecSoundId = mSoundPool.load(mParent.getApplicationContext(), R.raw.sound_rec, 1);


			mParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			CONTENTSDIR_PATH = UserInfo.UserRootDir + "/contents";

			// The receiver is created once; later starts reuse the same instance.
			mFilter.addAction(Intent.ACTION_USER_PRESENT);
			// Built once: onResume registers it on every return and onDestroyView unregisters it.
			if (mReceiver == null) mReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						// Screen off pauses and stores PAUSE with controls visible, so restore
						// shows a paused screen when the user returns.
						if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
							if (isHidden() == true) {
								return;
							}
							pauseInnerProcess();
							setPlaying(false);
							mStateManager.setState(StateManager.PlayState.PAUSE, StateManager.CtrlView.VISIBLE);
						}
						if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
							return;
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			};
			// The sound pool is rebuilt on every start, but views and listeners are wired only
			// once.
			if (mFrgCreated) {
				return;
			}

			mParent.sendGAScreenView(getString(R.string.ga_screen_player));


			// Resets the shared state and then marks this start as PLAYING with controls visible.
			mStateManager.clear();

			mStateManager.setState(StateManager.PlayState.PLAYING, StateManager.CtrlView.VISIBLE);

			// A tap anywhere on the root view toggles the controls.
			mRootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						changeCtrlVisible();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});

			// Widths are known only after layout, so the first layout pass measures the bar,
			// places the thumb and chapter marks, then removes this listener.
			ViewTreeObserver vto = mRootView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	            	mProgressBarWidth = mProgressBar.getWidth();
	            	drawSeekImage(mSeekBar.getProgress());
					drawChapterPosView();

	            	// The listener removal method was renamed at JELLY_BEAN, so the older name is
	            	// used below that level.
	            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	            		vto.removeOnGlobalLayoutListener(this);
	            	} else {
	            		vto.removeGlobalOnLayoutListener(this);
	        		}
	            }
	        });

			mDropCurtain = mRootView.findViewById(R.id.dropCurtain);

			// The video area belongs to the activity layout, not to this fragment's view.
			mMovieAreaLyaout = (RelativeLayout)getActivity().findViewById(R.id.linearVideoLayout);

			mMovieAreaLyaout.setVisibility(View.VISIBLE);

			mChromecastLayout = (FrameLayout)mRootView.findViewById(R.id.chromecastLayout);
			// The route button starts dark gray under a lid; showChromecastLayout later turns it
			// white and removes the lid once it is enabled.
			CastManager.setMediaRouteButtonColor(Color.DKGRAY);
			mMediaRouteBtn = CastManager.getMediaRouteButton();
			mChromecastLayout.addView(mMediaRouteBtn);
			// Transparent lid that blocks the cast button until it becomes usable
			mMediaRouteLid = new View(mRootView.getContext());
			FrameLayout.LayoutParams lidLp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mMediaRouteLid.setLayoutParams(lidLp);
			mMediaRouteLid.setBackgroundColor(Color.TRANSPARENT);
			mMediaRouteLid.setClickable(true);
			mChromecastLayout.addView(mMediaRouteLid);
			mMediaRouter = CastManager.getMediaRouter();
			mMediaRouteSelector = CastManager.getMediaRouteSelector();
			mMediaRouterCallback = new MyMediaRouterCallback();
			// Requests active discovery so route added and removed callbacks arrive while this
			// screen is open.
			mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
					MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

			mRevertGroup = (RelativeLayout)mRootView.findViewById(R.id.movieRevertGroup);
			mRevertBtn = (Button)mRootView.findViewById(R.id.movieRevertButton);
			mRevertBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Leaving the player is done by sending a back key down and up to the
						// activity, so the activity's normal back handling runs.
						getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
						getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mChapterTag = (ImageView)mRootView.findViewById(R.id.chapterImage);
			mChapterTag.setVisibility(View.GONE);
			mChapterBtn = (Button)mRootView.findViewById(R.id.chapterButton);
			mChapterBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {

						mSoundPool.play(mChapterSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
						mCtrlAlphaCnt = 0;
						// Pixel offset of the current position. Example: width 600, progress 300
						// of max 1200 gives 150 px.
						int progress = mProgressBarWidth * mSeekBar.getProgress() / mSeekBar.getMax();
						MarginLayoutParams lp = (MarginLayoutParams)mChapterTag.getLayoutParams();
						lp.setMargins(getPX(CHP_MARGIN_LEFT)+progress, lp.topMargin, lp.rightMargin, lp.bottomMargin);
						mChapterTag.setLayoutParams(lp);
						mChapterTag.setVisibility(View.VISIBLE);
						mChapterTag.startAnimation(mFadeoutAnimationChp);
						// Adds a marker at that pixel and sends the chapter at mCurrentSec, which
						// also re-enables the scene buttons.
						addChapterPos(progress);
						sendChapterPos(mCurrentSec);
						// Keeps the thumb and the new tag above the marker just added.
						mSeekThumbImage.bringToFront();
						mChapterTag.bringToFront();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mRecBarImage = (ImageView)mRootView.findViewById(R.id.recBarImage);
			mRecBarImage.setVisibility(View.GONE);
			mRecBtn = (Button)mRootView.findViewById(R.id.recButton);
			mRecBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {

						mParent.setLocale();

						mSoundPool.play(mRecSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
						mCtrlAlphaCnt = 0;
						// First press starts a recording and second press ends it. Example start:
						// progress 300 of 1200 gives mRecSttPer 25, so the bar begins at a quarter
						// of the width with width 0, and drawSeekImage grows it as the thumb
						// moves.
						if (!mRecNow) {

							// Keeps the controls from auto-hiding while recording.
							mAutoFadeFuncOff = true;
							int width = mProgressBarWidth;
							int max = mSeekBar.getMax();
							int progress = mSeekBar.getProgress();
							mRecSttPer = progress * 100 / max;
							int location = width * mRecSttPer / 100;
							LayoutParams lp = mRecBarImage.getLayoutParams();
							lp.width = 0;
							MarginLayoutParams mlp = (MarginLayoutParams)lp;
							mlp.setMargins(location, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
							mRecBarImage.setLayoutParams(mlp);
							mRecBarImage.setVisibility(View.VISIBLE);
							mRecSttSec = mCurrentSec;
							mRecNow = true;
							mRecTimeGroup.setVisibility(View.VISIBLE);
							// Scene and chapter buttons stay off during recording; setCtrlEnabled
							// returns before touching them while mRecNow is true.
							mNextsceneBtn.setEnabled(false);
							mPrevsceneBtn.setEnabled(false);
							mNextsceneBtn.setBackgroundResource(R.drawable.player_nextscene_off);
							mPrevsceneBtn.setBackgroundResource(R.drawable.player_prevscene_off);
							mChapterBtn.setEnabled(false);
							mChapterBtn.setBackgroundResource(R.drawable.player_chapter_off);
							mRecBtn.setBackgroundResource(R.drawable.player_rec_now);

						}else {

							// A recording must end after it started. Otherwise a toast is shown
							// and recording continues.
							if (mCurrentSec <= mRecSttSec) {
								Toast.makeText(getActivity(), getString(R.string.PlayerControl_InvalidRecording), Toast.LENGTH_SHORT).show();
								return;
							}
							mRecBarImage.setVisibility(View.GONE);
							sendRecPos(mRecSttSec, mCurrentSec);
							mRecNow = false;
							mRecTimeGroup.setVisibility(View.GONE);
							mRecTimeView.setText(getTimeText(0));
							// Scene buttons come back only if there are chapters to jump between.
							if (mChpSecList.size() > 0) {
								mNextsceneBtn.setEnabled(true);
								mPrevsceneBtn.setEnabled(true);
								mNextsceneBtn.setBackgroundResource(R.drawable.player_nextscene_on);
								mPrevsceneBtn.setBackgroundResource(R.drawable.player_prevscene_on);
							}
							mChapterBtn.setEnabled(true);
							mChapterBtn.setBackgroundResource(R.drawable.player_chapter_on);
							mRecBtn.setBackgroundResource(R.drawable.player_rec_on);
							mAutoFadeFuncOff = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mRepeatBtn = (ImageButton)mRootView.findViewById(R.id.repeatButton);
			// The repeat icon reflects the saved setting.
			switch (AppConf.RecListRepeat) {
			case OFF:
				mRepeatBtn.setImageResource(R.drawable.player_repeat_off);
				break;
			case ALL:
				mRepeatBtn.setImageResource(R.drawable.player_repeat_all);
				break;
			case ONE:
				mRepeatBtn.setImageResource(R.drawable.player_repeat_one);
				break;
			}
			mRepeatBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Cycles OFF, ALL, ONE and back to OFF. Any repeat change also turns
						// shuffle off, and the settings are saved each time.
						switch (AppConf.RecListRepeat) {
						case OFF:
							mRepeatBtn.setImageResource(R.drawable.player_repeat_all);
							AppConf.RecListRepeat = AppConf.Repeat.ALL;
							break;
						case ALL:
							mRepeatBtn.setImageResource(R.drawable.player_repeat_one);
							AppConf.RecListRepeat = AppConf.Repeat.ONE;
							break;
						case ONE:
							mRepeatBtn.setImageResource(R.drawable.player_repeat_off);
							AppConf.RecListRepeat = AppConf.Repeat.OFF;
							break;
						}
						mShuffleBtn.setImageResource(R.drawable.player_shuffle_off);
						AppConf.RecListShuffle = AppConf.Shuffle.OFF;
						AppConf.saveAppConf(mParent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mShuffleBtn = (ImageButton)mRootView.findViewById(R.id.shuffleButton);
			switch (AppConf.RecListShuffle) {
			case OFF:
				mShuffleBtn.setImageResource(R.drawable.player_shuffle_off);
				break;
			case ON:
				mShuffleBtn.setImageResource(R.drawable.player_shuffle_on);
				break;
			}
			mShuffleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Turning shuffle on builds a new random order and forces repeat to ALL.
						switch (AppConf.RecListShuffle) {
						case OFF:
							makeRecListRandIdx();
							mShuffleBtn.setImageResource(R.drawable.player_shuffle_on);
							AppConf.RecListShuffle = AppConf.Shuffle.ON;
							mRepeatBtn.setImageResource(R.drawable.player_repeat_all);
							AppConf.RecListRepeat = AppConf.Repeat.ALL;
							break;
						case ON:
							mShuffleBtn.setImageResource(R.drawable.player_shuffle_off);
							AppConf.RecListShuffle = AppConf.Shuffle.OFF;
							break;
						}
						AppConf.saveAppConf(mParent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mVolumeArea = (ImageView)mRootView.findViewById(R.id.volumeArea);
			mVolumeArea.setVisibility(View.GONE);
			mVolumeArea.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						mCtrlAlphaCnt = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mVolumeBar = (SeekBar)mRootView.findViewById(R.id.volumeBar);
			mVolumeBar.setVisibility(View.GONE);

			// The volume bar spans 0 to the music stream maximum and starts at the current volume.
			final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			final int volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mCtrlAlphaCnt = 0;
			mVolumeBar.setMax(volMax);
			mVolumeBar.setProgress(vol);
			mVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
					try {
						mCtrlAlphaCnt = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					try {
						// Multiplying and then dividing by volMax leaves the bar position
						// unchanged, so the stream volume is set directly to it.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volMax * progress / volMax, 0);
						mCtrlAlphaCnt = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			mVolumeBtn = (Button)mRootView.findViewById(R.id.volumeButton);
			mVolumeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// The volume button toggles the volume area. On opening, the bar is
						// refreshed from the current stream volume, which may have changed with
						// the hardware keys.
						if (mVolumeArea.getVisibility() == View.GONE) {
							int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							mVolumeBar.setProgress(volume);
							mVolumeArea.setVisibility(View.VISIBLE);
							mVolumeBar.setVisibility(View.VISIBLE);
						}else {
							mVolumeArea.setVisibility(View.GONE);
							mVolumeBar.setVisibility(View.GONE);
						}
						mCtrlAlphaCnt = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mRatioBtn = (Button)mRootView.findViewById(R.id.ratioButton);
			mRatioBtn.setBackgroundResource(mMagnification ? R.drawable.player_zoom_out : R.drawable.player_zoom_in);
			mRatioBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						mCtrlAlphaCnt = 0;
						changeRatio();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Fade-ins take 200 ms, fade-outs 1000 ms and the chapter tag 2000 ms. fillAfter keeps
			// the final alpha, and the code compares getAnimation() against these instances to
			// tell whether the controls are shown.
			mFadeinAnimationCtrl.setDuration(200);
			mFadeinAnimationCtrl.setFillAfter(true);
			mFadeinAnimationSeek.setDuration(200);
			mFadeinAnimationSeek.setFillAfter(true);
			mFadeoutAnimationCtrl.setDuration(1000);
			mFadeoutAnimationCtrl.setFillAfter(true);
			mFadeoutAnimationSeek.setDuration(1000);
			mFadeoutAnimationSeek.setFillAfter(true);
			mFadeoutAnimationChp.setDuration(2000);
			mFadeoutAnimationChp.setFillAfter(true);

			mTotalTimeView = (TextView)mRootView.findViewById(R.id.totalTime);
			mCurrentTimeView = (TextView)mRootView.findViewById(R.id.currentTime);
			mProgressBar = (ProgressBar)mRootView.findViewById(R.id.progressBar);
			mSeekBar = (SeekBar)mRootView.findViewById(R.id.seekBar);
			mSeekThumbImage = (ImageView)mRootView.findViewById(R.id.seekThumbImage);
			// These layout param objects are kept and changed in place by drawSeekImage on every
			// redraw.
			mSeekThumbLP = mSeekThumbImage.getLayoutParams();
			mRecBarLP = mRecBarImage.getLayoutParams();
			mPreviewImage = (ImageView)mRootView.findViewById(R.id.previewImage);
			mPreviewLP = mPreviewImage.getLayoutParams();
			// Dragging the bar follows the same start, under and finish steps as swiping the
			// control group.
			mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
					try {
						startSeeking();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					try {
						underSeeking(mSeekBar.getProgress(), fromUser);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
					try {
						finishSeeking(mSeekBar.getProgress());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mChronometer = (Chronometer)mRootView.findViewById(R.id.chronometer);
			// Runs about once per second while the chronometer runs and syncs every view with the
			// player. The two flags belong to this listener.
			mChronometer.setOnChronometerTickListener(new OnChronometerTickListener() {
				boolean shownChromecast = false;
				boolean revisePlaySec = false;
				public void onChronometerTick(Chronometer cArg) {
					synchronized (this) {
					try {
						// setBase below dispatches a tick by itself; this flag makes that nested
						// tick return at once.
						if (revisePlaySec) return;
						// Paused ticks are ignored unless the end has been reached and still needs
						// handling.
						if (!mPlayer.isPlaying() && !mReachEnd) return;


						// The cast area is revealed once, on the first playing tick after the
						// route button is enabled.
						if (!shownChromecast && mMediaRouteBtn.isEnabled()) {
							showChromecastLayout();
							shownChromecast = true;
						}
						String tempTimeText = mChronometer.getText().toString();

						// Only text holding digits is parsed, since the chronometer shows h:mm:ss
						// or mm:ss.
						if (Pattern.compile("\\d+:?\\d+:?\\d+").matcher(tempTimeText).find()) {
							// Convert the "h:mm:ss" chronometer text into seconds
							String[] tempSplit = tempTimeText.split(":");
							int time = 0;
							for(int i=0; i<tempSplit.length; i++) {
								time += Integer.parseInt(tempSplit[tempSplit.length-1-i]) * Math.pow(60, i);
							}

							// Counts idle ticks. Once the count has reached 5, the next tick hides
							// the controls, with skip set so the playable and seekable checks are
							// bypassed.
							if(mPauseBtn.isEnabled() && !mAutoFadeFuncOff) {
								if (mCtrlAlphaCnt < 5) {
									mCtrlAlphaCnt++;
								}else {
									setCtrlVisible(false, true);
								}
							}

							// In record mode the chronometer counts from mStartingPoint. The end
							// is detected when the player's position passes the seek bar maximum.
							if (mRecMode && !mReachEnd) {
								time += mStartingPoint;
								if (mSeekBar.getMax() < getPlaySec()) {
									Log.d(TAG, "[onChronometerTick] getMax:" + mSeekBar.getMax() + " < sec:" + getPlaySec());
									mReachEnd = true;
								}
							}
							if (mReachEnd) {
								Log.d(TAG, "[onChronometerTick] ReachEnd");
								if (mRecMode) {
									mReachEnd = false;
									// OFF leaves the player, ALL plays the next record, and ONE
									// seeks back to 0 of the same record.
									switch (AppConf.RecListRepeat) {
									case OFF:
										getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
										getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
										break;
									case ALL:
										playNextRec();
										break;
									case ONE:
										setPlaySec(0);
										break;
									}
								}else {
									getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
									getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
								}


							}else if (time > mSeekBar.getMax() || mSeekingFlag) {
								// Past the bar's end, or while the user is dragging, the tick
								// leaves the views alone.
								return;


							}else {
								// Resync the chronometer with the player's actual position
								int sec = getPlaySec();
								if (time != sec) {
									Log.d(TAG, "[onChronometerTick] mReachEnd:" + mReachEnd);
									Log.d(TAG, "[onChronometerTick] sec:" + time);
									Log.d(TAG, "[onChronometerTick] playerSec:" + sec);
									revisePlaySec = true;
									mChronometer.setBase(SystemClock.elapsedRealtime() - (sec-mStartingPoint)*1000);
									revisePlaySec = false;
									time = sec;
								}
								// The synced second drives the time label, the record length label
								// and the seek bar.
								mCurrentSec = time;
								mCurrentTimeView.setText(getTimeText(time));
								if (mRecNow) {
									mRecTimeView.setText(getTimeText(mCurrentSec - mRecSttSec));
								}
								mSeekBar.setProgress(time);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					}
				}
			});

			mPauseBtn = (Button)mRootView.findViewById(R.id.pauseButton);
			mPauseBtn.setEnabled(false);
			// Toggles local playback from the player's actual state and stores the new state
			// without changing control visibility.
			mPauseBtnCL = new View.OnClickListener() {
				public void onClick(View v) {
					try {
						boolean isPlaying = mPlayer.isPlaying();
						PlayState ps = (!isPlaying ? PlayState.PLAYING : PlayState.PAUSE);

						mStateManager.setState(ps, StateManager.CtrlView.NONE);
						setPlaying(!isPlaying);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// Pause handler used while casting. Its own playing flag follows the receiver's
			// replies. A press before the queue has loaded starts the load instead.
			mCastPauseBtnCL = new View.OnClickListener() {
				boolean playing = true;
				public void onClick(View v) {
					try {

						if (CastManager.isConnectedCast()) {
							if (!mRemoteMediaLoaded) {
								mPauseBtn.setBackgroundResource(R.drawable.player_pause);
								mPauseBtn.setTag(R.drawable.player_pause);
								mLoadingBar.setVisibility(View.VISIBLE);
								loadRemoteMedia();
								return;
							}else if (!playing) {
								mRemoteMediaPlayer.play(mApiClient).setResultCallback(new ResultCallback<MediaChannelResult>() {
									@Override
									public void onResult(MediaChannelResult result) {
										playing = true;
										mPauseBtn.setBackgroundResource(R.drawable.player_pause);
										mPauseBtn.setTag(R.drawable.player_pause);
									}
								});
							}else {
								mRemoteMediaPlayer.pause(mApiClient).setResultCallback(new ResultCallback<MediaChannelResult>() {
									@Override
									public void onResult(MediaChannelResult result) {
										playing = false;
										mPauseBtn.setBackgroundResource(R.drawable.player_start);
										mPauseBtn.setTag(R.drawable.player_start);
									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			mPauseBtn.setOnClickListener(mPauseBtnCL);

			mFFBtn = (Button)mRootView.findViewById(R.id.ffButton);
			mFFBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Resets the chapter target and stores the current play state before the
						// jump, for both the local and cast paths.
						mCtrlAlphaCnt = 0;
						{
							mChapterSec = 0;

							if (mPlayer.isPrepared()) {
								PlayState ps = (mPlayer.isPlaying() ? PlayState.PLAYING : PlayState.PAUSE);
								mStateManager.setState(ps, StateManager.CtrlView.NONE);
							}
						}
						if (CastManager.isConnectedCast()) {
							castForward();
						}else {
							forward();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mFRBtn = (Button)mRootView.findViewById(R.id.frButton);
			mFRBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						mCtrlAlphaCnt = 0;
						{
							mChapterSec = 0;

							if (mPlayer.isPrepared()) {
								PlayState ps = (mPlayer.isPlaying() ? PlayState.PLAYING : PlayState.PAUSE);
								mStateManager.setState(ps, StateManager.CtrlView.NONE);
							}
						}
						if (CastManager.isConnectedCast()) {
							castRewind();
						}else {
							rewind();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mNextsceneBtn = (Button)mRootView.findViewById(R.id.nextsceneButton);
			mNextsceneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						mCtrlAlphaCnt = 0;
						// In record mode the scene buttons move between saved records; otherwise
						// they move between chapters.
						if (mRecMode) {
							playNextRec();
						}else {
							playNextChapter();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mPrevsceneBtn = (Button)mRootView.findViewById(R.id.prevsceneButton);
			mPrevsceneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						mCtrlAlphaCnt = 0;
						if (mRecMode) {
							playPrevRec();
						}else {
							playPrevChapter();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Local files and streaming show different loading indicators. The one chosen stays
			// visible until the load finishes.
			if (mLocalMode) {
				mLoadingBar = (RelativeLayout)mRootView.findViewById(R.id.localLoad);
			}else {
				mLoadingBar = (RelativeLayout)mRootView.findViewById(R.id.streamingLoad);
			}
			mLoadingBar.setVisibility(View.VISIBLE);

			mSeekGroup = (RelativeLayout)mRootView.findViewById(R.id.seekGroup);
			mSeekGroupLid = mRootView.findViewById(R.id.seekGroupLid);
			// The lid covers the seek group while the controls are hidden, so a tap there only
			// toggles the controls.
			mSeekGroupLid.setVisibility(View.VISIBLE);
			mSeekGroupLid.setClickable(true);
			mSeekGroupLid.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						changeCtrlVisible();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mCtrlGroup = (GDRelativeLayout)mRootView.findViewById(R.id.ctrlGroup);
			// Horizontal swipes on the control group seek. Its fields keep the swipe start and
			// distance between callbacks.
			mCtrlGroup.setOnGDScroll(new OnGDScrollListener() {
				// A swipe across the full control width moves at most 600 seconds, or the whole
				// bar if it is shorter.
				static final int SEEK_MAX_DEFAULT = 600;
				int seekMax = 0;
				int startPosition = 0;
				int slideProgress = 0;
				@Override
				public void onScrollStart(MotionEvent e) {
					try {

						// If the controls are faded out, the side areas are collapsed and the
						// overlay is redrawn so the seek group can show by itself.
						if (mFadeoutAnimationCtrl == mCtrlGroup.getAnimation()) {
							setSeekGroupOption(false);
							drawSeekImage(mSeekBar.getProgress());
							drawChapterPosView();
						}
						seekMax = mSeekBar.getMax() < SEEK_MAX_DEFAULT ? mSeekBar.getMax() : SEEK_MAX_DEFAULT;
						mSeekGroup.startAnimation(mFadeinAnimationSeek);
						startSeeking();
						startPosition = mSeekBar.getProgress();

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				@Override
				public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					try {

						// A swipe across the whole control width seeks by seekMax seconds
						float width = e2.getX() - e1.getX();
						// Example: a 250 px drag on a 1000 px group gives 0.25 × 600 = 150 seconds
						// ahead of the start position, clamped to 0 and the bar maximum.
						float per = width / mCtrlGroup.getWidth();
						slideProgress = (int)(seekMax * per);
						int work = startPosition + slideProgress;
						if (work < 0) {
							work = 0;
						}else if (mSeekBar.getMax() < work) {
							work = mSeekBar.getMax();
						}

						// Extends the idle count only while the controls are shown.
						if (mFadeinAnimationCtrl == mCtrlGroup.getAnimation()) {
							mCtrlAlphaCnt = 0;
						}
						underSeeking(work, true);

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				@Override
				public void onScrollEnd(MotionEvent e) {
					try {

						// Uses the last computed distance. A swipe with no scroll events seeks
						// back to its start position.
						int work = startPosition + slideProgress;
						if (work < 0) {
							work = 0;
						}else if (mSeekBar.getMax() < work) {
							work = mSeekBar.getMax();
						}
						finishSeeking(work);

						// With the controls hidden, the seek group fades out again and the
						// controls stay disabled.
						if (mFadeoutAnimationCtrl == mCtrlGroup.getAnimation()) {
							setCtrlEnabled(false);
							mSeekGroup.startAnimation(mFadeoutAnimationSeek);
						}
						// Resets so the next swipe starts fresh.
						startPosition = 0;
						slideProgress = 0;

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			mCtrlGroup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// A tap closes the volume area if it is open; otherwise it toggles the
						// controls.
						if (mVolumeArea.getVisibility() == View.GONE) {
							changeCtrlVisible();
						}
						mVolumeArea.setVisibility(View.GONE);
						mVolumeBar.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mRecTimeGroup = (RelativeLayout)mRootView.findViewById(R.id.recTimeGroup);
			mRecTimeView = (TextView)mRootView.findViewById(R.id.recTime);

			mCtrlBaseGroup = (LinearLayout)mRootView.findViewById(R.id.ctrlBaseGroup);
			mOptionGroup = (LinearLayout)mRootView.findViewById(R.id.ctrlOptionGroup);
			mOptionGroup.setVisibility(View.GONE);
			// The option group is shown only in landscape; onConfigurationChanged switches it on
			// rotation.
			if (mRecMode) {
				if (mParent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mOptionGroup.setVisibility(View.VISIBLE);
					mProgressBar.setBackgroundResource(R.drawable.player_seekbar_back);
				}
			}
			// Record mode hides record and chapter, narrows both groups and shows repeat and
			// shuffle. It builds a random order if none has been kept.
			if (mRecMode) {
				mRecBtn.setEnabled(false);
				mChapterBtn.setEnabled(false);
				mRecBtn.setBackgroundResource(R.drawable.player_rec_off);
				mChapterBtn.setBackgroundResource(R.drawable.player_chapter_off);
	        	mRecBtn.setVisibility(View.GONE);
				mChapterBtn.setVisibility(View.GONE);
				LayoutParams lp = mOptionGroup.getLayoutParams();
				lp.width = getPX(REC_CTRL_OPT_WIDTH);
				mOptionGroup.setLayoutParams(lp);
				lp = mCtrlBaseGroup.getLayoutParams();
				lp.width = getPX(REC_CTRL_BASE_WIDTH);
				mCtrlBaseGroup.setLayoutParams(lp);
				mRepeatBtn.setVisibility(View.VISIBLE);
				mShuffleBtn.setVisibility(View.VISIBLE);
				if (AppConf.RecListRandIdx.size() == 0) {
					makeRecListRandIdx();
				}
			}else if (mChpSecList.size() == 0) {
				// With no chapters, the scene buttons are disabled and greyed.
				mNextsceneBtn.setEnabled(false);
				mPrevsceneBtn.setEnabled(false);
				mNextsceneBtn.setBackgroundResource(R.drawable.player_nextscene_off);
				mPrevsceneBtn.setBackgroundResource(R.drawable.player_prevscene_off);
			}

			// If a cast session already exists, the listeners are reattached to the shared client.
			// Controls stay visible and paused, and the receiver app is launched again to load
			// this content.
			if (CastManager.isConnectedCast()) {
				showChromecastLayout();

				mConnectionCallbacks = new ConnectionCallbacks();
				mConnectionFailedListener = new ConnectionFailedListener();
				mApiClient = CastManager.getApiClient();
				mApiClient.registerConnectionCallbacks(mConnectionCallbacks);
				mApiClient.registerConnectionFailedListener(mConnectionFailedListener);

				mDropCurtain.setVisibility(View.VISIBLE);
				mAutoFadeFuncOff = true;
				setCtrlVisible(true);
				mStateManager.setState(PlayState.PAUSE, StateManager.CtrlView.VISIBLE);
				setPlaying(false);
				mPauseBtn.setOnClickListener(mCastPauseBtnCL);
				mProgressBar.setProgress(0);

		        launchReceiver();
			}

			// Reached only when all the wiring above succeeded; an exception leaves it false, so
			// the next start tries again.
			mFrgCreated = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
    }


	/**
	 * The activity is cast to MainActivity and its locale is set before the superclass attaches.
	 */
	@Override
	public void onAttach(Activity activity) {
		try {

			mParent = (MainActivity)activity;
			mParent.setLocale();

			super.onAttach(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onResume() {
		try {
			super.onResume();
			if (isHidden() == true) {
				return;
			}
			// Registered on each visible resume and unregistered in onDestroyView. restore then
			// re-applies the stored play state and control visibility.
			mParent.registerReceiver(mReceiver,mFilter);
			restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onSaveInstanceState (Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
			// The play request is saved as JSON so onCreate can rebuild it after recreation.
			outState.putString("PlayMovieInfo", mPMInfo.getStringFromObject());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Waits 500 ms on a background thread so the new layout has settled. It then switches the
	 * option group, re-measures the bar and redraws the thumb and chapter marks on the UI thread.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mParent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								switch (newConfig.orientation) {
								case Configuration.ORIENTATION_PORTRAIT:
									mOptionGroup.setVisibility(View.GONE);
									mProgressBar.setBackgroundResource(R.drawable.player_seekbar_back_short);
									break;
								case Configuration.ORIENTATION_LANDSCAPE:
									mOptionGroup.setVisibility(View.VISIBLE);
									mProgressBar.setBackgroundResource(R.drawable.player_seekbar_back);
									break;
								}
								mProgressBarWidth = mProgressBar.getWidth();
								drawSeekImage(mSeekBar.getProgress());
								drawChapterPosView();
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
    public void onHiddenChanged(boolean hidden) {
    	try {
        	if (hidden) {
        		// Hiding the player releases state and previews. Outside record mode it stores the
        		// resume position, using 0 once the end was reached so the next play starts from
        		// the beginning.
        		free();
				mPMInfo.deletePreviewAll();

        		if (!mRecMode) {
					sendResumePos(mReachEnd ? 0 : mCurrentSec);
				}
    	    }
    	    super.onHiddenChanged(hidden);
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
	public void onUserLeaveHint() {
		try {
			super.onUserLeaveHint();
			if (isHidden() == true) {
				return;
			}
			// Leaving the app pauses playback. Local state is set to PAUSE so restore shows it
			// paused, and the resume position is stored unless in record mode.
			pauseInnerProcess();
			if (CastManager.isConnectedCast() == false) {
				setPlaying(false);
				mStateManager.setState(StateManager.PlayState.PAUSE, StateManager.CtrlView.VISIBLE);
			}
			if (!mRecMode) {
				sendResumePos(mCurrentSec);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void redraw() {
		mParent.sendGAScreenView(getString(R.string.ga_screen_player));
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears record mode before onDestroyView runs, so the random order is dropped and the
		// cast session is fully disconnected there.
		mRecMode = false;
	}


	@Override
	public void onDestroyView() {
		try {
			super.onDestroyView();
			// The shuffled record order is kept only while record mode continues.
			if (mRecMode == false) {
				AppConf.RecListRandIdx.clear();
			}
			if (CastManager.isConnectedCast()) {
				// In record mode the cast client stays connected and only this fragment's
				// listeners are removed. Otherwise the client is disconnected and the router goes
				// back to the default route.
				if (mRecMode) {
					mApiClient.unregisterConnectionCallbacks(mConnectionCallbacks);
					mApiClient.unregisterConnectionFailedListener(mConnectionFailedListener);
				}else {
					mApiClient.disconnect();
					mDropCurtain.setVisibility(View.GONE);
					mAutoFadeFuncOff = false;
					mRemoteMediaLoaded = false;
					if (mMediaRouter != null) {
						mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
					}

				}
				// Closes the local MP4 server used to feed the receiver from downloaded files.
				if ("MovieMP4Frg".equals(this.getClass().getSimpleName()) && mLocalMode) {
					MP4Server mp4Server = MP4Server.getInstance();
					mp4Server.closeServer();
				}
			}
			stopCastSeekBarTimer();
			if (mMediaRouter != null) {
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
			mChromecastLayout.removeAllViews();
			// Pairs with the registration in onResume.
			mParent.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the cast timer so it does not move the bar while the user drags, and blocks tick
	 * updates.
	 */
	protected void startSeeking() {
		if (CastManager.isConnectedCast()) {
			stopCastSeekBarTimer();
		}
		mSeekingFlag = true;
	}

	/**
	 * Keeps a recording from being dragged before its start. Views are updated only for user
	 * changes; programmatic progress only moves the overlay.
	 */
	protected void underSeeking(int progress, boolean fromUser) {
		if (mRecNow && progress < mRecSttSec) {
			progress = mRecSttSec;
		}
		drawSeekImage(progress);
		if (fromUser) {
			mCtrlAlphaCnt = 0;
			mSeekBar.setProgress(progress);
			mCurrentTimeView.setText(getTimeText(progress));
			if (mRecNow) {
				mRecTimeView.setText(getTimeText(progress-mRecSttSec));
			}
			dispPreview(progress);
		}
	}

	/**
	 * Clamps to the recording start, shows loading, stores the play state and seeks on the cast or
	 * local path. Then it ends the seeking state.
	 */
	protected void finishSeeking(int progress) {
		if (mRecNow && progress < mRecSttSec) {
			progress = mRecSttSec;
		}
		mLoadingBar.setVisibility(View.VISIBLE);
		mChapterSec = 0;

		if (mPlayer.isPrepared()) {
			PlayState ps = (mPlayer.isPlaying() ? PlayState.PLAYING : PlayState.PAUSE);
			mStateManager.setState(ps, StateManager.CtrlView.NONE);
		}
		mPreviewImage.setVisibility(View.GONE);
		if (CastManager.isConnectedCast()) {
			setCastPlaySec(progress);
		}else {
			setPlaySec(progress);
		}
		mPreviewImage.setVisibility(View.GONE);
		mSeekingFlag = false;
	}


	/**
	 * Re-applies the stored play state and control visibility on resume. It does nothing while
	 * casting, where the receiver's status drives the views.
	 */
	protected void restore() {
		if (CastManager.isConnectedCast()) return;

		PlayState ps = mStateManager.getPlayState();
		switch (ps) {
		case PLAYING:
			Log.d(TAG, "[restore] PLAYING");
			setPlaying(true);
			break;
		case PAUSE:
			Log.d(TAG, "[restore] PAUSE");
			setPlaying(false);
			break;
		case NONE:
			Log.d(TAG, "[restore] NONE");
			break;
		}

		StateManager.CtrlView cv = mStateManager.getCtrlView();
		switch (cv) {
		case VISIBLE:
			setCtrlVisible(true);
			break;
		case GONE:
			setCtrlVisible(false);
			break;
		}
	}


	/**
	 * Aligns the chronometer with the current position. Example: in record mode with mCurrentSec
	 * 90 and mStartingPoint 60, the base is now minus 30 s, so it shows 00:30.
	 */
	protected void setPlaying(boolean b) {
		Log.d(TAG, "[setPlaying] playing ... " + b);
		mCtrlAlphaCnt = 0;
		mPlayer.setPlayState(b);
		int tmpTime = mCurrentSec;
		if (mRecMode) {
			tmpTime = tmpTime - mStartingPoint;
		}
		mChronometer.setBase(SystemClock.elapsedRealtime() - tmpTime*1000);
		Log.d(TAG, "[setPlaying] setBase.start() tmpTime : " + tmpTime);
		if (b == true) {
			mChronometer.start();
			Log.d(TAG, "[setPlaying] mChronometer.start()");
			mPauseBtn.setBackgroundResource(R.drawable.player_pause);
			mPauseBtn.setTag(R.drawable.player_pause);
		}else {
			mChronometer.stop();
			Log.d(TAG, "[setPlaying] mChronometer.stop()");
			mPauseBtn.setBackgroundResource(R.drawable.player_start);
			mPauseBtn.setTag(R.drawable.player_start);
		}
	}

	/**
	 * The pause button's enabled state doubles as the controls-visible flag.
	 */
	protected void changeCtrlVisible() {
		setCtrlVisible(!mPauseBtn.isEnabled());
	}

	protected void setCtrlVisible(boolean visible) {
		setCtrlVisible(visible, false);
	}

	/**
	 * Without skip, nothing happens until the player is playable and the content is seekable.
	 */
	protected void setCtrlVisible(boolean visible, boolean skip) {
		if (!skip) {
			if (!mPlayer.isPlayable()) {
				return;
			}
			if (!mSeekable) {
				return;
			}
		}
		if (visible) {
			setSeekGroupOption(true);
			drawSeekImage(mSeekBar.getProgress());
			drawChapterPosView();
			setCtrlEnabled(true);

			mCtrlGroup.startAnimation(mFadeinAnimationCtrl);
			mSeekGroup.startAnimation(mFadeinAnimationSeek);
			mCtrlAlphaCnt = 0;

		}else {

			// While casting the controls are never hidden.
			if (!CastManager.isConnectedCast()) {
				setCtrlEnabled(false);
				mCtrlGroup.startAnimation(mFadeoutAnimationCtrl);
				mSeekGroup.startAnimation(mFadeoutAnimationSeek);
			}
		}
	}

	/**
	 * Playback buttons follow the flag only when seekable. Scene, chapter and record buttons are
	 * left alone while recording.
	 */
	protected void setCtrlEnabled(boolean enabled) {
		Log.d(TAG, "[setCtrlEnabled] enabled:" + enabled);
		if (mSeekable) {
			mSeekGroupLid.setVisibility(enabled ? View.GONE : View.VISIBLE);
			mPauseBtn.setEnabled(enabled);
			mFFBtn.setEnabled(enabled);
			mFRBtn.setEnabled(enabled);
			mVolumeBtn.setEnabled(enabled);
			mRatioBtn.setEnabled(enabled);
		}
		if (mRecNow) {
			return;
		}
		if (mRecMode) {
			mNextsceneBtn.setEnabled(enabled);
			mPrevsceneBtn.setEnabled(enabled);
		}else {
			if (mChpSecList.size() > 0) {
				mNextsceneBtn.setEnabled(enabled);
				mPrevsceneBtn.setEnabled(enabled);
			}
			mChapterBtn.setEnabled(enabled);
			mRecBtn.setEnabled(enabled);
		}
	}

	// Shows or hides the revert and cast areas beside the seek bar, resizing the bar to match
	protected void setSeekGroupOption(boolean expand) {
		if (expand) {
			// Width 0 marks the collapsed state, so repeated calls do not change mProgressBarWidth
			// twice.
			if (mRevertGroup.getWidth() != 0) return;

			// Example: with getPX results of 43 and 36, an expand takes 79 px from the bar width
			// and a collapse gives them back.
			mProgressBarWidth += -(getPX(REVERT_GROUP_WIDTH) + getPX(CAST_LAYOUT_WIDTH));
			LayoutParams lp = mRevertGroup.getLayoutParams();
			lp.width = getPX(REVERT_GROUP_WIDTH);
			mRevertGroup.setLayoutParams(lp);
			lp = mChromecastLayout.getLayoutParams();
			lp.width = getPX(CAST_LAYOUT_WIDTH);
			mChromecastLayout.setLayoutParams(lp);
		}else {
			if (mRevertGroup.getWidth() == 0) return;

			mProgressBarWidth += (getPX(REVERT_GROUP_WIDTH) + getPX(CAST_LAYOUT_WIDTH));
			LayoutParams lp = mRevertGroup.getLayoutParams();
			lp.width = 0;
			mRevertGroup.setLayoutParams(lp);
			lp = mChromecastLayout.getLayoutParams();
			lp.width = 0;
			mChromecastLayout.setLayoutParams(lp);
		}
	}

	/**
	 * Empty here. Overriding classes start real playback in it; startPlayingMovie and the resume
	 * dialog call it.
	 */
	protected void initInnerProcess() {
	}

	/**
	 * Moves SEC_DISTANCE ahead, capped at the bar maximum.
	 */
	protected void forward() {
		int sec = mCurrentSec + SEC_DISTANCE;
		sec = (mSeekBar.getMax() < sec) ? mSeekBar.getMax() : sec;
		setPlaySec(sec);
	}

	/**
	 * Moves SEC_DISTANCE back, floored at 0, or at the recording start while recording.
	 */
	protected void rewind() {
		int sec = mCurrentSec - SEC_DISTANCE;
		sec = (sec < 0) ? 0 : sec;
		if (mRecNow) {
			sec = (sec < mRecSttSec) ? mRecSttSec : sec;
		}
		setPlaySec(sec);
	}

	/**
	 * Empty hook called when the screen turns off or the user leaves the app.
	 */
	protected void pauseInnerProcess() {
	}

	protected int getPlaySec() {
		return getPlaySec(mVideoIndex, mPlayer.getCurrentPosition());
	}

	/**
	 * Adds the lengths of all earlier files to the in-file position, then removes mOffset in
	 * record mode. Example: files [600, 600], index 1, position 30 gives 630, or 10 with offset
	 * 620.
	 */
	protected int getPlaySec(int videoIndex, int currentPosition) {
		int ret = currentPosition;
		for (int i = 0; i < videoIndex; i++) {
			ret += mSecList.get(i);
		}
		if (mRecMode) {
			ret = ret - mOffset;
		}
		return ret;
	}

	// Maps a total position to (file index, seconds within that file)
	protected Pair<Integer, Integer> getFileSec(int totalSec) {
		int ret = totalSec;
		if (mRecMode) {
			ret = ret + mOffset;
		}
		int setTime = 0;
		int fileIndex = 0;
		int fileSec = ret;
		// A file is passed over when the running total is at or below the target. Example: files
		// [600, 600] and 700 give (1, 100); exactly 600 gives (1, 0).
		for (int value : mSecList) {
			setTime += value;
			if (setTime <= ret) {
				fileSec -= value;
				fileIndex++;
			}else {
				break;
			}
		}
		return new Pair<>(fileIndex, fileSec);
	}

	/**
	 * Only updates the bar and labels here; overriding classes add the actual seek.
	 */
	protected void setPlaySec(int progress) {
		mSeekBar.setProgress(progress);
		mCurrentTimeView.setText(getTimeText(progress));
		if (mRecNow) {
			mRecTimeView.setText(getTimeText(progress-mRecSttSec));
		}
	}

	/**
	 * Locks the transport buttons, pauses if possible, marks the player unprepared and shows
	 * loading before a seek. It also clears the end flag.
	 */
	protected void preSetPlaySec() {
		mPauseBtn.setEnabled(false);
		mFFBtn.setEnabled(false);
		mFRBtn.setEnabled(false);
		mNextsceneBtn.setEnabled(false);
		mPrevsceneBtn.setEnabled(false);
		if (mPlayer.isPlayable()) {
			setPlaying(false);
		}
		mPlayer.setPrepared(false);
		mLoadingBar.setVisibility(View.VISIBLE);
		mReachEnd = false;
	}

	/**
	 * The chapter target starts at the start second, and the state is set to PLAYING without
	 * changing control visibility.
	 */
	private void setStartSec(int sec) {
		mStartSec = sec;
		mChapterSec = mStartSec;
		mStateManager.setState(StateManager.PlayState.PLAYING, StateManager.CtrlView.NONE);
	}

	/**
	 * Formats seconds as hh:mm:ss with a leading minus for negatives. Example: -3725 gives
	 * "-01:02:05".
	 */
	protected String getTimeText(int totalSec) {
		int addMinus = totalSec;
		String tmpTimeSpace = "";
		if (totalSec < 0) {
			addMinus = totalSec * -1;
			tmpTimeSpace = "-";
		}
		int Hour = addMinus / 3600;
		int Min = addMinus % 3600 / 60;
		int Sec = addMinus % 60;
		return String.format(tmpTimeSpace + "%02d:%02d:%02d", Hour, Min, Sec);
	}

	/**
	 * Only swaps the icon from the current mMagnification; the flag itself is not changed here.
	 */
	protected void changeRatio() {
		mRatioBtn.setBackgroundResource(mMagnification ? R.drawable.player_zoom_in : R.drawable.player_zoom_out);
	}

	/**
	 * Places the thumb, record bar and preview from one pixel position. Example: width 600,
	 * progress 300, max 1200 give 150 px; with mRecSttPer 25 the record bar starts at 150 and has
	 * width 0.
	 */
	private void drawSeekImage(int progress) {
		int width = mProgressBarWidth;
		int max = mSeekBar.getMax();
		int location = width * progress / max;
		MarginLayoutParams lp = (MarginLayoutParams)mSeekThumbLP;
		lp.setMargins(getPX(THM_MARGIN_LEFT)+location, lp.topMargin, lp.rightMargin, lp.bottomMargin);
		mSeekThumbImage.setLayoutParams(lp);
		int recSttLocation = width * mRecSttPer / 100;
		mRecBarLP.width = location - recSttLocation;
		lp = (MarginLayoutParams)mRecBarLP;
		lp.setMargins(recSttLocation, lp.topMargin, lp.rightMargin, lp.bottomMargin);
		mRecBarImage.setLayoutParams(lp);
		lp = (MarginLayoutParams)mPreviewLP;
		// The preview is shifted left of the thumb but not past the bar's left edge.
		lp.setMargins((location+getPX(PRV_MARGIN_LEFT)<0) ? 0 : (location+getPX(PRV_MARGIN_LEFT)), lp.topMargin, lp.rightMargin, lp.bottomMargin);
		mPreviewImage.setLayoutParams(lp);
	}

	/**
	 * Rebuilds the chapter markers from mChpSecList. Markers are skipped in record mode and when
	 * the activity is gone.
	 */
	private void drawChapterPosView() {
		if (mRecMode) {
			return;
		}
		if (mChpSecList == null) {
			return;
		}
		if (getActivity() == null) {
			return;
		}
		RelativeLayout rl = (RelativeLayout)getActivity().findViewById(R.id.seekGroup);
		// Old marker views are removed first so markers are not stacked on redraw.
		for (ImageView iv : mChpPosViewList) {
			rl.removeView(iv);
		}
		for (Integer tmpSec : mChpSecList) {
			int width = mProgressBarWidth;
			int max = mSeekBar.getMax();
			int location = width * tmpSec / max;
			addChapterPos(location);
		}
		mSeekThumbImage.bringToFront();
	}

	/**
	 * Adds one marker aligned to the progress bar's top-left, then shifted right by the given
	 * pixel offset. Each view is tracked in mChpPosViewList.
	 */
	private void addChapterPos(int progress) {
		ImageView iv = new ImageView(mRootView.getContext());
		iv.setImageResource(R.drawable.player_chapter_pos);
		iv.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.progressBar);
		lp.addRule(RelativeLayout.ALIGN_TOP, R.id.progressBar);
		lp.setMargins(getPX(POS_MARGIN_LEFT)+progress, getPX(POS_MARGIN_TOP), 0, 0);
		iv.setLayoutParams(lp);
		RelativeLayout parentRLayout = (RelativeLayout)getActivity().findViewById(R.id.seekGroup);
		parentRLayout.addView(iv);
		mChpPosViewList.add(iv);
	}

	/**
	 * Sends a chapter with an empty ID and the position in milliseconds. The second is also added
	 * to the local sorted list so the next and previous jumps see it at once.
	 */
	private void sendChapterPos(int positionSec) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("ChapterID", "");
		map.put("ContentsID", mContentsId);
		map.put("PositionMilliSec", positionSec*1000);
		map.put("SampleFlag", mSampleFlag.equals("1") ? "1" : "0");
		map.put("SalesType", mViewType);
		map.put("DownloadType", mDlType);
		map.put("AdultFlag", mAdultFlag);
		mLDM.setChapterPos(map);
		mChpSecList.add(positionSec);
		Collections.sort(mChpSecList);
		if (mChpSecList.size() > 0) {
			mNextsceneBtn.setEnabled(true);
			mPrevsceneBtn.setEnabled(true);
			mNextsceneBtn.setBackgroundResource(R.drawable.player_nextscene_on);
			mPrevsceneBtn.setBackgroundResource(R.drawable.player_prevscene_on);
		}
	}

	/**
	 * Finds the first chapter beyond mCurrentSec + 1. If none remains, nextSec stays 0 and
	 * playback jumps to the start.
	 */
	private void playNextChapter() {
		if (mChpSecList == null) {
			return;
		}
		int nextSec = 0;
		int sec = mCurrentSec + IGNORE_RANGE_NEXT;
		for (Integer tmpSec : mChpSecList) {
			if ((sec) < tmpSec) {
				nextSec = tmpSec;
				break;
			}
		}
		mChapterSec = nextSec;
		if (mPlayer.isPrepared()) {
			PlayState ps = (mPlayer.isPlaying() ? PlayState.PLAYING : PlayState.PAUSE);
			mStateManager.setState(ps, StateManager.CtrlView.NONE);
		}
		if (CastManager.isConnectedCast()) {
			setCastPlaySec(nextSec);
		}else {
			setPlaySec(nextSec);
		}
	}

	/**
	 * Takes the last chapter at or before mCurrentSec - 3; if none, it falls back to 0.
	 */
	private void playPrevChapter() {
		if (mChpSecList == null) {
			return;
		}
		int prevSec = 0;
		int sec = mCurrentSec - IGNORE_RANGE_PREV;
		for (Integer tmpSec : mChpSecList) {
			if ((sec) < tmpSec) {
				break;
			}
			prevSec = tmpSec;
		}
		mChapterSec = prevSec;
		if (mPlayer.isPrepared()) {
			PlayState ps = (mPlayer.isPlaying() ? PlayState.PLAYING : PlayState.PAUSE);
			mStateManager.setState(ps, StateManager.CtrlView.NONE);
		}
		if (CastManager.isConnectedCast()) {
			setCastPlaySec(prevSec);
		}else {
			setPlaySec(prevSec);
		}
	}

	/**
	 * Sends the recorded range as millisecond strings with an empty record ID.
	 */
	private void sendRecPos(int startSec, int endSec) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("RecordID", "");
		map.put("ContentsID", mContentsId);
		map.put("RecordStartMilliSec", String.valueOf(startSec*1000));
		map.put("RecordEndMilliSec", String.valueOf(endSec*1000));
		map.put("SampleFlag", mSampleFlag.equals("1") ? "1" : "0");
		map.put("SalesType", mViewType);
		map.put("DownloadType", mDlType);
		map.put("AdultFlag", mAdultFlag);
		mLDM.setRecPos(map);
	}

	/**
	 * Position is sent in milliseconds; the sample flag becomes "1" or "0".
	 */
	private void sendResumePos(int positionSec) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("ContentsID", mContentsId);
		map.put("SampleFlag", mSampleFlag.equals("1") ? "1" : "0");
		map.put("PositionMilliSec", positionSec*1000);
		mLDM.setResumePos(map);
	}


	/**
	 * Reads the record's range and converts milliseconds to seconds. Example: 65000 to 125000
	 * gives mOffset 65 and mLimit 60.
	 */
	private void setRecMode(int index) {
		Log.d(TAG, "[setRecMode] start");
		Log.d(TAG, "[setRecMode] recList size : " + mLDM.recList().size());
		if (index < mLDM.recList().size()) {
			mRecCurrentIndex = index;
			HashMap<String, Object> map = mLDM.recList().get(index);
			int offsetSec = Integer.valueOf(String.valueOf(map.get("RecordStartMilliSec"))) / 1000;
			int limitSec = Integer.valueOf(String.valueOf(map.get("RecordEndMilliSec"))) / 1000;
			mOffset = offsetSec;
			mLimit = limitSec - offsetSec;
			mRecMode = true;
			Log.d(TAG, "[setRecMode] mRecMode = true");
		}
	}

	// Skips entries that have no download type or cannot be played offline
	private void playNextRec() {
		int nextIdx = mRecCurrentIndex;
		// Without shuffle it steps to the next index. With shuffle it finds the current index in
		// the random order and takes the entry after it, wrapping to the first.
		while (true) {
			switch (AppConf.RecListShuffle) {
			case OFF:
				nextIdx++;
				break;
			case ON:
				for (int i=0; i<mLDM.recList().size(); i++) {
					if (AppConf.RecListRandIdx.get(i) == nextIdx) {
						if (i == mLDM.recList().size()-1) {
							nextIdx = AppConf.RecListRandIdx.get(0);
						}else {
							nextIdx = AppConf.RecListRandIdx.get(i+1);
						}
						break;
					}
				}
				break;
			}
			// Past the last record it wraps to index 0.
			if (mLDM.recList().size() <= nextIdx) {
				nextIdx = 0;
			}
			HashMap<String, Object> map = mLDM.recList().get(nextIdx);
			String downloadType = map.get("DownloadType") == null ? "" : String.valueOf(map.get("DownloadType"));
			// Entries with no download type are skipped.
			if (downloadType == null || downloadType.length() == 0) {
				continue;
			}
			// Offline, a record is skipped unless its content is downloaded, and for the "phls"
			// type unless its HLS key is held.
			if (!Util.isConnected(getActivity().getApplicationContext())) {
				String contentsId = String.valueOf(map.get("ContentsID"));
				if (FileController.isDownloaded(contentsId) == false
					|| ("phls".equals(downloadType)
							&& UserInfo.HLSKeyMap.containsKey(contentsId) == false)) {
					continue;
				}
			}
			break;
		}
		// Releases this content before the chosen record is started.
		free();
		playOtherRec(nextIdx);
	}

	private void playPrevRec() {
		// Mirror of playNextRec. It steps back, or takes the previous entry in the random order,
		// and wraps to the last index.
		int nextIdx = mRecCurrentIndex;
		while (true) {
			switch (AppConf.RecListShuffle) {
			case OFF:
				nextIdx--;
				break;
			case ON:
				for (int i=mLDM.recList().size()-1; i>=0; i--) {
					if (AppConf.RecListRandIdx.get(i) == nextIdx) {
						if (i == 0) {
							nextIdx = AppConf.RecListRandIdx.get(mLDM.recList().size()-1);
						}else {
							nextIdx = AppConf.RecListRandIdx.get(i-1);
						}
						break;
					}
				}
				break;
			}
			if (nextIdx < 0) {
				nextIdx = mLDM.recList().size()-1;
			}
			HashMap<String, Object> map = mLDM.recList().get(nextIdx);
			String downloadType = map.get("DownloadType") == null ? "" : String.valueOf(map.get("DownloadType"));
			if (downloadType == null || downloadType.length() == 0) {
				continue;
			}
			if (!Util.isConnected(getActivity().getApplicationContext())) {
				String contentsId = String.valueOf(map.get("ContentsID"));
				if (FileController.isDownloaded(contentsId) == false
					|| ("phls".equals(downloadType)
							&& UserInfo.HLSKeyMap.containsKey(contentsId) == false)) {
					continue;
				}
			}
			break;
		}
		free();
		playOtherRec(nextIdx);
	}

	/**
	 * Builds a play request for a record entry and hands it to PlayTypeSelector. The product ID
	 * comes from contRecMap, and for view type "1" the product type is looked up in the saved
	 * contract data.
	 */
	private void playOtherRec(int index) {
		if (index < mLDM.recList().size()) {
			HashMap<String, Object> map = mLDM.recList().get(index);
			String contentsId = String.valueOf(map.get("ContentsID"));
			String sampleFlag = String.valueOf(map.get("SampleFlag"));
			String dlType = String.valueOf(map.get("DownloadType"));
			String viewType = String.valueOf(map.get("SalesType"));
			String adultFlag = String.valueOf(map.get("AdultFlag"));
			HashMap<String, Object> tmpRecMap = mLDM.contRecMap().get(contentsId);
			String pId = String.valueOf(tmpRecMap.get("ProductID"));
			String productTypeId = "";
			if (viewType.equals("1")) {
				Map<String, Object> keiyakuPPVData = FileController.readValidKeiyakuPPVDataFile();
				if (keiyakuPPVData != null) {
					for (HashMap<String, Object> map2 : (ArrayList<HashMap<String, Object>>)keiyakuPPVData.get("ValidKeiyakuData")) {
						if (contentsId.equals(String.valueOf(map2.get("ContentsID")))) {
							productTypeId = String.valueOf(map2.get("ProductTypeID"));
							break;
						}
					}
				}
			}
			PlayMovieInfo pmInfo = new PlayMovieInfo(contentsId, pId, sampleFlag, viewType, dlType, adultFlag, productTypeId, null, null);
			Log.d(TAG, String.format("[playOtherRec] new PlayMovieInfo(%s, %s, %s, %s, %s, %s, %s) : ", contentsId, pId, sampleFlag, viewType, dlType, adultFlag, productTypeId));
			// The record index travels with the request, so the new player enters record mode for
			// that range.
			pmInfo.setRecListIdx(index);
			new PlayTypeSelector(getActivity()).playMovie(pmInfo);
		}
	}

	/**
	 * Fills the order with every record index 0 to size-1 and shuffles it.
	 */
	private void makeRecListRandIdx() {
		AppConf.RecListRandIdx.clear();
		for (int i=0; i<mLDM.recList().size(); i++) {
			AppConf.RecListRandIdx.add(i);
		}
		Collections.shuffle(AppConf.RecListRandIdx);
	}


	/**
	 * Uses the same index mapping as getFileSec to fetch a preview bitmap. The preview is hidden
	 * when none is available for that second.
	 */
	private void dispPreview(int totalSec) {
		int ret = totalSec;
		if (mRecMode) {
			ret = ret + mOffset;
		}
		int setTime = 0;
		int fileIndex = 0;
		int fileSec = ret;
		for (int value : mSecList) {
			setTime += value;
			if (ret < setTime) {
				break;
			}
			fileSec -= value;
			fileIndex++;
		}
		Bitmap preview = mPMInfo.getPreview(fileIndex, fileSec);
		if (preview == null) {
			mPreviewImage.setImageBitmap(null);
			mPreviewImage.setVisibility(View.GONE);
		}else {
			mPreviewImage.setImageBitmap(preview);
			mPreviewImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the cast queue, choosing URLs by the running class. Remote HLS gets a fixed HTTPS
	 * host, local MP4 is served from this device, and other cases rewrite localhost to the device
	 * IP.
	 */
	private void setChromecastInfo() {
		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

		ArrayList urlList = new ArrayList<String>();
		if ("MovieHLSFrg".equals(this.getClass().getSimpleName()) && !mLocalMode) {
			for (String url : mNameList) {
				// The regex replaces the scheme and host of each URL with a fixed host.
				String originalMasterM3U8 = url.replaceAll("http://[a-zA-Z0-9.]+/", "https://cms.example/");
				urlList.add(originalMasterM3U8);
			}
		}else if ("MovieMP4Frg".equals(this.getClass().getSimpleName()) && mLocalMode) {
			// Prepares the MP4 server for this content and quality, then points each file at the
			// device's address by its last path segment.
			MP4Server mp4Server = MP4Server.getInstance();
			mp4Server.init(mParent.getApplicationContext());
			mp4Server.setDFMap(mContentsId, Const.QUALITY_SHORT.get(mQuality));
			mp4Server.acceptRequest();

			String localIP = Util.getIPAddress();
			for (String url : mNameList) {
				String[] tmpSplit = url.split("/");
				String localUrl = String.format("http://%s:10008/mp4server/%s/mp4", localIP, mContentsId);
				localUrl += "/" + tmpSplit[tmpSplit.length-1];
				urlList.add(localUrl);
			}
		}else {

			HLSServer hlsServer = HLSServer.getInstance();
			hlsServer.setLocalIP();
			String localIP = Util.getIPAddress();
			for (String url : mNameList) {
				String localUrl = url.replace("localhost", localIP);

				urlList.add(localUrl);
			}
		}

		// With no URLs there is nothing to queue and the cast setup stops here.
		if (urlList.size() == 0) {
			return;
		}

		JSONObject customData = null;
		// Custom data is attached only for the DASH class, carrying the session user, session vars
		// and license URL.
		if ("MovieDASHFrg".equals(this.getClass().getSimpleName())) {
			try {
				customData = new JSONObject();
				customData.put("SiteSessionUser", UserInfo.UserId);
				customData.put("SiteSessionVars", UserInfo.SessionId);
				customData.put("licenseUrl", "https://license.example/playready/rightsmanager.asmx");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		ArrayList mediaItemList = new ArrayList();
		for (String urlStr : (ArrayList<String>)urlList) {
			// Each file becomes an autoplaying buffered queue item. Stream duration is the total
			// of all files in milliseconds.
			MediaInfo mediaInfo = new MediaInfo.Builder(urlStr)
					.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setContentType(VIDEO_MIME.get(this.getClass().getSimpleName()))
					.setCustomData(customData)
					.setMetadata(mediaMetadata)
					.setStreamDuration(mTotalTime * 1000)
					.build();
			MediaQueueItem mediaItem = new MediaQueueItem.Builder(mediaInfo)
					.setAutoplay(true)
					.setPreloadTime(10)
					.build();
			mediaItemList.add(mediaItem);
		}
		mMediaQueueItems = (MediaQueueItem[])mediaItemList.toArray(new MediaQueueItem[0]);

		// The remote player is created once and reused across route reconnects.
		if (mRemoteMediaPlayer == null) {
			mRemoteMediaPlayer = new RemoteMediaPlayer();
		}
		mRemoteMediaPlayer.setOnPreloadStatusUpdatedListener(new RemoteMediaPlayer.OnPreloadStatusUpdatedListener() {
			@Override
			public void onPreloadStatusUpdated() {
				Log.d(TAG, "onPreloadStatusUpdated");
			}
		});
		mRemoteMediaPlayer.setOnQueueStatusUpdatedListener(new RemoteMediaPlayer.OnQueueStatusUpdatedListener() {
			@Override
			public void onQueueStatusUpdated() {
				Log.d(TAG, "onQueueStatusUpdated");
			}
		});
		mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
			@Override
			public void onStatusUpdated() {
				try {
					Log.d(TAG, "onStatusUpdated");

					// Status is ignored until the queue has loaded.
					if (!mRemoteMediaLoaded) return;
					MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
					if (mediaStatus == null) return;
					Log.d(TAG, "[onStatusUpdated] mediaStatus.getPlayerState() : " + mediaStatus.getPlayerState());
					// Any state other than idle, playing or paused shows loading and stops the
					// timer. Idle reloads the queue at mCurrentSec.
					switch (mediaStatus.getPlayerState()) {
					default:
						mLoadingBar.setVisibility(View.VISIBLE);
						stopCastSeekBarTimer();
						break;
					case MediaStatus.PLAYER_STATE_IDLE:
						loadRemoteMedia();
						break;
					case MediaStatus.PLAYER_STATE_PLAYING:
						// Keep the receiver paused after jumping to another item while paused
						if (mCastKeepPause) {
							mRemoteMediaPlayer.pause(mApiClient);
							mCastKeepPause = false;
							break;
						}
						mPauseBtn.setBackgroundResource(R.drawable.player_pause);
						mPauseBtn.setTag(R.drawable.player_pause);
						mLoadingBar.setVisibility(View.GONE);
						startCastSeekBarTimer();
						break;
					case MediaStatus.PLAYER_STATE_PAUSED:
						mPauseBtn.setBackgroundResource(R.drawable.player_start);
						mPauseBtn.setTag(R.drawable.player_start);
						mLoadingBar.setVisibility(View.GONE);
						stopCastSeekBarTimer();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
			@Override
			public void onMetadataUpdated() {
				Log.d(TAG, "onMetadataUpdated");
				MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
				if (mediaInfo == null) return;
			}
		});

		try {
			// Routes the player's channel messages from the cast session to the remote player.
			Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(
				new ResultCallback<MediaChannelResult>() {
					@Override
					public void onResult(MediaChannelResult result) {
						if (!result.getStatus().isSuccess()) {
							Log.e(TAG, "Failed to request status.");
						}
					}
				});
		// Shows the pause image and loading, then queues the content from the current position.
		mPauseBtn.setBackgroundResource(R.drawable.player_pause);
		mPauseBtn.setTag(R.drawable.player_pause);
		mLoadingBar.setVisibility(View.VISIBLE);
		loadRemoteMedia();
	}

	/**
	 * Loads the whole queue starting at the file and offset that match mCurrentSec. On success it
	 * unlocks the controls and starts the position timer.
	 */
	private void loadRemoteMedia() {
		if (!CastManager.isConnectedCast()) return;
		if (mRemoteMediaPlayer == null) return;
		Pair<Integer, Integer> fileSec = getFileSec(mCurrentSec);
		final int filesec = fileSec.second;
		final int fileidx = fileSec.first;
		mRemoteMediaPlayer.queueLoad(mApiClient, mMediaQueueItems, fileidx, 0, filesec * 1000, null)
				.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
					@Override
					public void onResult(MediaChannelResult result) {
						if (result.getStatus().isSuccess()) {
							mLoadingBar.setVisibility(View.GONE);
							mSeekable = true;
							setCtrlEnabled(true);
							startCastSeekBarTimer();
							mRemoteMediaLoaded = true;
							Log.d(TAG, "Media loaded successfully");
						}
					}
				});
	}

	/**
	 * Same bounds as forward and rewind, but seeks the receiver.
	 */
	private void castForward() {
		int sec = mCurrentSec + SEC_DISTANCE;
		sec = (mSeekBar.getMax() < sec) ? mSeekBar.getMax() : sec;
		setCastPlaySec(sec);
	}

	private void castRewind() {
		int sec = mCurrentSec - SEC_DISTANCE;
		sec = (sec < 0) ? 0 : sec;
		if (mRecNow) {
			sec = (sec < mRecSttSec) ? mRecSttSec : sec;
		}
		setCastPlaySec(sec);
	}

	/**
	 * Moves the receiver to an overall second. The views update at once and the remote seek
	 * confirms asynchronously.
	 */
	protected void setCastPlaySec(final int currentSec) {
		stopCastSeekBarTimer();
		mSeekBar.setProgress(currentSec);
		mCurrentTimeView.setText(getTimeText(currentSec));
		if (mRecNow) {
			mRecTimeView.setText(getTimeText(currentSec - mRecSttSec));
		}
		final Pair<Integer, Integer> fileSec = getFileSec(currentSec);
		final int fileidx = fileSec.first;
		final int filesec = fileSec.second;

		mCurrentSec = currentSec;
		// Before the queue has loaded only mCurrentSec changes. loadRemoteMedia later starts from
		// it.
		if (!mRemoteMediaLoaded) {
			mLoadingBar.setVisibility(View.GONE);
			return;
		}

		// The same file is a plain seek. A different file jumps to that queue item at the in-file
		// offset.
		if (mVideoIndex == fileidx) {
			mRemoteMediaPlayer.seek(mApiClient, filesec * 1000).setResultCallback(new ResultCallback<MediaChannelResult>() {
				@Override
				public void onResult(MediaChannelResult result) {
					if (result.getStatus().isSuccess()) {
						mCurrentFileSec = filesec;
					}
				}
			});
		}else {

			int queueItemCount = mRemoteMediaPlayer.getMediaStatus().getQueueItemCount();
			// A target past the last queue item counts as the end and leaves the player.
			if (fileidx >= queueItemCount) {
				mReachEnd = true;
				getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}else {
				int itemId = mRemoteMediaPlayer.getMediaStatus().getItemByIndex(fileidx).getItemId();

				// The button tag stores the drawable ID, so it tells whether playback was running
				// before the jump.
				final boolean playing = ((int)mPauseBtn.getTag() == R.drawable.player_pause);
				mRemoteMediaPlayer.queueJumpToItem(mApiClient, itemId, filesec * 1000, null).setResultCallback(new ResultCallback<MediaChannelResult>() {
					@Override
					public void onResult(MediaChannelResult result) {
						if (result.getStatus().isSuccess()) {
							if (!playing) {
								mCastKeepPause = true;
							}
							mCurrentFileSec = filesec;
							mVideoIndex = fileidx;
						}
					}
				});
			}
		}
	}

	/**
	 * Replaces any running timer. The first poll comes after 100 ms and then every second, off the
	 * UI thread.
	 */
	private void startCastSeekBarTimer() {
		stopCastSeekBarTimer();
		mCastSeekBarTimer = new Timer();
		mCastSeekBarTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), 100, 1000);
	}

	private void stopCastSeekBarTimer() {
		if (mCastSeekBarTimer != null) {
			mCastSeekBarTimer.cancel();
			mCastSeekBarTimer = null;
		}
	}

	// Polls the cast receiver position and mirrors it on the seek bar
	private class UpdateSeekbarTask extends TimerTask {
		@Override
		public void run() {
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Skips polling while buffering, with an empty queue, after disconnecting,
						// or when the current item is unknown.
						if (mRemoteMediaPlayer == null) return;
						if (mRemoteMediaPlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) return;
						if (mRemoteMediaPlayer.getMediaStatus().getQueueItems().size() == 0) return;
						if (!CastManager.isConnectedCast()) return;
						int duration = (int)mRemoteMediaPlayer.getStreamDuration();
						int itemId = mRemoteMediaPlayer.getMediaStatus().getCurrentItemId();
						if (mRemoteMediaPlayer.getMediaStatus().getIndexById(itemId) == null) return;
						if (duration > 0) {
							// The approximate position is in milliseconds and is converted to
							// seconds, then to an overall second by getPlaySec.
							int mediaTimeSec = (int)mRemoteMediaPlayer.getApproximateStreamPosition() / 1000;
							int videoIndex = mRemoteMediaPlayer.getMediaStatus().getIndexById(itemId);
							int playerSec = getPlaySec(videoIndex, mediaTimeSec);
							mSeekBar.setProgress(playerSec);
							mCurrentTimeView.setText(getTimeText(playerSec));
							if (mRecNow) {
								mRecTimeView.setText(getTimeText(playerSec - mRecSttSec));
							}

			    			mCurrentFileSec = mediaTimeSec;
			    			mVideoIndex = videoIndex;
			    			mCurrentSec = playerSec;
			    			// In record mode, passing the bar maximum applies the repeat setting,
			    			// as the chronometer tick does locally.
			    			if (mRecMode && (mSeekBar.getMax() < mCurrentSec)) {
								mReachEnd = false;
								switch (AppConf.RecListRepeat) {
									case OFF:
										getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
										getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
										break;
									case ALL:
										playNextRec();
										break;
									case ONE:
										setCastPlaySec(0);
										break;
								}
			    			}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Starts the receiver app, whose ID comes from resources. On success setChromecastInfo builds
	 * and loads the queue.
	 */
	private void launchReceiver() {
		try {
			Cast.CastApi
					.launchApplication(mApiClient,
							getResources().getString(R.string.chromecast_receiverid), false)
					.setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
						@Override
						public void onResult(Cast.ApplicationConnectionResult result) {
							Status status = result.getStatus();
							if (status.isSuccess()) {
								setChromecastInfo();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the client connects, the screen switches to cast mode: paused state, cast pause
	 * handler, empty progress and receiver launch.
	 */
	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "onConnected");
			mStateManager.setState(PlayState.PAUSE, StateManager.CtrlView.VISIBLE);
			setPlaying(false);
			mPauseBtn.setOnClickListener(mCastPauseBtnCL);
			mProgressBar.setProgress(0);

            launchReceiver();
		}
		@Override
		public void onConnectionSuspended(int cause) {
			Log.d(TAG, "onConnectionSuspended");
		}
	}

	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Log.d(TAG, "onConnectionFailed");
		}
	}

    /**
     * Below JELLY_BEAN the route button is disabled; otherwise an enabled button loses its lid and
     * turns white.
     */
    private void showChromecastLayout() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mMediaRouteBtn.setEnabled(false);
			return;
		}
		if (mMediaRouteBtn.isEnabled() == false) {
			return;
		}
		mChromecastLayout.removeView(mMediaRouteLid);
		CastManager.setMediaRouteButtonColor(Color.WHITE);
	}

	/**
	 * Tracks available routes and runs cast setup and teardown when a route is selected or
	 * unselected.
	 */
	private class MyMediaRouterCallback extends MediaRouter.Callback {
		@Override
		public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
			Log.d(TAG, "onProviderAdded");
			super.onProviderAdded(router, provider);
		}
		@Override
		public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
			Log.d(TAG, "onRoutePresentationDisplayChanged");
			super.onRoutePresentationDisplayChanged(router, info);
		}
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
			Log.d(TAG, "onRouteAdded");
			mRouteCount++;
		}
		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
			Log.d(TAG, "onRouteRemoved");
			mRouteCount--;
		}
		@Override
		public void onRouteSelected(MediaRouter router, RouteInfo info) {
			Log.d(TAG, "onRouteSelected");
			mMediaRouter.selectRoute(info);
			mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
			CastManager.setCastDevice(mSelectedDevice);
			CastManager.setRunOnReceiverStatusChanged(mRunOnReceiverStatusChanged);
			mCastClientListener = CastManager.getCastListener();
			mConnectionCallbacks = new ConnectionCallbacks();
			mConnectionFailedListener = new ConnectionFailedListener();
		    Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);
		    if (CastManager.getApiClient() == null) {
		    	mApiClient = new GoogleApiClient.Builder(mParent)
						.addApi(Cast.API, apiOptionsBuilder.build())
						.addConnectionCallbacks(mConnectionCallbacks)
						.enableAutoManage(mParent, mConnectionFailedListener)
						.build();
				CastManager.setApiClient(mApiClient);
			}else {
				mApiClient = CastManager.getApiClient();
				mApiClient.registerConnectionCallbacks(mConnectionCallbacks);
				mApiClient.registerConnectionFailedListener(mConnectionFailedListener);
			}
			mApiClient.connect();

			mDropCurtain.setVisibility(View.VISIBLE);
			mAutoFadeFuncOff = true;
			setCtrlVisible(true);
		}
		@Override
		public void onRouteUnselected(MediaRouter router, RouteInfo info) {
			Log.d(TAG, "onRouteUnselected: info=" + info);
			if (mApiClient != null) {
				mApiClient.disconnect();
			}
			mDropCurtain.setVisibility(View.GONE);
			mAutoFadeFuncOff = false;
			mRemoteMediaLoaded = false;
			stopCastSeekBarTimer();
			mPauseBtn.setOnClickListener(mPauseBtnCL);
			mPauseBtn.setBackgroundResource(R.drawable.player_start);
			mPauseBtn.setTag(R.drawable.player_start);
			// No file has index -1, so a later setCastPlaySec takes the queue jump path instead of
			// a seek.
			mVideoIndex = -1;
			setPlaySec(mCurrentSec);
			mSelectedDevice = null;

			if ("MovieMP4Frg".equals(MovieBaseFrg.this.getClass().getSimpleName()) && mLocalMode) {
				MP4Server mp4Server = MP4Server.getInstance();
				mp4Server.closeServer();
			}
		}
	}

	/**
	 * Run by CastManager when the receiver's status changes. After a load, a loading item ID of 0
	 * is treated as the end of the queue and leaves the player.
	 */
	Runnable mRunOnReceiverStatusChanged = new Runnable() {
		public void run() {
			try {
				if (getActivity() == null) return;
				Log.d(TAG, "onApplicationStatusChanged");

				if (mRemoteMediaLoaded && mRemoteMediaPlayer != null
						&& mRemoteMediaPlayer.getMediaStatus().getLoadingItemId() == 0) {
					Log.d(TAG, "[onApplicationStatusChanged] CurrentItemId : " + mRemoteMediaPlayer.getMediaStatus().getCurrentItemId());
					Log.d(TAG, "[onApplicationStatusChanged] LoadingItemId : " + mRemoteMediaPlayer.getMediaStatus().getLoadingItemId());
					mReachEnd = true;
					getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
