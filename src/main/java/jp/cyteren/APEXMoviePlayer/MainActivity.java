/*
 * Hosts a single screen that swaps content fragments inside R.id.frame_top by showing one and
 * hiding the rest. Fragments are created lazily by simple class name through getFrgFromClassName
 * and kept in mMainFrgList. A back stack of class names drives onBackPressed, and setTopFragment
 * pushes onto it whenever a new fragment is brought forward. A retained headless fragment carries
 * the lists across activity recreation, with the saved-instance bundle as the fallback when that
 * fragment is new. Settings and language are applied in attachBaseContext before onCreate, and
 * onResume picks between the configuration screen, list loading and login. Background threads and
 * async HTTP posts check the app version and session, and send analytics and play history.
 */
package jp.cyteren.APEXMoviePlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.cyteren.APEXMoviePlayer.controller.AppConf;
import jp.cyteren.APEXMoviePlayer.controller.AsyncHttpRequest;
import jp.cyteren.APEXMoviePlayer.controller.CastManager;
import jp.cyteren.APEXMoviePlayer.controller.DASHServer;
import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.controller.HLSServer;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.MP4Server;
import jp.cyteren.APEXMoviePlayer.controller.PlayMovieInfo;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.fragments.AppUpdateDialog;
import jp.cyteren.APEXMoviePlayer.fragments.BaseFragment;
import jp.cyteren.APEXMoviePlayer.fragments.BlankFrg;
import jp.cyteren.APEXMoviePlayer.fragments.ConfigFrg;
import jp.cyteren.APEXMoviePlayer.fragments.HelpFrg;
import jp.cyteren.APEXMoviePlayer.fragments.InfoFrg;
import jp.cyteren.APEXMoviePlayer.fragments.ListChapterFrg;
import jp.cyteren.APEXMoviePlayer.fragments.ListFrg;
import jp.cyteren.APEXMoviePlayer.fragments.ListRecFrg;
import jp.cyteren.APEXMoviePlayer.fragments.LoginDialog;
import jp.cyteren.APEXMoviePlayer.fragments.MovieBaseFrg;
import jp.cyteren.APEXMoviePlayer.fragments.MovieDASHFrg;
import jp.cyteren.APEXMoviePlayer.fragments.MovieHLSFrg;
import jp.cyteren.APEXMoviePlayer.fragments.MovieMP4Frg;
import jp.cyteren.APEXMoviePlayer.fragments.PasscodeFrg;
import jp.cyteren.APEXMoviePlayer.fragments.PasscodeInputDialog;
import jp.cyteren.APEXMoviePlayer.fragments.PolicyFrg;
import jp.cyteren.Lib.FileUtil;
import jp.cyteren.Lib.Util;
import jp.cyteren.Lib.XmlDecoder;
import jp.cyteren.Lib.XmlEncoder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the update dialog's cancel callback so that dismissing an update notice starts a
 * timer after which the same notice may be shown again.
 */
public class MainActivity extends FragmentActivity implements AppUpdateDialog.OnAppUpdateDialogListener {
	static final String TAG = "MainActivity";
	/** The analytics client id: random for each process, so no credential leaves the app. */
	private static final String GA_CLIENT_ID = UUID.randomUUID().toString();

	/**
	 * Bundle keys used by onSaveInstanceState for fragment simple class names; onCreate reads the
	 * same keys only when the retained fragment has not been marked as created.
	 */
	static final String BUNDLE_KEY_MAINFRGLIST = "mainfrglist";
	static final String BUNDLE_KEY_BACKSTACKLIST = "backstacklist";
	static final String BUNDLE_KEY_CURRENTFRG = "currentfrg";

	// リテインフラグメントクラス
	public static class RetainFrg extends Fragment
	{
		/**
		 * Set in onAttach; the cast assumes the host is a MainActivity, and if it fails the
		 * exception is only logged, so the activity's mRetainFrg would stay unset.
		 */
		private MainActivity parent;
		
		/**
		 * A framework-recreated RetainFrg starts with this false, which sends onCreate down the
		 * bundle-restoring path; it is set when first added and again after restoring from the
		 * bundle.
		 */
		private boolean mCreatedFlag = false;
		// フラグメントスタック
		private ArrayList<String> mFrgBackStack;
		// 表示中のフラグメントリスト
		private ArrayList<BaseFragment> mMainFrgList;
		// カレントフラグメント
		private BaseFragment mCurrentFrg;
		// パスコードを送信済みか
		private boolean mSentPasscode = false;
		// onResumeでフレームレイアウト再設定済みか
		private boolean mMainResumed = false;
		
		/**
		 * setRetainInstance(true) keeps this instance alive across configuration changes, so the
		 * lists handed over in onDestroy are still here when the next activity's onCreate runs.
		 */
		public RetainFrg()
		{
			super();
			setRetainInstance( true );
		}
		
		public void setCreatedFlag() { mCreatedFlag = true; }
		public boolean isCreated() { return mCreatedFlag; }
		
		@Override
		public void onAttach( Activity activity )
		{
			try
			{
				Log.d( "RetainFrg", "onAttach()" );
				this.parent = (MainActivity)activity;
				super.onAttach( activity );
				// Registers this fragment on whichever activity it attaches to; the else branch of
				// onCreate reads mRetainFrg and depends on this assignment having already run.
				this.parent.mRetainFrg = this;
			}
			catch( Exception e ) { e.printStackTrace(); }
		}
		
		public ArrayList<String> getFrgBackStack() { return mFrgBackStack; }
		public void setFrgBackStack( ArrayList<String> stack ) { mFrgBackStack = stack; }
		
		public ArrayList<BaseFragment> getMainFrgList() { return mMainFrgList; }
		public void setMainFrgList( ArrayList<BaseFragment> frglist ) { mMainFrgList = frglist; }
		
		public BaseFragment getCurrentFrg() { return mCurrentFrg; }
		public void setCurrentFrg( BaseFragment frg ) { mCurrentFrg = frg; }
		
		public boolean getSentPasscode() { return mSentPasscode; }
		public void setSentPasscode( boolean f ){ mSentPasscode = f; }
		
		public boolean isMainResumed() { return mMainResumed; }
		public void setMainResumed( boolean f ){ mMainResumed = f; }
	}
	/**
	 * Assigned either by RetainFrg.onAttach on recreation or directly in onCreate on a fresh
	 * start; onResume, onDestroy and onCreate all dereference it.
	 */
	public RetainFrg mRetainFrg;
	
	// フラグメントスタック
	private ArrayList<String> mFrgBackStack = new ArrayList<>();
	// 表示中のフラグメントリスト
	private ArrayList<BaseFragment> mMainFrgList = new ArrayList<>();
	// カレントフラグメント
	private BaseFragment mCurrentFrg;
	
	// 各フラグメント
	public BaseFragment mBlankFrg;
	/**
	 * Each slot caches at most one instance of its class; getFrgFromClassName reuses a non-null
	 * slot, and clearFragment nulls them all so new instances are built afterwards.
	 */
	public BaseFragment mListFrg;
	public BaseFragment mListChapterFrg;
	public BaseFragment mListRecFrg;
	public BaseFragment mConfigFrg;
	public BaseFragment mPasscodeFrg;
	public BaseFragment mInfoFrg;
	public BaseFragment mHelpFrg;
	public BaseFragment mPolicyFrg;
	public BaseFragment mMovieHLSFrg;
	public BaseFragment mMovieDASHFrg;
	public BaseFragment mMovieMP4Frg;

	// パスコードを送信済みか
	public boolean sentPasscode = false;
	
	// アップグレード有りチェックスレッド
	Thread mCheckAppVersionThread = null;
	// アップグレード有りチェック表示済みVersion
	private String mCheckedAppVersion = null;
	// セッションチェックスレッド
	Thread mCheckSessionThread = null;
	
	/**
	 * Runs before onCreate, so loading settings here lets the locale change apply to the base
	 * context and therefore to every resource this activity resolves. It first publishes this
	 * activity to AppConf and FileController and registers a runnable that AppConf can call when
	 * storage is unavailable.
	 */
	@Override
	protected void attachBaseContext(Context context) {
		try {
			// 外部ストレージ利用不可時リトライ
			AppConf.Parent = this;
			FileController.Parent = this;
			final Context thisContext = context;
			// Removes the renamed provisional directory on a background thread and then clears its
			// path.
			final Runnable runDeleteAll = new Runnable() {
				@Override
				public void run() {
					try {
						FileController.deleteAll(UserInfo.ProvisionalRootDir, false, null);
						UserInfo.ProvisionalRootDir = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// Clears UndeterminedStorage before reloading so that loadAppConf can set it again if
			// storage is still missing; only when it stays false is the screen rebuilt and the
			// version checked.
			final Runnable runRetryLoad = new Runnable() {
				@Override
				public void run() {
					try {
						AppConf.UndeterminedStorage = false;
						AppConf.loadAppConf(thisContext);
						if(!AppConf.UndeterminedStorage) {
							// The old provisional directory is renamed by appending the current
							// milliseconds before the background delete, so the original path is
							// vacated at once while the slower delete runs on the renamed copy.
							if (UserInfo.ProvisionalRootDir != null && new File(UserInfo.ProvisionalRootDir).exists()) {
								File f = new File(UserInfo.ProvisionalRootDir + System.currentTimeMillis());
								new File(UserInfo.ProvisionalRootDir).renameTo(f);
								UserInfo.ProvisionalRootDir = f.getPath();
								new Thread(runDeleteAll).start();
							}
							MainActivity.this.reorientate();
							MainActivity.this.checkAppVersion();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// The dialog offers Retry, which reruns runRetryLoad on the UI thread, and Cancel,
			// which opens a second dialog asking whether to change storage; both dialogs are
			// non-cancelable so a button must be chosen.
			AppConf.setRetryLoadRunnable(new Runnable() {
				DialogInterface.OnClickListener retryDlgClickLis = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							switch(which) {
								case AlertDialog.BUTTON_POSITIVE: {
									AppConf.Parent.runOnUiThread(runRetryLoad);
									break;
								}
								case AlertDialog.BUTTON_NEGATIVE: {
									// The transfer-source error line is prepended only while
									// AppConf.UnderTransfer is true.
									AlertDialog.Builder builder = new AlertDialog.Builder(AppConf.Parent);
									builder.setMessage(
											(AppConf.UnderTransfer ? thisContext.getString(R.string.Settings_DownloadDataTransferSrcErr) + "\n" : "") +
											thisContext.getString(R.string.Settings_DownloadStorageChange));
									builder.setPositiveButton(thisContext.getString(R.string.General_DialogYes), changeDlgClickLis);
									builder.setNegativeButton(thisContext.getString(R.string.General_DialogNo), changeDlgClickLis);
									final AlertDialog dialog2 = builder.create();
									dialog2.setCancelable(false);
									dialog2.show();
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				/**
				 * 保存先変更確認ダイアログクリックリスナ
				 */
				DialogInterface.OnClickListener changeDlgClickLis = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							switch (which) {
								case AlertDialog.BUTTON_POSITIVE: {
									// Yes: saves the configuration, then turns off UseDF, marks
									// storage as decided and cancels SD retry before rebuilding
									// fragments and checking the version.
									AppConf.saveAppConf(thisContext);
									AppConf.UseDF = false;
									AppConf.UndeterminedStorage = false;
									AppConf.CancelRetrySD = true;
									MainActivity.this.reorientate();
									MainActivity.this.checkAppVersion();
									break;
								}
								// No: deletes the provisional directory if it still exists, then
								// finishes the activity and ends the process.
								case AlertDialog.BUTTON_NEGATIVE:
									if (UserInfo.ProvisionalRootDir != null && new File(UserInfo.ProvisionalRootDir).exists())
										FileController.deleteAll(UserInfo.ProvisionalRootDir, false, null);
									AppConf.Parent.finish();
									System.exit(0);
									break;
								default:
									break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				@Override
				public void run() {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(AppConf.Parent);
						builder.setMessage(thisContext.getString(R.string.Settings_DownloadStorageUnmounted));
						builder.setPositiveButton(thisContext.getString(R.string.General_DialogRetry), retryDlgClickLis);
						builder.setNegativeButton(thisContext.getString(R.string.General_DialogCancel), retryDlgClickLis);
						final AlertDialog dialog = builder.create();
						dialog.setCancelable(false);
						dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			AppConf.loadAppConf( context );
			// A null or empty Language leaves the system locale in place.
			if (AppConf.Language != null && !AppConf.Language.isEmpty()) {
				// 言語設定取得
				Locale locale = new Locale(AppConf.Language);
				Locale.setDefault(locale);
				Configuration config = context.getResources().getConfiguration();
				// API 24 and later use setLocale; older versions assign the deprecated locale
				// field.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					config.setLocale(locale);
				else
					config.locale = locale;
				// On API 17 and later a new configuration context replaces the one passed to
				// super; older versions update the existing resources in place.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					context = context.createConfigurationContext(config);
				else
					context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
			}
			super.attachBaseContext(context);
		} catch( Exception e ) { e.printStackTrace(); }
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		try
		{
			Log.d( TAG, "onCreate() ... start" );
			
			// The theme must be set before super.onCreate, and requestWindowFeature before
			// setContentView, for the window to take them.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
				this.setTheme( R.style.Theme_APEXMoviePlayerTheme );
			else
				this.setTheme( R.style.Theme_PlainAppCompat );
			super.onCreate( savedInstanceState );
			requestWindowFeature( Window.FEATURE_NO_TITLE );
			setContentView( R.layout.activity_main );
			
			// Shared helpers are initialised with this activity; UserInfo has to be loaded before
			// the Authorized check at the end of this method.
			Util.init( this );
			XmlEncoder.init( this );
			FileUtil.init( this );
			UserInfo.loadUserInfo( this );
			FileController.init( this );
			CastManager.getInstance().init( this );
			android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_FOREGROUND );

			// Fresh start: dispBlankFrg adds and shows the blank fragment in its own transactions,
			// then the retained fragment is added hidden to R.id.container in this one.
			if( savedInstanceState == null )
			{
				Log.d( TAG, "onCreate() ... savedInstanceState is null" );
				
				FragmentManager fm = getFragmentManager();

				FragmentTransaction ft = fm.beginTransaction();

				dispBlankFrg();

				// リテインフラグメントを追加
				this.mRetainFrg = new RetainFrg();
				this.mRetainFrg.setCreatedFlag();
				ft.add(R.id.container, mRetainFrg);
				ft.hide(mRetainFrg);

				ft.commit();
			}
			else
			{
				// Recreated while the retained fragment survived: take its lists directly, so the
				// live fragment instances are reused instead of rebuilt.
				if( this.mRetainFrg.isCreated() ) {	// リテインフラグメントが生成された後の初回呼出し
					Log.d(TAG, "onCreate() ... RetainFrg has been already created.");
					// リテインフラグメントの変数をもらう
					mMainFrgList = this.mRetainFrg.getMainFrgList();
					mFrgBackStack = this.mRetainFrg.getFrgBackStack();
					mCurrentFrg = this.mRetainFrg.getCurrentFrg();
					sentPasscode = this.mRetainFrg.getSentPasscode();
				} else {
					// The retained fragment is new, so state comes from the bundle; names are
					// resolved with isAdding false, so instances are created and listed without
					// another add transaction. The current fragment then resolves to one of those
					// listed instances, so the adding overload finds it already present and adds
					// nothing.
					Log.d(TAG, "onCreate() ... RetainFrg has not been created yet.");
					// リテインフラグメント生成前
					// 画面回転や他アプリからの復帰時に呼ばれる
					// フラグメントスタック復旧
					ArrayList<String> mainlist = savedInstanceState.getStringArrayList(BUNDLE_KEY_MAINFRGLIST);
					for (String frgClassName : mainlist) {
						BaseFragment frg = getFrgFromClassName(frgClassName, false);
						mMainFrgList.add(frg);
					}
					mFrgBackStack = savedInstanceState.getStringArrayList(BUNDLE_KEY_BACKSTACKLIST);
					mCurrentFrg = getFrgFromClassName(savedInstanceState.getString(BUNDLE_KEY_CURRENTFRG));
					// リテインフラグメントに作成済みフラグを反映
					this.mRetainFrg.setCreatedFlag();
				}
				
				// Restores the list item type from the live list fragment, falling back to PPV
				// when none exists.
				if( mListFrg == null )
					mListFrgType = ListFrg.ItemType.PPV;
				else
					mListFrgType = ((ListFrg)mListFrg).getItemType();
			}
			// Each instance runs its own checker; onDestroy stops it, so a recreated activity
			// starts a new one.
			if( UserInfo.Authorized )
			{
				startCheckSessionThread();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * On every resume, show/hide is reapplied so only mCurrentFrg is visible, and the version is
	 * checked unless storage is undecided. The rest runs once per retained-fragment lifetime,
	 * guarded by isMainResumed.
	 */
	@Override
	public void onResume()
	{
		try
		{
			super.onResume();

			Log.d( TAG, "onResume()" );

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			for( BaseFragment frg : mMainFrgList )
			{
				if( mCurrentFrg.equals( frg ) )
				{
					ft.show( frg );
				}
				else
				{
					ft.hide( frg );
				}
			}
			ft.commit();
			if( ! AppConf.UndeterminedStorage ) checkAppVersion();

			if( this.mRetainFrg.isMainResumed() )
				// リテインフラグメントにフレームレイアウト処理が済んでいたらここで強制終了
				return;
			
			if( UserInfo.Authorized )
			{
				// An unfinished transfer, marked by a "transfer" file while UnderTransfer or an
				// "incomplete" file otherwise, routes to ConfigFrg instead of loading lists.
				if( AppConf.UnderTransfer && FileController.exists( UserInfo.UserRootDir + "/transfer" ) )
				{
					dispConfigFrg();
				}
				else if( ! AppConf.UnderTransfer && FileController.exists( UserInfo.UserRootDir + "/incomplete" ) )
				{
					dispConfigFrg();
				}
				else
				{
					// RestartTransfer with decided storage resets the transfer state, saves it and
					// deletes both marker files before the lists are loaded.
					if( AppConf.RestartTransfer && ! AppConf.UndeterminedStorage )
					{
						AppConf.UnderTransfer = false;
						AppConf.DestStorage = AppConf.Storage.NON;
						AppConf.saveAppConf( this );
						FileController.delete( UserInfo.UserRootDir + "/transfer" );
						FileController.delete( UserInfo.UserRootDir + "/incomplete" );
					}
					if( ! AppConf.UndeterminedStorage )
					{
						ListDataManager.getInstance().init( this );
						ListDataManager.getInstance().loadAllList();
					}
				}
			}
			else
			{
				// Not logged in: toasts are suppressed on the current fragment and a login dialog
				// bound to it is shown.
				mCurrentFrg.setStopToast( true );
				LoginDialog dialog = LoginDialog.newInstance( null, mCurrentFrg );
				dialog.show( getFragmentManager(), "" );
			}
			// Needs all three: passcode enabled, a non-empty passcode and not yet sent; the dialog
			// is bound to mBlankFrg rather than to the current fragment.
			if( AppConf.PasscodeAvail && AppConf.Passcode.length() > 0 && ! sentPasscode )
			{
				PasscodeInputDialog dialog = PasscodeInputDialog.newInstance( null, mBlankFrg );
				dialog.setTitle( getString( R.string.PasscodeDialog_Input ) );
				dialog.setComment( getString( R.string.PasscodeDialog_Input ) );
				dialog.show( getFragmentManager(), "" );
			}
			// リテインフラグメントにフレームレイアウト処理が済んだことをセット
			this.mRetainFrg.setMainResumed(true);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves simple class names only; restoring relies on getFrgFromClassName's switch knowing each
	 * name, and an unknown name resolves to null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		try
		{
			super.onSaveInstanceState(outState);
			ArrayList<String> mainlist = new ArrayList<String>();
			for( BaseFragment frg : mMainFrgList ) mainlist.add( frg.getClass().getSimpleName() );
			outState.putStringArrayList( BUNDLE_KEY_MAINFRGLIST, mainlist );
			outState.putStringArrayList( BUNDLE_KEY_BACKSTACKLIST, mFrgBackStack );
			outState.putString( BUNDLE_KEY_CURRENTFRG, mCurrentFrg.getClass().getSimpleName() );
			Log.d( TAG, "onSaveInstanceState() ... mFrgBackStack : " + mFrgBackStack.toString() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Hands the lists to the retained fragment for the next instance, then interrupts the session
	 * checker, which leaves its loop through InterruptedException.
	 */
	@Override
	protected void onDestroy()
	{
        try {
            Log.d(TAG, "onDestroy()");
            // リテインフラグメントにオブジェクトを格納
            this.mRetainFrg.setMainFrgList(this.mMainFrgList);
            this.mRetainFrg.setFrgBackStack(this.mFrgBackStack);
            this.mRetainFrg.setCurrentFrg(this.mCurrentFrg);
            this.mRetainFrg.setSentPasscode(this.sentPasscode);
            if( mCheckSessionThread != null ) mCheckSessionThread.interrupt();

            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	protected void onStop()
	{
		try
		{
			super.onStop();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main, menu);
			return true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			return super.onOptionsItemSelected(item);
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * "Back"キーでフラグメントの戻る処理を実行
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			// The current fragment's own back handling runs first, whether or not the stack is
			// empty.
			mCurrentFrg.onBackPressed();

			// Pops the last name and shows it with isBack true, so setTopFragment does not push
			// the fragment being left. Example: stack [BlankFrg, ListFrg] with ConfigFrg current
			// shows ListFrg and leaves [BlankFrg]; an empty stack falls through to the default
			// back behaviour.
			if( mFrgBackStack.size() > 0 )
			{
				int index = mFrgBackStack.size() - 1;
				BaseFragment frg = getFrgFromClassName( mFrgBackStack.get( index ) );

				mFrgBackStack.remove( index );

				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				setTopFragment( ft, frg, true );
				ft.commit();
			}
			else
			{
				super.onBackPressed();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onUserLeaveHint() {
		try {
			// The current fragment is notified before the framework handles the leave hint.
			mCurrentFrg.onUserLeaveHint();

			super.onUserLeaveHint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds everything from reloaded settings and user info: helpers are reinitialised, all
	 * fragments are dropped, and then ConfigFrg is shown during a transfer, otherwise the lists
	 * are loaded.
	 */
	public void reorientate()
	{
		AppConf.loadAppConf( this );
		UserInfo.loadUserInfo( this );
		FileController.init( this );
		ListDataManager.getInstance().init( this );
		clearFragment();
		if( AppConf.UnderTransfer )
		{
			dispConfigFrg();
		}
		else
		{
			ListDataManager.getInstance().loadAllList();
		}
	}
	
	/**
	 * Removes every listed fragment in one transaction and clears all caches, so later disp calls
	 * build new instances. mCurrentFrg is nulled before dispBlankFrg, so showing the blank
	 * fragment pushes nothing onto the cleared back stack.
	 */
	public void clearFragment()
	{
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for( BaseFragment frg : mMainFrgList )
		{
			ft.remove( frg );
		}
		mMainFrgList.clear();
		mFrgBackStack.clear();
		mCurrentFrg = null;
		mBlankFrg = null;
		mListFrg = null;
		mListChapterFrg = null;
		mListRecFrg = null;
		mConfigFrg = null;
		mPasscodeFrg = null;
		mInfoFrg = null;
		mHelpFrg = null;
		mPolicyFrg = null;
		mMovieHLSFrg = null;
		mMovieDASHFrg = null;
		mMovieMP4Frg = null;
		ft.commit();
		dispBlankFrg();
		
		if( ! UserInfo.Authorized )
		{
			mCurrentFrg.setStopToast( true );
			LoginDialog dialog = LoginDialog.newInstance( null, mCurrentFrg );
			dialog.show( getFragmentManager(), "" );
		}
	}
	
	/**
	 * Every disp method below goes through dispFrg, which creates the fragment if needed and makes
	 * it current.
	 */
	public void dispBlankFrg()
	{
		dispFrg( BlankFrg.class.getSimpleName() );
	}

	/**
	 * Shows the shared ListFrg with whatever item type was selected last.
	 */
	public void dispListFrg()
	{
		dispFrg( ListFrg.class.getSimpleName() );
	}

	// 購入済み一覧
	private ListFrg.ItemType mListFrgType = ListFrg.ItemType.PPV;
	public void dispListPPVFrg()
	{
		mListFrgType = ListFrg.ItemType.PPV;
		dispFrg( ListFrg.class.getSimpleName() );
	}

	// 月額一覧
	public void dispListMonthlyFrg()
	{
		mListFrgType = ListFrg.ItemType.MONTH;
		dispFrg( ListFrg.class.getSimpleName() );
	}

	// ダウンロード済み一覧
	public void dispListDownloadFrg()
	{
		mListFrgType = ListFrg.ItemType.DOWNLOADED;
		dispFrg( ListFrg.class.getSimpleName() );
	}

	// お気に入り
	public void dispListFavoriteFrg()
	{
		mListFrgType = ListFrg.ItemType.FAVORITE;
		dispFrg( ListFrg.class.getSimpleName() );
	}

	// しおり
	public void dispListBookmarkFrg()
	{
		mListFrgType = ListFrg.ItemType.BOOKMARK;
		dispFrg( ListFrg.class.getSimpleName() );
	}

	// 履歴
	public void dispListHistoryFrg()
	{
		mListFrgType = ListFrg.ItemType.HISTORY;
		dispFrg( ListFrg.class.getSimpleName() );
	}

	// サンプル
	public void dispListSampleFrg()
	{
		mListFrgType = ListFrg.ItemType.SAMPLE;
		dispFrg( ListFrg.class.getSimpleName() );
	}

	public void dispListChapterFrg()
	{
		dispFrg( ListChapterFrg.class.getSimpleName() );
	}

	public void dispListRecFrg()
	{
		dispFrg( ListRecFrg.class.getSimpleName() );
	}

	public void dispConfigFrg()
	{
		dispFrg( ConfigFrg.class.getSimpleName() );
	}

	public void dispPasscodeFrg()
	{
		dispFrg( PasscodeFrg.class.getSimpleName() );
	}

	public void dispInfoFrg()
	{
		dispFrg( InfoFrg.class.getSimpleName() );
	}

	public void dispHelpFrg()
	{
		dispFrg( HelpFrg.class.getSimpleName() );
	}

	public void dispPolicyFrg()
	{
		dispFrg( PolicyFrg.class.getSimpleName() );
	}

	/**
	 * The PlayMovieInfo is applied only when the fragment is created; an existing instance keeps
	 * its earlier info. The screen is kept awake until removeMovieFrg clears the flag.
	 */
	public void dispMovieHLSFrg(PlayMovieInfo info)
	{
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if( mMovieHLSFrg == null )
		{
			mMovieHLSFrg = new MovieHLSFrg();
			((MovieHLSFrg) mMovieHLSFrg).setPlayMovieInfo(info);
			ft.add( R.id.frame_top, mMovieHLSFrg );
			mMainFrgList.add(mMovieHLSFrg);
		}
        setTopFragment(ft, mMovieHLSFrg, false);
		ft.commit();
		
        // 画面スリープ禁止指定
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}

	/**
	 * Same flow as the HLS variant: info is applied only on creation, and the screen is kept on
	 * while it is shown.
	 */
	public void dispMovieDASHFrg(PlayMovieInfo info)
	{
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if( mMovieDASHFrg == null )
		{
			mMovieDASHFrg = new MovieDASHFrg();
			((MovieDASHFrg) mMovieDASHFrg).setPlayMovieInfo(info);
			ft.add( R.id.frame_top, mMovieDASHFrg );
			mMainFrgList.add(mMovieDASHFrg);
		}
        setTopFragment(ft, mMovieDASHFrg, false );
		ft.commit();

        // 画面スリープ禁止指定
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}

	/**
	 * Same flow as the HLS variant, using the MP4 fragment and slot.
	 */
	public void dispMovieMP4Frg(PlayMovieInfo info)
	{
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if( mMovieMP4Frg == null )
		{
			mMovieMP4Frg = new MovieMP4Frg();
			((MovieMP4Frg) mMovieMP4Frg).setPlayMovieInfo(info);
			ft.add( R.id.frame_top, mMovieMP4Frg );
			mMainFrgList.add(mMovieMP4Frg);
		}
        setTopFragment(ft, mMovieMP4Frg, false );
		ft.commit();

        // 画面スリープ禁止指定
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}

	/**
	 * Drops the most recent entry without showing anything; does nothing on an empty stack.
	 */
	public void popFrgBackStack()
	{
		int index = mFrgBackStack.size() - 1;
		if( index < 0 ) return;
		mFrgBackStack.remove( index );
	}
	
	/**
	 * Reapplies the locale, then for each movie fragment that exists closes its local server,
	 * unlists it, frees it, removes it in its own transaction and nulls its slot. mCurrentFrg is
	 * left unchanged, and keep-screen-on is cleared afterwards.
	 */
	public void removeMovieFrg() {
		setLocale();
		if (mMovieHLSFrg != null) {
            HLSServer.getInstance().closeServer();
            mMainFrgList.remove(mMovieHLSFrg);
            ((MovieHLSFrg) mMovieHLSFrg).free();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mMovieHLSFrg);
            mMovieHLSFrg = null;
            ft.commit();
        }
        if( mMovieDASHFrg != null) {
            DASHServer.getInstance().closeServer();
            mMainFrgList.remove(mMovieDASHFrg);
            ((MovieDASHFrg) mMovieDASHFrg).free();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mMovieDASHFrg);
            mMovieDASHFrg = null;
            ft.commit();
        }
        if( mMovieMP4Frg != null) {
            MP4Server.getInstance().closeServer();
            mMainFrgList.remove(mMovieMP4Frg);
            ((MovieMP4Frg) mMovieMP4Frg).free();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mMovieMP4Frg);
            mMovieMP4Frg = null;
            ft.commit();
        }
        
        // 画面スリープ禁止解除
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}

	/**
	 * APPバージョン確認スレッド起動
	 */
	@Override
	public void onAppUpdateDialogCancel() {
		// Interrupting the earlier timer makes its sleep throw, so it ends without clearing; the
		// new timer sleeps ten days (864,000,000 ms) and then sets mCheckedAppVersion to null,
		// letting checkAppVersion show the same notice again.
		try {
			if( mCheckAppVersionThread != null ) mCheckAppVersionThread.interrupt();
			mCheckAppVersionThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep( 86400000 * 10 );   // 10日間
						if( Thread.interrupted() ) return;
						mCheckedAppVersion = null;
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mCheckAppVersionThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The loop sleeps before each check, so the first check comes one day after the thread starts.
	 */
	public void startCheckSessionThread()
	{
		// At most one checker thread per activity instance. It loops until onDestroy interrupts
		// it, checking once a day and only while logged in.
		if( mCheckSessionThread != null ) return;
		mCheckSessionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(true) {
						Thread.sleep( 86400000 );   // 1日間
						if( UserInfo.Authorized )
							checkSession();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mCheckSessionThread.start();
	}

	/**
	 * Does nothing when already logged out. Otherwise it clears and saves user info, messages
	 * ListFrg to show and every other fragment to hide, makes ListFrg current, clears the back
	 * stack, forces portrait and shows the login dialog on the current fragment.
	 */
	public void forceLogout()
	{
		if(!UserInfo.Authorized)	// 既にログアウト済み
			return;
		UserInfo.clear();
		UserInfo.saveUserInfo(getApplicationContext());
		for(BaseFragment frg : mMainFrgList) {
			if( frg == null )
				continue;
			if( frg instanceof ListFrg ) {
				frg.sendMessage( frg.WHAT_SHOW_FRAGMENT );
				mCurrentFrg = frg;
			} else
				frg.sendMessage( frg.WHAT_HIDE_FRAGMENT );
		}
		mFrgBackStack.clear();
		this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

		mCurrentFrg.setStopToast( true );
		LoginDialog dialog = LoginDialog.newInstance( null, mCurrentFrg );
		dialog.show( getFragmentManager(), "" );
	}

	/**
	 * Peeks at the fragment beneath the top without popping it; an empty stack returns mListFrg,
	 * which can be null. Resolving the name may create and add the fragment.
	 */
	public BaseFragment getPreFrg() {
		BaseFragment frg = mListFrg;
		int index = mFrgBackStack.size();
		if( index > 0 ) {
			frg = getFrgFromClassName( mFrgBackStack.get( index - 1 ) );
		}
		return frg;
	}

	/**
	 * Skipped when offline; the id is URL-encoded, or left raw if encoding throws. It is appended
	 * as cd after the screen hit type, posted form-encoded on the thread pool, and the reply is
	 * only logged.
	 */
	public void sendGAScreenView( String moviePlayerId ) {
		if (!Util.isConnected(this)) {
			return;
		}
		try {
			moviePlayerId = URLEncoder.encode(moviePlayerId, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String endPoint = getString(R.string.ga_endpint);
		StringBuffer payload = getGAPayloadTemplate();
		payload.append("&t=" + getString(R.string.ga_hittype_screen));	// hittype
		payload.append("&cd=" + moviePlayerId);							// MoviePlayerID

		AsyncHttpRequest.PostRunnable runable = new AsyncHttpRequest.PostRunnable() {
			@Override
			public void run(HashMap<String, String> hashMap) {
				Log.d(TAG, "sendGAScreenView() res ... " + hashMap.get("res"));
			}
			@Override
			public void run() {
			}
		};
		AsyncHttpRequest task = new AsyncHttpRequest(endPoint, runable);
		task.setParams(payload.toString());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "application/x-www-form-urlencoded");
		Log.d(TAG, "sendGAScreenView() req ... " + endPoint);
	}

	/**
	 * Same flow as sendGAScreenView with the event hit type, adding the event, type and title as
	 * ec, ea and el after URL-encoding.
	 */
	public void sendGAEvent( String moviePlayerId, String event, String type, String title ) {
		if (!Util.isConnected(this)) {
			return;
		}
		try {
			moviePlayerId = URLEncoder.encode(moviePlayerId, "utf-8");
			event = URLEncoder.encode(event, "utf-8");
			type = URLEncoder.encode(type, "utf-8");
			title = URLEncoder.encode(title, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String endPoint = getString(R.string.ga_endpint);
		StringBuffer payload = getGAPayloadTemplate();
		payload.append("&t=" + getString(R.string.ga_hittype_event));	// hittype
		payload.append("&cd=" + moviePlayerId);			// MoviePlayerID
		payload.append("&ec=" + event);					// イベントタイプ
		payload.append("&ea=" + type);					// 種別
		payload.append("&el=" + title);					// タイトル

		AsyncHttpRequest.PostRunnable runable = new AsyncHttpRequest.PostRunnable() {
			@Override
			public void run(HashMap<String, String> hashMap) {
				Log.d(TAG, "sendGAEvent() res ... " + hashMap.get("res"));
			}
			@Override
			public void run() {
			}
		};
		AsyncHttpRequest task = new AsyncHttpRequest(endPoint, runable);
		task.setParams(payload.toString());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "application/x-www-form-urlencoded");
		Log.d(TAG, "sendGAEvent() req ... " + endPoint);
	}

	/**
	 * Skipped when offline; builds an XML body from the content id, site kind, user id and session
	 * id and posts it on the thread pool, only logging the reply.
	 */
	public void setPlayHistory( String movieId, String type ) {
		if (!Util.isConnected(this)) {
			return;
		}
		HashMap<String, Object> data = new HashMap<>();
		data.put( "ContentsID", movieId );	// 動画ID
		data.put( "SiteKB", type );			// 区分
		data.put( "DRMSessionUser", UserInfo.UserId );
		data.put( "DRMSessionVars", UserInfo.SessionId );
		String xmlString = XmlEncoder.createXmlString( data );
		AsyncHttpRequest.PostRunnable runable = new AsyncHttpRequest.PostRunnable() {
			@Override
			public void run(HashMap<String, String> hashMap) {
				Log.d(TAG, "setPlayHistory() res ... " + hashMap.get("res"));
			}
			@Override
			public void run() {
			}
		};
		AsyncHttpRequest task = new AsyncHttpRequest( "https://cms.vendor.example/prog/movieplayer.php?mode=setplayhistory", runable, true );
		task.setParams( xmlString );
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	/**
	 * Acts only on API 25 and lower with a non-empty Language, updating this activity's resources
	 * in place; newer versions rely on the locale applied in attachBaseContext.
	 */
	public void setLocale() {
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && !AppConf.Language.isEmpty() ) {
			Locale locale = new Locale( AppConf.Language );
			Locale.setDefault( locale );
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration( config, null );
		}
	}
	
	/**
	 * Shared fields: protocol version 1, tracking id, a random client id of this process (never the
	 * session id, which is a credential), user id, and app id, name and version.
	 */
	private StringBuffer getGAPayloadTemplate() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		StringBuffer payload = new StringBuffer();
		payload.append( "v=1" );
		payload.append( "&tid=" + getString( R.string.ga_trackingid ) );	// トラッキングID
		payload.append( "&cid=" + GA_CLIENT_ID );							// クライアントID
		payload.append( "&uid=" + UserInfo.UserId );						// ユーザー(ログイン)ID
		payload.append( "&aid=" + getString( R.string.ga_applicationid ) );	// App ID
		payload.append( "&an=" + getString( R.string.ga_applicationname ) );// App Name
		payload.append( "&av=" + packageInfo.versionName );					// App Version
		
		return payload;
	}

    /**
     * Walks every listed fragment: the target is shown and becomes current, and all others are
     * hidden. Unless going back, a different previous current is pushed by name, but movie
     * fragments are never pushed, so Back from a screen opened after playback skips the player.
     * Non-movie targets force portrait. A target that is not in mMainFrgList is never shown and
     * does not become current.
     */
    private void setTopFragment(FragmentTransaction ft, Fragment frg, boolean isBack )
    {
        Log.d(TAG, "setTopFragment() ... set fragment class : " + frg.getClass().getSimpleName());

        // カレントフラグメントをバックスタックに追加
        for (int i = 0; i < mMainFrgList.size(); i++) {
            BaseFragment frgItem = mMainFrgList.get(i);
            if (frgItem == null)
                continue;
            if (frgItem.equals(frg)) {    // 表示フラグメント
                if (!isBack) {
                    // True only when there is a current fragment and the target is a different
                    // instance.
                    boolean f = ((mCurrentFrg != null) & (frgItem != mCurrentFrg));

                    if (f) {
                        if (!(mCurrentFrg instanceof MovieBaseFrg)) {
                            // 映像再生以外
                            mFrgBackStack.add(mCurrentFrg.getClass().getSimpleName());
                        }
                    }
                }

                mCurrentFrg = frgItem;
                ft.show((frgItem));
                Log.d(TAG, "setTopFragment() ... show : " + frgItem.getClass().getSimpleName());
            } else {
				ft.hide( frgItem );
				Log.d( TAG, "setTopFragment() ... hide : " + frgItem.getClass().getSimpleName() );
			}
        }
		if( ! ( frg instanceof MovieBaseFrg ) )
			this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    }

    /**
     * Resolution may add the fragment in its own committed transaction first; this second
     * transaction then shows it and hides the rest.
     */
    private void dispFrg(String frgClassName) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment frg = getFrgFromClassName(frgClassName);
        setTopFragment(ft, frg, false);
        ft.commit();
    }

    private BaseFragment getFrgFromClassName(String frgClassName) {
        return getFrgFromClassName(frgClassName, true);
    }

    /**
     * One cached instance per known name, created on first request; a null or unknown name leaves
     * frg null. The ListFrg case reapplies mListFrgType on each call. With isAdding true, an
     * unlisted instance is added to R.id.frame_top and listed.
     */
    private BaseFragment getFrgFromClassName(String frgClassName, boolean isAdding) {
        BaseFragment frg = null;
        if( frgClassName != null ) {
            switch (frgClassName) {
                case "BlankFrg":
                    frg = (mBlankFrg == null) ? new BlankFrg() : mBlankFrg;
                    mBlankFrg = frg;
                    break;
                case "ListFrg":
                    frg = (mListFrg == null) ? new ListFrg() : mListFrg;
                    mListFrg = frg;
                    ((ListFrg) mListFrg).setItemType(mListFrgType);
                    frg = mListFrg;
                    break;
                case "ListChapterFrg":
                    frg = (mListChapterFrg == null) ? new ListChapterFrg() : mListChapterFrg;
                    mListChapterFrg = frg;
                    break;
                case "ListRecFrg":
                    frg = (mListRecFrg == null) ? new ListRecFrg() : mListRecFrg;
                    mListRecFrg = frg;
                    break;
                case "ConfigFrg":
                    frg = (mConfigFrg == null) ? new ConfigFrg() : mConfigFrg;
                    mConfigFrg = frg;
                    break;
                case "PasscodeFrg":
                    frg = (mPasscodeFrg == null) ? new PasscodeFrg() : mPasscodeFrg;
                    mPasscodeFrg = frg;
                    break;
                case "InfoFrg":
                    frg = (mInfoFrg == null) ? new InfoFrg() : mInfoFrg;
                    mInfoFrg = frg;
                    break;
                case "HelpFrg":
                    frg = (mHelpFrg == null) ? new HelpFrg() : mHelpFrg;
                    mHelpFrg = frg;
                    break;
                case "PolicyFrg":
                    frg = (mPolicyFrg == null) ? new PolicyFrg() : mPolicyFrg;
                    mPolicyFrg = frg;
                    break;
                case "MovieHLSFrg":
                    frg = (mMovieHLSFrg == null) ? new MovieHLSFrg() : mMovieHLSFrg;
                    mMovieHLSFrg = frg;
                    break;
                case "MovieDASHFrg":
                    frg = (mMovieDASHFrg == null) ? new MovieDASHFrg() : mMovieDASHFrg;
                    mMovieDASHFrg = frg;
                    break;
                case "MovieMP4Frg":
                    frg = (mMovieMP4Frg == null) ? new MovieMP4Frg() : mMovieMP4Frg;
                    mMovieMP4Frg = frg;
                    break;
            }
        }

        if( ! mMainFrgList.contains( frg ) && isAdding ) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.frame_top, frg);
            mMainFrgList.add(frg);
            ft.commit();
        }

        return frg;
    }

    /**
     * Skipped when offline; posts the player identifier and installed version name as XML. The
     * reply must decode to a MoviePlayerGetPlayerVersionResponse with Status OK and NoticeLevel
     * notice or shutdown, otherwise nothing happens.
     */
    private void checkAppVersion() {
		if (!Util.isConnected(this)) {
			return;
		}
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		HashMap<String, Object> data = new HashMap<>();
		data.put( "MoviePlayerIdent", "dp-androidapp" );// プレーヤー識別子
		data.put( "ClientVersion", packageInfo.versionName );	// ClientVersion
		String xmlString = XmlEncoder.createXmlString( data );
		AsyncHttpRequest.PostRunnable runable = new AsyncHttpRequest.PostRunnable() {
			@Override
			public void run(HashMap<String, String> hashMap) {
				try {
					final Map<String, Object> versionMap = XmlDecoder.createXmlMap(hashMap.get("res"));
					if (versionMap == null || !versionMap.containsKey("MoviePlayerGetPlayerVersionResponse"))
						return;
					final Map versionStatus = (Map<String, Object>) versionMap.get("MoviePlayerGetPlayerVersionResponse");
					if (!"OK".equals(versionStatus.get("Status")))
						return;
					if (!(versionStatus.get("NoticeLevel").equals("notice") || versionStatus.get("NoticeLevel").equals("shutdown")))
						return;
					// Example: the first reply with NoticeSubTitle "2.0" shows a dialog and
					// records "2.0"; later replies with "2.0" are skipped until the cancel timer
					// clears the record.
					if( mCheckedAppVersion != null ) {
						if (versionStatus.get("NoticeSubTitle").equals(mCheckedAppVersion))
							return;
					}
					mCheckedAppVersion = String.valueOf(versionStatus.get("NoticeSubTitle"));
					// The helper thread only posts to the UI thread, where the dialog is filled
					// from the reply and shown on the current fragment.
					new Thread(new Runnable() {
						@Override
						public void run() {
							MainActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										AppUpdateDialog dialog = AppUpdateDialog.newInstance(null, MainActivity.this.mCurrentFrg);
										dialog.noticeLevel = String.valueOf(versionStatus.get("NoticeLevel"));
										dialog.versionName = String.valueOf(versionStatus.get("NoticeSubTitle"));
										dialog.noticeTitle = String.valueOf(versionStatus.get("NoticeTitle"));
										dialog.noticeMessage = String.valueOf(versionStatus.get("NoticeMessage"));
										dialog.downloadURL = String.valueOf(versionStatus.get("DownloadURL"));
										dialog.show(MainActivity.this.getFragmentManager(), "");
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
			public void run() {
			}
		};
		AsyncHttpRequest task = new AsyncHttpRequest("https://cms.vendor.example/prog/movieplayer.php?mode=getplayerversion" , runable, true );
		task.setParams( xmlString );
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	/**
	 * Posts the user and session id; each element in the reply maps its tag to its first child's
	 * text. Only a Status of NG forces a logout on the UI thread, and any other reply or a parse
	 * error is ignored.
	 */
	private void checkSession() {
		HashMap<String, Object> data = new HashMap<>();
		data.put( "DRMSessionUser", UserInfo.UserId );
		data.put( "DRMSessionVars", UserInfo.SessionId );
		String xmlString = XmlEncoder.createXmlString( data );
		AsyncHttpRequest.PostRunnable runable = new AsyncHttpRequest.PostRunnable() {
			@Override
			public void run(HashMap<String, String> hashMap) {
				try {
					NodeList nodes = XmlDecoder.decode(hashMap.get("res"));

					HashMap<String, String> response = new HashMap<>();
					for (int i = 0; i < nodes.getLength(); i++) {
						Node responseNode = nodes.item(i);
						if (responseNode instanceof Element) {
							Element elem = (Element) responseNode;
							response.put(elem.getTagName(), elem.getFirstChild().getNodeValue());
						}
					}
					if ("NG".equals(response.get("Status"))) {
						// セッションエラー
						// 強制ログアウト処理
						new Thread(new Runnable() {
							@Override
							public void run() {
								MainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											forceLogout();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						}).start();
					}
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
			@Override
			public void run() {
			}
		};
		AsyncHttpRequest task = new AsyncHttpRequest( "https://cms.vendor.example/prog/movieplayer.php?mode=checkdrmsession" , runable, true );
		task.setParams( xmlString );
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}
}
