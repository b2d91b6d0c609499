/*
 * Copies a folder tree from a source path to a destination on a worker thread, and can later
 * delete a tree, while exposing progress counters that another thread polls. transfer lists every
 * directory under the source with getDirs, which also counts the files. For each directory it
 * opens input streams in batches of up to 100. It opens outputs either through DocumentFile on
 * external storage or as plain files, skips files whose destination already has the same length,
 * and copies the rest. Cancellation is cooperative through the volatile mCancel flag, and a
 * cancelled copy wipes the destination. Results are reported by posting the registered Runnables
 * on the UI thread, which needs the Context to be an Activity.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.cyteren.Lib.FileUtil;

public class DataTransfer {
	/**
	 * 1 MiB copy buffer; a new one is allocated for each file copied.
	 */
	private static final int BUFFER_SIZE = 1024*1024;

	private Context mContext = null;
	private Runnable mRunCopied = null;
	private Runnable mRunDeleted = null;
	private Runnable mRunCanceled = null;
	private Runnable mRunErrored = null;
	private String mSourcePath = null;
	/**
	 * The volatile fields are written by the worker threads and read through the getters from
	 * whichever thread polls progress.
	 */
	private volatile String mCurrentFileName = "";
	private volatile boolean mCountedFiles = false;
	private volatile int mTotalFileCount = 0;
	private volatile int mCopiedFileCount = 0;
	private volatile long mCopiedDataSize = 0;
	private volatile boolean mDeleteStarted = false;
	private volatile long mDeleteThreadId = 0;

	private volatile boolean mCancel = false;

	public DataTransfer(Context context) {
		mContext = context;
	}

	public void setRunCopied(Runnable run) {
		mRunCopied = run;
	}

	public void setRunDeleted(Runnable run) {
		mRunDeleted = run;
	}

	public void setRunCanceled(Runnable run) {
		mRunCanceled = run;
	}

	public void setRunErrored(Runnable run) {
		mRunErrored = run;
	}


	/**
	 * Only raises the flag; the worker notices it at its next check, so stream closing and cleanup
	 * happen later on that thread.
	 */
	public void setCancel() {
		mCancel = true;
	}

	public boolean isCanceled() {
		return mCancel;
	}

	/**
	 * Returns 0 until getDirs has finished, because mTotalFileCount keeps climbing during the
	 * recursive scan.
	 */
	public int getTotalFileCount() {
		if(! mCountedFiles) {
			return 0;
		}
		return mTotalFileCount;
	}

	public String getCurrentFileName() {
		return mCurrentFileName;
	}

	public int getCopiedFileCount() {
		return mCopiedFileCount;
	}

	public long getCopiedDataSize() {
		return mCopiedDataSize;
	}

	public boolean isDeleteStarted() {
		return mDeleteStarted;
	}

	/**
	 * FileController keeps the deletion count keyed by the delete thread's id; until that thread
	 * records its id, the lookup uses 0.
	 */
	public int getDeletedFileCount() {
		return FileController.getDelCnt(mDeleteThreadId);
	}

	/**
	 * The storage settings are read on the calling thread, so the copy keeps the values current at
	 * call time.
	 */
	public void transfer(final String sourcePath, final String destPath, final AppConf.Storage destStorage) {
		final boolean useDF = AppConf.UseDF;
		final Uri sdcarduri = AppConf.SDCardURI;

		mTotalFileCount = 0;
		mCopiedFileCount = 0;
		mCopiedDataSize = 0;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mSourcePath = sourcePath;
					File sfile = new File(mSourcePath);

					//フォルダをリストアップ

					ArrayList<File> targetList = getDirs(sfile);
					mCountedFiles = true;

					for(File od : targetList) {
						if(mCancel) {
							break;
						}

						// A folder holding only jacket.jpg adds one to the copied count, matching
						// the one file getDirs counted for it, and nothing is copied.
						if(od.listFiles().length == 1 && od.listFiles()[0].getName().equals("jacket.jpg")) {
							//jacket.jpgのみのフォルダ
							//スキップ
							++mCopiedFileCount;
							continue;
						}

						String sdir = od.getPath();

						String displayDir = "";
						// Shown path with the UserRootDir prefix removed; it is empty when sdir is
						// not longer than that prefix.
						if(sdir.length() > UserInfo.UserRootDir.length()) {
							displayDir = sdir.substring(UserInfo.UserRootDir.length());
						}

						// Example: "/x/apexmovie/a/b" splits into "/x" and "/a/b", so ddir is
						// destPath + "/a/b". A path without "/apexmovie", or ending with it, maps
						// to destPath itself.
						String dstDevPath = sdir.split("/apexmovie").length<=1 ? "" : sdir.split(
								"/apexmovie")[1]; //device内での保存フォルダ
						String ddir = destPath + dstDevPath;

						HashMap<String, Long> filesSize = new HashMap<>();

						//フォルダ内のファイル一覧を取得

						ArrayList<ArrayList<String>> fileListList = new ArrayList<>();
						ArrayList<String> fileList = new ArrayList<>();
						for (File oof : od.listFiles()) {
							// Subdirectories are handled as their own entries of targetList, so
							// they are skipped here.
							if (oof.isDirectory() || oof.getName().equals("transfer")) {
								//ディレクトリはとばす
								//転送中ファイルはとばす
								continue;
							}

							// Example: 250 files give batches of 100, 100 and 50. A folder with no
							// files still adds one empty batch, which opens nothing.
							if(fileList.size() >= 100) {
								//すべてのInputStreamを開くのは100ファイルまでとする
								fileListList.add(fileList);
								fileList = new ArrayList<>();
							}

							fileList.add(oof.getName());
							filesSize.put(oof.getName(), oof.length());
						}
						fileListList.add(fileList);

						//====================================================
						//フォルダ内のファイルを一括転送
						for (ArrayList<String> fl : fileListList) {
							// Keyed by name in a HashMap, so files in a batch are copied in hash
							// order, not listing order.
							HashMap<String, InputStream> idf = new HashMap<>();
							if (useDF) {
								DocumentFile sdf = FileController.getDF(sdir);
								for (String s : fl) {
									// The child's URI is the folder's document URI plus an encoded
									// slash and the raw file name.
									idf.put(s, mContext.getContentResolver().openInputStream(Uri.parse(sdf.getUri().toString() + "%2F" + s)));
								}
							} else {
								for (String s : fl) {
									idf.put(s, FileController.getInputStream(sdir + "/" + s));
								}
							}

							if (mCancel) {
								for (InputStream i_is : idf.values()) {
									i_is.close();
								}
								break;
							}

							HashMap<String, OutputStream> odf = new HashMap<>();
							File dtf = new File(ddir);
							// The DocumentFile path is used only for EXT storage on Lollipop or
							// later; every other case writes through java.io.
							if (destStorage == AppConf.Storage.EXT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								DocumentFile dstdf = DocumentFile.fromTreeUri(mContext, sdcarduri);
								if (!dtf.exists()) {
									// Creates the missing folders under the SD card tree from the
									// path relative to the storage root.
									FileUtil.mkdirsDF(FileController.getRelativePath(ddir), dstdf);
								}
								DocumentFile fof = FileUtil.getDF(FileController.getRelativePath(ddir), dstdf);

								//フォルダ内ファイルを取得
								HashMap<String, DocumentFile> ofiles = new HashMap<>();
								// Existing children are mapped by name so each file needs no
								// separate lookup; missing ones are created with an empty MIME
								// type.
								for (DocumentFile of : fof.listFiles()) {
									ofiles.put(of.getName(), of);
								}

								DocumentFile of;
								long filesize;
								for (String s : idf.keySet()) {
									mCurrentFileName = displayDir + "/...";

									if (ofiles.containsKey(s)) {
										of = ofiles.get(s);
									} else {
										of = fof.createFile("", s);
									}

									// Resume rule: an equal length counts as already copied. A
									// newly created file has length 0, so an empty source file is
									// counted without being written.
									filesize = of.length();
									if (filesize == filesSize.get(s)) {
										//すで転送されているファイルをスキップ
										++mCopiedFileCount;
										mCopiedDataSize += filesSize.get(s);
										idf.get(s).close();
										continue;
									}

									// "wt" truncates, so a shorter partial copy from an earlier
									// run is overwritten from the start.
									odf.put(s, mContext.getContentResolver().openOutputStream(of.getUri(), "wt"));
								}
							} else {
								if (!dtf.exists()) {
									dtf.mkdirs();
								}

								File file;
								long filesize;
								for (String s : idf.keySet()) {
									mCurrentFileName = displayDir + "/...";

									file = new File(ddir + "/" + s);
									filesize = file.length();

									if (filesize == filesSize.get(s)) {
										//すで転送されているファイルをスキップ
										++mCopiedFileCount;
										mCopiedDataSize += filesSize.get(s);
										idf.get(s).close();
										continue;
									}

									odf.put(s, new FileOutputStream(ddir + "/" + s));
								}
							}

							// A cancel that arrives while outputs are being opened closes every
							// stream of the batch. The break leaves only the batch loop; the outer
							// loop stops at its own check.
							if (mCancel) {
								for(Map.Entry<String, InputStream> item : idf.entrySet()) {
									InputStream i = item.getValue();
									OutputStream o = odf.get(item.getKey());

									if(i != null) {
										i.close();
									}
									if (o != null) {
										o.close();
									}
								}
								break;
							}

							for(Map.Entry<String, InputStream> item : idf.entrySet()) {
								if (mCancel) {
									break;
								}
								InputStream i = item.getValue();
								mCurrentFileName = displayDir + "/" + item.getKey();
								OutputStream o = odf.get(item.getKey());
								// Skipped files have no output entry, and their inputs were
								// already closed above.
								if (null == o) {
									//転送ずみ
									continue;
								}

								byte[] buffer = new byte[BUFFER_SIZE];
								int read;
								while ((read = i.read(buffer)) != -1) {
									// A cancel mid-file stops writing, but the file is still
									// closed and counted. The partial result is removed when
									// deleteAll runs.
									if (mCancel) {
										break;
									}
									o.write(buffer, 0, read);
									mCopiedDataSize += read;
								}
								i.close();
								o.close();

								++mCopiedFileCount;
							}

							if (mCancel) {
								for(Map.Entry<String, InputStream> item : idf.entrySet()) {
									InputStream i = item.getValue();
									OutputStream o = odf.get(item.getKey());

									if(i != null) {
										i.close();
									}
									if (o != null) {
										o.close();
									}
								}
							}
						}
					}

					//======================================================

					if(mCancel) {
						//キャンセルされた場合は、すべて削除してキャンセル完了とする
						boolean useSDCard = (destStorage == AppConf.Storage.EXT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
						// Removes the whole destPath, including files that already existed there
						// before this run.
						FileController.deleteAll(destPath, useSDCard, sdcarduri);
						((Activity)mContext).runOnUiThread(mRunCanceled);
					} else {
						((Activity) mContext).runOnUiThread(mRunCopied);
					}
				}
				catch (Exception e) {
					// Errors also set mCancel, so isCanceled reports true afterwards. Only the
					// error callback is null-checked.
					mCancel = true;
					if(mRunErrored != null) {
						((Activity)mContext).runOnUiThread(mRunErrored);
					}
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Deletes the source of the last transfer; mSourcePath is set only once that transfer's thread
	 * has started.
	 */
	public void delete() {
		delete(mSourcePath, AppConf.UseDF, AppConf.SDCardURI);
	}

	public void delete(final String targetpath, final boolean useDF, final Uri sdcarduri) {
		mDeleteStarted = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//フォルダ内はすべて削除

					if(targetpath == null) {
						// With no path the thread ends without posting any callback.
						return;
					}

					File tf = new File(targetpath);

					// The scan runs only to fill mTotalFileCount for progress; its directory list
					// is discarded.
					mTotalFileCount = 0;
					mCountedFiles = false;
					getDirs(tf);
					mCountedFiles = true;

					mDeleteThreadId = Thread.currentThread().getId();
					// The id is registered so FileController counts deletions done on this thread,
					// and it is cleared once deleteAll returns.
					FileController.setDelCnt(mDeleteThreadId);
					FileController.deleteAll(targetpath, useDF, sdcarduri);
					FileController.clearDelCnt(mDeleteThreadId);
					((Activity)mContext).runOnUiThread(mRunDeleted);

				}
				catch (Exception e) {
					mCancel = true;
					if(mRunErrored != null) {
						((Activity)mContext).runOnUiThread(mRunErrored);
					}
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns the root and all nested directories in pre-order, adding one to mTotalFileCount for
	 * each regular file. Example: a root with files a and b and a subfolder s holding c gives
	 * [root, s] and adds 3. A missing path gives an empty list.
	 */
	private ArrayList<File> getDirs(File file) {
		//再帰でディレクトリ一覧を取得(フォルダも含める)

		ArrayList<File> retDirs = new ArrayList<>();

		if (!file.exists()) {
			return retDirs;
		}
		retDirs.add(file);

		for (File f : file.listFiles()) {
			if (f.isFile() == false) {
				retDirs.addAll(getDirs(f));
			}
			else {
				++mTotalFileCount;
			}
		}
		return retDirs;
	}
}
