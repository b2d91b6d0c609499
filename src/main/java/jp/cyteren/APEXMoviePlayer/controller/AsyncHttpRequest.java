/*
 * Sends one POST request to the URL given at construction and collects the response body, either
 * as text or as hex built from the raw bytes. The body comes from setParams, and an optional
 * Content-Type is passed as the first execute argument. doInBackground makes up to eleven
 * attempts, pausing half a second after each failure, and stores the body in mResponse. On success
 * the callback gets a map whose "res" entry holds the body and whose "tag" entry holds the setTag
 * value. setPostExeInBG decides whether the callback runs on the worker thread inside
 * doInBackground or later in onPostExecute; the setters are read by the worker, so they take
 * effect when set before execute.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import jp.cyteren.Lib.Util;

public class AsyncHttpRequest extends AsyncTask<String, Void, Boolean> {
    /**
     * Callback type: this class only calls the map overload, with keys "res" and "tag"; the
     * inherited no-argument run is not called here.
     */
    public interface PostRunnable extends Runnable {
        void run(final HashMap<String, String> res);
    }
    public class LooseHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    static final String TAG = "AsyncHttpRequest";

    private final int TIMEOUT_READ = 5000;
    private final int TIMEOUT_CONNECT = 30000;

    private String mResponse;
    private String mParams;
    private PostRunnable mRun;
    private String mStrUrl;
    private boolean mPostExeInBG = false;
    private boolean mSsl = false;
    private boolean mCR  = false;
    private boolean mLF  = false;
    private boolean mHexString = false;

    private String mTag;


    /**
     * mSsl stays false with this constructor, so even https URLs skip the explicit SSLContext
     * setup and use whatever connection openConnection returns for the scheme.
     */
    public AsyncHttpRequest(final String url, PostRunnable r) {
        mStrUrl = url;
        mRun = r;
        mParams = null;
    }
    public AsyncHttpRequest(final String url, PostRunnable r, boolean ssl) {
        mStrUrl = url;
        mRun = r;
        mSsl = ssl;
        mParams = null;
    }

    /**
     * Sent verbatim as the POST body; null means an empty body with Content-Length 0.
     */
    public void setParams(final String params) {
        mParams = params;
    }
    /**
     * Filled only when an attempt reads the whole stream; it is reset to empty at the start of
     * each read, so after a failure it may be null or empty.
     */
    public String getResponse() {
        return mResponse;
    }

    public void setTag(final String str) {
        mTag = str;
    }
    public void setPostExeInBG(boolean on) {
        mPostExeInBG = on;
    }
    /**
     * readLine strips line endings, and useCR and useLF append \r and/or \n to every line to
     * restore them, e.g. body "a\r\nb" with only LF gives "a\nb\n".
     */
    public void useCR(boolean on) {
        mCR = on;
    }
    public void useLF(boolean on) {
        mLF = on;
    }
    /**
     * Byte mode reads the body in 1024-byte chunks and passes each chunk, with its valid length,
     * to Util.bin2hex; useCR and useLF have no effect then.
     */
    public void hexString(boolean on) {
        mHexString = on;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean ret = false;

        // 失敗した場合リトライ
        int cnt = 0;
        // cnt runs from 0 to 10 inclusive, so there are up to 11 attempts; each one opens a fresh
        // connection because an HttpURLConnection serves only one request.
        while (cnt <= 10) {
            Log.d(TAG, "retryCount:"+cnt+" ("+mStrUrl+")");
            cnt++;
            try {
                URL url = new URL(mStrUrl);
                HttpURLConnection con;
                if (mSsl && mStrUrl.startsWith("https")) {
                    con = (HttpsURLConnection)url.openConnection();
                    con.setDoOutput(true);
                    con.setRequestMethod( "POST" );
                    con.setInstanceFollowRedirects( true );

                    SSLContext sc = SSLContext.getInstance("SSL");
                    // Null managers select the platform's default key and trust managers.
                    sc.init(null, null, new SecureRandom());
                    ((HttpsURLConnection)con).setSSLSocketFactory(sc.getSocketFactory());
                    // Replaces the default factory for the whole process, so every
                    // HttpsURLConnection opened afterwards uses it, not just this task's.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                } else {
                    con = (HttpURLConnection)url.openConnection();
                    con.setDoOutput(true);
                    con.setRequestMethod( "POST" );
                    con.setInstanceFollowRedirects( true );
                }
    
                String p = "";
                if (mParams != null) {
                    p = new String(mParams);
                }
                // The length is the byte count in the platform default charset, the same charset
                // the PrintWriter below encodes with, so header and body agree; e.g. "a=é" is 4
                // bytes in UTF-8 for 3 characters.
                con.setRequestProperty( "Content-Length", String.valueOf( p.getBytes().length ));
                // The Content-Type comes from the first execute argument; when no argument is
                // given, this code sets no Content-Type header.
                if (params.length >= 1) {
                    con.setRequestProperty( "Content-Type", params[0]);
                }

                // POSTデータを送信
                PrintWriter writer = new PrintWriter(con.getOutputStream());
                writer.print(p);
                // Closing the writer flushes the body and ends the request stream, which must
                // happen before the response is read.
                writer.close();


                mResponse = "";
                StringBuilder sb = new StringBuilder();
                if (!mHexString) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        System.out.println(line);
                        if (mCR) {
                            line += "\r";
                        }
                        if (mLF) {
                            line += "\n";
                        }
                        sb.append(line);
                    }
                } else {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(con.getInputStream(), 1024);
                    byte[] buffer = new byte[1024];
                    int size;                   
                    while((size = bufferedInputStream.read(buffer)) != -1) {
                        String line = Util.bin2hex(buffer, size);
                        sb.append(line);
                    }
                }

                mResponse = new String(sb);

                Log.v(TAG, "doInBackground end");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("res", mResponse);
                map.put("tag", mTag);
                // When the flag is set the callback runs here on the worker thread, before ret is
                // set, and onPostExecute skips it.
                if (mPostExeInBG) {
                    mRun.run(map);
                }
                ret = true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (Exception e) {
				e.printStackTrace();
			} 

            // 成功
            if (ret) {
                // Only a read that completes without an exception ends the loop early; a failed
                // attempt falls through to the pause.
                break;
            }
            // スレッドを少し止める
            try {
                // The pause also runs after the last failed attempt, so a total failure takes at
                // least 11 × 0.5 s = 5.5 s plus connection time.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread; a false result never reaches the callback, so callers see failure
        // only as the absence of a call.
        if (result) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("res", mResponse);
            map.put("tag", mTag);
            if (!mPostExeInBG) {
                mRun.run(map);
            }
        }
    }

}
