/*
 * Static helpers for two kinds of storage: plain java.io paths, and DocumentFile trees addressed
 * by slash-separated paths relative to a root. A singleton keeps the Context given to init, and
 * the DocumentFile stream methods use its ContentResolver, so init must run before them. getDF
 * walks a relative path one segment at a time with findFile, and the DocumentFile stream, listing
 * and delete methods build on that walk; existsDF and mkdirsDF repeat it, mkdirsDF creating
 * missing folders as it goes. Deletes first rename the target with a millisecond suffix, and the
 * recursive deletes add to a per-thread counter that callers open with setDelCnt, read with
 * getDelCnt and close with clearDelCnt. Failures are mostly printed and turned into null, false or
 * no effect.
 */
package jp.cyteren.Lib;

import android.content.Context;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
* @brief ファイル操作に関するクラス
*/
public class FileUtil {
  final static String TAG = "FileUtil";

  /**
   * Null until init runs; every ContentResolver call below goes through it.
   */
  private Context mContext = null;
  private static FileUtil mInstance = new FileUtil();
  /**
   * Keyed by thread id; a thread's deletions are counted only while it has an entry here.
   */
  private static HashMap<Long, Integer> mDelCntList = new HashMap<Long, Integer>();

  // プライベートコンストラクタ
  private FileUtil() {
    Log.d(TAG, "[FileUtil] Constructor");
  }

  /**
   * Sets the context on the shared instance; a later call replaces it.
   */
  public static void init(Context context) {
    mInstance.mContext = context;
  }

  /**
  * @brief オブジェクトファイルを読み込む
  * @param path 読み込むファイルパス
  * @return 読み込んだオブジェクト
  */
  public static Object readObjectFile(String path) {
    Object obj = null;

    try {
      File file = new File(path);
      // A missing file gives null with no stack trace, just as a read or class failure does.
      if(file.exists()) {
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)));
        obj = ois.readObject();
        ois.close();
      }
    } catch(FileNotFoundException e) {
      e.printStackTrace();
    } catch(IOException e) {
      e.printStackTrace();
    } catch(ClassNotFoundException e) {
      e.printStackTrace();
    }

    return obj;
  }

  /**
  * @brief データをオブジェクトファイルに書き込む
  * @param path 書き込むファイルパス
  * @param obj 書き込むデータ
  */
  public static void writeObjectFile(String path, Object obj) {
    // For "a/b.dat" the folder is "a"; for a name with no slash it is null and the empty-path
    // fallback below is used.
    String folder = getDirFromPath(path);

    try {
      // フォルダを作成
      File mkdir = new File(folder != null ? folder : "");
      mkdir.mkdirs();

      ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
      oos.writeObject(obj);
      oos.reset();
      oos.close();
    } catch(FileNotFoundException e) {
      e.printStackTrace();
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  /**
  * @brief 指定したパスから読み込み用のストリームを開く
  * @param path ファイルパス
  * @return InputStream
  */
  public static InputStream getInputStream(String path) {
    InputStream ins = null;
    try {
      File file = new File(path);
      // A missing file returns null instead of throwing.
      if(file.exists()) {
        ins = new FileInputStream(path);
      }
    } catch(FileNotFoundException e) {
      e.printStackTrace();
    }

    return ins;
  }

  /**
  * @brief 指定したDocumentFileから読み込み用のストリームを開く
  * @param path オブジェクトパス（rootDFから見た相対パス）
  * @param rootDF DocumentFileのルートオブジェクト
  * @return InputStream
  */
  public static InputStream getInputStreamDF(String path, DocumentFile rootDF) {
    // Null when rootDF is null or any segment is missing, and then no stream is opened.
    DocumentFile df = getDF(path, rootDF);
    InputStream ins = null;
    if(df != null) {
      try {
        ins = mInstance.mContext.getContentResolver().openInputStream(df.getUri());
      } catch(FileNotFoundException e) {
        e.printStackTrace();
      }
    }
    return ins;
  }

  /**
  * @brief 指定したパスから書き込み用のストリームを開く
  * @param path ファイルパス
  * @param append 追加書き込みか上書きか
  * @return OutputStream
  */
  public static OutputStream getOutputStream(String path, boolean append) {
    String folder = getDirFromPath(path);

    OutputStream ops = null;

    try {
      // フォルダを作成
      File mkdir = new File(folder != null ? folder : "");
      mkdir.mkdirs();

      ops = new FileOutputStream(path, append);
    } catch(FileNotFoundException e) {
      e.printStackTrace();
    }

    return ops;
  }

  /**
  * @brief 指定したDocumentFileから書き込み用のストリームを開く
  * @param filename ファイルパス（dfから見た相対パス）
  * @param df DocumentFileのルートオブジェクト
  * @param append 追加書き込みか上書きか
  * @return OutputStream
  */
  public static OutputStream getOutputStreamDF(String filename, DocumentFile df, boolean append) {
    // An existing document is reused; only when the lookup fails are the folders and then the file
    // created.
    DocumentFile df_trg = getDF(filename, df);
    if(df_trg == null) {
      String dir = getDirFromPath(filename);
      String filename2 = getFilenameFromUrl(filename);
      // For "logs/x.txt" the folder "logs" is made and "x.txt" created in it; for a bare name
      // mkdirsDF gets "" and returns the root unchanged.
      df_trg = mkdirsDF(dir != null ? dir : "", df).createFile("", filename2);
    }

    return getOutputStreamDF(df_trg, append);
  }
  public static OutputStream getOutputStreamDF(DocumentFile df, boolean append) {
    OutputStream os = null;

    try {
      // "wt" truncates the document ("w" alone need not); "wa" appends to it.
      String mode = "w";

      if(append) {
        mode += "a";
      } else {
        mode += "t";
      }

      // Uses the context from init, so it must have run first.
      os = mInstance.mContext.getContentResolver().openOutputStream(df.getUri(), mode);
    } catch(FileNotFoundException e) {
      e.printStackTrace();
    }

    return os;
  }

  /**
  * @brief 指定したパスのディレクトリ一覧を取得する
  * @param path ファイルパス
  * @return ListDir
  */
  public static String[] getListDirs(String path) {

    // Null when the path does not exist; an existing folder with no subfolders gives an empty
    // array.
    String[] list = null;

    File file = new File(path);
    if(file.exists()) {
      // ディレクトリ一覧取得
      ArrayList<String> dirList = new ArrayList<String>();
      File[] files = file.listFiles();

      for(File fLoop : files) {
        if(fLoop.isDirectory()) {
          // Only bare names are kept, not full paths, and plain files are skipped.
          dirList.add(fLoop.getName());
        }
      }

      list = dirList.toArray(new String[0]);
    }
    return list;
  }

  /**
  * @brief 指定したDocumentFileのディレクトリ一覧を取得する
  * @param path ファイルパス
  * @param rootDF DocumentFileのルートオブジェクト
  * @return ListDir
  */
  public static String[] getListDirsDF(String path, DocumentFile rootDF) {

    String[] list = null;

    // An empty path resolves to rootDF itself, whose subfolders are then listed.
    DocumentFile df = getDF(path, rootDF);
    if(df != null) {
      // ディレクトリ一覧取得
      ArrayList<String> dirList = new ArrayList<String>();
      DocumentFile[] dfs = df.listFiles();

      for(DocumentFile dfLoop : dfs) {
        if(dfLoop.isDirectory()) {
          dirList.add(dfLoop.getName());
        }
      }

      list = dirList.toArray(new String[0]);
    }
    return list;
  }

  /**
  * @brief 指定したディレクトリを作成する(DocumentFile用)
  * @param path ディレクトリパス
  * @return 作成したディレクトリのDocumentFileオブジェクト
  */
  synchronized public static DocumentFile mkdirsDF(String path, DocumentFile rootDF) {
    // The method is synchronized on the class, so concurrent calls run one at a time and no two
    // can interleave the find-then-create on the same folder.
    if(rootDF == null) {
      return null;
    }

    // Empty segments from leading, trailing or doubled slashes are skipped, so "/a//b/" walks a
    // then b.
    String[] split = path.split("/");

    for(String strLoop : split) {
      if(!strLoop.isEmpty()) {
        DocumentFile dfLoop = rootDF.findFile(strLoop);
        // An entry with the same name that is not a directory is not reused; a new directory is
        // requested instead.
        if(dfLoop == null || !dfLoop.isDirectory()) {
          dfLoop = rootDF.createDirectory(strLoop);
        }

        rootDF = dfLoop;
      }
    }

    // An empty path returns rootDF itself.
    return rootDF;
  }

  /**
  * @brief 指定したDocumentFileオブジェクトを取得する
  * @param path オブジェクトパス（rootDFから見た相対パス）
  * @param rootDF DocumentFileのルートオブジェクト
  * @return 取得したDocumentFileオブジェクト
  */
  public static DocumentFile getDF(String path, DocumentFile rootDF) {
    if(rootDF == null) {
      return null;
    }

    // Same segment walk as mkdirsDF, but the first missing segment returns null and nothing is
    // created.
    String[] split = path.split("/");

    for(String strLoop : split) {
      if(!strLoop.isEmpty()) {
        DocumentFile dfLoop = rootDF.findFile(strLoop);
        if(dfLoop == null) {
          return null;
        }

        rootDF = dfLoop;
      }
    }

    return rootDF;
  }

  /**
  * @brief 指定したパスが存在するかチェックする
  * @param path オブジェクトパス（rootDFから見た相対パス）
  * @param rootDF DocumentFileのルートオブジェクト
  * @return true:存在する
  */
  public static boolean existsDF(String path, DocumentFile rootDF) {
    if(rootDF == null) {
      return false;
    }

    String[] split = path.split("/");

    // Turns true only once a segment is found, so an empty or all-slash path gives false, while
    // getDF would return the root.
    boolean exists = false;
    for(String strLoop : split) {
      if(!strLoop.isEmpty()) {
        DocumentFile dfLoop = rootDF.findFile(strLoop);
        if(dfLoop == null) {
          return false;
        }

        exists = true;
        rootDF = dfLoop;
      }
    }

    return exists;
  }

  /**
  * @brief 指定したファイル・フォルダを削除する
  * @param path 対象パス
  */
  public static void deleteFile(String path) {
    File targetFile = new File(path);

    if(targetFile.exists()) {
      // The target is renamed to its path plus the current millisecond count and then deleted
      // under that name. File.delete removes a directory only when it is empty; deleteAll handles
      // trees.
      File renameFile = new File(path + System.currentTimeMillis());
      targetFile.renameTo(renameFile);
      renameFile.delete();
    }
  }

  /**
  * @brief 指定したDocumentFileのファイル・フォルダを削除する
  * @param path 対象パス（rootDFから見た相対パス）
  * @param rootDF DocumentFileのルートオブジェクト
  */
  public static void deleteDF(String path, DocumentFile rootDF) {
    if(rootDF == null) {
      return;
    }

    // The same rename-then-delete as deleteFile, done through the document provider.
    DocumentFile df = getDF(path, rootDF);
    if(df != null) {
      df.renameTo(df.getName() + System.currentTimeMillis());
      df.delete();
    }
  }

  /**
  * @brief 指定したファイル・フォルダを全削除する
  * @param path 対象パス
  */
  public static void deleteAll(String path) {
    // A null addName makes the special folder below take a millisecond suffix.
    deleteAll(path, null);
  }
  public static void deleteAll(String path, String addName) {
    File targetFile = new File(path);
    if(!targetFile.exists()) {
      return;
    }

    if(targetFile.isFile()) {
      File renameFile = new File(targetFile.getPath() + System.currentTimeMillis());
      targetFile.renameTo(renameFile);
      renameFile.delete();

      // Only files are counted, and only for threads given an entry by setDelCnt.
      long tid = Thread.currentThread().getId();
      if(mDelCntList.containsKey(tid)) {
        mDelCntList.put(tid, mDelCntList.get(tid) + 1);
      }
    } else if(targetFile.isDirectory()) {
      String rootPath = "/apexmovie";
      // split drops trailing empty strings, so "a/b/" gives "b" as the last segment.
      String splitLast = path.split("/")[path.split("/").length - 1];

      // When the last segment equals rootPath without its slash, the folder is first renamed with
      // addName or the current milliseconds, and its contents are then walked under the new name.
      if(splitLast.equals(rootPath.replace("/", ""))) {
        File renameFile = new File(targetFile.getPath() + (addName != null ? addName : Long.valueOf(System.currentTimeMillis())));
        targetFile.renameTo(renameFile);

        targetFile = renameFile;
      }

      File[] files = targetFile.listFiles();

      for(int i = 0; i < files.length; i++) {
        // Children get the same addName, so a nested folder with that name is renamed the same
        // way.
        deleteAll(files[i].getPath(), addName);
      }

      // Runs after the children are gone, so the now-empty folder can be deleted; a folder renamed
      // above takes a second suffix here.
      File renameFile = new File(targetFile.getPath() + System.currentTimeMillis());
      targetFile.renameTo(renameFile);

      renameFile.delete();
    }
  }

  /**
  * @brief 指定したDocumentFileのファイル・フォルダを全削除する
  * @param path 対象パス（rootDFから見た相対パス）
  * @param rootDF DocumentFileのルートオブジェクト
  */
  public static void deleteAllDF(String path, DocumentFile rootDF) {
    deleteAllDF(path, rootDF, null);
  }
  public static void deleteAllDF(String path, DocumentFile rootDF, String addName) {
    if(rootDF == null) {
      return;
    }

    // A null or empty path means rootDF itself is the target; otherwise getDF resolves it and the
    // call recurses with a null path.
    if(path == null || path.isEmpty()) {
      if(rootDF.isDirectory()) {
        String rootPath = "/apexmovie";

        if(rootDF.getName().equals(rootPath.replace("/", ""))) {
          rootDF.renameTo(rootDF.getName() + (addName != null ? addName : Long.valueOf(System.currentTimeMillis())));
        }

        DocumentFile[] dfs = rootDF.listFiles();

        for(DocumentFile dfLoop : dfs) {
          deleteAllDF(null, dfLoop, addName);
        }
      } else {
        // Files alone add to the count, as in deleteAll.
        long tid = Thread.currentThread().getId();
        if(mDelCntList.containsKey(tid)) {
          mDelCntList.put(tid, mDelCntList.get(tid) + 1);
        }
      }

      // Every node, file or folder, is renamed and deleted after its children.
      rootDF.renameTo(rootDF.getName() + System.currentTimeMillis());
      rootDF.delete();
    } else {
      DocumentFile targetDF = getDF(path, rootDF);
      if(targetDF != null) {
        deleteAllDF(null, targetDF, addName);
      }
    }
  }

  /**
  * @brief 削除数カウントに初期値0をセットする
  * @param tid スレッドID
  */
  public static void setDelCnt(long tid) {
    // Starts or restarts the count at zero, overwriting any count already held.
    mDelCntList.put(tid, 0);
  }

  /**
  * @brief 指定したスレッドの削除数カウントをクリアする
  * @param tid スレッドID
  */
  public static void clearDelCnt(long tid) {
    mDelCntList.remove(tid);
  }

  /**
  * @brief 指定したスレッドの削除数カウントを取得する
  * @param tid スレッドID
  * @return カウント
  */
  public static int getDelCnt(long tid) {
    // Returns 0 both for a thread with no entry and for one that has deleted nothing.
    int ret = 0;

    if(mDelCntList.containsKey(tid)) {
      ret = mDelCntList.get(tid);
    }

    return ret;
  }

  /**
  * @brief 文字列のパスから親ディレクトリのパスを取得
  * @param path ファイルのパス
  * @return 親ディレクトリのパス
  */
  public static String getDirFromPath(String path) {
    String ret = null;

    // "a/b/c.txt" gives "a/b", "/c.txt" gives "", and "c.txt" gives null, which callers replace
    // with "".
    int pos = path.lastIndexOf("/");
    if(pos != -1) {
      ret = path.substring(0, pos);
    }

    return ret;
  }

  /**
  * @brief 文字列のパスからファイル名を取得
  * @param path ファイルのパス
  * @return ファイル名
  */
  public static String getFilenameFromUrl(String path) {
    String ret = path;

    // "dir/v.mp4?k=1" gives "v.mp4": the text after the last slash, then cut at the first question
    // mark.
    int pos = ret.lastIndexOf("/");
    if(pos != -1) {
      ret = ret.substring(pos + 1);
    }

    pos = ret.indexOf("?");
    if(pos != -1) {
      ret = ret.substring(0, pos);
    }

    return ret;
  }

  /**
  * @brief 指定したパス以下のファイルサイズを取得
  * @param path ファイル/ディレクトリのパス
  * @return ファイルサイズ
  */
  public static long getSizeOfDir(String path) {
    long ret = 0;

    File rootDir = new File(path);
    if(!rootDir.exists()) {
      return 0;
    }

    // Sums file lengths recursively; folders add only what their files hold, and a missing path
    // gives 0.
    if(rootDir.isFile()) {
      ret = rootDir.length();
    } else {
      File[] files = rootDir.listFiles();
      for(File file : files) {
        ret += getSizeOfDir(file.getPath());
      }
    }

    return ret;
  }

  /**
  * @brief リソースを指定パスにコピー
  * @param context コンテクスト
  * @param resource_id リソースID
  * @param path copy先のパス
  */
  public static void copyResouce(Context context, int resource_id, String path) {
    try {
      File outputFile = new File(path);
      InputStream in = context.getResources().openRawResource(resource_id);
      OutputStream out = new FileOutputStream(outputFile);
      // Copies in 1024-byte chunks until read returns -1; an existing file is overwritten, and no
      // parent folder is created.
      byte buffer[] = new byte[1024];
      int length = 0;
      while ((length = in.read(buffer)) != -1){
        out.write(buffer, 0, length);
      }
      in.close();
      out.close();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
