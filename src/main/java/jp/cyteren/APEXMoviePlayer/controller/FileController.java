/*
 * Routes the app's file reads and writes either through plain java.io paths or through Storage
 * Access Framework DocumentFiles under a tree URI, chosen by AppConf.UseDF. A single eager
 * instance holds the Context, a lazily built root DocumentFile and a cache from relative paths to
 * DocumentFiles. init fills the cache through loadConfigDF, and later writes and deletes keep it
 * current. The typed read/write methods for user and per-content XML records build paths under
 * UserInfo.UserRootDir and go through readXmlFile/writeXmlFile. Those check the cache first and
 * then fall back to the stream helpers. Cache keys and DocumentFile lookups all come from
 * getRelativePath, and init must run before any DF stream is opened because it supplies the
 * Context.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.FileUtil;
import jp.cyteren.Lib.Util;
import jp.cyteren.Lib.XmlDecoder;
import jp.cyteren.Lib.XmlEncoder;

/**
 * Static facade: every public method works on mInstance, so callers never hold a FileController
 * object.
 */
public class FileController {
	static final String TAG = "FileController";
	
	/**
	 * Activity used by getRootDF to reload the app config and to host the unmounted-storage
	 * dialog.
	 */
	public static MainActivity Parent;

	private Context mContext;

	private DocumentFile mRootDF;
	/**
	 * Keys are getRelativePath results such as "/apexmovie1/user/contents/5/keiyakudata.xml".
	 * Values are only files, never directories.
	 */
	private HashMap<String, DocumentFile> mConfigDFMap = new HashMap<String, DocumentFile>();
	/**
	 * Null until getDownloadList builds it. While it is null, isDownloaded(String) reads the
	 * download file for each quality instead.
	 */
	private ArrayList<String> mDownloadList;

	private FileController() {
		Log.d(TAG, "[FileController] Constructor");
	}

	private static FileController mInstance = new FileController();

	/**
	 * Must precede any DF stream access, since mContext is what opens content-resolver streams.
	 */
	public static void init(Context context) {
		mInstance.mContext = context;

		if (AppConf.UseDF) {
			loadConfigDF();
		}
	}

	/**
	 * Caches the files directly in the user root and the files one level inside each contents/<id>
	 * directory. Deeper files such as contents/<id>/preview/summary.xml are not cached, so their
	 * reads go through getInputStream.
	 */
	private static void loadConfigDF() {
		String path = UserInfo.UserRootDir;
		DocumentFile df = getDF(path);
		String dirPath = getRelativePath(path);
		// The clear below comes after this check, so a missing root leaves the earlier cache
		// entries in place.
		if (df == null) {
			return;
		}

		mInstance.mConfigDFMap.clear();
		for (DocumentFile cf : df.listFiles()) {
			if (!cf.isDirectory()) {
				mInstance.mConfigDFMap.put(dirPath + "/" + cf.getName(), cf);
			}
		}
		path = UserInfo.UserRootDir + "/contents";
		df = getDF(path);
		dirPath = dirPath + "/contents";
		if (df == null) {
			return;
		}
		for (DocumentFile pf : df.listFiles()) {
			// Anything that is not a file is treated as a content directory and listed.
			if (!pf.isFile()) {
				String pfName = pf.getName();
				for (DocumentFile cf : pf.listFiles()) {
					if (!cf.isDirectory()) {
						mInstance.mConfigDFMap.put(dirPath + "/" + pfName + "/"	+ cf.getName(), cf);
					}
				}
			}
		}
	}

	/**
	 * Returns the deserialized object, or null when the file is missing or any I/O or class error
	 * occurs. A cached entry is opened by its URI. An uncached path goes through getInputStream,
	 * which in DF mode resolves it from the root again.
	 */
	public static Object readObjectFile(String path) {
    	Object object = null;
		try {
			InputStream in = null;
			String dirPath = getRelativePath(path);
			if (AppConf.UseDF && mInstance.mConfigDFMap.containsKey(dirPath)) {
				DocumentFile config = mInstance.mConfigDFMap.get(dirPath);
				// A cached entry whose document has vanished returns null without trying the
				// path-based fallback.
				if (config == null || !config.exists()) {
					return object;
				}
				in = mInstance.mContext.getContentResolver().openInputStream(config.getUri());
			} else {
				in = getInputStream(path);
			}
			if (in != null) {
				ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(in));
				object = ois.readObject();
				ois.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return object;
    }
    /**
     * In DF mode, a path with no live cached document gets its directory created and a new
     * document made in it. That document is cached so later reads find it by URI. Errors are
     * printed, not thrown.
     */
    public static void writeObjectFile(String path, Object object) {
		try {
			OutputStream out = null;
			if (AppConf.UseDF) {
				String dirPath = getRelativePath(path);
				boolean isMounted = mInstance.mConfigDFMap.containsKey(dirPath);
				DocumentFile config = isMounted ? mInstance.mConfigDFMap.get(dirPath) : null;
				if (config == null || !config.exists()) {
					String dir = FileUtil.getDirFromPath(path);
					mkdirs(dir);
					// exists checks through java.io.File. If the directory is not visible that
					// way, no document is created, out stays null and nothing is written.
					if (exists(dir)) {
						DocumentFile df = getDF(dir);
						config = df.createFile("", FileUtil.getFilenameFromUrl(path));
						mInstance.mConfigDFMap.put(dirPath, config);
					}
				}
				if (config != null && config.exists()) {
					// Mode "wt" truncates, so a shorter object does not leave tail bytes from the
					// previous content.
					out = mInstance.mContext.getContentResolver().openOutputStream(config.getUri(), "wt");
				}
			} else {
				out = getOutputStream(path);
			}
			if (out != null) {
				ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(out));
				oos.writeObject(object);
				oos.reset();
				oos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * Uses the in-memory list when one was built; otherwise a content counts as downloaded when
     * any quality in Const.QUALITY_SHORT has status "Finish". A null id throws inside the try and
     * yields false.
     */
    public static boolean isDownloaded(String contentsId) {
    	try {
	    	if (mInstance.mDownloadList != null) {
	    		for (String id: mInstance.mDownloadList) {
	    			if (contentsId.equals(id)) {
	    				return true;
	    			}
	    		}
	    		return false;
	    	} else {
		    	for (Map.Entry<String, String> entry: Const.QUALITY_SHORT.entrySet()) {
		    		if (isDownloaded(contentsId, entry.getValue())) {
		    			return true;
		    		}
		    	}
		    	return false;
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    public static boolean isDownloaded(String contentsId, String quality) {
    	try {
    		Map<String, Object> taskDic = readDownloadDataFile(contentsId, quality);
    		// A missing QueueStatus makes the cast-and-equals throw, which is caught and reported
    		// as false.
    		return taskDic != null && ((String) taskDic.get("QueueStatus")).equals("Finish");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    public static boolean existsDownloadContents(String contentsId) {
    	try {
	    	for (Map.Entry<String, String> entry: Const.QUALITY_SHORT.entrySet()) {
	    		if (existsDownloadContents(contentsId, entry.getValue())) {
	    			return true;
	    		}
	    	}
	    	return false;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    /**
     * Unlike isDownloaded, any non-null QueueStatus counts, so queued or partial downloads also
     * return true.
     */
    public static boolean existsDownloadContents(String contentsId, String quality) {
    	try {
    		Map<String, Object> taskDic = readDownloadDataFile(contentsId, quality);
    		return taskDic != null && taskDic.get("QueueStatus") != null;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    /**
     * In DF mode only the cache is checked, so a downloadfile.xml that was neither cached by init
     * nor written since reports false.
     */
    public static boolean existsDownloadDataFile(String contentsId) {
    	try {
    		String tmpDir = UserInfo.UserRootDir + "/contents/" + contentsId;
    		if (AppConf.UseDF) {
    			return mInstance.mConfigDFMap.containsKey(getRelativePath(tmpDir + "/" + "downloadfile.xml"));
    		} else {
    			return exists(tmpDir + "/" + "downloadfile.xml");
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    /**
     * Appends only once the list has been built, and does not check for duplicates.
     */
    public static void setDownloadList(String contentsId) {
    	if (mInstance.mDownloadList != null) {
    		mInstance.mDownloadList.add(contentsId);
    	}
    }
    /**
     * Builds the list once from the numeric directories under contents and then returns the same
     * cached list. An id is added once per finished quality, so it can appear more than once.
     * Having no directories returns null and leaves the list unbuilt, so the next call scans
     * again.
     */
    public static ArrayList<String> getDownloadList() {
    	try {
	    	if (mInstance.mDownloadList != null) {
	    		return mInstance.mDownloadList;
	    	}
	    	ArrayList<String> list = new ArrayList<String>();
	    	String dir = UserInfo.UserRootDir + "/contents";
	    	String[] files = getListDirs(dir);
	    	if (files == null || files.length == 0) {
	    		return null;
	    	}
	    	for (String id: files) {
	    		if (Util.isNum(id)) {
	    			for (Map.Entry<String, String> entry: Const.QUALITY_SHORT.entrySet()) {
	    				Map<String, Object> taskDic = readDownloadDataFile(id, entry.getValue());
	    				if (taskDic != null && "Finish".equals(taskDic.get("QueueStatus"))) {
	    					list.add(id);
	    				}
	    			}
	    		}
	    	}
	    	mInstance.mDownloadList = list;
	    	return list;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    /**
     * synchronized static locks the class, so typed reads and writes of one record never overlap.
     * readXmlFile and writeXmlFile themselves take no lock.
     */
    public synchronized static Map<String, Object> readValidKeiyakuPPVDataFile() {
    	try {
    		String contentsdir = UserInfo.UserRootDir;
    		if (!exists(contentsdir + "/validkeiyaku-ppv.xml")) {
    			return null;
    		}
    		Map<String, Object> keiyaku = readXmlFile(contentsdir, "validkeiyaku-ppv.xml");
    		// The decoded map is keyed by root element, so the record lives one level down under
    		// its element name.
    		return (Map<String, Object>) keiyaku.get("ArrayOfValidKeiyakuData");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    public synchronized static void writeValidKeiyakuPPVDataFile(Map<String, Object> validKeiyaku) {
		String contentsdir = UserInfo.UserRootDir;
		writeXmlFile(contentsdir, "validkeiyaku-ppv.xml", validKeiyaku, "ArrayOfValidKeiyakuData");
    }
    public synchronized static Map<String, Object> readValidKeiyakuMonthlyDataFile() {
    	try {
    		String contentsdir = UserInfo.UserRootDir;
    		if (!exists(contentsdir + "/validkeiyaku-monthly.xml")) {
    			return null;
    		}
    		Map<String, Object> keiyaku = readXmlFile(contentsdir, "validkeiyaku-monthly.xml");
    		return (Map<String, Object>) keiyaku.get("ArrayOfMonthlyInfoData");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    public synchronized static void writeValidKeiyakuMonthlyDataFile(Map<String, Object> validKeiyaku) {
		String contentsdir = UserInfo.UserRootDir;
		writeXmlFile(contentsdir, "validkeiyaku-monthly.xml", validKeiyaku, "ArrayOfMonthlyInfoData");
    }
    public synchronized static Map<String, Object> readContentsDataFile(String contentsId) {
    	try {
    		String contentsdir = UserInfo.UserRootDir + "/contents/" + contentsId;
    		if (!exists(contentsdir + "/contentsdata.xml")) {
    			return null;
    		}
    		Map<String, Object> contents = readXmlFile(contentsdir, "contentsdata.xml");
    		return (Map<String, Object>) contents.get("ContentsData");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    public synchronized static void writeContentsDataFile(String contentsId, Map<String, Object> contents) {
		String contentsdir = UserInfo.UserRootDir + "/contents/" + contentsId;
		writeXmlFile(contentsdir, "contentsdata.xml", contents, "ContentsData");
    }
    public synchronized static Map<String, Object> readKeiyakuDataFile(String contentsId) {
    	try {
    		String contentsdir = UserInfo.UserRootDir + "/contents/" + contentsId;
    		if (!exists(contentsdir + "/keiyakudata.xml")) {
    			return null;
    		}
			Map<String, Object> keiyaku = readXmlFile(contentsdir, "keiyakudata.xml");
			return (Map<String, Object>) keiyaku.get("DownloadKeiyakuData");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    public synchronized static void writeKeiyakuDataFile(String contentsId, Map<String, Object> keiyaku) {
    	String contentsdir = UserInfo.UserRootDir + "/contents/" + contentsId;
    	writeXmlFile(contentsdir, "keiyakudata.xml", keiyaku, "DownloadKeiyakuData");
    }
    /**
     * Returns the queue item whose Quality equals the argument; if several match, the last one
     * wins. A null quality, a missing file or a decode failure returns null.
     */
    public synchronized static Map<String, Object> readDownloadDataFile(String contentsId, String quality) {
    	try {
    		if (quality == null) {
    			return null;
    		}
    		
			String contentsdir = UserInfo.UserRootDir + "/contents/" + contentsId;
			if (!exists(contentsdir + "/downloadfile.xml")) {
				return null;
			}
			Map<String, Object> download = readXmlFile(contentsdir, "downloadfile.xml");
			download = (Map<String, Object>) download.get("ArrayOfDownloadQueueItem");
			Map<String, Object> downloadData = null;
			if (download != null && download.containsKey("DownloadQueueItem")) {
				// Assumes the decoder produced a list for DownloadQueueItem. Any other shape
				// throws, which is caught and returned as null.
				for (Map<String, Object> itm: (ArrayList<Map<String, Object>>) download.get("DownloadQueueItem")) {
					if (quality.equals(itm.get("Quality"))) {
						downloadData = itm;
					}
				}
			}
			
			return downloadData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    /**
     * Rewrites the queue with the new item first, followed by every existing item of another
     * quality. A null downloadData therefore removes that quality. For example, with HD and SD
     * stored, writing SD as null leaves [HD]; with only SD stored, the queue is empty and the file
     * is deleted, not rewritten. Not wrapped in try, so decode errors propagate.
     */
    public synchronized static void writeDownloadDataFile(String contentsId, String quality, Map<String, Object> downloadData) {
    	Map<String, Object> download = new HashMap<>();
    	ArrayList<Object> downloadQueue = new ArrayList<>();
    	if (downloadData != null) {
    		downloadQueue.add(downloadData);
    	}

		String contentsdir = UserInfo.UserRootDir + "/contents/" + contentsId;
		String downloadFile = contentsdir + "/downloadfile.xml";
		if (exists(downloadFile)) {
			Map<String, Object> data = readXmlFile(contentsdir, "downloadfile.xml");
			ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) ((Map<String, Object>) data
					.get("ArrayOfDownloadQueueItem")).get("DownloadQueueItem");
			for (Map<String, Object> item : items) {
				if (!quality.equals(item.get("Quality"))) {
					downloadQueue.add(item);
				}
			}
			// delete also drops the cache entry, so a later write creates a new document.
			if (downloadQueue.size() == 0) {
				delete(downloadFile);
			}
		}
		
		if (downloadQueue.size() > 0) {
			download.put("DownloadQueueItem", downloadQueue);
			writeXmlFile(contentsdir, "downloadfile.xml", download, "ArrayOfDownloadQueueItem");
		}
    }
    public synchronized static Map<String, Object> readPreviewDataFile(String contentsId) {
    	try {
    		String previewdir = UserInfo.UserRootDir + "/contents/" + contentsId + "/preview";
    		if (!exists(previewdir + "/summary.xml")) {
    			return null;
    		}
    		Map<String, Object> preview = readXmlFile(previewdir, "summary.xml");
    		return (Map<String, Object>) preview.get("MoviePlayerPreviewSummary");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    public synchronized static void writePreviewDataFile(String contentsId, Map<String, Object> preview) {
    	String previewdir = UserInfo.UserRootDir + "/contents/" + contentsId + "/preview";
		writeXmlFile(previewdir, "summary.xml", preview, "MoviePlayerPreviewSummary");
    }
    
    /**
     * Same create-then-cache flow as writeObjectFile, but it writes the XmlEncoder text under
     * rootItem, encoded with the platform default charset. Outside DF mode the file is
     * overwritten, not appended.
     */
    public static void writeXmlFile(String dirPath, String fileName, Map<String, Object> data, String rootItem) {
		try {
			OutputStream out = null;
			String path = dirPath + "/" + fileName;
			if (AppConf.UseDF) {
				String dirPath2 = getRelativePath(path);
				boolean isMounted = mInstance.mConfigDFMap.containsKey(dirPath2);
				DocumentFile config = isMounted ? mInstance.mConfigDFMap.get(dirPath2) : null;
				if (config == null || !config.exists()) {
					mkdirs(dirPath);
					if (exists(dirPath)) {
						DocumentFile df = getDF(dirPath);
						config = df.createFile("", fileName);
						mInstance.mConfigDFMap.put(dirPath2, config);
					}
				}
				if (config != null && config.exists()) {
					out = mInstance.mContext.getContentResolver().openOutputStream(config.getUri(), "wt");
				}
			} else {
				out = getOutputStream(path);
			}
			if (out != null) {
				out.write(XmlEncoder.createXmlString(data, rootItem).getBytes());
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the decoded map, or an empty map when no stream could be opened, so callers' get
	 * returns null rather than throwing. I/O or decode failures leave the result null.
	 */
	public static Map<String, Object> readXmlFile(String dirPath, String fileName) {
		Map<String, Object> result = null;
		try {
			InputStream in = null;
			String path = dirPath + "/" + fileName;
			String dirPath2 = getRelativePath(path);
			if (AppConf.UseDF && mInstance.mConfigDFMap.containsKey(dirPath2)) {
				DocumentFile config = mInstance.mConfigDFMap.get(dirPath2);
				if (config != null && config.exists()) {
					in = mInstance.mContext.getContentResolver().openInputStream(config.getUri());
				}
			} else {
				in = getInputStream(path);
			}
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder builder = new StringBuilder();
				String line = null;
				// readLine drops line terminators, so the text is handed to the decoder with all
				// lines joined.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				result = XmlDecoder.createXmlMap(builder.toString());
				reader.close();
			} else {
				result = new HashMap<>();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static BufferedInputStream getBufferedInputStream(String path) {
		InputStream in = getInputStream(path);
		BufferedInputStream bin = null;
		if (in != null) {
			bin = new BufferedInputStream(in);
		}
		return bin;
	}
	public static BufferedOutputStream getBufferedOutputStream(String path) {
		OutputStream out = getOutputStream(path);
		BufferedOutputStream bout = null;
		if (out != null) {
			bout = new BufferedOutputStream(out);
		}
		return bout;
	}
	
	public static InputStream getInputStream(String path) {
		return getInputStream(path, AppConf.UseDF, AppConf.SDCardURI);
	}
	/**
	 * The DF branch resolves the relative path against the root DocumentFile, building the root if
	 * needed.
	 */
	public static InputStream getInputStream(String path, boolean isDF, Uri sdCardURI) {
		return isDF ? FileUtil.getInputStreamDF(getRelativePath(path), getRootDF(isDF, sdCardURI)) : FileUtil.getInputStream(path);
	}

	public static OutputStream getOutputStream(String path) {
		return getOutputStream(path, false);
	}
	/**
	 * append false overwrites existing content.
	 */
	public static OutputStream getOutputStream(String path, boolean append) {
		return getOutputStream(path, append, AppConf.UseDF, AppConf.SDCardURI);
	}
	public static OutputStream getOutputStream(String path, boolean append, boolean isDF, Uri sdCardURI) {
		return isDF ? FileUtil.getOutputStreamDF(getRelativePath(path), getRootDF(isDF, sdCardURI), append) : FileUtil.getOutputStream(path, append);
	}
	
	public static String[] getListDirs(String path) {
		return FileUtil.getListDirs(path);
	}
	
	/**
	 * Returns false when the path already exists, so false does not by itself mean creation
	 * failed.
	 */
	public static boolean mkdirs(String path) {
		boolean success = false;
		if (exists(path)) {
			return success;
		}

		if (AppConf.UseDF) {
			DocumentFile root = getRootDF();
			if (root.exists()) {
				DocumentFile dir = FileUtil.mkdirsDF(getRelativePath(path), root);
				success = dir != null;
			}
		} else {
			success = new File(path).mkdirs();
		}

		return success;
	}

	/**
	 * Recursive byte total of all files below f, plus f's own length. A missing path gives 0.
	 */
	public static long getSize(File f) {
		if (f.exists()) {
			long size = 0;
			File flist[] = f.listFiles();
			if (flist != null) {
				for (int i = 0; i < flist.length; i++) {
					if (flist[i].isDirectory()) {
						size = size + getSize(flist[i]);
					} else {
						size = size + flist[i].length();
					}
				}
			}
			size = size + f.length();
			return size;
		} else {
			return 0;
		}
	}

	/**
	 * Checks through java.io.File in both modes.
	 */
	public static boolean exists(String path) {
		File file = new File(path);
		return file.exists();
	}

	public static void delete(String path) {
		delete(path, AppConf.UseDF, AppConf.SDCardURI);
	}
	/**
	 * In DF mode the cache entry for the path is dropped as well, so readers stop using the
	 * deleted document.
	 */
	public static void delete(String path, boolean isDF, Uri sdCardURI) {
		if (isDF) {
			String relativePath = getRelativePath(path);
			FileUtil.deleteDF(relativePath, getRootDF(isDF, sdCardURI));
			if (mInstance.mConfigDFMap.containsKey(relativePath)) {
				mInstance.mConfigDFMap.remove(relativePath);
			}
		} else {
			FileUtil.deleteFile(path);
		}
	}
	
	public static void deleteAll(String path) {
		deleteAll(path, AppConf.UseDF, AppConf.SDCardURI);
    }
	/**
	 * The incomplete-marker timestamp is read before deleting and handed to the FileUtil delete.
	 * In DF mode, every cache key under relativePath + "/" is then dropped.
	 */
	public static void deleteAll(String path, boolean isDF, Uri sdCardURI) {
		String timestamp = null;
		timestamp = getIncompTimestamp(path, isDF, sdCardURI);
		if (isDF) {
			String relativePath = getRelativePath(path);
			FileUtil.deleteAllDF(relativePath, getRootDF(isDF, sdCardURI), timestamp);
			// Iterates a clone so that removing keys does not invalidate the loop over the live
			// map.
			HashMap<String, DocumentFile> _configDFMap = (HashMap<String, DocumentFile>) mInstance.mConfigDFMap.clone();
			for (String cfPath: _configDFMap.keySet()) {
				if (cfPath.startsWith(relativePath + "/")) {
					if (mInstance.mConfigDFMap.containsKey(cfPath)) {
						mInstance.mConfigDFMap.remove(cfPath);
					}
				}
			}
		} else {
			FileUtil.deleteAll(path, timestamp);
		}
    }
	/**
	 * Reads the first line of <path>/<UserId>/incomplete. A missing file or an empty first line
	 * gives null.
	 */
	public static String getIncompTimestamp(String path, boolean isDF, Uri sdCardURI) {
		String timestamp = null;
		InputStream in;
		BufferedReader r;
		String line;
        try {
            in = getInputStream(path + "/" + UserInfo.UserId + "/" + "incomplete", isDF, sdCardURI);
            if (in != null) {
            	r = new BufferedReader(new InputStreamReader(in));
            	if ((line = r.readLine()) != null && !line.isEmpty()) {
            		timestamp = line;
            	}
            	in.close();
        	}
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return timestamp;
	}
	
	public static void setDelCnt(long timestamp) {
		FileUtil.setDelCnt(timestamp);
	}
	public static void clearDelCnt(long timestamp) {
		FileUtil.clearDelCnt(timestamp);
	}
	public static int getDelCnt(long timestamp) {
		return FileUtil.getDelCnt(timestamp);
	}
	
	/**
	 * Any file already named name in the same directory is deleted first, so the rename replaces
	 * it.
	 */
	public static boolean rename(String path, String name) {
        boolean result = false;
        File f = new File(path);
        if (exists(f.getParent() + "/" + name)) {
        	delete(f.getParent() + "/" + name);
        }
        if (AppConf.UseDF) {
        	DocumentFile df = getDF(path);
        	if (df != null) {
        		result = df.renameTo(name);
        	}
        } else {
            if (f.exists()) {
            	result = f.renameTo(new File(FileUtil.getDirFromPath(path), name));
            }
        }
        return result;
	}
	
	public static long getLength(String path) {
		long length = 0;
		File f = new File(path);
		if (f.exists()) {
			length = f.length();
		}
		return length;
	}
	
	/**
	 * Maps display name to document for the plain files directly in dirPath; subdirectories are
	 * skipped.
	 */
	public static Map<String, DocumentFile> getListFilesDF(String dirPath) {
		Map<String, DocumentFile> map = new HashMap<String, DocumentFile>();
		DocumentFile root = getDF(dirPath);
		if (root.isDirectory()) {
			for (DocumentFile item: root.listFiles()) {
				if (item.isFile()) {
					map.put(item.getName(), item);
				}
			}
		}
		return map;
	}

	public static DocumentFile getDF(String path) {
		return FileUtil.getDF(getRelativePath(path), getRootDF());
	}
    public static DocumentFile getRootDF() {
    	return getRootDF(AppConf.UseDF, AppConf.SDCardURI);
    }
	/**
	 * Builds the root from the tree URI on first use and then keeps it. If the root has stopped
	 * existing in DF mode and storage is neither undetermined nor flagged unmounted, the config is
	 * reloaded. During a transfer it instead flags unmounted and shows a non-cancelable dialog
	 * that finishes the activity and exits. The root is returned even when it does not exist.
	 */
	public static DocumentFile getRootDF(boolean isDF, Uri sdCardURI) {
		if (mInstance.mRootDF == null) {
			if (isDF) {
				mInstance.mRootDF = DocumentFile.fromTreeUri(mInstance.mContext, sdCardURI);
			}
		}
		if (AppConf.UseDF && !mInstance.mRootDF.exists() && !AppConf.UndeterminedStorage && !AppConf.UnmountSrcSD) {
			if (!AppConf.UnderTransfer) {
				AppConf.loadAppConf(Parent);
			} else {
				// Setting the flag first keeps the condition above false afterwards, so the dialog
				// is shown only once.
				AppConf.UnmountSrcSD = true;

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							FileController.Parent.finish();
							System.exit(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(Parent);
				builder.setMessage(Parent.getString(R.string.Settings_DownloadStorageUnmounted) +
						"\n" + Parent.getString(R.string.General_ApplicationFinished));
				builder.setPositiveButton(Parent.getString(R.string.General_DialogOK), listener);
		        AlertDialog alertDialog =  builder.create();
		        alertDialog.setCancelable(false);
		        alertDialog.show();
			}
		}
		return mInstance.mRootDF;
	}

	/**
	 * Cuts an absolute path down to the part starting at the "/apexmovie<digits>" segment,
	 * trimming slashes at both ends. For example, "/x/apexmovie2/user/contents/5/" gives
	 * "/apexmovie2/user/contents/5".
	 */
	public static String getRelativePath(String path) {
		String relativePath = path;
		Pattern regex = Pattern.compile("/apexmovie(\\d+)", Pattern.CASE_INSENSITIVE);
		Matcher match = regex.matcher(path);
		// The digits are matched without regard to case, but the split below is case-sensitive. An
		// upper-case segment therefore fails to split and collapses to the bare root.
		String rootpath = "/apexmovie" + (match.find() ? match.group(1) : "");
		// split drops trailing empty strings, so a path that ends at the root segment yields
		// length 1 and maps to the root itself. Only the part after the first occurrence is kept.
		if (path.split(rootpath).length > 1) {
			relativePath = path.split(rootpath)[1];
		} else {
			relativePath = "";
		}
		if (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}
		if (relativePath.endsWith("/")) {
			relativePath = relativePath.substring(0, relativePath.length() - 1);
		}
		if (!relativePath.isEmpty()) {
			relativePath = rootpath + "/" + relativePath;
		} else {
			relativePath = rootpath;
		}
		return relativePath;
	}
}
