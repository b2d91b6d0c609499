/*
 * A per-row menu dialog that drives downloads, favorites and deletions for the list fragment that
 * opened it. With no task map set, it offers only a confirmed delete and reports it through
 * needUpdateList. Otherwise it finds the row's download state in the caller's running map, waiting
 * queue and on-disk download records, and builds pause, resume, quality, delete and favorite
 * items. A download runs as a DlJob: a chain of HTTP requests whose replies are counted until the
 * files and records can be written and an AsyncSimpleDownloader queued; startNext then moves
 * queued tasks into the running map up to DL_CNT_MAX.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AsyncHttpRequest;
import jp.cyteren.APEXMoviePlayer.controller.AsyncSimpleDownloader;
import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.ProgressSimpleHandler;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.Util;
import jp.cyteren.Lib.XmlDecoder;
import jp.cyteren.Lib.XmlEncoder;

/**
 * Sub menu of a list row. Content rows (ListFrg): download a quality, pause, resume and delete a
 * download, add or remove a favorite. Chapter and rec rows: delete after a confirmation; the caller
 * then removes the entry. Every close is reported to the target fragment.
 */
public class ListSubDialog extends DialogFragment
{
    static final String TAG = "ListSubDialog";

    // ダウンロード同時実行最大数
    private static final int DL_CNT_MAX = 3;

    /**
     * Base of the API calls made by DlJob; each request appends its script name and mode.
     */
    private static final String API_URL = "https://api.service.example/prog/";

    /**
     * The target fragment cast in onAttach; it stays null when no target was set, and it is also
     * used after dismissal to redraw the list.
     */
    private OnListSubDialogListener mListener;

    /**
     * Written as the title's contents file when none exists yet; if null, the "origin" entry of
     * mSettingData is written instead.
     */
    private Map<String, Object> mContentsData;
    /**
     * Contract data for the title; when null, no download or resume item is offered.
     */
    private Map<String, Object> mKeiyakuData;
    /**
     * Row values under lowercase keys such as "contentsid" and "title"; null means the instance
     * was recreated without its setters and is closed at once.
     */
    private Map<String, Object> mSettingData;
    /**
     * Running tasks keyed by contents id followed by a two-character quality code; the caller's
     * map is changed in place, and null selects the chapter and rec mode.
     */
    private Map<String, AsyncSimpleDownloader> mDlTaskMap;
    /**
     * Waiting tasks in insertion order; startNext starts the oldest first.
     */
    private LinkedHashMap<String, AsyncSimpleDownloader> mDlTaskQueue;
    /**
     * Progress range per task key, set to 0 to 100 when queued and handed to ProgressSimpleHandler
     * on pause.
     */
    private Map<String, Map<String, Integer>> mDlProgMap;
    /**
     * Start time in seconds of a chapter row, or -1 when the row is not a chapter.
     */
    private int mChapterSec = -1;
    private int mRecIdx = -1;
    /**
     * Set only by a confirmed delete, a favorite toggle or a download deletion, then read by the
     * caller through needUpdateList.
     */
    private boolean mUpdateList = false;

    /**
     * Both views are bound in onCreateDialog; showMessage empties mItemLayout so later addItem
     * calls replace the menu.
     */
    private TextView mInfoTextView;
    private LinearLayout mItemLayout;

    public interface OnListSubDialogListener
    {
        void onDismissListSubDialog();
    }

    /**
     * Request code 0 is passed with the target; onAttach reads the target back as the listener.
     */
    public static ListSubDialog newInstance(Bundle args, Fragment target)
    {
        ListSubDialog frg = new ListSubDialog();
        frg.setArguments(args);
        frg.setTargetFragment(target, 0);
        return frg;
    }

    /**
     * These setters must run before the dialog builds its view, because onCreateDialog reads them;
     * they are not kept in the arguments, so a recreated instance sees their defaults.
     */
    public void setContentsData(Map<String, Object> data) {
        mContentsData = data;
    }
    public void setKeiyakuData(Map<String, Object> data) {
        mKeiyakuData = data;
    }
    public void setSettingData(Map<String, Object> data) {
        mSettingData = data;
    }
    /**
     * The caller's map object is stored itself, so tasks added or removed here are seen by the
     * caller.
     */
    public void setDlTaskMap(Map<String, AsyncSimpleDownloader> map) {
        mDlTaskMap = map;
    }
    public void setDlTaskQueue(LinkedHashMap<String, AsyncSimpleDownloader> queue) {
        mDlTaskQueue = queue;
    }
    public void setDlProgMap(Map<String, Map<String, Integer>> map) {
        mDlProgMap = map;
    }
    public void setChapterSec(int sec) {
        mChapterSec = sec;
    }
    public void setRecIdx(int idx) {
        mRecIdx = idx;
    }

    /**
     * ListFrg: the list must be queried again. Chapter and rec lists: the row was deleted.
     */
    public boolean needUpdateList() {
        return mUpdateList;
    }

    /**
     * A failed cast is rethrown and then caught by the outer block, where it is only printed;
     * mListener then stays null and onDismiss reports nothing.
     */
    @Override
    public void onAttach(Activity activity)
    {
        try {
            super.onAttach(activity);

            // コールバック
            try {
                mListener = (OnListSubDialogListener)getTargetFragment();
            } catch(ClassCastException e) {
                throw new ClassCastException("Don't implement OnListSubDialogListener.");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for every close path, including dismissAllowingStateLoss, so the listener can read
     * needUpdateList right after it.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismissListSubDialog();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_list_sub, null);
        try {
            mInfoTextView = (TextView)layout.findViewById(R.id.listSubInfoTextView);
            mItemLayout = (LinearLayout)layout.findViewById(R.id.listSubItemLayout);
            layout.findViewById(R.id.listSubCloseButton).setOnClickListener(v -> dismiss());
            // A recreated instance has none of the setter values.
            if (mSettingData == null) {
                // The dialog is still built and returned below; it is dismissed without a state
                // check since this can run while state is being saved.
                dismissAllowingStateLoss();
            } else {
                ((TextView)layout.findViewById(R.id.listSubTitleTextView)).setText(String.valueOf(mSettingData.get("title")));
                if (mDlTaskMap == null) {
                    // チャプター、シーン録画: 削除のみ
                    if (mChapterSec >= 0) {
                        // Formats seconds as hours, minutes and seconds; 3725 gives 3725 / 3600 =
                        // 1, 125 / 60 = 2 and 5, shown as "01:02:05".
                        mInfoTextView.setText(String.format("%02d:%02d:%02d", mChapterSec / 3600, (mChapterSec % 3600) / 60, mChapterSec % 60));
                    } else if (mRecIdx >= 0) {
                        mInfoTextView.setText(String.valueOf(mSettingData.get("rectime")));
                    }
                    // Yes sets the flag before dismissing, so onDismiss already sees it; No only
                    // dismisses.
                    addItem(getString(R.string.ListSub_Delete), v -> confirm(() -> {
                        mUpdateList = true;
                        dismiss();
                    }));
                } else {
                    setContentsItems();
                }
            }
        } catch(Exception e) {
            // An exception here is only printed; the dialog is still returned with whatever items
            // were added before it.
            e.printStackTrace();
        }

        return new AlertDialog.Builder(getActivity())
            .setView(layout)
            .create();
    }

    /**
     * Items of a content row, limited by its flags and contract.
     */
    private void setContentsItems() {
        final String contentsid = String.valueOf(mSettingData.get("contentsid"));
        // Both flags must be exactly "1" and contract data must be present; "downloadable" "1"
        // with "playable" "0" gives false.
        final boolean downloadable = "1".equals(mSettingData.get("downloadable")) && "1".equals(mSettingData.get("playable")) && mKeiyakuData != null;

        // 実行中またはキュー登録済みのタスク
        String key = null;
        // A key belongs to this row when it is the id followed by exactly two more characters; for
        // id "123", "123ab" matches but "1234ab" does not. A match in the queue overrides one in
        // the running map.
        for (String k : mDlTaskMap.keySet()) {
            if (k.startsWith(contentsid) && k.length() == contentsid.length() + 2) key = k;
        }
        for (String k : mDlTaskQueue.keySet()) {
            if (k.startsWith(contentsid) && k.length() == contentsid.length() + 2) key = k;
        }
        // ダウンロードデータ
        Map<String, Object> data = null;
        // The last two characters are the task's quality code; with a task, only that quality's
        // record is read, and qs keeps the code even when no record exists.
        String qs = key == null ? null : key.substring(key.length() - 2);
        // Without a task, the first quality in QUALITY_SHORT order that has a record on disk is
        // taken.
        for (String q : Const.QUALITY_SHORT.values()) {
            if (qs == null || qs.equals(q)) {
                data = FileController.readDownloadDataFile(contentsid, q);
                if (data != null) {
                    qs = q;
                    break;
                }
            }
        }

        // Pause is offered for any running or queued task; resume only when a record exists, is
        // not "Finish" and the title may be downloaded.
        if (key != null) {
            final String pauseKey = key;
            addItem(getString(R.string.ListSub_Pause), v -> pause(pauseKey));
        } else if (data != null && !"Finish".equals(data.get("QueueStatus")) && downloadable) {
            final String resumeQs = qs;
            addItem(getString(R.string.ListSub_Resume), v -> download(resumeQs));
        }
        // Quality choices appear only when there is neither a task nor a record; labels are paired
        // by position with the iteration order of QUALITY_SHORT's values.
        if (qs == null && downloadable) {
            String[] names = {getString(R.string.General_Quality_HD), getString(R.string.General_Quality_SD), getString(R.string.General_Quality_LD)};
            int i = 0;
            for (final String q : Const.QUALITY_SHORT.values()) {
                addItem(getString(R.string.ListSub_Download, names[i++]), v -> download(q));
            }
        }
        // Delete is offered when a quality record was found or any download data file exists for
        // the title.
        if (qs != null || FileController.existsDownloadDataFile(contentsid)) {
            addItem(getString(R.string.ListSub_DeleteDownload), v -> confirm(() -> deleteDownload(contentsid)));
        }

        // お気に入り
        if (!UserInfo.Authorized) {
            return;
        }
        final HashMap<String, HashMap<String, Object>> favoriteMap = ListDataManager.getInstance().favoriteMap();
        // A pending "add" entry counts as a favorite; an entry whose Action is "delete" does not.
        final boolean favorite = favoriteMap.containsKey(contentsid) && !"delete".equals(favoriteMap.get(contentsid).get("Action"));
        // The toggle writes a pending entry into the shared map, locked on that map while it is
        // changed, and the upload is left to loadFavoriteMap.
        addItem(getString(favorite ? R.string.ListSub_FavoriteRemove : R.string.ListSub_FavoriteAdd), v -> {
            HashMap<String, Object> entry = new HashMap<String, Object>();
            entry.put("ContentsID", contentsid);
            entry.put("SiteKB", String.valueOf(mSettingData.get("sitekb")));
            entry.put("Action", favorite ? "delete" : "add");
            synchronized (favoriteMap) {
                favoriteMap.put(contentsid, entry);
            }
            mUpdateList = true;
            showMessage(getString(R.string.ListSub_Preparing));
            // Closed once the change is uploaded, so the reload sees it.
            ListDataManager.getInstance().loadFavoriteMap(this::close);
        });
    }

    /**
     * Each handler is wrapped so an exception in it is printed instead of leaving the click;
     * buttons fill the width.
     */
    private void addItem(String label, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        button.setText(label);
        button.setOnClickListener(v -> {
            try {
                listener.onClick(v);
            } catch(Exception e) {
                e.printStackTrace();
            }
        });
        mItemLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showMessage(String message) {
        mItemLayout.removeAllViews();
        mInfoTextView.setText(message);
    }

    /**
     * The menu is replaced by the question and two buttons; only Yes runs the action.
     */
    private void confirm(final Runnable run) {
        showMessage(getString(R.string.ListSub_DeleteConfirm));
        addItem(getString(R.string.General_DialogYes), v -> run.run());
        addItem(getString(R.string.General_DialogNo), v -> dismiss());
    }

    /**
     * Guarded because it is called from request and favorite callbacks that can arrive after the
     * dialog is gone.
     */
    private void close() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Redraws the rows of the list that opened the dialog, also after the dialog has closed.
     */
    private void refresh() {
        // mListener stays set after dismissal, so a download finishing later still redraws the
        // list; other listeners and a missing adapter are skipped.
        if (mListener instanceof ListBaseFrg && ((ListBaseFrg)mListener).mAdapter != null) {
            ((ListBaseFrg)mListener).mAdapter.notifyDataSetChanged();
        }
    }

    /*****************************************************************************************************************
     * ダウンロード管理
     *****************************************************************************************************************/
    private void download(String qs) {
        // Offline, only a toast is shown and the dialog stays open with its items.
        if (!Util.isConnected(getActivity().getApplicationContext())) {
            Toast.makeText(getActivity(), getString(R.string.General_OfflineMessage), Toast.LENGTH_LONG).show();
            return;
        }
        showMessage(getString(R.string.ListSub_Preparing));
        new DlJob(getActivity(), qs).start();
    }

    /**
     * The task is taken out of the running map first, or the queue, so onTaskCancelled later finds
     * no matching entry and does not start another task a second time.
     */
    private void pause(String key) {
        AsyncSimpleDownloader task = mDlTaskMap.remove(key);
        if (task == null) {
            task = mDlTaskQueue.remove(key);
        }
        // "Waiting" is not "Finish", so the row then offers resume for this quality.
        setQueueStatus(key, "Waiting");
        if (task != null) {
            // 中断時の進捗率を保存する
            ProgressSimpleHandler handler = new ProgressSimpleHandler(getActivity());
            handler.asyncfiledownload = task;
            handler.contentsid = key.substring(0, key.length() - 2);
            Map<String, Integer> range = mDlProgMap.get(key);
            if (range != null) {
                handler.setRange(range.get("min"), range.get("max"));
            }
            handler.cancel();
            task.cancel(true);
        }
        // Fills the slot freed by the paused task from the queue.
        startNext();
        dismiss();
    }

    private void deleteDownload(String contentsid) {
        // Every quality of the title is cancelled and its progress removed, whether running or
        // queued.
        for (String qs : Const.QUALITY_SHORT.values()) {
            AsyncSimpleDownloader task = mDlTaskMap.remove(contentsid + qs);
            if (task == null) {
                task = mDlTaskQueue.remove(contentsid + qs);
            }
            if (task != null) {
                task.cancel(true);
            }
            mDlProgMap.remove(contentsid + qs);
        }
        // Removes the whole title folder, records and files of every quality.
        FileController.deleteAll(UserInfo.UserRootDir + "/contents/" + contentsid);
        // ダウンロード済み一覧のキャッシュからも外す
        List<String> downloaded = FileController.getDownloadList();
        if (downloaded != null) {
            // Removes every copy of the id from the cached list, not only the first.
            downloaded.removeAll(Collections.singleton(contentsid));
        }
        startNext();
        mUpdateList = true;
        dismiss();
    }

    /**
     * The key is split back into contents id and quality code; a missing record is left alone.
     * "Finish" also sets 100 percent and a 14-digit local time stamp.
     */
    private void setQueueStatus(String key, String status) {
        String contentsid = key.substring(0, key.length() - 2);
        String qs = key.substring(key.length() - 2);
        Map<String, Object> data = FileController.readDownloadDataFile(contentsid, qs);
        if (data != null) {
            data.put("QueueStatus", status);
            if ("Finish".equals(status)) {
                data.put("DownloadPercent", "100");
                data.put("DownloadDate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()));
            }
            FileController.writeDownloadDataFile(contentsid, qs, data);
        }
    }

    /**
     * Starts queued tasks while fewer than DL_CNT_MAX run, then sizes the download buffer.
     */
    private void startNext() {
        // The size limit is checked before each entry, so with 2 running and 3 queued only the
        // oldest one starts; it is put in the running map before it executes.
        for (Iterator<Map.Entry<String, AsyncSimpleDownloader>> ite = mDlTaskQueue.entrySet().iterator(); mDlTaskMap.size() < DL_CNT_MAX && ite.hasNext(); ) {
            Map.Entry<String, AsyncSimpleDownloader> entry = ite.next();
            ite.remove();
            setQueueStatus(entry.getKey(), "Download");
            mDlTaskMap.put(entry.getKey(), entry.getValue());
            entry.getValue().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs even when nothing moved, so the buffer always follows the current count of running
        // tasks.
        ListFrg.changeDlBufferSize(mDlTaskMap.size());
    }

    /**
     * Adds the id to the downloaded list only once; the identity check keeps a newer task under
     * the same key from being removed.
     */
    private void onTaskFinished(String key, AsyncSimpleDownloader task) {
        String contentsid = key.substring(0, key.length() - 2);
        setQueueStatus(key, "Finish");
        if (!FileController.isDownloaded(contentsid)) {
            FileController.setDownloadList(contentsid);
        }
        if (mDlTaskMap.get(key) == task) {
            mDlTaskMap.remove(key);
        }
        mDlProgMap.remove(key);
        startNext();
        // ローカル再生の契約判定用
        ListDataManager.getInstance().loadValidKeiyakuMap(null);
        refresh();
    }

    private void onTaskCancelled(String key, AsyncSimpleDownloader task) {
        // A failed task leaves its record as it is, which the row shows as paused.
        if (mDlTaskMap.get(key) == task) {
            mDlTaskMap.remove(key);
            startNext();
        }
        refresh();
    }

    /**
     * Collects the files of one quality through the movie calls that PlayTypeSelector makes for
     * streaming, here for download, then writes the title's files and queues the task.
     */
    private class DlJob implements AsyncHttpRequest.PostRunnable
    {
        private final Context mContext;
        private final String mQs;
        private final String mQuality;
        /**
         * These read mSettingData when the job is built, so a DlJob must be created after the
         * setters ran.
         */
        private final String mContentsId = String.valueOf(mSettingData.get("contentsid"));
        private final String mProductId = String.valueOf(mSettingData.get("productid"));
        private final String mViewType = String.valueOf(mSettingData.get("viewtype"));
        /**
         * The quality's streaming type: "mp4", a value starting with "dash", or any other value
         * for HLS.
         */
        private String mFileType;
        private String mBitRate;
        /**
         * Replies still awaited before queueTask; done decrements it. After the type reply it is
         * 2; a detail with 3 files adds 2, making 4: one done per file plus one for the preview.
         */
        private int mPending;
        /**
         * Once set, done never queues and fail shows no further toast.
         */
        private boolean mFailed = false;
        private Map<String, Object> mPreview;
        /**
         * Folder "dl/<dir>" mapped to file name and URL, sorted, and handed to the task as its
         * download list.
         */
        private final TreeMap<String, TreeMap<String, String>> mUrlMap = new TreeMap<String, TreeMap<String, String>>();
        /**
         * Sorted by sequence number, so the record lists the files in play order.
         */
        private final TreeMap<String, HashMap<String, Object>> mFileItems = new TreeMap<String, HashMap<String, Object>>();
        private final HashMap<String, String> mNames = new HashMap<String, String>();
        private final HashMap<String, String> mSecs = new HashMap<String, String>();
        /**
         * Playlist or manifest URL per file, used to resolve relative segment paths.
         */
        private final HashMap<String, String> mBaseUrls = new HashMap<String, String>();
        /**
         * Path under the title folder mapped to the text written there in queueTask.
         */
        private final HashMap<String, String> mTexts = new HashMap<String, String>();

        /**
         * Finds the quality name whose short code is qs; without a match it stays null.
         */
        private DlJob(Context context, String qs) {
            mContext = context;
            mQs = qs;
            String quality = null;
            for (Map.Entry<String, String> entry : Const.QUALITY_SHORT.entrySet()) {
                if (entry.getValue().equals(qs)) quality = entry.getKey();
            }
            mQuality = quality;
        }

        private void start() {
            post(API_URL + "movieplayer.php?mode=getmovietype", param("ProductID", mProductId, "SampleFlag", "0", "ListType", "smart", "ViewType", mViewType,
                    "DRMSessionUser", UserInfo.UserId, "DRMSessionVars", UserInfo.SessionId), "type");
        }

        /**
         * Replies are handled by the variant that takes the result map.
         */
        @Override
        public void run() {
            //none
        }

        @Override
        public void run(HashMap<String, String> result) {
            String res = result.get("res");
            // A tag is the step name, followed for per-file steps by ":" and the file's sequence
            // number.
            String[] tag = result.get("tag").split(":");
            try {
                switch (tag[0]) {
                    case "type":
                        onMovieType(res);
                        break;
                    case "detail":
                        onMovieDetail(res);
                        break;
                    case "preview":
                        try {
                            // A failed preview is counted as done, so the download goes on without
                            // preview data.
                            onPreview(res);
                        } catch(Exception e) {
                            // プレビューなしでダウンロードする
                            e.printStackTrace();
                            done();
                        }
                        break;
                    case "url":
                        onMovieURL(tag[1], res);
                        break;
                    case "hls":
                        onPlaylist(tag[1], res);
                        break;
                    case "dash":
                        onDashSession(tag[1], res);
                        break;
                    case "mpd":
                        onManifest(tag[1], res);
                        break;
                }
            } catch(Exception e) {
                e.printStackTrace();
                // Any other exception fails the whole job.
                fail();
            }
        }

        private void onMovieType(String res) throws Exception {
            Map<String, Object> status = reply(res, "MoviePlayerGetMovieTypeResponse");
            Object info = status.get(mQuality + "BitrateInfo");
            mFileType = info instanceof Map && ((Map)info).get("Streaming") instanceof String ? (String)((Map)info).get("Streaming") : "";
            // An empty type means the quality cannot be streamed, so the job fails.
            if (mFileType.isEmpty()) {
                fail();
                return;
            }
            mBitRate = String.valueOf(status.get(mQuality + "Bitrate"));

            // Detail and preview are requested together; both must report before queueing.
            mPending = 2;
            post(API_URL + "movieplayer.php?mode=getmoviedetail", param("ProductID", mProductId, "SampleFlag", "", "Quality", mQs, "DLType", "download", "ListType", "smart",
                    "ViewType", mViewType, "DRMSessionUser", UserInfo.UserId, "DRMSessionVars", UserInfo.SessionId), "detail");
            post("https://cms.vendor.example/prog/movieplayer.php?mode=getmoviepath", param("ProductID", mProductId, "FileType", "mp4", "ListType", "smart",
                    "DRMSessionUser", UserInfo.UserId, "DRMSessionVers", UserInfo.SessionId), "preview");
        }

        /**
         * Each file's own reply later calls done, so the detail reply's own count is dropped by
         * adding files.size() - 1.
         */
        private void onMovieDetail(String res) throws Exception {
            Map<String, Object> status = reply(res, "MoviePlayerGetMovieDetailResponse");
            List<Map<String, Object>> files = (List<Map<String, Object>>)((Map)status.get(mQuality + "MovieFiles")).get("MoviePlayerGetMovieDetailResponseFile");
            mPending += files.size() - 1;
            for (int i = 0; i < files.size(); i++) {
                // ファイル毎の再生ディレクトリ番号
                String seq = String.format(Locale.ENGLISH, "%03d", i + 1);
                String name = (String)files.get(i).get("Name");
                String sec = (String)files.get(i).get("Sec");
                mNames.put(seq, name);
                mSecs.put(seq, sec);
                // Only the whole seconds are kept; "123.45" gives "123".
                mFileItems.put(seq, param("PlaySec", sec.split("\\.")[0]));

                // DASH files go through a session call; mp4 and HLS files both get their URL from
                // getmovieurl.
                if (mFileType.startsWith("dash")) {
                    post(API_URL + "streamingplayer.php?mode=getdashsession&pid=" + mProductId + "&bitrate=" + mBitRate + "&quality=" + mQs + "&viewtype=" + mViewType
                            + "&downloadmode=download&dlclient=dash&sample=0&drmsessionuser=" + UserInfo.UserId + "&drmsessionvars=" + UserInfo.SessionId
                            + "&applicationid=" + "YOUR_APPLICATION_ID" + "&t=" + System.currentTimeMillis(), null, "dash:" + seq);
                } else {
                    post(API_URL + "movieplayer.php?mode=getmovieurl", param("ProductID", mProductId, "SampleFlag", "", "Quality", mQs, "DLType", "download",
                            "FileName", name, "ListType", "smart", "DRMSessionUser", UserInfo.UserId, "DRMSessionVars", UserInfo.SessionId), "url:" + seq);
                }
            }
        }

        private void onPreview(String res) throws Exception {
            Map<String, Object> status = reply(res, "MoviePlayerGetMovieInfoResponse");
            ArrayList<Object> list = new ArrayList<Object>();
            for (Map<String, Object> item : (List<Map<String, Object>>)((Map)status.get("SmallPreviewURL")).get("MoviePlayerPreviewFile")) {
                // A folder per file, since sheet names may repeat across files
                String fileNo = String.valueOf(item.get("FileNo"));
                // Each sheet is saved under its own file number and listed as "<FileNo>/<name>".
                list.add(param("FileNo", fileNo, "Name", fileNo + "/" + addUrl("preview/" + fileNo, String.valueOf(item.get("URL")))));
            }
            HashMap<String, Object> previewList = new HashMap<String, Object>();
            previewList.put("MoviePlayerPreviewInfo", list);
            mPreview = param("SmallPreviewStep", String.valueOf(status.get("SmallPreviewStep")), "SmallPreviewCountX", String.valueOf(status.get("SmallPreviewCountX")),
                    "SmallPreviewCountY", String.valueOf(status.get("SmallPreviewCountY")));
            mPreview.put("SmallPreviewList", previewList);
            done();
        }

        private void onMovieURL(String seq, String res) throws Exception {
            String url = String.valueOf(reply(res, "MoviePlayerGetMovieURLResponse").get("DownloadURL"));
            // An mp4 file needs no further request, so it counts as done here.
            if (mFileType.equals("mp4")) {
                mFileItems.get(seq).put("FilePath", "mp4/" + addUrl("mp4", url));
                done();
            } else {
                // HLS: the playlist is fetched as PlayTypeSelector does
                url += (url.contains("?") ? "&" : "?") + "sample=0";
                url += "&drmsessionuser=" + UserInfo.UserId;
                url += "&drmsessionvars=" + UserInfo.SessionId;
                url += "&applicationid=" + "YOUR_APPLICATION_ID";
                mBaseUrls.put(seq, url);
                post(url, null, "hls:" + seq);
            }
        }

        /**
         * Saves the playlist in the form HLSServer serves: segments under {ROOTURL}, the key from
         * {HLSKEY} and {HLSIV}. Segment URIs are relative to the playlist, where {ROOTURL} stands
         * for its quality folder.
         */
        private void onPlaylist(String seq, String res) throws Exception {
            // Each playlist line is rewritten: the key line gets placeholders, and a segment line
            // is resolved against the playlist URL (with {ROOTURL} as "..") and saved as
            // "{ROOTURL}/<seq>/<name>". Blank and comment lines pass unchanged.
            String dir = "hls/" + mQs + "/" + seq;
            StringBuilder builder = new StringBuilder();
            for (String line : res.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-KEY")) {
                    line = "#EXT-X-KEY:METHOD=AES-128,URI=\"{HLSKEY}\",IV={HLSIV}";
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    line = "{ROOTURL}/" + seq + "/" + addUrl(dir, new URL(new URL(mBaseUrls.get(seq)), line.replace("{ROOTURL}", "..")).toString());
                }
                builder.append(line + "\n");
            }
            // A playlist that added no segment fails the job.
            if (!mUrlMap.containsKey("dl/" + dir)) {
                throw new Exception("no segment");
            }
            mTexts.put(dir + "/hlsplayer.m3u8", builder.toString());
            mFileItems.get(seq).put("FilePath", dir);
            done();
        }

        private void onDashSession(String seq, String res) throws Exception {
            Map<String, Object> status = reply(res, "MoviePlayerGetDashSessionResponse");
            // The manifest URL is built from the session's domain and id and the file's name.
            String url = "https://" + status.get("StreamDomain") + "/dashdownload.php";
            url += "?param=action-manifest+pid-" + mProductId + "+session-" + status.get("SessionID") + "+fileno-" + Util.getFilenameFromUrl(mNames.get(seq));
            url += "&t=" + System.currentTimeMillis() + "&kidmod=1";
            mBaseUrls.put(seq, url);
            post(url, null, "mpd:" + seq);
        }

        /**
         * Lists the init and media segments of each representation from the SegmentTemplate of its
         * AdaptationSet: its duration over the file's length in seconds, or its SegmentTimeline.
         */
        private void onManifest(String seq, String res) throws Exception {
            String dir = "dash/" + mQs + "/" + seq;
            URL base = new URL(mBaseUrls.get(seq));
            // Text before the first AdaptationSet, or a set without a SegmentTemplate, lists
            // nothing.
            for (String adaptation : res.split("<AdaptationSet")) {
                Matcher m = Pattern.compile("<SegmentTemplate[^>]*").matcher(adaptation);
                if (!m.find()) {
                    continue;
                }
                String template = m.group();
                long timescale = Long.parseLong(attr(template, "timescale", "1"));
                long start = Long.parseLong(attr(template, "startNumber", "1"));
                long count = 0;
                if (attr(template, "duration", null) != null) {
                    // With "10.5" seconds, timescale 1000 and duration 4000, 10500 / 4000 = 2.625
                    // rounds up to 3 segments.
                    count = (long)Math.ceil(Double.parseDouble(mSecs.get(seq)) * timescale / Long.parseLong(attr(template, "duration", null)));
                }
                for (Matcher t = Pattern.compile("<S\\s[^>]*").matcher(adaptation); t.find(); ) {
                    // Each timeline entry adds itself and its repeats; r="2" adds 3. Both counts
                    // are summed when a set has both.
                    count += 1 + Long.parseLong(attr(t.group(), "r", "0"));
                }
                // Only representations whose id has the form word/word are downloaded.
                Matcher r = Pattern.compile("<Representation[^>]*id=\"(\\w+/\\w+)\"").matcher(adaptation);
                while (r.find()) {
                    String rid = r.group(1);
                    addUrl(dir + "/" + rid, new URL(base, attr(template, "initialization", null).replace("$RepresentationID$", rid)).toString());
                    // Media numbers run from startNumber for count segments; start 1 and count 3
                    // give 1, 2 and 3.
                    for (long n = start; n < start + count; n++) {
                        addUrl(dir + "/" + rid, new URL(base, attr(template, "media", null).replace("$RepresentationID$", rid).replace("$Number$", String.valueOf(n))).toString());
                    }
                }
            }
            // The manifest is saved unchanged.
            mTexts.put(dir + "/stream.mpd", res);
            mFileItems.get(seq).put("FilePath", dir);
            done();
        }

        private void done() {
            // Queues once, when the last awaited reply arrives; with no files in the detail, the
            // preview alone brings it to zero.
            if (--mPending == 0 && !mFailed) {
                try {
                    queueTask();
                } catch(Exception e) {
                    e.printStackTrace();
                    fail();
                }
            }
        }

        private void fail() {
            if (!mFailed) {
                mFailed = true;
                Toast.makeText(mContext, mContext.getString(R.string.ListSub_CantDownload), Toast.LENGTH_LONG).show();
                // Toast and close happen at most once per job.
                close();
            }
        }

        /**
         * Writes contents/<id>/ (contents, contract, preview, jacket, playlists and the download
         * record) and queues the task.
         */
        private void queueTask() throws Exception {
            final String key = mContentsId + mQs;
            final String dir = UserInfo.UserRootDir + "/contents/" + mContentsId + "/";
            // A task for the same title and quality already exists, so nothing is written.
            if (mDlTaskMap.containsKey(key) || mDlTaskQueue.containsKey(key)) {
                close();
                return;
            }

            // An existing contents file is kept; the contract file is always rewritten.
            if (!FileController.exists(dir + "contentsdata.xml")) {
                FileController.writeContentsDataFile(mContentsId, mContentsData != null ? mContentsData : (Map<String, Object>)mSettingData.get("origin"));
            }
            FileController.writeKeiyakuDataFile(mContentsId, mKeiyakuData);
            if (mPreview != null) {
                FileController.writePreviewDataFile(mContentsId, mPreview);
            }
            for (Map.Entry<String, String> entry : mTexts.entrySet()) {
                OutputStream os = FileController.getOutputStream(dir + entry.getKey());
                // Text is written with the platform's default charset.
                os.write(entry.getValue().getBytes());
                os.close();
            }
            if (!FileController.exists(dir + "jacket.jpg")) {
                final String imageUrl = String.valueOf(mSettingData.get("viewImage"));
                // The jacket is fetched on its own thread; queueing does not wait for it, and
                // failures are only printed.
                new Thread(() -> {
                    try {
                        Bitmap bm = ListBaseFrg.ImageCache.getImage(imageUrl);
                        if (bm == null) {
                            bm = BitmapFactory.decodeStream(new URL(imageUrl).openStream());
                        }
                        OutputStream os = FileController.getOutputStream(dir + "jacket.jpg");
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        os.close();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }

            // ダウンロードデータ (再開時は進捗率を引き継ぐ)
            Map<String, Object> data = FileController.readDownloadDataFile(mContentsId, mQs);
            // A resumed download keeps its stored percent; a new one starts at "0".
            if (data == null) {
                data = param("Quality", mQs, "DownloadPercent", "0");
            }
            HashMap<String, Object> files = new HashMap<String, Object>();
            files.put("DownloadFileItem", new ArrayList<Object>(mFileItems.values()));
            data.put("DownloadFiles", files);
            data.put("Bitrate", mBitRate);
            data.put("QueueStatus", "Waiting");
            FileController.writeDownloadDataFile(mContentsId, mQs, data);

            final AsyncSimpleDownloader task = new AsyncSimpleDownloader(dir, mQs);
            task.setTag(key);
            task.setUrlMap(mUrlMap);
            task.setRunFinished(() -> onTaskFinished(key, task));
            task.setRunCancelled(() -> onTaskCancelled(key, task));

            Map<String, Integer> range = new HashMap<String, Integer>();
            range.put("min", 0);
            range.put("max", 100);
            mDlProgMap.put(key, range);
            // Queued first, so startNext starts it at once only if fewer than DL_CNT_MAX are
            // running.
            mDlTaskQueue.put(key, task);
            startNext();

            close();
            refresh();
        }

        /**
         * Adds a file to the task under contents/<id>/<dir>; its name is the URL's file name.
         */
        private String addUrl(String dir, String url) {
            // A repeated file name in the same folder replaces the earlier URL.
            String name = Util.getFilenameFromUrl(url);
            if (!mUrlMap.containsKey("dl/" + dir)) {
                mUrlMap.put("dl/" + dir, new TreeMap<String, String>());
            }
            mUrlMap.get("dl/" + dir).put(name, url);
            return name;
        }

        /**
         * The attribute must follow whitespace and use double quotes; attr of <S t="0" r="2" for
         * "r" gives "2", and a missing one gives def.
         */
        private String attr(String tag, String name, String def) {
            Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
            return m.find() ? m.group(1) : def;
        }

        private Map<String, Object> reply(String res, String root) throws Exception {
            Map<String, Object> status = (Map<String, Object>)XmlDecoder.createXmlMap(res).get(root);
            // A reply whose Status is "NG" throws, so run fails the job.
            if ("NG".equals(status.get("Status"))) {
                throw new Exception(root + " NG");
            }
            return status;
        }

        private HashMap<String, Object> param(String... keyValues) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Reads key and value pairs; a trailing key without a value is ignored.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                map.put(keyValues[i], keyValues[i + 1]);
            }
            return map;
        }

        /**
         * An XML request, or with no parameters an empty POST whose reply keeps its lines.
         */
        private void post(String url, HashMap<String, Object> params, String tag) {
            // Runs on the pool; the reply returns through run(HashMap) with this tag, and a
            // request without parameters keeps its line breaks.
            AsyncHttpRequest request = new AsyncHttpRequest(url, this, true);
            if (params != null) {
                request.setParams(XmlEncoder.createXmlString(params));
            } else {
                request.useLF(true);
            }
            request.setTag(tag);
            request.executeOnExecutor(AsyncHttpRequest.THREAD_POOL_EXECUTOR);
        }
    }
}
