/*
 * Describes one title to be played: its ids, flags, quality, the names and lengths of its split
 * parts, and where to resume. It travels between screens as a JSON string, written by
 * getStringFromObject and read back by the String constructor. Both constructors end by calling
 * createPreview, which fills PreviewPathList with cached JPEG sheets of thumbnails on a background
 * thread. The sheets come either from a locally stored preview description or, when online, from a
 * server response listing sheet URLs. getPreview then cuts one thumbnail out of a sheet for a
 * given part and playback second, and returns null until the needed sheet is on disk.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.FileUtil;
import jp.cyteren.Lib.Util;
import jp.cyteren.Lib.XmlDecoder;
import jp.cyteren.Lib.XmlEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayMovieInfo {
    static final String TAG = PlayMovieInfo.class.getSimpleName();

    public String ContentsId;
    public String ProductId;
    public String SampleFlag;
    public String ViewType;
    public String DlType;
    public String AdultFlag;
    public String ProductTypeId;
    public String Quality;
    public String BitRate;
    /**
     * Set by setFileNameList or from JSON. getStringFromObject iterates this list, so it must be
     * non-null before serializing.
     */
    public ArrayList<String> FileNameList;
    /**
     * Same rule as FileNameList: it must be set before getStringFromObject is called.
     */
    public ArrayList<Integer> FileSecList;
    public int StartSec;
    public int RecListIdx;
    /**
     * setRecListIdx switches this on, and no method here switches it off. It is also restored from
     * JSON.
     */
    public boolean RecMode = false;
    public boolean LocalMode = false;
    /**
     * Outer index is the part index passed to getPreview as file_index. Each inner list holds that
     * part's sheet paths in playback order.
     */
    public ArrayList<ArrayList<String>> PreviewPathList = new ArrayList<ArrayList<String>>();

    /**
     * Seconds covered by one thumbnail. It comes from preview data or from JSON, and getPreview
     * divides by it.
     */
    private int mPreviewStep;
    /**
     * Columns and rows of thumbnails in one sheet. Together they give the number of thumbnails per
     * sheet.
     */
    private int mPreviewCountX;
    private int mPreviewCountY;
    /**
     * Pixel size of one thumbnail cell. Each sheet's width and height are divided by the column
     * and row counts, so the last decoded sheet decides the size.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Set true as soon as preview data is found, before any sheet is written.
     */
    private boolean mPreviewExists = false;
    private String mPreviewDirPath;
    /**
     * Read only by the network download loop, between sheets. Nothing here resets it.
     */
    private boolean mCancelPreviewCreate = false;
    /**
     * Static, so it is shared by all instances. deletePreviewAll and the network download
     * serialize on it, so the cache is never deleted while sheets are being written.
     */
    private static final Object mLockPreview = new Object();

    public PlayMovieInfo(String id, String product_id, String sample_flag, String view_type, String dl_type, String adult_flag, String product_type_id, String quality, String bit_rate) {
        ContentsId = id;
        ProductId = product_id;
        SampleFlag = sample_flag;
        ViewType = view_type;
        DlType = dl_type;
        AdultFlag = adult_flag;
        ProductTypeId = product_type_id;

        // Prefer a quality that is already downloaded, otherwise the last used one
        if (quality == null || quality.isEmpty()) {
            // QUALITY_SHORT maps a quality name to the short code used to check for downloaded
            // files.
            if (FileController.isDownloaded(id, Const.QUALITY_SHORT.get(AppConf.LastQuality))) {
                quality = AppConf.LastQuality;
            } else if (FileController.isDownloaded(id)) {
                // The last quality is not downloaded but some other one is. Entries are tried in
                // the map's iteration order, and the first downloaded one wins.
                for (Map.Entry<String, String> item : Const.QUALITY_SHORT.entrySet()) {
                    if (FileController.isDownloaded(id, item.getValue())) {
                        quality = item.getKey();
                        break;
                    }
                }
            } else if (AppConf.LastQuality != null && !AppConf.LastQuality.isEmpty()) {
                quality = AppConf.LastQuality;
            } else {
                // Last resort when nothing is downloaded and no last quality is stored.
                quality = "Low";
            }
        }

        Quality = quality;
        BitRate = bit_rate;
        // Must be set before createPreview, because its worker threads build every sheet path from
        // it.
        mPreviewDirPath = previewDirPath();

        createPreview();
    }

    /**
     * The title's preview folder in the cache. Samples get their own, so sample and full-length
     * sheets with the same numbered names never overwrite each other.
     */
    private String previewDirPath() {
        // For example, ContentsId "123" with SampleFlag "1" gives CacheDir/preview/123sample; any
        // other flag value gives CacheDir/preview/123.
        return AppConf.CacheDir + "/" + "preview" + "/" + ContentsId + ("1".equals(SampleFlag) ? "sample" : "");
    }

    @SuppressWarnings("unchecked")
    public PlayMovieInfo(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (obj.get(key) instanceof String) {
                    String value = (String)obj.get(key);
                    switch (key) {
                        case "ContentsId": ContentsId = value; break;
                        case "ProductId": ProductId = value; break;
                        case "SampleFlag": SampleFlag = value; break;
                        case "ViewType": ViewType = value; break;
                        case "DlType": DlType = value; break;
                        case "AdultFlag": AdultFlag = value; break;
                        case "ProductTypeId": ProductTypeId = value; break;
                        case "Quality": Quality = value; break;
                        case "BitRate": BitRate = value; break;
                    }
                } else if (obj.get(key) instanceof Integer) {
                    // Only values parsed as Integer are taken. A number that parses to another
                    // numeric type falls through every branch and is dropped.
                    int value = (int)obj.get(key);
                    switch (key) {
                        case "StartSec": StartSec = value; break;
                        case "RecListIdx": RecListIdx = value; break;
                        case "PreviewStep": mPreviewStep = value; break;
                        case "PreviewCountX": mPreviewCountX = value; break;
                        case "PreviewCountY": mPreviewCountY = value; break;
                        case "PreviewWidth": mPreviewWidth = value; break;
                        case "PreviewHeight": mPreviewHeight = value; break;
                    }
                } else if (obj.get(key) instanceof Boolean) {
                    // Every boolean key is written into RecMode. This works because RecMode is the
                    // only boolean that getStringFromObject writes.
                    RecMode = (boolean)obj.get(key);
                } else if (obj.get(key) instanceof JSONArray) {
                    JSONArray array;
                    switch (key) {
                        case "FileNameList":
                            array = (JSONArray)obj.get(key);
                            FileNameList = new ArrayList<String>();
                            for (int i = 0; i < array.length(); i ++) {
                                FileNameList.add((String)array.get(i));
                            }
                            break;

                        case "FileSecList":
                            array = (JSONArray)obj.get(key);
                            FileSecList = new ArrayList<Integer>();
                            for (int i = 0; i < array.length(); i ++) {
                                FileSecList.add((Integer)array.get(i));
                            }
                            break;

                        case "PreviewPathList":
                            array = (JSONArray)obj.get(key);
                            PreviewPathList = new ArrayList<ArrayList<String>>();
                            for (int i1 = 0; i1 < array.length(); i1 ++) {
                                JSONArray arr2 = (JSONArray)array.get(i1);
                                ArrayList<String> arr = new ArrayList<String>();
                                for (int i2 = 0; i2 < arr2.length(); i2 ++) {
                                    // toString keeps the entry even if it was not parsed as a
                                    // string.
                                    arr.add(arr2.get(i2).toString());
                                }
                                PreviewPathList.add(arr);
                            }
                            break;
                    }
                }
            }

            // Geometry and PreviewPathList restored above are overwritten once createPreview finds
            // preview data: the worker clears the list and reads the step and counts again.
            mPreviewDirPath = previewDirPath();

            createPreview();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a second to a sheet and a cell. For example, with step 10, 5 columns and 4 rows there
     * are 20 cells per sheet. Second 437 gives page 43, sheet 43/20 = 2 and cell 43%20 = 3, so x =
     * 3 and y = 0, and the region is the fourth cell of the first row of the part's third sheet.
     */
    public Bitmap getPreview(int file_index, int time_in_sec) {
        Bitmap bm = null;

        try {
            // While the step or counts are still zero, the divisions below throw; the exception is
            // caught and null is returned.
            if (!mPreviewExists) return null;

            int page = time_in_sec / mPreviewStep;
            int file = page / (mPreviewCountX * mPreviewCountY);
            page %= mPreviewCountX * mPreviewCountY;

            // Rejects a part index or sheet number that lies beyond the paths collected so far,
            // which also covers sheets still being downloaded.
            if (file_index < 0
            ||  PreviewPathList.size() <= file_index
            ||  file < 0
            ||  PreviewPathList.get(file_index).size() <= file) {
                return null;
            }

            String path = PreviewPathList.get(file_index).get(file);
            // The listed file can be gone after deletePreviewAll removed the cache.
            if (FileController.exists(path) == false) {
                return null;
            }

            InputStream is = new FileInputStream(path);
            // A region decoder reads only the requested cell instead of decoding the whole sheet.
            BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(is, false);

            int x = page % mPreviewCountX;
            int y = page / mPreviewCountX;

            bm = brd.decodeRegion(new Rect(
                    mPreviewWidth * x,
                    mPreviewHeight * y,
                    mPreviewWidth * (x + 1),
                    mPreviewHeight * (y + 1)),
                    null);

            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }

    public void cancelPreviewCreate() {
        // Has effect only while the network download loop is running. The local-data path never
        // reads the flag.
        mCancelPreviewCreate = true;
    }

    public void setStartSec(int value) {
        StartSec = value;
    }

    public void setRecListIdx(int value) {
        // Choosing a list index always puts the object in RecMode.
        RecListIdx = value;
        RecMode = true;
    }

    public void setFileNameList(ArrayList<String> list) {
        FileNameList = list;
    }

    public void setFileSecList(ArrayList<Integer> list) {
        FileSecList = list;
    }

    /**
     * Clears the preview cache of every title, not only this one. The directory is renamed first,
     * with the current millisecond time appended, so the preview path is free at once, and the
     * renamed tree is then deleted.
     */
    public void deletePreviewAll() {
        synchronized (mLockPreview) {
            String dir_name = AppConf.CacheDir + "/preview";
            String new_name = dir_name + System.currentTimeMillis();
            new File(dir_name).renameTo(new File(new_name));
            FileUtil.deleteAll(new_name);
        }
    }

    /**
     * The preview fields are included so a rebuilt instance keeps its thumbnail geometry and sheet
     * paths. A null FileNameList or FileSecList makes a loop throw, and that exception is not
     * caught here.
     */
    public String getStringFromObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("ContentsId", ContentsId);
            obj.put("ProductId", ProductId);
            obj.put("SampleFlag", SampleFlag);
            obj.put("ViewType", ViewType);
            obj.put("DlType", DlType);
            obj.put("AdultFlag", AdultFlag);
            obj.put("ProductTypeId", ProductTypeId);
            obj.put("Quality", Quality);
            obj.put("BitRate", BitRate);

            JSONArray file_names = new JSONArray();
            for (String item : FileNameList) {
                file_names.put(item);
            }

            obj.put("FileNameList", file_names);

            JSONArray file_secs = new JSONArray();
            for (Integer item : FileSecList) {
                file_secs.put(item);
            }

            obj.put("FileSecList", file_secs);
            obj.put("StartSec", StartSec);
            obj.put("RecListIdx", RecListIdx);
            obj.put("RecMode", RecMode);

            obj.put("PreviewStep", mPreviewStep);
            obj.put("PreviewCountX", mPreviewCountX);
            obj.put("PreviewCountY", mPreviewCountY);
            obj.put("PreviewWidth", mPreviewWidth);
            obj.put("PreviewHeight", mPreviewHeight);

            JSONArray paths1 = new JSONArray();
            for (ArrayList<String> paths : PreviewPathList) {
                JSONArray paths2 = new JSONArray();
                for (String item : paths) {
                    paths2.put(item);
                }
                paths1.put(paths2);
            }

            obj.put("PreviewPathList", paths1);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // After a JSONException the object is returned with whatever keys were put before the
        // failure.
        return obj.toString();
    }

    @SuppressWarnings("unchecked")
    private void createPreview() {
        // A null result means there is no local preview data, and control moves on to the network
        // request.
        final Map<String, Object> preview_data_map = FileController.readPreviewDataFile(ContentsId);

        if (preview_data_map != null) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Set before the sheets exist. getPreview still checks the list bounds and
                        // whether each file exists.
                        mPreviewExists = true;

                        new File(mPreviewDirPath).mkdirs();

                        PreviewPathList.clear();
                        mPreviewStep = Integer.valueOf(preview_data_map.get("SmallPreviewStep").toString());
                        mPreviewCountX = Integer.valueOf(preview_data_map.get("SmallPreviewCountX").toString());
                        mPreviewCountY = Integer.valueOf(preview_data_map.get("SmallPreviewCountY").toString());
                        List<Object> preview_files = (List<Object>)((Map<String, Object>)preview_data_map.get("SmallPreviewList")).get("MoviePlayerPreviewInfo");
                        String base_url = UserInfo.UserRootDir + "/contents/" + ContentsId + "/preview";
                        String last_no = "";
                        ArrayList<String> list = null;
                        int index = 0;

                        for (Object item : preview_files) {
                            Map<String, Object> preview_item = (Map<String, Object>)item;

                            // Consecutive items with the same FileNo go into one part's list. For
                            // example, FileNo values 1,1,2 give [[000.jpg, 001.jpg], [002.jpg]].
                            // The index keeps counting across parts, so file names stay unique
                            // within the directory.
                            if (!last_no.equals(preview_item.get("FileNo"))) {
                                if (list != null) {
                                    PreviewPathList.add(list);
                                }
                                list = new ArrayList<String>();
                                last_no = ((String)preview_item.get("FileNo")).toString();
                            }

                            String path = mPreviewDirPath + "/" + String.format("%03d", index) + ".jpg";

                            // A sheet cached earlier is reused. It is still decoded because the
                            // cell size is derived from its pixel size.
                            if (FileController.exists(path)) {
                                list.add(path);
                                Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(path));
                                mPreviewWidth = bm.getWidth() / mPreviewCountX;
                                mPreviewHeight = bm.getHeight() / mPreviewCountY;
                                index++;
                                continue;
                            }

                            // Local sheets are read from the user's content folder by the Name
                            // given in the preview data.
                            String preview_url = base_url + "/" + (String)preview_item.get("Name");
                            InputStream is = FileController.getInputStream(preview_url);

                            Bitmap bm = BitmapFactory.decodeStream(is);
                            mPreviewWidth = bm.getWidth() / mPreviewCountX;
                            mPreviewHeight = bm.getHeight() / mPreviewCountY;

                            // The sheet is written to a .tmp file and then renamed, so the final
                            // name, which exists() and getPreview look for, never points at a
                            // half-written file.
                            String tmp = path + ".tmp";
                            OutputStream os = new FileOutputStream(tmp, false);
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
                            os.close();

                            new File(tmp).renameTo(new File(path));

                            list.add(path);

                            index++;

                            is.close();
                        }

                        // The loop adds a part only when FileNo changes, so the last part is added
                        // here.
                        PreviewPathList.add(list);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return;
        }

        // Without local data or a connection, no preview is set up and getPreview keeps returning
        // null.
        if (Util.isConnected() == false) {
            return;
        }

        // Callback for the HTTP request; the "res" entry holds the XML response body.
        final AsyncHttpRequest.PostRunnable run = new AsyncHttpRequest.PostRunnable() {
            public void run() {}
            public void run(HashMap<String, String> data) {
                try {
                    Map<String, Object> map = XmlDecoder.createXmlMap(data.get("res"));
                    map = (Map<String, Object>)map.get("MoviePlayerGetMovieInfoResponse");

                    if ("NG".equals(map.get("Status"))) {
                        return;
                    }

                    // All four keys are required. Without any one of them no preview is shown, and
                    // mPreviewExists stays false.
                    if (map.containsKey("SmallPreviewStep") == false
                    ||  map.containsKey("SmallPreviewCountX") == false
                    ||  map.containsKey("SmallPreviewCountY") == false
                    ||  map.containsKey("SmallPreviewURL") == false) {
                        return;
                    }

                    mPreviewExists = true;
                    mPreviewStep = Integer.valueOf(map.get("SmallPreviewStep").toString());
                    mPreviewCountX = Integer.valueOf(map.get("SmallPreviewCountX").toString());
                    mPreviewCountY = Integer.valueOf(map.get("SmallPreviewCountY").toString());
                    List<Object> preview_files = (List<Object>)((Map<String, Object>)map.get("SmallPreviewURL")).get("MoviePlayerPreviewFile");
                    final List<List<String>> preview_url_list = new ArrayList<List<String>>();

                    List<String> list = null;
                    String last_no = "";

                    // Groups URLs by FileNo in the same way as the local path, giving one URL list
                    // per part.
                    for (Map<String, Object> item : (List<Map<String, Object>>)(List<?>)preview_files) {

                        if (!last_no.equals(item.get("FileNo"))) {
                            last_no = ((String)item.get("FileNo")).toString();
                            if (list != null) {
                                preview_url_list.add(list);
                            }
                            list = new ArrayList<String>();
                        }
                        list.add((String)item.get("URL"));
                    }

                    // Adds the final part, which the loop leaves pending.
                    preview_url_list.add(list);

                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The lock is held for the whole download, so deletePreviewAll
                                // waits until it finishes or is cancelled.
                                synchronized(mLockPreview) {
                                    new File(mPreviewDirPath).mkdirs();

                                    PreviewPathList.clear();
                                    int index = 0;

                                    for (List<String> list : preview_url_list) {
                                        ArrayList<String> path_list = new ArrayList<String>();

                                        for (String preview_url : list) {
                                            // Cancelling returns right away. Parts already
                                            // finished stay in PreviewPathList, and the part in
                                            // progress is not added.
                                            if (mCancelPreviewCreate) {
                                                return;
                                            }

                                            String path = mPreviewDirPath + "/" + String.format("%03d", index) + ".jpg";

                                            // As in the local path, a cached sheet is reused and
                                            // decoded only to derive the cell size.
                                            if (FileController.exists(path)) {
                                                path_list.add(path);
                                                Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(path));
                                                mPreviewWidth = bm.getWidth() / mPreviewCountX;
                                                mPreviewHeight = bm.getHeight() / mPreviewCountY;
                                                index++;
                                                continue;
                                            }

                                            // Unlike the local path, server sheets are fetched
                                            // straight from the URLs in the response.
                                            InputStream is = new URL(preview_url).openStream();

                                            Bitmap bm = BitmapFactory.decodeStream(is);
                                            mPreviewWidth = bm.getWidth() / mPreviewCountX;
                                            mPreviewHeight = bm.getHeight() / mPreviewCountY;

                                            String tmp = path + ".tmp";
                                            OutputStream os = new FileOutputStream(tmp, false);
                                            bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                            os.close();

                                            new File(tmp).renameTo(new File(path));

                                            path_list.add(path);

                                            index++;

                                            is.close();
                                        }

                                        PreviewPathList.add(path_list);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The request is built and started off the calling thread. For samples, FileType becomes
        // "mp4sample"; otherwise it is "mp4".
        new Thread(new Runnable() {
            public void run() {
                try {
                    HashMap<String, Object> m = new HashMap<String, Object>();
                    m.put("ProductID", ProductId);
                    m.put("FileType", "mp4" + ("1".equals(SampleFlag) ? "sample" : ""));
                    m.put("ListType", "smart");
                    m.put("DRMSessionUser", UserInfo.UserId);
                    m.put("DRMSessionVers", UserInfo.SessionId);

                    String param = XmlEncoder.createXmlString(m);
                    AsyncHttpRequest req = new AsyncHttpRequest("https://cms.vendor.example/prog/movieplayer.php?mode=getmoviepath", run, true);
                    req.setParams(param);
                    // The thread-pool executor lets this request run alongside other AsyncTasks
                    // instead of queuing behind them.
                    req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
