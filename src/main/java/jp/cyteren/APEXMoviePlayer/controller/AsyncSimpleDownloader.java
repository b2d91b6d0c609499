/*
 * Downloads a map of directory keys, each holding name-to-URL pairs, into subfolders of a
 * destination path one file at a time, and reports progress through byte counters. setUrlMap
 * starts a separate thread that fills mTotalByte, either by summing sizes given through
 * setFileDBSizeMap or by sending HEAD requests and recording each file's length in
 * mFileRealSizeMap. doInBackground looks up or waits for each file's expected size and skips files
 * whose final copy already has that size. Other files are downloaded to a .tmp file, resumed from
 * its length with a Range request, and then renamed. The size thread reads mFileDBSizeMap when it
 * starts, so setFileDBSizeMap belongs before setUrlMap, and setUrlMap before execute; success runs
 * the finished callbacks, while failure or cancel() runs the cancelled ones.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.os.AsyncTask;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.cyteren.Lib.FileUtil;
import jp.cyteren.Lib.Util;

public class AsyncSimpleDownloader extends AsyncTask<String, Void, Boolean> {
    /**
     * This class only calls the map overload, passing just the "tag" entry.
     */
    public interface PostRunnable extends Runnable {
        void run (final HashMap<String, String> res);
    }

    static final String TAG = "AsyncSimpleDownloader";

    private Map<String, Long> mFileRealSizeMap = new HashMap<String, Long>();
    /**
     * Maps each directory key to known file sizes, indexed by the number at the end of each file
     * name; when this map is non-empty, no HEAD requests are sent.
     */
    private Map<String, List<Long>> mFileDBSizeMap = new HashMap<String, List<Long>>();

    /**
     * Finished and cancelled callbacks come in a plain form and a map form, and both forms run
     * when both are set.
     */
    private Runnable mRun;
    private Runnable mRunCancelled;
    private PostRunnable mPostRun;
    private PostRunnable mPostRunCancelled;

    // ダウンロード経過計算用
    private long mResumePosition = 0; // レジューム再開位置
    private long mContentLength = 0;  // ファイルサイズ
    private long mCurrentByte = 0;    // これまでダウンロードしたファイルの合計サイズ
    private long mTotalByte = 0;      // ダウンロードするファイルの合計サイズ

    private String mTag;
    private String mQuality;            // 画質
    private String mDestDirPath;                // 保存先
    private DocumentFile mDlDirDF = null;
    private TreeMap<String, TreeMap<String, String>> mUrlMap;   // ダウンロードするURLとファイルの索引
    private Pattern mFNamePattern = null;
    /**
     * When true, an existing .tmp file is resumed instead of overwritten.
     */
    private boolean mPartialDL = true;
    /**
     * Turns true once a file body starts copying; it is reset to false only at the start of
     * doInBackground.
     */
    private boolean mDownloading = false;

    /**
     * Streams and .tmp path of the file being downloaded, set by connect and released by close, so
     * only one file is open at a time.
     */
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private BufferedInputStream mBufferedInputStream;
    private String mOutputFilePath;


    /**
     * Subfolder names are appended straight after destDir in doInBackground, so only a trailing
     * separator in destDir keeps them apart.
     */
    public AsyncSimpleDownloader(String destDir) {
        mDestDirPath = destDir;
    }
    public AsyncSimpleDownloader(String destDir, String quality) {
        mDestDirPath = destDir;
        mQuality = quality;
    }

    public void setRunFinished(Runnable r) {
        mRun = r;
    }
    public void setRunFinished(PostRunnable r) {
        mPostRun = r;
    }
    public void setTag(final String str) {
        mTag = str;
    }
    public void setRunCancelled(Runnable r) {
        mRunCancelled = r;
    }
    public void setRunCancelled(PostRunnable r) {
        mPostRunCancelled = r;
    }

    public String getDestDirPath() {
        return mDestDirPath;
    }

    public String getQuality() {
        return mQuality;
    }

    /**
     * Percent complete, truncated to two decimals: floor(current × 10000 / total) / 100; e.g. 1 of
     * 3 bytes gives floor(3333.3) / 100 = 33.33, and the result is 0 until a total is known.
     */
    public float getLoadedBytePercent() {
        if (mTotalByte <= 0) {
            return 0;
        } else {
            return (float)Math.floor((double)mCurrentByte * 10000 / (double)mTotalByte) / 100;
        }
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    /**
     * The size thread started by setUrlMap may assign the total again when it finishes.
     */
    public void setTotalByte(long b) {
        mTotalByte = b;
    }
    public long getTotalByte() {
        return mTotalByte;
    }
    public long getCurrentByte() {
        return mCurrentByte;
    }

    /*
    ** setUrlMap
    ** @param {Map} urlMap {<folderID><directory>:{<Nam>:<url>,} ,}
    */
    public void setUrlMap(TreeMap<String, TreeMap<String, String>> urlMap) {
        mUrlMap = urlMap;
        // The size lookup runs on its own thread so that setUrlMap returns at once, and
        // doInBackground waits for its results file by file.
        new Thread(() -> {
            try {
                calcTotalByteFromHeader();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public TreeMap<String, TreeMap<String, String>> getAwaitingMap() {
        return mUrlMap;
    }

    public void setFileNamePatter(Pattern p) {
        mFNamePattern = p;
    }

    public void allowPartialDL(boolean b) {
        mPartialDL = b;
    }


    public void setFileDBSizeMap(Map<String, List<Long>> map) {
        // Entries are merged into the existing map, replacing the lists of keys already present.
        mFileDBSizeMap.putAll(map);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Background priority keeps the long copy from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        boolean ret = true;
        mDownloading = false;

        // プレイリスト毎
        for (String dir : mUrlMap.keySet()) {
            // Drops the leading word and slash from the key, e.g. "12/Drama" gives destDir +
            // "Drama"; a key without a slash does not match, so files go straight into destDir.
            Matcher m = Pattern.compile("^\\w+/(.*)").matcher(dir);
            String pdir = mDestDirPath  + (m.find() ? m.group(1) : "");

            // A folder that cannot be created stops the whole run with false; that result reaches
            // onPostExecute, not onCancelled, because cancel is not called.
            if (!FileController.exists(pdir)) {
                if (!FileController.mkdirs(pdir)) {
                    ret = false;
                    break;
                }
            }

            Map<String, DocumentFile> flist = null;
            // With DocumentFile storage, the folder listing is taken once per directory, and
            // mDlDirDF is kept for connect to find or create .tmp entries.
            if (AppConf.UseDF) {
                flist = FileController.getListFilesDF(pdir);
                mDlDirDF = FileController.getDF(pdir);
            }

            TreeMap<String, String> list = mUrlMap.get(dir);
           
            for (String name : list.keySet()) {
                String url = list.get(name);
                boolean isAlreadyExist = false;

                // Checked before each file, so a cancel issued by the size thread also stops the
                // run here.
                if (isCancelled()) {
                    ret = false;
                    break;
                }

                String fileName = getFilename(url);
                String destPath = pdir + "/" + fileName;

                long size = 0;
                // Known sizes are indexed by the digits before the extension, e.g. "ep07.mp4"
                // gives seqNo 7 and l.get(7), so each list must reach the largest number used; a
                // name without such digits uses index 0.
                List<Long> l = mFileDBSizeMap.get(dir);
                int seqNo = 0;
                if (l != null) {
                    Pattern pt = Pattern.compile("(\\d+)\\.\\w+$", Pattern.CASE_INSENSITIVE);
                    Matcher mt = pt.matcher(fileName);
                    seqNo = (mt.find() ? Integer.parseInt(mt.group(1)) : 0);
                    size = l.get(seqNo);
                }
                // With no known size, this polls mFileRealSizeMap up to five times, waiting 0.5,
                // 1.5, 2.5, 3.5 and 4.5 s (12.5 s in total); an interrupted sleep does not advance
                // i, so that wait is repeated.
                for (int i = 0; size == 0;) {
                    // HEAD REQUESTの結果取得を待つ
                    synchronized (mFileRealSizeMap) {
                        if (mFileRealSizeMap.containsKey(dir+"/"+fileName)) {
                            size = mFileRealSizeMap.get(dir+"/"+fileName);
                            break;
                        }
                    }
                    if (i < 5) {
                        try {
                            Log.d(TAG, String.format("%s file size is as yet unknown.(%d)", fileName, i));
                            Thread.sleep(500+(i * 1000));
                            i++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                // If the size is still unknown, or was given as 0, the task cancels itself, so
                // onCancelled runs instead of onPostExecute.
                if (size == 0) {
                    cancel(false);

                    ret = false;
                    break;
                }

                // 既に同じファイル名が存在するか確認
                long realSize = 0;
                // An existing final file counts as done only when its length equals the expected
                // size; any other length leads to the download path, which writes through the .tmp
                // file.
                if (flist != null) {
                    if (flist.containsKey(fileName)) {
                        DocumentFile f = flist.get(fileName);
                        realSize = f.length();
                        isAlreadyExist = (realSize == size);
                    }
                } else if (FileController.exists(destPath)) {
                    realSize = FileController.getLength(destPath);
                    isAlreadyExist = (realSize == size);
                }

                // 既にファイルが存在する場合 
                if (isAlreadyExist) {
                    // The whole file is counted as progress without any network request.
                    mCurrentByte += size;
                    Log.d(TAG, "downloaded:"+destPath);

                } else {
                    // httpコネクション取得
                    try {
                        // A response other than 200 or 206 ends the run with false, without
                        // calling cancel.
                        if (!connect(url, pdir, size)) {
                            ret = false;
                            break;
                        }
                        // Bytes already in a resumed .tmp count as progress up front; connect sets
                        // mResumePosition to zero when the server sends the full file.
                        mCurrentByte += mResumePosition;

                    } catch (IOException e) {
                        Log.d(TAG, "ConnectError:"+e.toString());
                        cancel(false);

                        ret = false;
                        break;
                    }

                    // 既存ファイルの容量がContent-Lengthと一致する場合
                    if (realSize == mContentLength) {
                        mCurrentByte += size;
                        Log.d(TAG, "downloaded:"+destPath);

                        // 存在するファイルを削除、ストリームを閉じる
                        try {
                            FileController.delete(mOutputFilePath);
                            close();
                        } catch(IOException e) {
                            Log.d(TAG, "CloseError:"+e.toString());
                            cancel(false);

                            ret = false;
                            break;
                        }
                        continue;
                    }
                    

                    // ダウンロードデータを保存
                    mDownloading = true;
                    // dlSize counts this file's bytes including the resumed part, so it can be
                    // compared with the full expected size.
                    long dlSize = mResumePosition;
                    if (mBufferedInputStream != null) {
                        try {
                            boolean hasNext = false;
                            do {
                                hasNext = false;
                                // The buffer size is read again on each pass; if
                                // AppConf.DlBufferSize changes during a file, the inner loop
                                // breaks with hasNext set, and the outer loop continues on the
                                // same stream with a buffer of the new size.
                                int bufSize = AppConf.DlBufferSize;
                                byte [] buffer = new byte[bufSize];
                                int size1 = 0;
                                while ((size1 = mBufferedInputStream.read(buffer)) != -1) {
                                    mOutputStream.write(buffer, 0, size1);
                                    dlSize += size1;
                                    mCurrentByte += size1;

                                    if (isCancelled()) {
                                        // A cancel stops at once with false, leaving the partial
                                        // .tmp on disk, so a later run with partial downloads
                                        // allowed can resume from it.
                                        return false;
                                    }
                                    // Reading stops after the chunk that reaches the expected
                                    // size, e.g. a 10000-byte file resumed at 4000 stops once
                                    // about 6000 more bytes are written.
                                    if (dlSize >= size) {
                                        break;
                                    }
                                    if (bufSize != AppConf.DlBufferSize) {
                                        hasNext = true;
                                        break;
                                    }
                                }
                            } while (hasNext);
                        } catch (IOException er) {
                            Log.d(TAG, er.toString());
                            cancel(false);
                            ret = false;
                            break;
                        }

                    } else {
                        Log.d(TAG, "bufferedInputStream == null");
                    }

                    // 終了処理
                    try {
                        // Renames the .tmp to the name getFilename gives for this URL, passed once
                        // more through Util.getFilenameFromUrl, and then releases the streams.
                        FileController.rename(mOutputFilePath, Util.getFilenameFromUrl(getFilename(url)));
                        close();
                    } catch(IOException e) {
                        Log.d(TAG, "CloseError:"+e.toString());
                        cancel(false);

                        ret = false;
                        break;
                    }
                }
            } // file loop end

            // A failure inside the file loop only breaks that loop, so this second check stops the
            // directory loop too.
            if (!ret) {
                break;
            }

        } // directory loop end

        return ret;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread only when the task was not cancelled; a false result here comes
        // from a failure that did not call cancel, and it still runs the cancelled callbacks.
        if (result) {
            if (mRun != null) {
                mRun.run();
            }
            if (mPostRun != null) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tag", mTag);
                mPostRun.run(map);
            }
        } else {
            if (mRunCancelled != null) {
                mRunCancelled.run();
            }
            if (mPostRunCancelled != null) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tag", mTag);
                mPostRunCancelled.run(map);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this in place of onPostExecute after cancel(), including the
        // cancel(false) calls made inside doInBackground and by the size thread.
        if (mRunCancelled != null) {
            mRunCancelled.run();
        }
        if (mPostRunCancelled != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("tag", mTag);
            mPostRunCancelled.run(map);
        }
    }


    private void calcTotalByteFromHeader() {
        try {
            Log.d(TAG, "[calcTotalByteFromHeader] start");
            // URLからファイル容量を取得
            if (mFileDBSizeMap.size() != 0) {
                long size = 0;
                for (List<Long> l : mFileDBSizeMap.values()) {
                    for (Long t : l) {
                        size += t;
                    }
                }
                mTotalByte = size;
            } else {
                long maxSize = 0;
                for (String plName : mUrlMap.keySet()) {
                    TreeMap<String, String> map = mUrlMap.get(plName);
                    for (String filename : map.keySet()) {
                        String url = map.get(filename);
                        if (isCancelled()) {
                            return;
                        }

                        // Each file gets up to six HEAD requests: a 200 reply without a usable
                        // length is retried after 100 ms while i < 5, and the sixth result is
                        // stored even if it is 0.
                        for (int i=0; ; i++) {
                            URL u = new URL(url);
                            HttpURLConnection conn = (HttpURLConnection)u.openConnection();
                            conn.setRequestMethod("HEAD");
                            conn.connect();

                            try
                            {
                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                                {
                                    long contentLength = 0; // 0: ファイルのサイズがわからない
                                    // getContentLength returns -1 when the length is missing or
                                    // larger than Integer.MAX_VALUE; the header fallback parses
                                    // the raw value as a long, so files over 2 GB still get a
                                    // size.
                                    if (conn.getContentLength() != -1) {
                                        contentLength = (long)conn.getContentLength();
                                    } else if (conn.getHeaderFields() != null &&
                                               conn.getHeaderFields().get("Content-Length") != null) {
                                        contentLength = Long.valueOf(conn.getHeaderFields().get("Content-Length").get(0));
                                    }
    
                                    Log.d(TAG, String.format("[calcTotalByteFromHeader] %s (%d, %d)", getFilename(url), i, contentLength));
                                    if (contentLength == 0 && i < 5) {
                                        Thread.sleep(100);
                                        continue;
                                    }
    
                                    synchronized (mFileRealSizeMap) {
                                        // The key is built from the URL map's name key, while
                                        // doInBackground looks it up with getFilename(url); both
                                        // must produce the same text, or the download waits and
                                        // then cancels.
                                        mFileRealSizeMap.put(plName+"/"+Util.getFilenameFromUrl(filename), contentLength);
                                        maxSize += contentLength;
                                    }
                                    break;

                                } else {
                                    // A non-200 reply ends the whole size pass without setting
                                    // mTotalByte, and files not yet recorded then time out in
                                    // doInBackground.
                                    return;
                                }
                            } catch (EOFException e) {
                                e.printStackTrace();

                                // An EOFException skips only this file; it gets no entry, so its
                                // download later waits and then cancels.
                                break;
                            }
                        }
                    }
                }
                mTotalByte = maxSize;
            }

        } catch (MalformedURLException e) {
            // Any of these failures cancels the whole task from this thread, and doInBackground
            // notices it through isCancelled.
            e.printStackTrace();
            cancel(false);
        } catch (ProtocolException e) {
            e.printStackTrace();
            cancel(false);
        } catch (IOException e) {
            e.printStackTrace();
            cancel(false);
        } catch (Exception e) {
            e.printStackTrace();
            cancel(false);
        }
    }

    // URL接続
    private boolean connect(String url, String destDir, long expectedSize) throws IOException {
        URL u = null;
        // URLクラスの作成
        u = new URL(url);

        // Data goes to "<name>.tmp" in the target folder; the final name is set only by the rename
        // after copying.
        String fileName = getFilename(url)+".tmp";
        mOutputFilePath = destDir + "/" + fileName;
        boolean append = false;
        // Resuming needs partial downloads to be allowed and an existing .tmp file; the file's
        // length is the next byte to request.
        if (mPartialDL && FileController.exists(mOutputFilePath)) {
            mResumePosition = FileController.getLength(mOutputFilePath);
            append = true;
        } else {
            mResumePosition = 0;
        }

        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setRequestMethod("GET");

        // レジュームダウンロードの場合
        if (mResumePosition != 0) {
            // Requests the rest of the file, e.g. 4000 bytes on disk and 10000 expected gives
            // "bytes=4000-9999".
            conn.setRequestProperty("Range", String.format("bytes=%d-%d", mResumePosition, (expectedSize-1)));
        }
        conn.connect();

        int responseCode = 0;
        // For a 206 reply this is the length of the remaining range, not of the whole file, and it
        // is -1 when unknown.
        mContentLength = conn.getContentLength();

        if ((responseCode = conn.getResponseCode()) ==  HttpURLConnection.HTTP_OK
            || responseCode == HttpURLConnection.HTTP_PARTIAL) {
            // A server that ignores Range sends the whole file: it replaces the partial data
            if (responseCode == HttpURLConnection.HTTP_OK) {
                mResumePosition = 0;
                append = false;
            }
            // ストリームを取得
            mInputStream = conn.getInputStream();
            // JDKのBufferedInputStreamを利用
            mBufferedInputStream = new BufferedInputStream(mInputStream);
            // DocumentFile storage reuses the existing .tmp entry or creates one with an empty
            // MIME type.
            if (AppConf.UseDF && mDlDirDF != null) {
                DocumentFile df;
                if (FileController.exists(mOutputFilePath)) {
                    df = mDlDirDF.findFile(fileName);
                } else {
                    df = mDlDirDF.createFile("", fileName);
                }
                mOutputStream = FileUtil.getOutputStreamDF(df, append);

            } else {
                mOutputStream = FileController.getOutputStream(mOutputFilePath, append);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A set pattern needs a capture group 1, which becomes the name when the pattern finds a match
     * in the URL; otherwise the name comes from Util.getFilenameFromUrl.
     */
    private String getFilename(final String url) {
        String fileName = Util.getFilenameFromUrl(url);
        if (mFNamePattern != null) {
            Matcher m = mFNamePattern.matcher(url);
            if (m.find()) {
                fileName = m.group(1);
            }
        }
        return fileName;
    }
            
    // トランザクションクローズ
    private void close() throws IOException {
        // Called only after connect has set the streams; flushing before close makes sure buffered
        // bytes reach the file.
        mInputStream.close();
        mOutputStream.flush();
        mOutputStream.close();
        mBufferedInputStream.close();
    }
}
