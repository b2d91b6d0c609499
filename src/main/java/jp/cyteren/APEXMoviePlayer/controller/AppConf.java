/*
 * Holds the app's settings as static fields shared by the whole process, loads them from a private
 * SharedPreferences file and writes them back. loadAppConf fills each field from its stored value
 * or a default and picks fonts from string resources. It then lists removable volumes through
 * reflection on StorageManager and checks each one against /proc/mounts. If a saved SD-card path
 * is not on any mounted volume, it falls back to INN and runs the registered retry runnable on
 * Parent's UI thread, so Parent must be set before loading. saveAppConf writes the same keys back
 * with a synchronous commit.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.Lib.Const;

public class AppConf {

	// / General
	public static MainActivity Parent = null;
	public static boolean ParentalControl = false;
	public static boolean PasscodeAvail = false;
	public static String Passcode; 
	public static String Language; 
	/**
	 * Absolute path of the app cache directory, filled by loadAppConf and never saved to
	 * preferences.
	 */
	public static String CacheDir = null;
	public static boolean WritePermissionConfirmed = false;

	// / Download
	public static int DlBufferSize = Const.BUFFER_SIZE_L;
	
	/// External Dir.
	public static List<String> MountedExtStoragePaths = new ArrayList<String>(); 
	/**
	 * Saved SD-card path; loadAppConf clears it when it does not start with any mounted removable
	 * volume path.
	 */
	public static String RemovablePath = null;

	// / UI
	public static Typeface AppTypeface = null;
	/**
	 * Falls back to AppTypeface when the bold font resource string is empty.
	 */
	public static Typeface AppTypefaceBold = null;
	
	/// Format of PreferencesKey
	public static final String APP_CONF = "AppConf";
	/**
	 * The key strings are stored as-is in the AppConf preferences file, so renaming one loses the
	 * value saved under it.
	 */
	public static final String PREF_KEY_PARENTAL_CONTROL = "ParentalControl";
	public static final String PREF_KEY_PASSCODE = "Passcode";
	public static final String PREF_KEY_PASSCODE_AVAIL = "PasscodeAvail";
	public static final String PREF_KEY_LANGUAGE = "Language";
	public static final String PREG_KEY_LAST_QUALITY = "LastQuality";
	public static final String PREF_KEY_TARGET_STORAGE = "TargetStorage";
	public static final String PREF_KEY_DEST_STORAGE = "DestStorage";
	public static final String PREF_KEY_REMOVABLE_PATH = "RemovablePath";
	public static final String PREF_KEY_SDCARD_URI = "SDCardURI";
	public static final String PREF_KEY_REC_LIST_REPEAT = "RecListRepeat";
	public static final String PREF_KEY_REC_LIST_SHUFFLE = "RecListShuffle";
	public static final String PREF_KEY_WRITE_PERMISSION_CONFIRMED = "WritePermissionConfirmed";
	/**
	 * SplashActivity also reads this key directly, before any load, to set RestartTransfer.
	 */
	public static final String PREF_KEY_UNDER_TRANSFER = "UnderTransfer";
	public static final String PREF_KEY_POST_TRANSFER = "PostTransfer";
	public static final String PREF_KEY_IGNORE_TRANSFER = "IgnoreTransfer";
	public static final String PREF_KEY_FAIL_TRANSFER_COUNT = "FailTransferCounter";
	public static final String PREF_KEY_PRE_TRANSFER_SIZE = "PreTransferSize";

	/// Transfer
	public static Storage TargetStorage; 
	public static Storage DestStorage;
	/**
	 * Set by loadAppConf when the saved SD card was not found and TargetStorage fell back to INN.
	 */
	public static boolean UndeterminedStorage = false;
    public static boolean CancelRetrySD = false;
    public static boolean UnmountSrcSD = false;
    /**
     * loadAppConf runs this on Parent's UI thread when the saved SD card is missing; it is set
     * through setRetryLoadRunnable.
     */
    private static Runnable mRetryLoadRunnable = null;
    /**
     * Null when none is saved; both load and save treat a URI with an empty path as absent.
     */
    public static Uri SDCardURI = null;
    /**
     * Only set to true here, by loadAppConf, when SDCardURI has a non-empty path.
     */
    public static boolean UseDF = false;
    /**
     * When true, loadAppConf checks the saved SD path even while UnderTransfer is set with EXT as
     * the target.
     */
    public static boolean RestartTransfer = false;
    public static boolean UnderTransfer = false;
    public static boolean PostTransfer = false;
    public static boolean IgnoreTransfer = false;
    public static int FailTransferCounter = 0;
    public static long PreTransferSize = 0;


	/// ListSetting: Repeat
	public enum Repeat{
		/**
		 * The constants are saved by name(), so renaming one makes valueOf throw when an older
		 * saved value is loaded.
		 */
		OFF, ALL, ONE
	}
	public enum Shuffle{
		OFF, ON
	}
	public static Repeat RecListRepeat;
	public static Shuffle RecListShuffle;
	public static List<Integer> RecListRandIdx = new ArrayList<Integer>();
	public static String LastQuality;
	
	/**
	 * Saved by name for TargetStorage and DestStorage; when nothing is saved, these default to APP
	 * and NON.
	 */
	public enum Storage {
		APP, INN, EXT,NON
	}

	/// Runnable run on the UI thread when the saved SD card path is not mounted
	public static void setRetryLoadRunnable(Runnable runnable) {
		mRetryLoadRunnable = runnable;
	}

	/// Load AppConfig
	public static void loadAppConf(Context ctx) {
		// Each read has a default, so a fresh install starts with ParentalControl off, an empty
		// passcode and language, and zero transfer counters.
		SharedPreferences pref = ctx.getSharedPreferences(APP_CONF, Activity.MODE_PRIVATE);
		ParentalControl = pref.getBoolean(PREF_KEY_PARENTAL_CONTROL, false);
		PasscodeAvail = pref.getBoolean(PREF_KEY_PASSCODE_AVAIL, false);
		Passcode = pref.getString(PREF_KEY_PASSCODE, "");
		Language = pref.getString(PREF_KEY_LANGUAGE, "");
		CacheDir = ctx.getCacheDir().getAbsolutePath();
		WritePermissionConfirmed = pref.getBoolean(PREF_KEY_WRITE_PERMISSION_CONFIRMED, false);
		UnderTransfer = pref.getBoolean(PREF_KEY_UNDER_TRANSFER, false);
		PostTransfer = pref.getBoolean(PREF_KEY_POST_TRANSFER, false);
		IgnoreTransfer = pref.getBoolean(PREF_KEY_IGNORE_TRANSFER, false);
		FailTransferCounter = pref.getInt(PREF_KEY_FAIL_TRANSFER_COUNT, 0);
		PreTransferSize = pref.getLong(PREF_KEY_PRE_TRANSFER_SIZE, 0);

		// An empty app_font string means no font asset is named, so the system sans-serif face is
		// used.
		if (ctx.getString(R.string.app_font).length() != 0) {
			AppTypeface = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.app_font));
		} else {
			AppTypeface = Typeface.SANS_SERIF;
		}
		if (ctx.getString(R.string.app_font_bold).length() != 0) {
			AppTypefaceBold = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.app_font_bold));
		} else {
			AppTypefaceBold = AppTypeface;
		}		
		
		RemovablePath = pref.getString(PREF_KEY_REMOVABLE_PATH, null);
		LastQuality = pref.getString(PREG_KEY_LAST_QUALITY, "");
		String targetStorageName = pref.getString(PREF_KEY_TARGET_STORAGE, null);
		// valueOf throws IllegalArgumentException if the saved name matches no Storage constant.
		TargetStorage = (targetStorageName == null) ? Storage.APP : Storage.valueOf(targetStorageName);
		String destStorageName = pref.getString(PREF_KEY_DEST_STORAGE, null);
		DestStorage = (destStorageName == null) ? Storage.NON : Storage.valueOf(destStorageName);
		String repeatName = pref.getString(PREF_KEY_REC_LIST_REPEAT, null);
		RecListRepeat = (repeatName == null) ? Repeat.ALL : Repeat.valueOf(repeatName);
		String shuffleName = pref.getString(PREF_KEY_REC_LIST_SHUFFLE, null);
		RecListShuffle = (shuffleName == null) ? Shuffle.OFF : Shuffle
				.valueOf(shuffleName);
		String sdUriStr = pref.getString(PREF_KEY_SDCARD_URI, "");
		// An empty saved string stands for no URI.
		SDCardURI = sdUriStr.isEmpty() ? null : Uri.parse(sdUriStr);

		try {	    	
	    	// getVolumeList, getPath and isRemovable are reached by reflection. Any failure is
	    	// printed: one before the clear keeps the previous list, and one mid-loop leaves a
	    	// partial list.
	    	StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
	    	Method getVolumeListMethod = sm.getClass().getDeclaredMethod("getVolumeList");
	    	Object[] volumes = (Object[]) getVolumeListMethod.invoke(sm);
	    	// Cleared only after getVolumeList succeeds, so repeated loads do not pile up
	    	// duplicate paths.
	    	MountedExtStoragePaths.clear();
	    	for (Object v : volumes) {
	    		Method getPath = v.getClass().getDeclaredMethod("getPath");
	    		Method isRemovable = v.getClass().getDeclaredMethod("isRemovable");
	    		String path = (String) getPath.invoke(v);
	    		boolean removable = (boolean) isRemovable.invoke(v);
	    		if (removable){
	    			// Only the last path segment is searched for; for example, /storage/1234-ABCD
	    			// gives 1234-ABCD. split drops trailing empty strings, so a trailing slash
	    			// still yields that segment.
	    			String[] paths = path.split("/");
	                if (isMounted(paths[paths.length-1])){
	            		MountedExtStoragePaths.add(path);
	                }
	    		}
	    	}
	    }catch(ClassCastException e){
	            e.printStackTrace();
	    }catch (NoSuchMethodException e) {
    		e.printStackTrace();
		} catch (InvocationTargetException e) {
    		e.printStackTrace();
		} catch (IllegalAccessException e) {
    		e.printStackTrace();
		}
		
		// 外部ストレージへ記録済の場合（Not Empty）
		if (null != RemovablePath && !RemovablePath.isEmpty()){
			// 移行中（再開時を除く）で外部ストレージが対象の場合はチェックしない
			if (!UnderTransfer || RestartTransfer || TargetStorage != Storage.EXT){
				boolean foundStorage = false;
				// 記録済のSDカードのパスが、マウント済み一覧になければエラーとする
				for (String path : MountedExtStoragePaths){
					// A prefix match, so a saved path below a mounted volume root counts as found.
					if (RemovablePath.startsWith(path)){
						foundStorage = true;
					}
				}
				// 有効な外部ストレージが無かった場合、まずは、内部ストレージと設定
				// 再読込処理をUIスレッドで実行する
				if (!foundStorage){
					// The fallback changes only the static fields; the stored preferences keep the
					// old values until saveAppConf runs.
					AppConf.TargetStorage = Storage.INN;
					AppConf.RemovablePath = null;
					AppConf.SDCardURI = null;
					AppConf.UndeterminedStorage = true;
					// Parent must be non-null here. runOnUiThread runs the runnable at once if
					// already on the UI thread, and otherwise posts it.
					AppConf.Parent.runOnUiThread(mRetryLoadRunnable);
				}
			}
		}
		// Because the fallback above nulls SDCardURI, a missing SD card keeps UseDF from being
		// switched on by this load.
		if (SDCardURI != null && !SDCardURI.getPath().isEmpty()) {
			UseDF = true;
		}
	}


	/// Save AppConfig
	public static void saveAppConf(Context ctx) {
		// name() is called on the four enum fields, so they must be non-null, as they are after
		// loadAppConf.
		SharedPreferences pref = ctx.getSharedPreferences(APP_CONF, Activity.MODE_PRIVATE);
		Editor editor = pref.edit();

		editor.putBoolean(PREF_KEY_PARENTAL_CONTROL, ParentalControl);
		editor.putBoolean(PREF_KEY_PASSCODE_AVAIL, PasscodeAvail);
		editor.putString(PREF_KEY_PASSCODE, Passcode);
		editor.putString(PREF_KEY_LANGUAGE, Language);
		editor.putString(PREF_KEY_REMOVABLE_PATH, RemovablePath);
		editor.putString(PREG_KEY_LAST_QUALITY, LastQuality);
		editor.putBoolean(PREF_KEY_WRITE_PERMISSION_CONFIRMED, WritePermissionConfirmed);
		editor.putBoolean(PREF_KEY_UNDER_TRANSFER, UnderTransfer);
		editor.putBoolean(PREF_KEY_POST_TRANSFER, PostTransfer);
		editor.putBoolean(PREF_KEY_IGNORE_TRANSFER, IgnoreTransfer);
		editor.putInt(PREF_KEY_FAIL_TRANSFER_COUNT, FailTransferCounter);
		editor.putLong(PREF_KEY_PRE_TRANSFER_SIZE, PreTransferSize);
		editor.putString(PREF_KEY_TARGET_STORAGE, TargetStorage.name());
		editor.putString(PREF_KEY_DEST_STORAGE, DestStorage.name());
		editor.putString(PREF_KEY_REC_LIST_REPEAT, RecListRepeat.name());
		editor.putString(PREF_KEY_REC_LIST_SHUFFLE, RecListShuffle.name());
		if (SDCardURI != null && !SDCardURI.getPath().isEmpty()){
			editor.putString(PREF_KEY_SDCARD_URI, SDCardURI.toString());
		} else {
			// Putting null removes the key, which loadAppConf then reads back as the empty default
			// and so as no URI.
			editor.putString(PREF_KEY_SDCARD_URI, null);
		}

		// commit writes to storage synchronously before returning.
		editor.commit();
	}

	/**
	 * Reads /proc/mounts line by line and returns true on the first line that contains dev as a
	 * substring. A missing file becomes a RuntimeException, and finally closes the scanner on
	 * every path, including the early return.
	 */
	private static boolean isMounted(String dev){
    	Scanner scanner = null;
    	try {
    	    scanner = new Scanner(new FileInputStream(new File("/proc/mounts")));
    	    while (scanner.hasNextLine()) {
    	        if (scanner.nextLine().contains(dev)) {
    	            return true;
    	        }
    	    }
    	    return false;
    	} catch (FileNotFoundException e) {
    	    throw new RuntimeException(e);
    	} finally {
    	    if (scanner != null) {
    	        scanner.close();
    		}
    	}
    }
}
