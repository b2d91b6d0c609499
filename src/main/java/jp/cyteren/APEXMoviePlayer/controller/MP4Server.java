/*
 * Serves MP4 files under the contents directory over HTTP to this device or the cast receiver,
 * from one process-wide instance. init stores the Context and local IP and empties the
 * DocumentFile cache; it must run before requests arrive, since the access check and DocumentFile
 * streams rely on it. setDFMap fills that cache in the background, and acceptRequest starts a
 * thread that handles one connection at a time and answers HEAD or GET with a whole file or a byte
 * range. closeServer closes the listening socket, which ends that thread's accept loop.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.content.Context;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.FileUtil;
import jp.cyteren.Lib.Util;

public class MP4Server
{
    static final String TAG = "MP4Server";
    /**
     * Assigned in the constructor from UserInfo.UserRootDir when the eager singleton is built at
     * class load, so it reflects that value at that moment only.
     */
    static String CONTENTSDIR_PATH = "";

    private static MP4Server mInstance = new MP4Server();
    private Context mContext;
    private ServerSocket mServer;
    /**
     * Holds only the connection being served; the accept loop overwrites it for each new client.
     */
    private Socket mSocket;
    /**
     * The numeric address compared with each client's address in acceptRequest.
     */
    private String mLocalIP;

    // Filled by setDFMap's thread, read by the server thread and cleared by closeServer.
    Map<String, DocumentFile> mDFMap = Collections.synchronizedMap(new HashMap<String, DocumentFile>());

    private MP4Server()
    {
        CONTENTSDIR_PATH = UserInfo.UserRootDir + "/contents";
        Log.d(TAG, "[MP4Server] Constructor");
    }

    public static MP4Server getInstance()
    {
        return mInstance;
    }

    public void setLocalIP()
    {
        mLocalIP = Util.getIPAddress();
        if(mLocalIP == null || mLocalIP.isEmpty()){
            mLocalIP = "localhost";
        }
    }

    public void init(Context context)
    {
        mInstance.mContext = context;
        setLocalIP();
        mDFMap.clear();
    }

    /**
     * Caches DocumentFiles for every non-directory file in <contents>/<contentsid>/mp4/ whose name
     * contains qs, keyed by full path. For example, contentsid "123" and file "a.mp4" give the key
     * CONTENTSDIR_PATH + "/123/mp4/a.mp4", the same string acceptRequest builds for "GET
     * /mp4server/123/mp4/a.mp4". Existing keys are not resolved again.
     */
    public void setDFMap(String contentsid, String qs)
    {
        if(!AppConf.UseDF){
            return;
        }
        Thread thread = new Thread(new Runnable()
        {
            public synchronized void run()
            {
                String filename = "";
                String contentsDir = CONTENTSDIR_PATH + "/" + contentsid + "/mp4/";
                File[] files = new File(contentsDir).listFiles();
                // No mp4 folder, no files to cache.
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    if (!file.isDirectory() && file.getName().indexOf(qs) != -1) {
                        filename = contentsDir + file.getName();
                        if(mDFMap.containsKey(filename) == false){
                            mDFMap.put(filename, FileController.getDF(filename));
                        };
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Closing the server socket makes the blocked accept throw, which ends the serving thread;
     * clearing the map makes later GETs resolve DocumentFiles afresh.
     */
    public void closeServer()
    {
        try{
            if(mServer != null){
                mServer.close();
            }
            mDFMap.clear();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Serves one connection at a time on port 10008 until the server socket is closed; a socket or
     * I/O error ends only the request it happens in.
     */
    public void acceptRequest(){
        Thread thread = new Thread(new Runnable(){
            public synchronized void run(){
                try {
                    String request = "";
                    String filepath = "";
                    // The socket is created inside the thread, so a port that is already bound
                    // throws here and the thread ends without serving anything.
                    mServer = new ServerSocket(Integer.parseInt(Const.PORT_MP4SERVER));
                    while(true) {
                        if (mServer.isClosed()) {
                            break;
                        }
                        mSocket = mServer.accept();

                        try{
                            Thread.sleep(100);
                        } catch(InterruptedException e){
                            e.printStackTrace();
                        }

                        InputStream is               = null;
                        BufferedReader br            = null;
                        BufferedInputStream bis      = null;
                        BufferedOutputStream bos     = null;
                        try {
                            is = mSocket.getInputStream();
                            br = new BufferedReader(new InputStreamReader(is));
                            request = "";

                            // The request head is read up to its blank line, however late its
                            // bytes arrive.
                            String line;
                            while((line = br.readLine()) != null && !line.isEmpty()){
                                request += line + "\n";
                            }
                            Log.d(TAG, "[acceptRequest] Request : "+ request);
                            bos = new BufferedOutputStream(mSocket.getOutputStream(), 40960);

                            //アクセス許可判定
                            if (!mSocket.getInetAddress().getHostAddress().equals(mLocalIP) &&
                                    !mSocket.getInetAddress().getHostAddress().equals(CastManager.getCastIP()))
                            {
                                responseFailure(bos);
                                bos.flush();
                                bos.close();
                                continue;
                            }

                            //期待するリクエスト判定
                            Pattern regexp = Pattern.compile("(HEAD|GET) /mp4server/(.+) HTTP/1.1");
                            Matcher matcher = regexp.matcher(request);
                            if(!matcher.find()){
                                responseFailure(bos);
                            }else{
                                String reqMethod = matcher.group(1);
                                filepath = matcher.group(2);
                                Log.d(TAG, "[acceptRequest] filepath : " + filepath);
                                filepath = CONTENTSDIR_PATH+"/"+filepath;
                                // Rejects paths that resolve outside the contents directory, such
                                // as "123/../../x".
                                if(!isInContentsDir(filepath)){
                                    responseFailure(bos);
                                }else if(reqMethod.equals("HEAD")){
                                    long len = FileController.getLength(filepath);
                                    // HEAD sends only the headers for the whole file (start 0, end
                                    // len-1), so the answer is 200 with the full length.
                                    responseSuccess(len, 0, len-1, "text/vnd.trolltech.linguist", bos);
                                }else if(reqMethod.equals("GET")){
                                    long len = FileController.getLength(filepath);
                                    FileUtil.getFilenameFromUrl(filepath);
                                    DocumentFile df = null;
                                    if(AppConf.UseDF){
                                        // Prefers the DocumentFile cached by setDFMap and falls
                                        // back to resolving one now.
                                        df = (mDFMap.containsKey(filepath) && mDFMap.containsKey(filepath)) ? mDFMap.get(filepath) : FileController.getDF(filepath);
                                    }

                                    String startStr;
                                    String endStr;
                                    long start = 0;
                                    long end = len-1;

                                    regexp = Pattern.compile("Range: bytes=(\\d*)-(\\d*)", Pattern.CASE_INSENSITIVE);
                                    matcher = regexp.matcher(request);
                                    // A missing header keeps 0..len-1. For "bytes=100-" and len
                                    // 1000, start is 100 and end stays 999. An empty number keeps
                                    // its default.
                                    if(matcher.find()) {
                                        startStr = matcher.group(1);
                                        endStr   = matcher.group(2);
                                        if(startStr.length() > 0){
                                            start = Long.parseLong(startStr);
                                        }

                                        if(endStr.length() > 0){
                                            end = Long.parseLong(endStr);
                                        }
                                    }

                                    // Headers go out before the input stream is opened, so the
                                    // status line is already sent if opening fails.
                                    responseSuccess(len, start, end, "video/mp4", bos);
                                    if(AppConf.UseDF && df != null){
                                        bis = new BufferedInputStream(mInstance.mContext.getContentResolver().openInputStream(df.getUri()));
                                    }else{
                                        bis = new BufferedInputStream(FileController.getInputStream(filepath));
                                    }
                                    bis.skip(start);

                                    byte[] buf = new byte[40960];
                                    // rest counts the bytes still owed and limit caps each read at
                                    // the buffer size. For bytes 0-99, range is 99, limit is 100
                                    // and rest is 100, so one read of up to 100 bytes finishes the
                                    // body.
                                    long range = end - start;
                                    long limit = ((range >= 40960) ? 40960 : range+1);
                                    // The body stops at end, as Content-Length announces.
                                    long rest = range + 1;
                                    int nread = 0;
                                    while(rest > 0 && (nread = bis.read(buf, 0, (int)Math.min(limit, rest))) != -1){
                                        try{
                                            bos.write(buf,0,nread);
                                            rest -= nread;
                                        } catch(SocketException e){
                                            Log.d(TAG, "[acceptRequest] " + e.getMessage());
                                            break;  //write時スローされたらbreak
                                        }
                                    }
                                    try{
                                        bis.close();
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                            try{
                                bos.flush();
                                bos.close();
                            }catch(SocketException e){
                                e.printStackTrace();
                            }
                            try{
                                is.close();
                            }catch(SocketException e){
                                e.printStackTrace();
                            }
                            try{
                                br.close();
                            }catch(SocketException e){
                                e.printStackTrace();
                            }
                            try{
                                mSocket.close();
                            }catch(SocketException e){
                                e.printStackTrace();
                            }
                        }catch(SocketException e){
                            e.printStackTrace();
                            mSocket.close();
                        }catch(IOException e){
                            e.printStackTrace();
                            mSocket.close();
                        }
                    }
                } catch(IOException e){
                    e.printStackTrace();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Compares canonical paths, which collapse ".." and symbolic links. The trailing separator
     * stops a sibling such as ".../contents2/x" from matching the prefix ".../contents".
     */
    private boolean isInContentsDir(String path) throws IOException{
        String base = new File(CONTENTSDIR_PATH).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /** 成功時のレスポンス(chunk)
     *
     * @throws IOException
     */
    private void responseChunk(String mediatype, OutputStream os) throws IOException{
        PrintWriter pw = new PrintWriter(os);
        pw.print("HTTP/1.1 200 OK\n");
        pw.print("Transfer-Encoding: chunked\n");
        pw.print("Connection: close\n");
        pw.print("Content-Type: ");
        pw.print(mediatype);
        pw.print("\n");
        pw.print("\n");
        pw.flush();
    }

    /** 成功時のレスポンス
     *
     * @throws IOException
     */
    private void responseSuccess(long len, long start, long end, String mediatype, OutputStream os) throws IOException{
        PrintWriter pw = new PrintWriter(os);
        pw.print("HTTP/1.1 ");
        if(start == 0 && end+1 == len){
            pw.print("200 OK");
            pw.print("\n");
            pw.print("Connection: keep-alive\n");
            pw.print("Content-Length: ");
            pw.print(len);
            pw.print("\n");
        }else{
            pw.print("206 Partial Content");
            pw.print("\n");
            pw.print("Connection: keep-alive\n");
            pw.print("Content-Length: ");
            pw.print(end-start+1);
            pw.print("\n");
            pw.print("Content-Range: bytes ");
            pw.print(start+"-"+end+"/"+len);
            pw.print("\n");
        }
        pw.print("Accept-Ranges: bytes");
        pw.print("\n");
        pw.print("Content-Type: ");
        pw.print(mediatype);
        pw.print("\n");
        pw.print("\n");
        pw.flush();
    }

    /** 失敗時のレスポンス
     *
     * @throws IOException
     */
    private void responseFailure(OutputStream os) throws IOException{
        PrintWriter pw = new PrintWriter(os);
        pw.print("HTTP/1.1 403 Forbidden\n");
        pw.print("\n\n");
        pw.flush();
    }
}
