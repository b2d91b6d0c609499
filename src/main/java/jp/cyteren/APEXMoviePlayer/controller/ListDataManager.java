/*
 * Keeps the signed-in user's chapter marks, recorded ranges, resume positions, favorites, valid
 * keiyaku entries and new-arrival counts in memory, saves copies under the user's root directory,
 * and synchronises them with the server over XML requests. The single instance must get a context
 * from init, which also fixes the file paths, before any load runs. A load checks authorization
 * and a per-list loading flag. It then reads files when offline, or uploads pending local changes
 * and fetches the server list when online. On success the reply handlers refill memory, rewrite
 * the files, clear the flag and post the caller's runnable to the UI thread.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.Lib.Util;
import jp.cyteren.Lib.XmlDecoder;
import jp.cyteren.Lib.XmlEncoder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Eager singleton: every caller shares one instance through getInstance, so the lists, loading
 * flags and stored runnables below are shared by all screens. Each list has its own boolean flag.
 * True marks a load in progress, and the reply handler or an early return sets it back to false.
 */
public class ListDataManager {

    static final String TAG = "ListDataManager";

    private static ListDataManager mInstance = new ListDataManager();
    /**
     * Set by init and used for connectivity checks and, cast to Activity, for posting runnables to
     * the UI thread, so it must be an Activity, and a MainActivity for forceLogout. Each load
     * returns early while it is null.
     */
    private Context mContext;
	/**
	 * File paths under UserInfo.UserRootDir, filled by init. For chapters, records and resume
	 * data, the "_new" file holds the list written while offline and is deleted once it has been
	 * read for upload or replaced by a server reply. The "_old" file holds the last list the
	 * server returned.
	 */
	private String CONTENTSDIR_PATH;
	private String CHAPTERLIST_OLD_PATH;
	private String CHAPTERLIST_NEW_PATH;
	private String CONTENTSLISTCHP_PATH;
	private String RECLIST_OLD_PATH;
	private String RECLIST_NEW_PATH;
	private String RESUMELIST_OLD_PATH;
	private String RESUMELIST_NEW_PATH;
	private String FAVORITELIST_PATH;
	private String CONTENTSLISTREC_PATH;
	private String VALIDKEIYAKUMAP_PATH;
	private String NEWARRIVALSMAP_PATH;
    /**
     * Plain booleans read and written from the calling thread, the request reply threads and
     * polling threads. The chapter and record loads poll their flags every 500 ms while waiting,
     * and checkNewArrivalsMap polls the new-arrivals flag every second.
     */
    private boolean mLoadingChpList = false;
    private boolean mLoadingRecList = false;
    private boolean mLoadingResumeList = false;
    private boolean mLoadingFavoriteList = false;
    private boolean mLoadingKeiyakuMap = false;
    private boolean mLoadingArrivalsMap = false;

    /**
     * Chapter marks, newest first after setChapterPos inserts at index 0. Each entry maps XML tag
     * names to string values such as ContentsID and PositionMilliSec, plus AdultFlag copied from
     * the matching content data.
     */
    private ArrayList<HashMap<String,Object>> mChapterList = new ArrayList<HashMap<String,Object>>();
    /**
     * ContentsID to the ContentsData fields from the chapter reply's ContentsList, saved to
     * CONTENTSLISTCHP_PATH and used to give each chapter its AdultFlag.
     */
    private HashMap<String,HashMap<String,Object>> mContChpMap = new HashMap<String,HashMap<String,Object>>();
    /**
     * ContentsID to its chapter positions in whole seconds, rebuilt from mChapterList; for example
     * two entries of one content at 61500 and 120000 ms give [61, 120].
     */
    private HashMap<String, ArrayList<Integer>> mChapterMap = new HashMap<String, ArrayList<Integer>>();
    /**
     * Recorded ranges, newest first after setRecPos; each entry carries RecordStartMilliSec and
     * RecordEndMilliSec plus AdultFlag from mContRecMap.
     */
    private ArrayList<HashMap<String,Object>> mRecList = new ArrayList<HashMap<String,Object>>();
    private HashMap<String,HashMap<String,Object>> mContRecMap = new HashMap<String,HashMap<String,Object>>();
    /**
     * ContentsID to its last resume entry, whose PositionMilliSec holds the position in
     * milliseconds.
     */
    private HashMap<String,HashMap<String,Object>> mResumeMap = new HashMap<String,HashMap<String,Object>>();
    /**
     * Result of the latest getResumePos call in whole seconds, 0 until that call finds a position.
     */
    private int mCurrentContentsResumePos = 0;
    /**
     * ContentsID to favorite entry. An entry holding an Action key is a local change not yet sent;
     * updateFavoriteMap sends only those entries.
     */
    private HashMap<String,HashMap<String,Object>> mFavoriteMap = new HashMap<String,HashMap<String,Object>>();
    /**
     * ContentsID to every ValidKeiyakuData entry the server returned for it, in reply order.
     */
    private HashMap<String,ArrayList<HashMap<String,Object>>> mValidKeiyakuMap = new HashMap<String,ArrayList<HashMap<String,Object>>>();
    /**
     * Page name from PAGE_NAME_LIST to its new-arrival info, such as NewArrivalsCount and
     * LastCheckDate, both stored as strings.
     */
    private HashMap<String,HashMap<String,Object>> mNewArrivalsMap = new HashMap<String,HashMap<String,Object>>();
    /**
     * Runnables waiting for the running new-arrivals load. Each is posted when that load ends and
     * the list is then cleared; access is guarded by the list's own monitor.
     */
    private ArrayList<Runnable> mNewArrivalsDispTask = new ArrayList<Runnable>();

    /**
     * Pages for which counts are reported by newArrivalsCountList and last-check dates are sent by
     * loadNewArrivalsMap; the list cannot be changed after the static block.
     */
    private final static List<String> PAGE_NAME_LIST;
    static {
        List<String> tmpList = new ArrayList<String>();
        tmpList.add("productlistppv");
        tmpList.add("productlistmonthly");
        tmpList.add("productlistdownloaded");
        tmpList.add("productlistbookmarklist");
        tmpList.add("productlistfavoritelist");
        tmpList.add("chapterlist");
        tmpList.add("recordlist");
        tmpList.add("informationpage");
        PAGE_NAME_LIST = Collections.unmodifiableList(tmpList);
    };

    /**
     * Runnables to post when the matching load ends. A later call during a running chapter or
     * record load replaces the stored one, and the thread that posts it sets the field back to
     * null.
     */
    private Runnable mRunLoadChp = null;
    private Runnable mRunLoadRec = null;
    private Runnable mRunLoadResume = null;
    private Runnable mRunLoadFavorite = null;

	/**
	 * Private, so only mInstance exists; no context or paths are set until init runs.
	 */
	private ListDataManager () {
        Log.d(TAG, "[ListDataManager] Constructor");
	}
	/**
	 * Binds the context and derives every file path from the current UserInfo.UserRootDir, then
	 * empties all in-memory data so nothing from an earlier user stays visible. It must run after
	 * UserRootDir is set and again whenever it changes. Loading flags and stored runnables are not
	 * reset here.
	 */
	public void init (Context context) {

        mContext = context;
		CONTENTSDIR_PATH = UserInfo.UserRootDir + "/contents";
		CHAPTERLIST_OLD_PATH = UserInfo.UserRootDir + "/chapterlist_old";
		CHAPTERLIST_NEW_PATH = UserInfo.UserRootDir + "/chapterlist_new";
		CONTENTSLISTCHP_PATH = UserInfo.UserRootDir + "/contentslist_chp";
		RECLIST_OLD_PATH = UserInfo.UserRootDir + "/reclist_old";
		RECLIST_NEW_PATH = UserInfo.UserRootDir + "/reclist_new";
		RESUMELIST_OLD_PATH = UserInfo.UserRootDir + "/resumelist_old";
		RESUMELIST_NEW_PATH = UserInfo.UserRootDir + "/resumelist_new";
		FAVORITELIST_PATH = UserInfo.UserRootDir + "/favoritelist";
		CONTENTSLISTREC_PATH = UserInfo.UserRootDir + "/contentslist_rec";
		VALIDKEIYAKUMAP_PATH = UserInfo.UserRootDir + "/validkeiyakumap";
		NEWARRIVALSMAP_PATH = UserInfo.UserRootDir + "/newarrivalsmap";

        mChapterList.clear();
        mContChpMap.clear();
        mChapterMap.clear();
        mRecList.clear();
        mContRecMap.clear();
        mResumeMap.clear();
        mFavoriteMap.clear();
        mValidKeiyakuMap.clear();
        mNewArrivalsMap.clear();
        mNewArrivalsDispTask.clear();
    }

    /**
     * Hands logout to the activity on the UI thread. The extra thread only posts the call, so a
     * reply handler can call this without waiting for the UI. mContext must be a MainActivity, or
     * the cast throws on that thread.
     */
    private void forceLogout() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)mContext).forceLogout();
                    }
                });
            }
        }).start();
    }

	public static ListDataManager getInstance () 
	{
		return mInstance;
	}	

    /**
     * Starts the chapter, record, resume, favorite and valid keiyaku loads one after another, each
     * under its list's lock, with no UI runnable and without forcing an upload. The loads send
     * requests and return, so this returns before any reply arrives. New arrivals are not loaded
     * here.
     */
    public synchronized void loadAllList () {
        // Each load checks authorization as well; this return only skips taking the locks.
        if (!UserInfo.Authorized) return;

        synchronized (mChapterList) {
            loadChapterList(null, false);
        }
        synchronized (mRecList) {
            loadRecList(null, false);
        }
        synchronized (mResumeMap) {
            loadResumeMap(null, false);
        }
        synchronized (mFavoriteMap) {
            loadFavoriteMap(null);
        }
        synchronized (mValidKeiyakuMap) {
            loadValidKeiyakuMap(null);
        }
    }

    /**
     * Empties the same five in-memory collections that loadAllList loads. Files, the two content
     * maps, the chapter position map and new arrivals are left as they are. Does nothing when not
     * authorized.
     */
    public synchronized void clearAllList () {
        if (!UserInfo.Authorized) return;

        synchronized (mChapterList) {
            mChapterList.clear();
        }
        synchronized (mRecList) {
            mRecList.clear();
        }
        synchronized (mResumeMap) {
            mResumeMap.clear();
        }
        synchronized (mFavoriteMap) {
            mFavoriteMap.clear();
        }
        synchronized (mValidKeiyakuMap) {
            mValidKeiyakuMap.clear();
        }
    }

	/**
	 * The accessors return the live collections. The lock covers only the return, so callers use
	 * the object without it while reply threads may be clearing and refilling the same list or
	 * map.
	 */
	public ArrayList<HashMap<String,Object>> chapterList () {
        synchronized (mChapterList) {
            return mChapterList;
        }
    }

    public HashMap<String, ArrayList<Integer>> chapterMap() {
        synchronized (mChapterMap) {
            return mChapterMap;
        }
    }

    public HashMap<String,HashMap<String,Object>> contChpMap () {
        synchronized (mContChpMap) {
            return mContChpMap;
        }
    }

    public ArrayList<HashMap<String,Object>> recList () {
        synchronized (mRecList) {
            return mRecList;
        }
    }

    public HashMap<String,HashMap<String,Object>> contRecMap () {
        synchronized (mContRecMap) {
            return mContRecMap;
        }
    }

    public HashMap<String,HashMap<String,Object>> favoriteMap () {
        synchronized (mFavoriteMap) {
            return mFavoriteMap;
        }
    }

    public HashMap<String,ArrayList<HashMap<String,Object>>> validKeiyakuMap () {
        synchronized (mValidKeiyakuMap) {
            return mValidKeiyakuMap;
        }
    }

    public HashMap<String,HashMap<String,Object>> newArrivalsMap () {
        synchronized (mNewArrivalsMap) {
            return mNewArrivalsMap;
        }
    }

    /**
     * Builds a fresh map with one count per entry of PAGE_NAME_LIST, using 0 where the page has no
     * info or no NewArrivalsCount. For example, when only chapterlist holds NewArrivalsCount "3",
     * the result has eight keys, chapterlist mapped to 3 and the rest to 0. A count that is not a
     * number throws NumberFormatException.
     */
    public HashMap<String,Integer> newArrivalsCountList () {

        HashMap<String,Integer> resultMap = new HashMap<>();
        synchronized (mNewArrivalsMap) {
            for (String pageName : PAGE_NAME_LIST) {
                int newArrivalsCount = 0;
                if (mNewArrivalsMap.containsKey(pageName)) {
                    HashMap<String, Object> infoMap = mNewArrivalsMap.get(pageName);
                    if (infoMap.containsKey("NewArrivalsCount")) {
                        newArrivalsCount = Integer.valueOf(String.valueOf(infoMap.get("NewArrivalsCount")));
                    }
                }
                resultMap.put(pageName, newArrivalsCount);
            }
        }
        return resultMap;
    }

    public int currentContentsResumePos () {
        return mCurrentContentsResumePos;
    }

    /**
     * Sets mCurrentContentsResumePos, in seconds, and then posts run. The position is reset to 0
     * first, so a missing entry or a failed reply leaves 0. run is posted in every case once the
     * position is known: offline with or without a resume file, and online after any reply.
     */
    public void getResumePos(final Runnable run, String contentsId, String sampleFlag) {

        mCurrentContentsResumePos = 0;
        // Offline, the answer comes from mResumeMap, which is filled from the "_new" file, or else
        // the "_old" file, only when it is empty. For example a stored PositionMilliSec of "95500"
        // gives 95, because integer division drops the fraction.
        if (!Util.isConnected(mContext)) {
            if (mResumeMap.size() == 0) {
                // Filling from a file here also fills the shared map that loadResumeMap and
                // setResumePos use.
                Object obj = FileController.readObjectFile(RESUMELIST_NEW_PATH);
                if (obj == null) {
                    obj = FileController.readObjectFile(RESUMELIST_OLD_PATH);
                }
                if (obj == null) {
                    mLoadingResumeList = false;
                } else {
                    mResumeMap.putAll((HashMap<String, HashMap<String, Object>>)obj);
                }
            }
            if (mResumeMap.containsKey(contentsId)) {
                mCurrentContentsResumePos = Integer.parseInt(String.valueOf(mResumeMap.get(contentsId).get("PositionMilliSec"))) / 1000;
            }
            // The runnable is posted from a new thread onto the UI thread, so the caller receives
            // it after this method has returned.
            if (run != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) mContext).runOnUiThread(run);
                    }
                }).start();
            }
            return;
        }

        // Online, one request carries the content, sample flag and session, and the reply supplies
        // the position instead of the local map.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("ContentsID", contentsId);
        hashMap.put("SampleFlag", sampleFlag);
        hashMap.put("DRMSessionUser", UserInfo.UserId);
        hashMap.put("DRMSessionVars", UserInfo.SessionId);
        String params = XmlEncoder.createXmlString(hashMap);

        AsyncHttpRequest.PostRunnable postRun =
                new AsyncHttpRequest.PostRunnable() {

                    @Override
                    public void run() {
                    }

                    @Override
                    public void run(HashMap<String, String> result) {

                        try {
                            // A null decode returns here, but the finally block below still posts
                            // run, so the caller sees position 0.
                            NodeList nodelist = XmlDecoder.decode(result.get("res"));
                            if (nodelist == null) return;

                            Node node;
                            Element element;
                            String tagName;
                            String resumePos = null;

                            // Each top-level element's first text becomes a map entry keyed by
                            // tag. An element without a child makes getFirstChild return null, and
                            // the resulting exception goes to the catch, after which run is still
                            // posted.
                            HashMap<String,String> getResumePosResMap = new HashMap<String,String>();
                            for (int i = 0; i < nodelist.getLength(); i++) {
                                node = nodelist.item(i);
                                if (node instanceof Element) {
                                    element = (Element) node;
                                    tagName = element.getTagName();
                                    getResumePosResMap.put(tagName, element.getFirstChild().getNodeValue());
                                }
                            }
                            String status = getResumePosResMap.get("Status");
                            // An NG status leaves the position at 0; ErrorType InvalidSession also
                            // logs the user out.
                            if ("NG".equals(status)) {
                                String errType = getResumePosResMap.get("ErrorType");
                                if ("InvalidSession".equals(errType) == true) {
                                    forceLogout();
                                }
                                return;
                            }

                            if (getResumePosResMap.containsKey("ResumePosMilliSec")) {
                                resumePos = getResumePosResMap.get("ResumePosMilliSec");
                            }
                            if (resumePos != null) {
                                // For example "125000" becomes 125 seconds.
                                mCurrentContentsResumePos = Integer.parseInt(resumePos) / 1000;
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        } finally {
                            if (run != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((Activity) mContext).runOnUiThread(run);
                                    }
                                }).start();
                            }
                        }
                    }
                };

        AsyncHttpRequest req =
                new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=getresumepos", postRun, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records a new chapter mark. AddDate is the current time as yyyyMMddHHmmss in the English
     * locale, and the map goes first in mChapterList. The same map object is then saved or sent,
     * so keys added below also appear in the in-memory entry.
     */
    public void setChapterPos(HashMap<String, Object> hashMap) {

        Date date = new Date();
        hashMap.put("AddDate", (new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)).format(date));
        mChapterList.add(0, hashMap);

        // Offline, the mark is put first in the saved list, taken from "_new" or else "_old", and
        // the result is written to "_new". The next online loadChapterList finds that file and
        // uploads the list.
        if (!Util.isConnected(mContext)) {
            ArrayList<HashMap<String,Object>> newList = new ArrayList<>();
            Object obj;
            obj = FileController.readObjectFile(CHAPTERLIST_NEW_PATH);
            if (obj == null) {
                obj = FileController.readObjectFile(CHAPTERLIST_OLD_PATH);
            }
            if (obj != null) {
                newList.addAll((ArrayList<HashMap<String,Object>>)obj);
            }
            newList.add(0, hashMap);
            FileController.writeObjectFile(CHAPTERLIST_NEW_PATH,newList);
            return;
        }

        // Online, the session fields are added and the single mark is posted. The reply is parsed
        // only to detect an invalid session, and mChapterList is not refreshed from it.
        hashMap.put("DRMSessionUser", UserInfo.UserId);
        hashMap.put("DRMSessionVars", UserInfo.SessionId);

        String params = XmlEncoder.createXmlString(hashMap);

        AsyncHttpRequest.PostRunnable postRun =
                new AsyncHttpRequest.PostRunnable() {

                    @Override
                    public void run() {
                    }

                    @Override
                    public void run(HashMap<String, String> result) {

                        try {
                            NodeList nodelist = XmlDecoder.decode(result.get("res"));

                            if (nodelist == null) return;

                            Node node;
                            Element element;
                            String tagName;
                            HashMap<String,String> setChapterPosResMap = new HashMap<String,String>();
                            for (int i = 0; i < nodelist.getLength(); i++) {
                                node = nodelist.item(i);
                                if (node instanceof Element) {
                                    element = (Element) node;
                                    tagName = element.getTagName();
                                    setChapterPosResMap.put(tagName, element.getFirstChild().getNodeValue());
                                }
                            }
                            String status = setChapterPosResMap.get("Status");
                            if ("NG".equals(status)) {
                                String errType = setChapterPosResMap.get("ErrorType");
                                if ("InvalidSession".equals(errType) == true) {
                                    forceLogout();
                                }
                                return;
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                };

        AsyncHttpRequest req =
                new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=setchapterpos", postRun, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as setChapterPos for a recorded range, using mRecList and the record files.
     */
    public void setRecPos(HashMap<String, Object> hashMap) {

        Date date = new Date();
        hashMap.put("AddDate", (new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)).format(date));
        mRecList.add(0, hashMap);

        if (!Util.isConnected(mContext)) {
            ArrayList<HashMap<String,Object>> newList = new ArrayList<>();
            Object obj;
            obj = FileController.readObjectFile(RECLIST_NEW_PATH);
            if (obj == null) {
                obj = FileController.readObjectFile(RECLIST_OLD_PATH);
            }
            if (obj != null) {
                newList.addAll((ArrayList<HashMap<String,Object>>)obj);
            }
            newList.add(0, hashMap);
            FileController.writeObjectFile(RECLIST_NEW_PATH,newList);
            return;
        }

        // The request carries the range under RecStartMilliSec and RecEndMilliSec copied from the
        // Record keys, which also stay in the map.
        hashMap.put("RecStartMilliSec", hashMap.get("RecordStartMilliSec"));
        hashMap.put("RecEndMilliSec", hashMap.get("RecordEndMilliSec"));
        hashMap.put("DRMSessionUser", UserInfo.UserId);
        hashMap.put("DRMSessionVars", UserInfo.SessionId);

        String params = XmlEncoder.createXmlString(hashMap);

        AsyncHttpRequest.PostRunnable postRun =
                new AsyncHttpRequest.PostRunnable() {

                    @Override
                    public void run() {
                    }

                    @Override
                    public void run(HashMap<String, String> result) {

                        try {
                            NodeList nodelist = XmlDecoder.decode(result.get("res"));
                            Node node;
                            Element element;
                            String tagName;
                            HashMap<String,String> setRecordPosResMap = new HashMap<String,String>();
                            for (int i = 0; i < nodelist.getLength(); i++) {
                                node = nodelist.item(i);
                                if (node instanceof Element) {
                                    element = (Element) node;
                                    tagName = element.getTagName();
                                    setRecordPosResMap.put(tagName, element.getFirstChild().getNodeValue());
                                }
                            }
                            String status = setRecordPosResMap.get("Status");
                            if ("NG".equals(status)) {
                                String errType = setRecordPosResMap.get("ErrorType");
                                if ("InvalidSession".equals(errType) == true) {
                                    forceLogout();
                                }
                                return;
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                };

        AsyncHttpRequest req =
                new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=setrecordpos", postRun, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only downloaded content is stamped with StopDate and kept in mResumeMap; offline, that map
     * is written to "_new" and nothing is sent. Content that is not downloaded skips the map and
     * goes straight to the request, connected or not. Downloaded content does the same when
     * online.
     */
    public void setResumePos(HashMap<String, Object> hashMap) {

        String contentsId = String.valueOf(hashMap.get("ContentsID"));
        if (FileController.isDownloaded(contentsId)) {
            Date date = new Date();
            hashMap.put("StopDate", (new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)).format(date));
            mResumeMap.put(contentsId,hashMap);
            if (!Util.isConnected(mContext)) {
                FileController.writeObjectFile(RESUMELIST_NEW_PATH,mResumeMap);
                return;
            }
        }

        // For downloaded content this map is also the stored entry, so the session fields end up
        // in mResumeMap and in later saves of it.
        hashMap.put("DRMSessionUser", UserInfo.UserId);
        hashMap.put("DRMSessionVars", UserInfo.SessionId);

        String params = XmlEncoder.createXmlString(hashMap);

        AsyncHttpRequest.PostRunnable postRun =
                new AsyncHttpRequest.PostRunnable() {

                    @Override
                    public void run() {
                    }

                    @Override
                    public void run(HashMap<String, String> result) {

                        try {
                            NodeList nodelist = XmlDecoder.decode(result.get("res"));

                            Node node;
                            Element element;
                            String tagName;
                            HashMap<String,String> setResumePosResMap = new HashMap<String,String>();
                            for (int i = 0; i < nodelist.getLength(); i++) {
                                node = nodelist.item(i);
                                if (node instanceof Element) {
                                    element = (Element) node;
                                    tagName = element.getTagName();
                                    setResumePosResMap.put(tagName, element.getFirstChild().getNodeValue());
                                }
                            }
                            String status = setResumePosResMap.get("Status");
                            if ("NG".equals(status)) {
                                String errType = setResumePosResMap.get("ErrorType");
                                if ("InvalidSession".equals(errType) == true) {
                                    forceLogout();
                                }
                                return;
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                };

        AsyncHttpRequest req =
                new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=setresumepos", postRun, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads or refreshes mChapterList. The parameter has the same name as the field, so the field
     * is written through this.mRunLoadChp. Online, a pending "_new" file or force uploads the
     * local list first, and runSetChapterList then calls getChapterList; otherwise only
     * getChapterList runs. mLoadingChpList stays true until a reply handler or an early return
     * clears it.
     */
    public void loadChapterList (final Runnable mRunLoadChp, boolean force) {

        Log.d(TAG, "loadChapterList ... start");

        if (!UserInfo.Authorized) {
            Log.d(TAG, "loadChapterList ... Not Authorized!");
            return;
        }

		// Before init there is no context to check connectivity or post to, so nothing is loaded.
		if (mContext == null) return;

        // While a load is in progress, the caller's runnable goes into the shared field, replacing
        // any runnable the running load will post when it finishes. A separate thread polls every
        // 500 ms and posts it once the running load has ended, whatever the list then holds.
        if (mLoadingChpList) {
            Log.d(TAG, "loadChapterList ... Other thread loading.");
            if (mRunLoadChp != null) {
                this.mRunLoadChp = mRunLoadChp;
                new Thread(new Runnable() {
                    public void run() {
                        while (mLoadingChpList) {
                            try {
                                Log.d(TAG, "loadChapterList new Thread ... sleep()");
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        ((Activity) mContext).runOnUiThread(ListDataManager.this.mRunLoadChp);
                        ListDataManager.this.mRunLoadChp = null;
                    }
                }).start();
            }
            return;
        }

        // The lock covers the rebuild and file handling here; the reply handlers later change
        // mChapterList without it.
        synchronized (mChapterList) {

            Log.d(TAG, "loadChapterList ... synchronized (mChapterList)");

            // Set inside the lock; each early return below clears it again.
            mLoadingChpList = true;
            this.mRunLoadChp = mRunLoadChp;
            boolean update = true;

            // Under parental control the in-memory list lacks adult entries, because they are
            // filtered after each load, while the files keep them. Rebuilding before any save or
            // upload puts the adult entries back into what is written to "_new" and sent as
            // NewList.
            if (AppConf.ParentalControl && mChapterList.size() > 0) {

                // Rebuild from the saved list: adult entries come back, the others keep the current entries in order
                ArrayList<HashMap<String, Object>> tmpList = new ArrayList<>();
                Object obj = FileController.readObjectFile(CHAPTERLIST_NEW_PATH);
                if (obj == null) {
                    obj = FileController.readObjectFile(CHAPTERLIST_OLD_PATH);
                }
                if (obj != null) {
                    tmpList.addAll((ArrayList<HashMap<String, Object>>) obj);
                }
                ArrayList<String> lastOnlineList = new ArrayList<>();
                for (HashMap<String, Object> map : mChapterList) {
                    // An entry is matched by six fields joined with underscores. For example
                    // ContentsID c1, SampleFlag 0 and PositionMilliSec 61000 give "c1_0_61000_"
                    // followed by SalesType, DownloadType and AddDate; an absent field appears as
                    // "null".
                    String tmpKey = String.format("%s_%s_%s_%s_%s_%s",
                            String.valueOf(map.get("ContentsID")),
                            String.valueOf(map.get("SampleFlag")),
                            String.valueOf(map.get("PositionMilliSec")),
                            String.valueOf(map.get("SalesType")),
                            String.valueOf(map.get("DownloadType")),
                            String.valueOf(map.get("AddDate")));
                    lastOnlineList.add(tmpKey);
                }
                ArrayList<HashMap<String, Object>> newList = new ArrayList<>();
                ArrayList<String> savedList = new ArrayList<>();
                for (HashMap<String, Object> map : tmpList) {
                    // Adult entries are taken from the file at their saved position, since the
                    // current list cannot hold them.
                    if (String.valueOf(map.get("AdultFlag")).equals("1")) {
                        newList.add(map);
                    } else {
                        String tmpKey = String.format("%s_%s_%s_%s_%s_%s",
                                String.valueOf(map.get("ContentsID")),
                                String.valueOf(map.get("SampleFlag")),
                                String.valueOf(map.get("PositionMilliSec")),
                                String.valueOf(map.get("SalesType")),
                                String.valueOf(map.get("DownloadType")),
                                String.valueOf(map.get("AddDate")));
                        // A non-adult file entry whose key is absent from the current list gets no
                        // slot, so it is left out of the rebuilt list.
                        if (lastOnlineList.contains(tmpKey)) {
                            // The file entry's slot is kept and filled below with the next entry
                            // of mChapterList that the file also holds, so current entries that
                            // are not in the file (added online since, or adult) shift nothing.
                            newList.add(null);
                            savedList.add(tmpKey);
                        }
                    }
                }
                // Fills the slots in current order and drops any left over; the rebuilt list then
                // replaces the contents of mChapterList.
                fillSavedSlots(newList, savedList, lastOnlineList, mChapterList);
                mChapterList.clear();
                mChapterList.addAll(newList);
                update = true;
            }

            // Offline with entries in memory, they are saved to "_new" for a later upload. With an
            // empty list, memory is filled from "_new" or "_old", along with the position map and
            // content map. With neither file, the load ends without posting the runnable.
            if (!Util.isConnected(mContext)) {
                if (mChapterList.size() > 0) {
                    FileController.writeObjectFile(CHAPTERLIST_NEW_PATH,mChapterList);
                } else {
                    mChapterList.clear();
                    Object obj = FileController.readObjectFile(CHAPTERLIST_NEW_PATH);
                    if (obj == null) {
                        obj = FileController.readObjectFile(CHAPTERLIST_OLD_PATH);
                    }
                    if (obj == null) {
                        mLoadingChpList = false;
                        return;
                    }
                    mChapterList.addAll((ArrayList<HashMap<String,Object>>) obj);
                    mChapterMap.clear();
                    for (HashMap<String,Object> map : mChapterList) {
                        String contentsId = String.valueOf(map.get("ContentsID"));
                        int positionSec = Integer.parseInt(String.valueOf(map.get("PositionMilliSec"))) / 1000;
                        if (mChapterMap.get(contentsId) == null) {
                            ArrayList<Integer> posList = new ArrayList<>();
                            posList.add(positionSec);
                            mChapterMap.put(contentsId, posList);
                        } else {
                            mChapterMap.get(contentsId).add(positionSec);
                        }
                    }
                    Object obj2 = FileController.readObjectFile(CONTENTSLISTCHP_PATH);
                    if (obj2 != null) {
                        mContChpMap.putAll((HashMap<String, HashMap<String, Object>>) obj2);
                    }
                }
                // The filter runs after the write, so the saved file keeps adult entries.
                if (AppConf.ParentalControl) {
                    filterAdultChapterList();
                }
                // Offline results are ready at once, so the runnable is posted here and the flag
                // cleared before returning.
                if (this.mRunLoadChp != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity) mContext).runOnUiThread(ListDataManager.this.mRunLoadChp);
                            ListDataManager.this.mRunLoadChp = null;
                        }
                    }).start();
                }
                mLoadingChpList = false;
                return;
            }

            // Online, an existing "_new" file means offline changes are waiting. Memory is filled
            // from it when empty, the file is deleted, and update stays true so the list is
            // uploaded. Without the file, the upload happens only when force is true.
            File file = new File(CHAPTERLIST_NEW_PATH);
            if (file.exists()) {
                if (mChapterList.size() == 0) {
                    mChapterList.addAll((ArrayList<HashMap<String, Object>>) FileController.readObjectFile(CHAPTERLIST_NEW_PATH));
                    if (AppConf.ParentalControl) {
                        filterAdultChapterList();
                    }
                }
                FileController.delete(CHAPTERLIST_NEW_PATH);
            } else {
                update = force;
            }

            // The upload's reply starts getChapterList, so both branches finish in runGetChpList.
            if (update) {
                updateChapterList();
            } else {
                getChapterList();
            }
        }
    }

    /**
     * Fills the null slots of newList, in order, with the entries of current (whose keys are
     * currentKeys) that the saved file also holds (savedKeys), passing over the others. A slot
     * left without an entry is removed.
     */
    private static void fillSavedSlots(ArrayList<HashMap<String, Object>> newList, ArrayList<String> savedKeys,
                                       ArrayList<String> currentKeys, ArrayList<HashMap<String, Object>> current) {
        // pos walks current only once, so matched entries keep their current order. Example:
        // newList [A, null, null], savedKeys [k1, k2], currentKeys [x, k2, k1]. The first null
        // slot skips x and takes the entry of k2, the next takes the entry of k1, giving [A, B2,
        // B1].
        int pos = 0;
        for (int i = 0; i < newList.size(); i++) {
            if (newList.get(i) != null) continue;
            while (pos < currentKeys.size() && !savedKeys.contains(currentKeys.get(pos))) pos++;
            if (pos < currentKeys.size()) {
                newList.set(i, current.get(pos++));
            } else {
                // i-- keeps the index on the element that moves down into the removed slot. For
                // example savedKeys [k, k], from a file holding k twice, with currentKeys [k] fill
                // the first slot and remove the second.
                newList.remove(i--);
            }
        }
    }

    /**
     * Uploads the list last saved from the server as OldList and the current mChapterList as
     * NewList, each wrapped under ChapterData, together with the session. runSetChapterList
     * handles the reply. Called with the chapter lock held and mLoadingChpList set.
     */
    private void updateChapterList () {

        HashMap<String, Object> hashParams = new HashMap<String, Object>();
        hashParams.put("ListType","smart");
        hashParams.put("DRMSessionUser", UserInfo.UserId);
        hashParams.put("DRMSessionVars", UserInfo.SessionId);
        HashMap<String, Object> chkoldlist = new HashMap<String, Object>();
        chkoldlist.put("ChapterData", (ArrayList<HashMap<String, Object>>) FileController.readObjectFile(CHAPTERLIST_OLD_PATH));
        hashParams.put("OldList", chkoldlist);
        HashMap<String, Object> chnewlist = new HashMap<String, Object>();
        chnewlist.put("ChapterData", mChapterList);
        hashParams.put("NewList", chnewlist);
        String params = XmlEncoder.createXmlString(hashParams);
        AsyncHttpRequest req = new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=setchapterlist", runSetChapterList, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests the server list. Downloaded content ids are joined with commas, so [a, b] becomes
     * "a,b" once the trailing comma is cut. DownloadList is left out when there are none.
     * runGetChpList handles the reply.
     */
    private void getChapterList () {

        HashMap<String, Object> hashParams = new HashMap<String, Object>();
        hashParams.put("ListType","smart");
        ArrayList<String> downloadList = FileController.getDownloadList();
        if (downloadList != null && downloadList.size() != 0) {
            StringBuilder downloadListStr = new StringBuilder();
            for (String contentsId : downloadList) {
                downloadListStr.append(contentsId);
                downloadListStr.append(",");
            }
            hashParams.put("DownloadList", downloadListStr.substring(0, downloadListStr.length() - 1));
        }

        hashParams.put("DRMSessionUser", UserInfo.UserId);
        hashParams.put("DRMSessionVars", UserInfo.SessionId);
        String params = XmlEncoder.createXmlString(hashParams);
        AsyncHttpRequest req = new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=getchapterlist", runGetChpList, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps entries whose AdultFlag is not exactly "1"; an entry without the key yields "null" and
     * is kept. The same list object is refilled, so references obtained from chapterList() see the
     * change.
     */
    private void filterAdultChapterList() {

        ArrayList<HashMap<String, Object>> tmpList = new ArrayList<>();

        for (HashMap<String, Object> map : mChapterList) {
            if (String.valueOf(map.get("AdultFlag")).equals("1") == false) {
                tmpList.add(map);
            }
        }
        mChapterList.clear();
        mChapterList.addAll(tmpList);
    }

    /**
     * Handles the upload reply. A null decode, an NG status or an exception clears mLoadingChpList
     * and ends the load without posting the runnable. On success the load goes on with
     * getChapterList and the flag stays set.
     */
    AsyncHttpRequest.PostRunnable runSetChapterList = new AsyncHttpRequest.PostRunnable() {
        @Override
        public void run() {

        }

        @Override
        public void run(HashMap<String, String> result) {

            try {
                NodeList nodelist = XmlDecoder.decode(result.get("res"));
                if (nodelist == null) {
                    mLoadingChpList = false;
                    return;
                }
                Node node;
                Element element;
                HashMap<String,String> chkSetChapterListMap = new HashMap<String,String>();
                for (int i = 0; i < nodelist.getLength(); i++) {
                    node = nodelist.item(i);
                    if (node instanceof Element) {
                        element = (Element) node;
                        chkSetChapterListMap.put(element.getTagName(), element.getFirstChild().getNodeValue());
                    }
                }
                if ("NG".equals(chkSetChapterListMap.get("Status"))) {
                    if ("InvalidSession".equals(chkSetChapterListMap.get("ErrorType")) == true) {
                        forceLogout();
                    }
                    mLoadingChpList = false;
                    return;
                }
                for (int i = 0; i < nodelist.getLength(); i++) {
                    node = nodelist.item(i);
                    if (node instanceof Element) {
                        element = (Element) node;
                        if (element.getTagName().equals("Status")) {
                            if (element.getFirstChild().getNodeValue().equals("NG")) {
                                mLoadingChpList = false;
                                return;
                            }
                        }
                    }
                }
                // The upload is followed by a fresh fetch, which refreshes memory and files and
                // ends the load.
                getChapterList();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                mLoadingChpList = false;
            }
        }
    };

    /**
     * Rebuilds chapter data from the server reply. Top-level ChapterList and ContentsList are kept
     * as node lists, and any other element is read as a status field. Contents are parsed first
     * because each chapter copies its AdultFlag from them. Then the position map is rebuilt, both
     * maps are saved, "_new" is deleted, the parental filter runs and the stored runnable is
     * posted.
     */
    AsyncHttpRequest.PostRunnable runGetChpList = new AsyncHttpRequest.PostRunnable() {

        @Override
        public void run() {
        }

        @Override
        public void run(HashMap<String, String> result) {

            try {
                NodeList nodelist = XmlDecoder.decode(result.get("res"));

                if (nodelist == null) {
                    mLoadingChpList = false;
                    return;
                }

                // Memory is cleared before the status check, so an NG reply or one without
                // ContentsList or ChapterList leaves the lists empty until the next load.
                mChapterList.clear();
                mContChpMap.clear();

                Node node;
                Element element;

                NodeList chapterlist = null;
				NodeList contentslist = null;
				
				HashMap<String,String> getChapterListMap = new HashMap<String,String>();
                for (int i = 0; i < nodelist.getLength(); i++) {
                    node = nodelist.item(i);

                    if (node instanceof Element) {
                        element = (Element) node;
						if (element.getTagName().equals("ChapterList")) {
  							chapterlist = element.getChildNodes();
						} else if (element.getTagName().equals("ContentsList")) {
  							contentslist = element.getChildNodes();
                        } else {
							getChapterListMap.put(element.getTagName(), element.getFirstChild().getNodeValue());
						}		
                    }
                }

                String status = getChapterListMap.get("Status");
                if ("NG".equals(status)) {
                    String errType = getChapterListMap.get("ErrorType");
					if ("InvalidSession".equals(errType) == true) {
						forceLogout();
					}
                    mLoadingChpList = false;

                    return;
                }

                if (contentslist == null) {
					mLoadingChpList = false;
                    return;
                } else {
					for (int i = 0; i < contentslist.getLength(); i++) {
                        node = contentslist.item(i);

                        if (node instanceof Element) {
                            element = (Element) node;
                            String tmpTag = element.getTagName();

                            if (tmpTag.equals("ContentsData")) {

                                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                                NodeList childlist = element.getChildNodes();
                                String contentId = null;
                                for (int j = 0; j < childlist.getLength(); j++) {
                                    Node listnode = childlist.item(j);
                                    if (listnode instanceof Element) {
                                        Element listelem = (Element) listnode;
                                        String key = listelem.getTagName();
                                        Node firstlist = listelem.getFirstChild();
                                        // instanceof is false for a null first child, so an empty
                                        // element adds no key.
                                        if (firstlist instanceof Node) {
                                            hashMap.put(key, firstlist.getNodeValue());
											if (key.equals("ContentsID")) contentId = firstlist.getNodeValue();
                                        }
                                    }
                                }
								// ContentsData without a ContentsID is not stored.
								if (contentId != null) mContChpMap.put(contentId, hashMap);
                            }
                        }
                    }
                }

                if (chapterlist == null) {
					mLoadingChpList = false;
                    return;
                } else {
					for (int i = 0; i < chapterlist.getLength(); i++) {
                        node = chapterlist.item(i);

                        if (node instanceof Element) {
                            element = (Element) node;
                            String tmpTag = element.getTagName();

                            if (tmpTag.equals("ChapterData")) {

                                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                                NodeList childlist = element.getChildNodes();
                                String contentId = null;
                                for (int j = 0; j < childlist.getLength(); j++) {
                                    Node listnode = childlist.item(j);
                                    if (listnode instanceof Element) {
                                        Element listelem = (Element) listnode;
                                        String key = listelem.getTagName();
                                        Node firstlist = listelem.getFirstChild();
                                        if (firstlist instanceof Node) {
                                            hashMap.put(key, firstlist.getNodeValue());
                                            if (key.equals("ContentsID")) contentId = firstlist.getNodeValue();
                                        }
                                    }
                                }
                                // Each chapter's ContentsID needs a ContentsData entry. When one
                                // is absent, get returns null and the call throws; the catch then
                                // clears the flag, with mChapterList holding only the entries read
                                // so far.
                                hashMap.put("AdultFlag", String.valueOf(mContChpMap.get(contentId).get("AdultFlag")));

                                mChapterList.add(hashMap);
                            }
                        }
                    }
                }

                mChapterMap.clear();
                for (HashMap<String,Object> map : mChapterList) {
                    String contentsId = String.valueOf(map.get("ContentsID"));
                    int positionSec = Integer.parseInt(String.valueOf(map.get("PositionMilliSec"))) / 1000;
                    if (mChapterMap.get(contentsId) == null) {
                        ArrayList<Integer> posList = new ArrayList<>();
                        posList.add(positionSec);
                        mChapterMap.put(contentsId, posList);
                    } else {
                        mChapterMap.get(contentsId).add(positionSec);
                    }
                }

                // The unfiltered list is saved to "_old" before filtering, which lets the parental
                // rebuild restore adult entries later. "_new" is deleted so a later load does not
                // upload it again.
                FileController.writeObjectFile(CHAPTERLIST_OLD_PATH,mChapterList);
				FileController.writeObjectFile(CONTENTSLISTCHP_PATH,mContChpMap);
                FileController.delete(CHAPTERLIST_NEW_PATH);
                if (AppConf.ParentalControl) {
                    filterAdultChapterList();
                }

                // Here the field is read without this., as no parameter shares its name.
                if (mRunLoadChp != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity) mContext).runOnUiThread(mRunLoadChp);
                            mRunLoadChp = null;
                        }
                    }).start();
                }
                mLoadingChpList = false;
            } catch (Exception e) {
                e.printStackTrace();
                mLoadingChpList = false;
            }
        }
    };

    /**
     * Record counterpart of loadChapterList, with the same branches, waiting scheme and flag
     * handling, using runUI as the runnable and the record files and requests. No position map is
     * built for records.
     */
    public void loadRecList (final Runnable runUI, boolean force) {

        Log.d(TAG, "loadRecList ... start");

        if (!UserInfo.Authorized) {
            Log.d(TAG, "loadRecList ... Not Authorized!");
            return;
        }

		if (mContext == null) return;

        // Same waiting scheme as loadChapterList: the runnable is stored in mRunLoadRec and posted
        // once the running load has ended, polling every 500 ms until then.
        if (mLoadingRecList) {
            Log.d(TAG, "loadRecList ... Other thread loading.");
            if (runUI != null) {
                mRunLoadRec = runUI;
                new Thread(new Runnable() {
                    public void run() {
                        while (mLoadingRecList) {
                            try {
                                Log.d(TAG, "loadRecList new Thread ... sleep()");
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        ((Activity)mContext).runOnUiThread(mRunLoadRec);
                        mRunLoadRec = null;
                    }
                }).start();
            }
            return;
        }

        synchronized (mRecList) {

            Log.d(TAG, "loadRecList ... synchronized (mRecList)");

            mLoadingRecList = true;
            mRunLoadRec = runUI;
            boolean update = true;

            if (AppConf.ParentalControl && mRecList.size() > 0) {

                // Rebuild from the saved list: adult entries come back, the others keep the current entries in order
                ArrayList<HashMap<String, Object>> tmpList = new ArrayList<>();
                Object obj = FileController.readObjectFile(RECLIST_NEW_PATH);
                if (obj == null) {
                    obj = FileController.readObjectFile(RECLIST_OLD_PATH);
                }
                if (obj != null) {
                    tmpList.addAll((ArrayList<HashMap<String, Object>>) obj);
                }
                ArrayList<String> lastOnlineList = new ArrayList<>();
                for (HashMap<String, Object> map : mRecList) {
                    // The record key has RecordStartMilliSec and RecordEndMilliSec in place of the
                    // single position, so two ranges of one content give different keys whenever
                    // their bounds differ.
                    String tmpKey = String.format("%s_%s_%s_%s_%s_%s_%s",
                            String.valueOf(map.get("ContentsID")),
                            String.valueOf(map.get("SampleFlag")),
                            String.valueOf(map.get("RecordStartMilliSec")),
                            String.valueOf(map.get("RecordEndMilliSec")),
                            String.valueOf(map.get("SalesType")),
                            String.valueOf(map.get("DownloadType")),
                            String.valueOf(map.get("AddDate")));
                    lastOnlineList.add(tmpKey);
                }
                ArrayList<HashMap<String, Object>> newList = new ArrayList<>();
                ArrayList<String> savedList = new ArrayList<>();
                for (HashMap<String, Object> map : tmpList) {
                    if (String.valueOf(map.get("AdultFlag")).equals("1")) {
                        newList.add(map);
                    } else {
                        String tmpKey = String.format("%s_%s_%s_%s_%s_%s_%s",
                                String.valueOf(map.get("ContentsID")),
                                String.valueOf(map.get("SampleFlag")),
                                String.valueOf(map.get("RecordStartMilliSec")),
                                String.valueOf(map.get("RecordEndMilliSec")),
                                String.valueOf(map.get("SalesType")),
                                String.valueOf(map.get("DownloadType")),
                                String.valueOf(map.get("AddDate")));
                        if (lastOnlineList.contains(tmpKey)) {
                            // Filled below like the chapter rebuild, so a reordered mRecList keeps
                            // its order.
                            newList.add(null);
                            savedList.add(tmpKey);
                        }
                    }
                }
                fillSavedSlots(newList, savedList, lastOnlineList, mRecList);
                mRecList.clear();
                mRecList.addAll(newList);
                update = true;
            }

            // Offline branch as for chapters. When the list comes from a file, the content map is
            // restored from CONTENTSLISTREC_PATH.
            if (!Util.isConnected(mContext)) {
                if (mRecList.size() > 0) {
                    FileController.writeObjectFile(RECLIST_NEW_PATH,mRecList);
                } else {
                    mRecList.clear();
                    Object obj = FileController.readObjectFile(RECLIST_NEW_PATH);
                    if (obj == null) {
                        obj = FileController.readObjectFile(RECLIST_OLD_PATH);
                    }
                    if (obj == null) {
                        mLoadingRecList = false;
                        return;
                    }
                    mRecList.addAll((ArrayList<HashMap<String, Object>>) obj);
                    obj = FileController.readObjectFile(CONTENTSLISTREC_PATH);
                    if (obj != null) {
                        mContRecMap.putAll((HashMap<String, HashMap<String, Object>>) obj);
                    }
                }
                if (AppConf.ParentalControl) {
                    filterAdultRecList();
                }
                if (mRunLoadRec != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity)mContext).runOnUiThread(mRunLoadRec);
                            mRunLoadRec = null;
                        }
                    }).start();
                }

                mLoadingRecList = false;
                return;
            }

            // A pending "_new" file makes the load upload first; otherwise only force does.
            File file = new File(RECLIST_NEW_PATH);
            if (file.exists()) {
                if (mRecList.size() == 0) {
                    mRecList.addAll((ArrayList<HashMap<String, Object>>) FileController.readObjectFile(RECLIST_NEW_PATH));
                    if (AppConf.ParentalControl) {
                        filterAdultRecList();
                    }
                }
                FileController.delete(RECLIST_NEW_PATH);
            } else {
                update = force;
            }

            if (update) {
                updateRecList();
            } else {
                getRecList();
            }
        }
    }

    /**
     * Uploads the old and new record lists under RecordData with the session; runSetRecList
     * handles the reply.
     */
    private void updateRecList () {

        HashMap<String, Object> hashParams = new HashMap<String, Object>();
        hashParams.put("ListType", "smart");
        hashParams.put("DRMSessionUser", UserInfo.UserId);
        hashParams.put("DRMSessionVars", UserInfo.SessionId);

        HashMap<String, Object> recoldlist = new HashMap<String, Object>();
        // Both lists are reversed before sending. setRecPos inserts at index 0, so the local order
        // puts the entry added last first, and reversal moves it to the end. The file's list is
        // reversed directly; mRecList is cloned first so its in-memory order is left unchanged.
        // When "_old" has never been written, OldList is sent empty, as for the chapter list.
        ArrayList<HashMap<String, Object>> reverCheckOldList = (ArrayList<HashMap<String, Object>>)FileController.readObjectFile(RECLIST_OLD_PATH);
        if (reverCheckOldList != null) {
            Collections.reverse(reverCheckOldList);
        }
        recoldlist.put("RecordData", reverCheckOldList);
        hashParams.put("OldList", recoldlist);

        HashMap<String, Object> recnewlist = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> reverCheckList = (ArrayList<HashMap<String, Object>>)mRecList.clone();
        Collections.reverse(reverCheckList);
        recnewlist.put("RecordData", reverCheckList);
        hashParams.put("NewList", recnewlist);

        String params = XmlEncoder.createXmlString(hashParams);
        AsyncHttpRequest req = new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=setrecordlist", runSetRecList, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Like getChapterList, with Order set to desc in the request.
     */
    private void getRecList () {

        HashMap<String, Object> hashParams = new HashMap<String, Object>();
        hashParams.put("ListType","smart");
        hashParams.put("Order","desc");

        ArrayList<String> downloadList = FileController.getDownloadList();
        if (downloadList != null && downloadList.size() != 0) {
            StringBuilder downloadListStr = new StringBuilder();
            for (String contentsId : downloadList) {
                downloadListStr.append(contentsId);
                downloadListStr.append(",");
            }
            hashParams.put("DownloadList", downloadListStr.substring(0, downloadListStr.length() - 1));
        }

        hashParams.put("DRMSessionUser", UserInfo.UserId);
        hashParams.put("DRMSessionVars", UserInfo.SessionId);
        String params = XmlEncoder.createXmlString(hashParams);
        AsyncHttpRequest req = new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=getrecordlist", runGetRecList, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same rule as the chapter filter: only entries whose AdultFlag is exactly "1" are removed, in
     * place.
     */
    private void filterAdultRecList() {

        ArrayList<HashMap<String, Object>> tmpList = new ArrayList<>();

        for (HashMap<String, Object> map : mRecList) {
            if (String.valueOf(map.get("AdultFlag")).equals("1") == false) {
                tmpList.add(map);
            }
        }
        mRecList.clear();
        mRecList.addAll(tmpList);
    }

    /**
     * Success goes on with getRecList. A null decode, an NG status or an exception clears
     * mLoadingRecList without posting the runnable.
     */
    AsyncHttpRequest.PostRunnable runSetRecList = new AsyncHttpRequest.PostRunnable() {
        @Override
        public void run() {

        }

        @Override
        public void run(HashMap<String, String> result) {

            try {
                NodeList nodelist = XmlDecoder.decode(result.get("res"));
                if (nodelist == null) {
                    mLoadingRecList = false;
                    return;
                }
                Node node;
                Element element;
                HashMap<String,String> chkSetRecordListMap = new HashMap<String,String>();
                for (int i = 0; i < nodelist.getLength(); i++) {
                    node = nodelist.item(i);
                    if (node instanceof Element) {
                        element = (Element) node;
                        chkSetRecordListMap.put(element.getTagName(), element.getFirstChild().getNodeValue());
                    }
                }
                if ("NG".equals(chkSetRecordListMap.get("Status"))) {
                    if ("InvalidSession".equals(chkSetRecordListMap.get("ErrorType")) == true) {
                        forceLogout();
                    }
                    mLoadingRecList = false;
                    return;
                }
                getRecList();
            } catch (Exception e) {
                e.printStackTrace();
                mLoadingRecList = false;
            }
        }
    };

    /**
     * Same parse as runGetChpList, with RecordList and RecordData. Each record copies AdultFlag
     * from mContRecMap, so every record's content must appear in the reply's ContentsList.
     */
    AsyncHttpRequest.PostRunnable runGetRecList = new AsyncHttpRequest.PostRunnable() {

        @Override
        public void run() {
        }

        @Override
        public void run(HashMap<String, String> result) {

            try {
                NodeList nodelist = XmlDecoder.decode(result.get("res"));
                if (nodelist == null) {
                    mLoadingRecList = false;
                    return;
                }

                // Cleared before the status check, as for chapters.
                mRecList.clear();
                mContRecMap.clear();

                Node node;
                Element element;
                NodeList recordlist = null;
				NodeList contentslist = null;
				
				HashMap<String,String> getRecordListMap = new HashMap<String,String>();
                for (int i = 0; i < nodelist.getLength(); i++) {
                    node = nodelist.item(i);

                    if (node instanceof Element) {
                        element = (Element) node;
						if (element.getTagName().equals("RecordList")) {
  							recordlist = element.getChildNodes();
						} else if (element.getTagName().equals("ContentsList")) {
  							contentslist = element.getChildNodes();
                        } else {
							getRecordListMap.put(element.getTagName(), element.getFirstChild().getNodeValue());
						}		
                    }
                }

                String status = getRecordListMap.get("Status");
                if ("NG".equals(status)) {
                    String errType = getRecordListMap.get("ErrorType");
					if ("InvalidSession".equals(errType) == true) {
						forceLogout();
					}
                    mLoadingRecList = false;

                    return;
                }
                if (contentslist == null) {
					mLoadingRecList = false;
                    return;
                } else {
					for (int i = 0; i < contentslist.getLength(); i++) {
                        node = contentslist.item(i);

                        if (node instanceof Element) {
                            element = (Element) node;
                            String tmpTag = element.getTagName();

                            if (tmpTag.equals("ContentsData")) {

                                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                                NodeList childlist = element.getChildNodes();
                                String contentId = null;
                                for (int j = 0; j < childlist.getLength(); j++) {
                                    Node listnode = childlist.item(j);
                                    if (listnode instanceof Element) {
                                        Element listelem = (Element) listnode;
                                        String key = listelem.getTagName();
                                        Node firstlist = listelem.getFirstChild();
                                        if (firstlist instanceof Node) {
                                            hashMap.put(key, firstlist.getNodeValue());
											if (key.equals("ContentsID")) contentId = firstlist.getNodeValue();
                                        }
                                    }
                                }
								if (contentId != null) mContRecMap.put(contentId, hashMap);
                            }
                        }
                    }
                }

                if (recordlist == null) {
					mLoadingRecList = false;
                    return;
                } else {
					for (int i = 0; i < recordlist.getLength(); i++) {
                        node = recordlist.item(i);

                        if (node instanceof Element) {
                            element = (Element) node;
                            String tmpTag = element.getTagName();

                            if (tmpTag.equals("RecordData")) {

                                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                                NodeList childlist = element.getChildNodes();
                                String contentId = null;
                                for (int j = 0; j < childlist.getLength(); j++) {
                                    Node listnode = childlist.item(j);
                                    if (listnode instanceof Element) {
                                        Element listelem = (Element) listnode;
                                        String key = listelem.getTagName();
                                        Node firstlist = listelem.getFirstChild();
                                        if (firstlist instanceof Node) {
                                            hashMap.put(key, firstlist.getNodeValue());
                                            if (key.equals("ContentsID")) contentId = firstlist.getNodeValue();
                                        }
                                    }
                                }
                                hashMap.put("AdultFlag", String.valueOf(mContRecMap.get(contentId).get("AdultFlag")));
                                mRecList.add(hashMap);
                            }
                        }
                    }
                }

				// The unfiltered list is saved before filtering so adult entries can be restored
				// later.
				FileController.writeObjectFile(RECLIST_OLD_PATH,mRecList);
				FileController.writeObjectFile(CONTENTSLISTREC_PATH,mContRecMap);
				FileController.delete(RECLIST_NEW_PATH);

                if (AppConf.ParentalControl) {
                    filterAdultRecList();
                }

                if (mRunLoadRec != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity) mContext).runOnUiThread(mRunLoadRec);
                            mRunLoadRec = null;
                        }
                    }).start();
                }
                mLoadingRecList = false;
            } catch (Exception e) {
                e.printStackTrace();
                mLoadingRecList = false;
            }
        }
    };

    /**
     * Unlike the chapter and record loads, a call made while a resume load runs returns at once,
     * and its runUI is neither stored nor posted. Online, a pending "_new" file or force uploads
     * the whole map first; otherwise getResumeMap asks the server for each downloaded content.
     */
    public void loadResumeMap (final Runnable runUI, boolean force) {

        if (!UserInfo.Authorized) return;
		if (mContext == null) return;
        if (mLoadingResumeList) return;
        boolean update = force;

        synchronized (mResumeMap) {

            mLoadingResumeList = true;
            mRunLoadResume = runUI;

            // Offline with entries, the map is written to "_new". With none, it is filled from
            // "_new" or else "_old"; with neither file the load ends without posting runUI.
            if (!Util.isConnected(mContext)) {
                if (mResumeMap.size() > 0) {
                    FileController.writeObjectFile(RESUMELIST_NEW_PATH,mResumeMap);
                } else {
                    mResumeMap.clear();
                    Object obj = FileController.readObjectFile(RESUMELIST_NEW_PATH);
                    if (obj == null) {
                        obj = FileController.readObjectFile(RESUMELIST_OLD_PATH);
                    }
                    if (obj == null) {
                        mLoadingResumeList = false;
                        return;
                    }
                    mResumeMap.putAll((HashMap<String,HashMap<String,Object>>)obj);
                }
                if (mRunLoadResume != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity)mContext).runOnUiThread(mRunLoadResume);
                            mRunLoadResume = null;
                        }
                    }).start();
                }
                mLoadingResumeList = false;
                return;
            }

            // The "_new" file is deleted right after it is read, before the upload reply arrives.
            File file = new File(RESUMELIST_NEW_PATH);
            if (file.exists()) {
                if (mResumeMap.size() == 0) {
                    mResumeMap.putAll((HashMap<String, HashMap<String, Object>>) FileController.readObjectFile(RESUMELIST_NEW_PATH));
                }
                FileController.delete(RESUMELIST_NEW_PATH);
                update = true;
            }

            if (update) {
                updateResumeMap();
            } else {
                getResumeMap();
            }
        }
    }

    /**
     * Sends every stored entry as a ResumeData list, in the map's iteration order, with the
     * session; runSetResumeList handles the reply.
     */
    private void updateResumeMap () {

        HashMap<String, Object> hashParams = new HashMap<String, Object>();
        hashParams.put("DRMSessionUser", UserInfo.UserId);
        hashParams.put("DRMSessionVars", UserInfo.SessionId);

        HashMap<String, Object> resumelist = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> resumeData = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> resumes : mResumeMap.values()) {
            resumeData.add(resumes);
        }
        resumelist.put("ResumeData", resumeData);
        hashParams.put("ResumeList", resumelist);
        String params = XmlEncoder.createXmlString(hashParams);
        AsyncHttpRequest req =
                new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=setresumelist", runSetResumeList, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the map and sends one resume-position request per downloaded folder under
     * CONTENTSDIR_PATH. Each request is tagged with its ContentsID so runGetResumeList knows which
     * content a reply belongs to. Folders that are not downloaded are skipped.
     */
    private void getResumeMap () {

        mResumeMap.clear();
        // The replies reset the loading flag; with no downloaded content no request is sent, so
        // it is reset here and set again for each request.
        mLoadingResumeList = false;
        String[] dirs = FileController.getListDirs(CONTENTSDIR_PATH);
        if (dirs == null) return;
        if (dirs.length == 0) return;

        for (String contentsId : dirs) {
            if (FileController.isDownloaded(contentsId)) {
                mLoadingResumeList = true;
                HashMap<String, Object> hashParams = new HashMap<>();
                hashParams.put("ContentsID", contentsId);
                hashParams.put("SampleFlag", "");
                hashParams.put("DRMSessionUser", UserInfo.UserId);
                hashParams.put("DRMSessionVars", UserInfo.SessionId);
                String params = XmlEncoder.createXmlString(hashParams);
                AsyncHttpRequest req =
                        new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=getresumepos", runGetResumeList, true);
                req.setParams(params);
                req.setTag(contentsId);
                req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * On success the map is rebuilt from the server through getResumeMap. A null decode, an NG
     * status or an exception ends the load.
     */
    AsyncHttpRequest.PostRunnable runSetResumeList = new AsyncHttpRequest.PostRunnable() {
        @Override
        public void run() {

        }

        @Override
        public void run(HashMap<String, String> result) {

            try {
                NodeList nodelist = XmlDecoder.decode(result.get("res"));

                if (nodelist == null) {
                    mLoadingResumeList = false;
                    return;
                }

                HashMap<String, String> chkSetResumeListMap = new HashMap<>();
                Node node;
                Element element;
                for (int i = 0; i < nodelist.getLength(); i++) {
                    node = nodelist.item(i);
                    if (node instanceof Element) {
                        element = (Element) node;
                        chkSetResumeListMap.put(element.getTagName(), element.getFirstChild().getNodeValue());
                    }
                }
                if ("NG".equals(chkSetResumeListMap.get("Status"))) {
                    if ("InvalidSession".equals(chkSetResumeListMap.get("ErrorType")) == true) {
                        forceLogout();
                    }
                    mLoadingResumeList = false;
                    return;
                }

                for (int i = 0; i < nodelist.getLength(); i++) {
                    node = nodelist.item(i);
                    if (node instanceof Element) {
                        element = (Element) node;
                        if (element.getTagName().equals("Status")) {
                            if (element.getFirstChild().getNodeValue().equals("NG")) {
                                mLoadingResumeList = false;
                                return;
                            }
                        }
                    }
                }

                getResumeMap();

            } catch (Exception e) {
                e.printStackTrace();
                mLoadingResumeList = false;
            }
        }
    };

    /**
     * Handles one reply for each requested content, taking the content from the request tag
     * returned in the result. Each reply that gets through stores its entry and rewrites the whole
     * current map to "_old". It then deletes "_new", posts mRunLoadResume if it is still set and
     * clears the loading flag. Replies to the other requests of the same getResumeMap may still be
     * outstanding at that point.
     */
    AsyncHttpRequest.PostRunnable runGetResumeList = new AsyncHttpRequest.PostRunnable() {

        @Override
        public void run() {

        }

        @Override
        public void run(HashMap<String, String> result) {

            try {
                // res is the XML text of the reply and tag the value passed to setTag in
                // getResumeMap.
                String res = result.get("res");
                String contentsId = result.get("tag");

                NodeList nodelist = XmlDecoder.decode(res);

                if (nodelist == null) {
                    mLoadingResumeList = false;
                    return;
                }

                Node node;
                Element element;
                String tagName;

                String resumePos = null;

                HashMap<String, String> getResumePosResMap = new HashMap<>();
                for (int i = 0; i < nodelist.getLength(); i++) {
                    node = nodelist.item(i);
                    if (node instanceof Element) {
                        element = (Element) node;
                        tagName = element.getTagName();
                        getResumePosResMap.put(tagName, element.getFirstChild().getNodeValue());
                    }
                }
                if ("NG".equals(getResumePosResMap.get("Status"))) {
                    if ("InvalidSession".equals(getResumePosResMap.get("ErrorType")) == true) {
                        forceLogout();
                    }
                    mLoadingResumeList = false;
                    return;
                }

                if (getResumePosResMap.containsKey("ResumePosMilliSec")) {
                    resumePos = getResumePosResMap.get("ResumePosMilliSec");
                }
                // For example a reply with ResumePosMilliSec "30000" stores ContentsID, an empty
                // SampleFlag and PositionMilliSec "30000". getResumePos later reads this offline
                // as 30 seconds.
                HashMap<String, Object> tmpMap = new HashMap<>();
                tmpMap.put("ContentsID", contentsId);
                tmpMap.put("SampleFlag", "");
                tmpMap.put("PositionMilliSec", resumePos);
                // When the reply has no ResumePosMilliSec, no entry is stored, so the content
                // resumes from 0 as it does online.
                if (resumePos != null) {
                    mResumeMap.put(contentsId, tmpMap);
                }

                FileController.writeObjectFile(RESUMELIST_OLD_PATH,mResumeMap);
                FileController.delete(RESUMELIST_NEW_PATH);

                if (mRunLoadResume != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity)mContext).runOnUiThread(mRunLoadResume);
                            mRunLoadResume = null;
                        }
                    }).start();
                }

                mLoadingResumeList = false;

            } catch (Exception e) {
                e.printStackTrace();
                mLoadingResumeList = false;
            }
        }
    };

    /**
     * Favorites always upload pending actions before reading. Online, the map is filled from
     * FAVORITELIST_PATH when empty, updateFavoriteMap sends the entries marked with Action, and
     * its reply starts getFavoriteMap. A call made during a running load returns without storing
     * runUI.
     */
    public void loadFavoriteMap (final Runnable runUI) {

        if (!UserInfo.Authorized) {
            return;
        }
        if (mContext == null) {
            return;
        }
        if (mLoadingFavoriteList) {
            return;
        }

        synchronized (mFavoriteMap) {

            mLoadingFavoriteList = true;
            mRunLoadFavorite = runUI;

            // Offline handling matches the resume map but with a single file. A non-empty map is
            // saved; an empty one is read back, and a missing file ends the load without posting
            // runUI.
            if (!Util.isConnected(mContext)) {
                if (mFavoriteMap.size() > 0) {
                    FileController.writeObjectFile(FAVORITELIST_PATH,mFavoriteMap);
                } else {
                    mFavoriteMap.clear();
                    Object obj = FileController.readObjectFile(FAVORITELIST_PATH);
                    if (obj == null) {
                        mLoadingFavoriteList = false;
                        return;
                    }
                    mFavoriteMap.putAll((HashMap<String,HashMap<String,Object>>)obj);
                }
                if (mRunLoadFavorite != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity)mContext).runOnUiThread(mRunLoadFavorite);
                            mRunLoadFavorite = null;
                        }
                    }).start();
                }
                mLoadingFavoriteList = false;
                return;
            }

            if (mFavoriteMap.size() == 0) {
                Object obj = FileController.readObjectFile(FAVORITELIST_PATH);
                if (obj != null) {
                    mFavoriteMap.putAll((HashMap<String, HashMap<String, Object>>) obj);
                }
            }

            updateFavoriteMap();
            return;
        }
    }

    /**
     * Builds FavoriteSetData from the entries that carry Action, as ContentsID, SiteKB and Action
     * strings; an absent SiteKB becomes "null". Entries without Action came from the server and
     * are not resent. The list may be empty, and the request is sent anyway.
     */
    private void updateFavoriteMap () {

        HashMap<String, Object> hashParams = new HashMap<>();
        hashParams.put("DRMSessionUser", UserInfo.UserId);
        hashParams.put("DRMSessionVars", UserInfo.SessionId);

        HashMap<String, Object> favoritelist = new HashMap<>();
        ArrayList<HashMap<String, Object>> setFavoriteData = new ArrayList<>();

        for (Map.Entry<String, HashMap<String,Object>> entry : mFavoriteMap.entrySet()) {
            String contentsId = entry.getKey();
            HashMap<String, Object> map= entry.getValue();
            if (!map.containsKey("Action")) {
                continue;
            }
            HashMap<String, Object> tmpMap = new HashMap<>();
            tmpMap.put("ContentsID", contentsId);
            tmpMap.put("SiteKB", String.valueOf(map.get("SiteKB")));
            tmpMap.put("Action", String.valueOf(map.get("Action")));
            setFavoriteData.add(tmpMap);
        }
        favoritelist.put("FavoriteSetData", setFavoriteData);
        hashParams.put("FavoriteList", favoritelist);
        String params = XmlEncoder.createXmlString(hashParams);
        AsyncHttpRequest req = new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=setfavoritelist", runSetFavoriteList, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the map before requesting, so favoriteMap() returns an empty map until the reply
     * arrives. The request carries the download list as in getChapterList.
     */
    private void getFavoriteMap () {

        mFavoriteMap.clear();

        HashMap<String, Object> hashParams = new HashMap<>();
        hashParams.put("ListType","smart");

        ArrayList<String> downloadList = FileController.getDownloadList();
        if (downloadList != null && downloadList.size() != 0) {
            StringBuilder downloadListStr = new StringBuilder();
            for (String contentsId : downloadList) {
                downloadListStr.append(contentsId);
                downloadListStr.append(",");
            }
            hashParams.put("DownloadList", downloadListStr.substring(0, downloadListStr.length() - 1));
        }

        hashParams.put("DRMSessionUser", UserInfo.UserId);
        hashParams.put("DRMSessionVars", UserInfo.SessionId);
        String params = XmlEncoder.createXmlString(hashParams);
        AsyncHttpRequest req =
                new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=getfavoritelist", runGetFavoriteList, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This reply is read with createXmlMap, whose result is keyed by the response's root element
     * name. NG clears the flag and stops; success goes on with getFavoriteMap.
     */
    AsyncHttpRequest.PostRunnable runSetFavoriteList = new AsyncHttpRequest.PostRunnable() {
        @Override
        public void run() {

        }

        @Override
        public void run(HashMap<String, String> result) {

            try {
                Map<String,Object> map = (Map<String,Object>) XmlDecoder.createXmlMap(result.get("res")).get("MoviePlayerSetFavoriteListResponse");

                if ("NG".equals(map.get("Status"))) {
                    if ("InvalidSession".equals(map.get("ErrorType")) == true) {
                        forceLogout();
                    }
                    mLoadingFavoriteList = false;
                    return;
                }

                getFavoriteMap();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each FavoriteData entry is stored with only its ContentsID, so Action marks from before the
     * upload are gone once this reply is applied. The map is then saved, the stored runnable
     * posted and the flag cleared.
     */
    AsyncHttpRequest.PostRunnable runGetFavoriteList = new AsyncHttpRequest.PostRunnable() {
        @Override
        public void run() {

        }

        @Override
        public void run(HashMap<String, String> result) {

            try {
                Map<String,Object> map = (Map<String,Object>) XmlDecoder.createXmlMap(result.get("res")).get("MoviePlayerGetFavoriteListResponse");

                if ("NG".equals(map.get("Status"))) {
                    if ("InvalidSession".equals(map.get("ErrorType")) == true) {
                        forceLogout();
                    }
                    mLoadingFavoriteList = false;
                    return;
                }

                map = (HashMap<String,Object>)map.get("FavoriteList");
                ArrayList<HashMap<String,Object>> favoriteList = (ArrayList<HashMap<String,Object>>)map.get("FavoriteData");

                // A reply without FavoriteData leaves the map empty, since getFavoriteMap cleared
                // it, and the empty map is still saved.
                if (favoriteList != null) {
                    for (HashMap<String,Object> favoriteMap : favoriteList) {
                        String contentsId = (String)favoriteMap.get("ContentsID");
                        HashMap<String,Object> tmpFavoriteMap = new HashMap<String,Object>();
                        tmpFavoriteMap.put("ContentsID", favoriteMap.get("ContentsID"));
                        mFavoriteMap.put(contentsId,tmpFavoriteMap);
                    }
                }

                FileController.writeObjectFile(FAVORITELIST_PATH,mFavoriteMap);

                if (mRunLoadFavorite != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity)mContext).runOnUiThread(mRunLoadFavorite);
                            mRunLoadFavorite = null;
                        }
                    }).start();
                }

                mLoadingFavoriteList = false;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Asks the server for the valid keiyaku entries of every downloaded content. Offline, the map
     * is filled from VALIDKEIYAKUMAP_PATH only when empty, and runUI is posted only when that file
     * supplied entries. A non-empty map or a missing file returns without posting.
     */
    public void loadValidKeiyakuMap(final Runnable runUI) {

        if (!UserInfo.Authorized) {
            return;
        }
        if (mContext == null) {
            return;
        }
        if (mLoadingKeiyakuMap) {
            return;
        }
        synchronized (mValidKeiyakuMap) {

            mLoadingKeiyakuMap = true;

            if (!Util.isConnected(mContext)) {
                if (mValidKeiyakuMap.size() == 0) {
                    Object obj = FileController.readObjectFile(VALIDKEIYAKUMAP_PATH);
                    if (obj != null) {
                        mValidKeiyakuMap.putAll((HashMap<String, ArrayList<HashMap<String, Object>>>) obj);
                        if (runUI != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ((Activity)mContext).runOnUiThread(runUI);
                                }
                            }).start();
                        }
                    }
                }
                mLoadingKeiyakuMap = false;
                return;
            }
        }

        // The online request is built outside the lock. With no content folders, or none of them
        // downloaded, the load ends without a request and without posting runUI.
        String[] dirs = FileController.getListDirs(CONTENTSDIR_PATH);
        if (dirs == null) {
            mLoadingKeiyakuMap = false;
            return;
        }
        if (dirs.length == 0) {
            mLoadingKeiyakuMap = false;
            return;
        }
        ArrayList<HashMap<String,Object>> validContentsData = new ArrayList<>();
        for (String contentsId : dirs) {
            if (FileController.isDownloaded(contentsId)) {
                HashMap<String, Object> tmpMap = new HashMap<>();
                tmpMap.put("ContentsID", contentsId);
                validContentsData.add(tmpMap);
            }
        }
        if (validContentsData.size() == 0) {
            mLoadingKeiyakuMap = false;
            return;
        }

        HashMap<String, Object> hashParams = new HashMap<>();
        hashParams.put("ListType","smart");
        hashParams.put("DRMSessionUser", UserInfo.UserId);
        hashParams.put("DRMSessionVars", UserInfo.SessionId);
        hashParams.put("ValidateContentsList","");
        HashMap<String, Object> validateList = new HashMap<>();
        validateList.put("ValidateContentsData", validContentsData);
        hashParams.put("ValidateContentsList", validateList);
        String params = XmlEncoder.createXmlString(hashParams);

        AsyncHttpRequest.PostRunnable postRun =
                new AsyncHttpRequest.PostRunnable() {

                    @Override
                    public void run() {
                    }

                    @Override
                    public void run(HashMap<String, String> result) {
                        try {
                            NodeList nodelist = XmlDecoder.decode(result.get("res"));

                            if (nodelist == null) {
                                mLoadingKeiyakuMap = false;
                                return;
                            }

                            Node node;
                            Element element;
                            NodeList keiyakulist = null;

                            // The map is cleared as soon as a decodable reply arrives, before its
                            // status is checked.
                            mValidKeiyakuMap.clear();

                            HashMap<String,String> getValidKeiyakuListMap = new HashMap<String,String>();
                            for (int i = 0; i < nodelist.getLength(); i++) {
                                node = nodelist.item(i);
                                if (node instanceof Element) {
                                    element = (Element) node;
                                    if (element.getTagName().equals("ValidKeiyakuList")) {
                                        keiyakulist = element.getChildNodes();
                                    } else {
                                        getValidKeiyakuListMap.put(element.getTagName(), element.getFirstChild().getNodeValue());
                                    }
                                }
                            }
                            String status = getValidKeiyakuListMap.get("Status");
                            if ("NG".equals(status)) {
                                String errType = getValidKeiyakuListMap.get("ErrorType");
                                if ("InvalidSession".equals(errType) == true) {
                                    forceLogout();
                                }
                                mLoadingKeiyakuMap = false;
                                return;
                            }

                            if (keiyakulist == null) {
                                mLoadingKeiyakuMap = false;
                                return;
                            } else {
                                for (int i = 0; i < keiyakulist.getLength(); i++) {
                                    node = keiyakulist.item(i);
                                    if (node instanceof Element) {
                                        element = (Element) node;
                                        String tmpTag = element.getTagName();

                                        if (tmpTag.equals("ValidKeiyakuData")) {

                                            HashMap<String, Object> keiyakuMap = new HashMap<String, Object>();
                                            NodeList childlist = element.getChildNodes();
                                            String contentId = null;
                                            for (int j = 0; j < childlist.getLength(); j++) {
                                                Node listnode = childlist.item(j);
                                                if (listnode instanceof Element) {
                                                    Element listelem = (Element) listnode;
                                                    String key = listelem.getTagName();
                                                    Node firstlist = listelem.getFirstChild();
                                                    if (firstlist instanceof Node) {
                                                        keiyakuMap.put(key, firstlist.getNodeValue());
                                                        if (key.equals("ContentsID"))
                                                            contentId = firstlist.getNodeValue();
                                                    }
                                                }
                                            }
                                            // Entries are grouped by ContentsID: two
                                            // ValidKeiyakuData elements for c1 give c1 mapped to a
                                            // list of both maps, in reply order. An entry without
                                            // ContentsID is dropped.
                                            if (contentId != null) {
                                                if (mValidKeiyakuMap.containsKey(contentId)) {
                                                    ArrayList<HashMap<String,Object>> tmpKeiyakuList = mValidKeiyakuMap.get(contentId);
                                                    tmpKeiyakuList.add(keiyakuMap);
                                                    mValidKeiyakuMap.put(contentId,tmpKeiyakuList);
                                                } else {
                                                    ArrayList<HashMap<String,Object>> tmpKeiyakuList = new ArrayList<>();
                                                    tmpKeiyakuList.add(keiyakuMap);
                                                    mValidKeiyakuMap.put(contentId,tmpKeiyakuList);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The map is saved before runUI is posted, and the flag is cleared
                            // last.
                            FileController.writeObjectFile(VALIDKEIYAKUMAP_PATH,mValidKeiyakuMap);
                            if (runUI != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((Activity)mContext).runOnUiThread(runUI);
                                    }
                                }).start();
                            }
                            mLoadingKeiyakuMap = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

        AsyncHttpRequest req =
                new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=getvalidkeiyakulist", postRun, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike the other loads, the caller's runnable is queued before the loading check. Callers
     * that arrive while a load runs are therefore posted when that load ends. A runnable already
     * queued, compared with equals, is not added twice.
     */
    public void loadNewArrivalsMap (Runnable runUI) {

        if (!UserInfo.Authorized) {
            return;
        }
        if (mContext == null) {
            return;
        }

        synchronized (mNewArrivalsDispTask) {
            if ((runUI != null) && (!mNewArrivalsDispTask.contains(runUI))) {
                mNewArrivalsDispTask.add(runUI);
            }
        }

        if (mLoadingArrivalsMap == true) {
            Log.d("ListDataManager", "[loadNewArrivalsMap] already run");
            return;
        }

        synchronized (mNewArrivalsMap) {

            mLoadingArrivalsMap = true;

            // Offline, no data is read or changed; the queued runnables are posted and the queue
            // emptied.
            if (!Util.isConnected(mContext)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mNewArrivalsDispTask) {
                            for (Runnable runTask : mNewArrivalsDispTask) {
                                ((Activity)mContext).runOnUiThread(runTask);
                            }
                            mNewArrivalsDispTask.clear();
                        }
                    }
                }).start();
                mLoadingArrivalsMap = false;
                return;
            }

            // When memory is empty the saved map supplies LastCheckDate values, so the first
            // request after start-up still reports each page's last check.
            if (mNewArrivalsMap.size() == 0) {
                Object obj = FileController.readObjectFile(NEWARRIVALSMAP_PATH);
                if (obj != null) {
                    mNewArrivalsMap.putAll((HashMap<String, HashMap<String, Object>>) obj);
                }
            }
        }

        // DigiOnly is "1" under parental control and empty otherwise.
        String digiOnly = "";
        if (AppConf.ParentalControl) {
            digiOnly = "1";
        }

        HashMap<String, Object> hashParams = new HashMap<>();
        hashParams.put("ListType", "smart");
        hashParams.put("DigiOnly", digiOnly);
        ArrayList<String> downloadList = FileController.getDownloadList();
        if (downloadList != null && downloadList.size() != 0) {
            StringBuilder downloadListStr = new StringBuilder();
            for (String contentsId : downloadList) {
                downloadListStr.append(contentsId);
                downloadListStr.append(",");
            }
            hashParams.put("DownloadList", downloadListStr.substring(0, downloadListStr.length() - 1));
        }

        hashParams.put("DRMSessionUser", UserInfo.UserId);
        hashParams.put("DRMSessionVars", UserInfo.SessionId);
        HashMap<String, Object> pageLastCheckInfoMap = new HashMap<>();
        ArrayList<HashMap<String, Object>> pageLastCheckInfoList = new ArrayList<>();
        // Only pages with a LastCheckDate are reported. For example, if only chapterlist was ever
        // checked, PageLastCheckInfo holds one entry with that page's date.
        for (String pageName : PAGE_NAME_LIST) {
            HashMap<String, Object> lastCheckInfoMap = new HashMap<>();
            if (!mNewArrivalsMap.containsKey(pageName)) {
                continue;
            }
            HashMap<String, Object> newArrivalsInfo = mNewArrivalsMap.get(pageName);
            if (!newArrivalsInfo.containsKey("LastCheckDate")) {
                continue;
            }
            String lastCheckDate = String.valueOf(newArrivalsInfo.get("LastCheckDate"));
            lastCheckInfoMap.put("PageName", pageName);
            lastCheckInfoMap.put("LastCheckDate", lastCheckDate);
            pageLastCheckInfoList.add(lastCheckInfoMap);
        }
        pageLastCheckInfoMap.put("PageLastCheckInfo", pageLastCheckInfoList);
        hashParams.put("PageLastCheckInfoList", pageLastCheckInfoMap);
        String params = XmlEncoder.createXmlString(hashParams);

        AsyncHttpRequest.PostRunnable postRun =
                new AsyncHttpRequest.PostRunnable() {

                    @Override
                    public void run() {
                    }

                    @Override
                    public void run(HashMap<String, String> result) {
                        try {
                            NodeList nodeList = XmlDecoder.decode(result.get("res"));

                            if (nodeList == null) {
                                mLoadingArrivalsMap = false;
                                return;
                            }

                            // HashMap.clone is shallow, so the clone shares the info maps and
                            // keeps the previous LastCheckDate values readable after
                            // mNewArrivalsMap is cleared.
                            HashMap<String, HashMap<String, Object>> cloneInfoMap;
                            cloneInfoMap = (HashMap<String, HashMap<String, Object>>) mNewArrivalsMap.clone();

                            mNewArrivalsMap.clear();
                            Node node;
                            Element element;
                            String tagName;
                            String pageName;
                            NodeList infoList = null;

                            HashMap<String, String> getNewArrivalsInfoListMap = new HashMap<>();
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                node = nodeList.item(i);
                                if (node instanceof Element) {
                                    element = (Element) node;
                                    if (element.getTagName().equals("NewArrivalsInfoList")) {
                                        infoList = element.getChildNodes();
                                    } else {
                                        getNewArrivalsInfoListMap.put(element.getTagName(), element.getFirstChild().getNodeValue());
                                    }
                                }
                            }
                            String status = getNewArrivalsInfoListMap.get("Status");
                            if ("NG".equals(status)) {
                                String errType = getNewArrivalsInfoListMap.get("ErrorType");
                                if ("InvalidSession".equals(errType) == true) {
                                    forceLogout();
                                }
                                mLoadingArrivalsMap = false;
                                return;
                            }

                            if (infoList == null) {
                                mLoadingArrivalsMap = false;
                                return;
                            } else {
                                for (int i = 0; i < infoList.getLength(); i++) {
                                    node = infoList.item(i);
                                    if (node instanceof Element) {
                                        element = (Element) node;
                                        tagName = element.getTagName();
                                        if (tagName.equals("NewArrivalsInfo")) {
                                            HashMap<String, Object> arrivalsInfo = new HashMap<>();
                                            NodeList childList = element.getChildNodes();
                                            pageName = null;
                                            for (int j = 0; j < childList.getLength(); j++) {
                                                Node listNode = childList.item(j);
                                                if (listNode instanceof Element) {
                                                    Element listElement = (Element) listNode;
                                                    String key = listElement.getTagName();
                                                    Node firstlist = listElement.getFirstChild();
                                                    if (firstlist instanceof Node) {
                                                        arrivalsInfo.put(key, firstlist.getNodeValue());
                                                        if (key.equals("PageName")) {
                                                            pageName = firstlist.getNodeValue();
                                                        }
                                                    }
                                                }
                                            }
                                            // Server info replaces each page's old entry, but the
                                            // previous LastCheckDate is carried over, or set to ""
                                            // when the old entry had none. A page new to the map
                                            // keeps whatever the server sent.
                                            if (pageName != null) {
                                                if (cloneInfoMap.containsKey(pageName)) {
                                                    String lastCheckDate = null;
                                                    Object obj = cloneInfoMap.get(pageName).get("LastCheckDate");
                                                    if (obj == null) {
                                                        lastCheckDate = "";
                                                    } else {
                                                        lastCheckDate = String.valueOf(obj);
                                                    }
                                                    arrivalsInfo.put("LastCheckDate", lastCheckDate);
                                                }
                                                mNewArrivalsMap.put(pageName, arrivalsInfo);
                                            }
                                        }
                                    }
                                }
                            }
                            // The downloaded-page entry is restored from before the reply and
                            // replaces anything the server sent for that page, so its locally
                            // stamped LastCheckDate and NewArrivalsCount remain.
                            if (cloneInfoMap.containsKey("productlistdownloaded")) {
                                mNewArrivalsMap.put("productlistdownloaded", cloneInfoMap.get("productlistdownloaded"));
                            }
                            FileController.writeObjectFile(NEWARRIVALSMAP_PATH, mNewArrivalsMap);

                            // Posts all queued runnables, including ones added while the request
                            // ran, then empties the queue. An NG or incomplete reply returns
                            // earlier with the flag cleared, leaving the queue for the next load.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (mNewArrivalsDispTask) {
                                        for (Runnable runTask : mNewArrivalsDispTask) {
                                            ((Activity)mContext).runOnUiThread(runTask);
                                        }
                                        mNewArrivalsDispTask.clear();
                                    }
                                }
                            }).start();
                            mLoadingArrivalsMap = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

        AsyncHttpRequest req =
                new AsyncHttpRequest("https://cms.example/prog/movieplayer.php?mode=getnewarrivalsinfo", postRun, true);
        req.setParams(params);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks the page as checked with a count of 0; the overload repeats the connectivity check.
     */
    public void checkNewArrivalsMap(String pageName) {

        if (!Util.isConnected(mContext.getApplicationContext())) {
            return;
        }

        checkNewArrivalsMap(pageName, 0);
    }

    /**
     * Stamps the page's LastCheckDate with the current time as yyyyMMddHHmmss and stores
     * newArrivalsCount as a string, then saves the whole map. The work runs on a new thread that
     * first waits, polling every second, for a running new-arrivals load to end, so the stamp goes
     * into the map that load produced.
     */
    public void checkNewArrivalsMap(final String pageName, int newArrivalsCount) {

        if (!Util.isConnected(mContext.getApplicationContext())) {
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    while (mLoadingArrivalsMap) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (mNewArrivalsMap) {
                        HashMap<String, Object> infoMap;
                        if (mNewArrivalsMap.containsKey(pageName)) {
                            infoMap = mNewArrivalsMap.get(pageName);
                        } else {
                            // A page with no info gets a new map holding only these two keys.
                            infoMap = new HashMap<>();
                        }
                        Date date = new Date();
                        infoMap.put("LastCheckDate", (new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)).format(date));
                        infoMap.put("NewArrivalsCount", String.valueOf(newArrivalsCount));
                        mNewArrivalsMap.put(pageName, infoMap);
                    }
                    // The file is written after the lock is released, from the shared map itself.
                    FileController.writeObjectFile(NEWARRIVALSMAP_PATH, mNewArrivalsMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
