/*
 * Starts playback of one content item, either from downloaded files or by streaming, then shows
 * the player fragment that matches the movie's file type. For a downloaded item that is not a
 * sample, playMovie checks for a contract still in force and builds local file paths or localhost
 * server URLs from the download data file. It starts the local HLS or DASH server when needed and
 * then calls dispMovieFrg. Otherwise it chains asynchronous requests: movie type, then movie
 * detail, then one URL or DASH session request per file, and for HLS one playlist request per
 * file, each callback adding to collections they all share. The field mFileType, set along either
 * path, decides which player fragment dispMovieFrg shows, so it must be set before that call.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.Util;
import jp.cyteren.Lib.XmlDecoder;
import jp.cyteren.Lib.XmlEncoder;

/**
*　概要　再生する動画タイプを選択して再生画面を表示するクラスです。<br>
*/
public class PlayTypeSelector {

    /**
     * タグ
     */
    static final String TAG = "PlayTypeSelector";

    /**
     * アクティビティインスタンス
     */
    private Context mContext;

    /**
     * 動画ファイルタイプ (mp4 / hls / dash...)
     */
    private String mFileType;

    /**
     * コンストラクタ
     * @param context Activity
     */
    public PlayTypeSelector(Context context) {
        // The context is later cast to Activity and to MainActivity, so it must be a MainActivity
        // or those casts throw ClassCastException.
        this.mContext = context;
    }

    /*****************************************************************************************************************
     * ログアウト
     *****************************************************************************************************************/
    private void forceLogout() {
        // The worker thread only posts MainActivity.forceLogout to the UI thread, so the logout
        // runs there whichever thread calls this.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)mContext).forceLogout();
                    }
                });
            }
        });
        thread.start();
    }

    /*****************************************************************************************************************
     * プレイリストへタイプとURLを設定し再生
     *****************************************************************************************************************/
    /**
     * プレイリストへタイプとURLを設定し再生 サンプル動画ならネットワーク上のURLを設定
     * @param pmInfo PlayMovieInfo
     */
    public void playMovie(final PlayMovieInfo pmInfo) {
        //処理を行っているコンテンツＩＤを取得する
        final String contentsid = pmInfo.ContentsId;

        //コンテンツの格納ディレクトリ
        final String contentsDir = UserInfo.UserRootDir + "/contents/" + contentsid + "/";

        //解像度と表記のマッピング
        Map<String,String> qualityShort = Const.QUALITY_SHORT;
        // The short quality label picks the download folder and the HLS basename prefix; it is
        // read once here, so later changes to pmInfo.Quality in the streaming callbacks do not
        // change it.
        final String quality = qualityShort.get(pmInfo.Quality);
        // Local playback needs the files downloaded for this quality and a non-sample item;
        // samples always take the streaming branch.
        if(FileController.isDownloaded(contentsid, quality) && !pmInfo.SampleFlag.equals("1")){
            /** 再生可能か判断　**/
            //契約情報一覧を作成する
            ListDataManager listDataMgr = ListDataManager.getInstance();
            Map<String,ArrayList<HashMap<String,Object>>> keiyakuInfoMap = listDataMgr.validKeiyakuMap();

            //現在時刻を取得する
            Date date = new Date();
            // Formatting the time as yyyyMMddHHmmss and parsing it as a long makes numeric order
            // equal time order, so it can be compared directly with the stored contract dates.
            long nowdate =  Long.parseLong((new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.ENGLISH)).format(date));

            //配信方式
            String salestype = null;
            for (HashMap<String, Object> keiyakuMap : (ArrayList<HashMap<String, Object>>) keiyakuInfoMap.get(contentsid)) {
                // A missing end date is read as the all-nines 14-digit value, which is larger than
                // any such timestamp, so that contract does not end on that date.
                long unsubdate = keiyakuMap.get("UnSubdate") == null ? Long.parseLong("99999999999999") : Long.parseLong(String.valueOf(keiyakuMap.get("UnSubdate")));
                long playlimitdate = keiyakuMap.get("PlayLimitDate") == null ? Long.parseLong("99999999999999") : Long.parseLong(String.valueOf(keiyakuMap.get("PlayLimitDate")));

                // A contract counts only while now is before both of its dates; with several valid
                // contracts the last one in the list gives salestype, which is only checked for
                // null.
                if (nowdate < unsubdate && nowdate < playlimitdate) {
                    salestype = String.valueOf(keiyakuMap.get("SalesType"));
                }
            }
            //再生可能な契約がない場合
            if(salestype == null) {
                // With no contract in force, a toast is shown and nothing plays.
                Toast.makeText(mContext, mContext.getString(R.string.ListControl_Expired), Toast.LENGTH_LONG).show();
                return;
            }

            //ダウンロードデータの取得
            Map<String, Object> datamap = FileController.readDownloadDataFile(contentsid, quality);

            String fileurl;
            String filename;

            //再生ファイルリストを作成
            ArrayList<String> filenameList = new ArrayList<>();
            ArrayList<Integer> filesecList = new ArrayList<>();

            String filetype = null;
            // The download data holds DownloadFiles.DownloadFileItem as a list with one map per
            // movie file, each giving FilePath and PlaySec.
            List<Map> itemlist = (ArrayList<Map>) ((Map) datamap.get("DownloadFiles")).get("DownloadFileItem");
            for (Map item : itemlist) {
                // The first path segment gives the type, e.g. FilePath "hls/x/001" gives "hls";
                // mFileType keeps the last item's type, which later picks the player fragment.
                filetype = ((String)item.get("FilePath")).split("/")[0];
                mFileType = filetype;
                if (filetype.equals("hls")) {//HLS
                    filename = contentsDir + (String) item.get("FilePath") + "/master.m3u8";

                    String host = "localhost";
                    String port = Const.PORT_HLSSERVER;
                    fileurl = String.format("http://%s:%s/hlsserver/%s", host, port, contentsid) + "/" + (String) item.get("FilePath") + "/master.m3u8";

                    // When master.m3u8 is absent the item falls back to hlsplayer.m3u8; whether
                    // that file exists is checked below.
                    if (!FileController.exists(filename)) {
                        filename = contentsDir + (String) item.get("FilePath") + "/hlsplayer.m3u8";

                        host = "localhost";
                        port = Const.PORT_HLSSERVER;
                        fileurl = String.format("http://%s:%s/hlsserver/%s", host, port, contentsid) + "/" + (String) item.get("FilePath") + "/hlsplayer.m3u8";
                    }
                } else if (filetype.startsWith("dash")){//DASH
                    String fpath = (String) item.get("FilePath");//dashdrmをdashに置換
                    // E.g. "dashdrm/x/001" becomes "dash/x/001", so both the local path and the
                    // server URL use the dash folder.
                    fpath = fpath.replace("dashdrm","dash");
                    filename = contentsDir + fpath + "/stream.mpd";

                    String host = "localhost";
                    String port = Const.PORT_DASHSERVER;
                    fileurl = String.format("http://%s:%s/dashserver/%s", host, port, contentsid) + "/" + fpath + "/stream.mpd";
                } else {//MP4
                    // MP4 needs no local server, so the player gets the file path itself.
                    filename = contentsDir + (String) item.get("FilePath");
                    fileurl = filename;
                }

                //動作前にファイル存在チェック
                if (!FileController.exists(filename)) {
                    Toast.makeText(mContext, mContext.getString(R.string.PlayerControl_CantPlayMovie), Toast.LENGTH_LONG).show();
                    return;
                }
                filenameList.add(fileurl);
                // PlaySec is parsed with Integer.valueOf, so it must be a whole-number string; the
                // two lists stay index-aligned, one URL and one duration per item.
                filesecList.add(Integer.valueOf((String)item.get("PlaySec")));
            }

            pmInfo.setFileNameList(filenameList);
            pmInfo.setFileSecList(filesecList);
            pmInfo.LocalMode = true;

            // The type of the last item decides which local server is started.
            if (filetype.equals("hls")) {
                // HLS needs a key and an IV for this contents ID; if either is not cached and the
                // device is offline, playback stops with the offline toast.
                if ((!UserInfo.HLSKeyMap.containsKey(contentsid) || !UserInfo.HLSIVMap.containsKey(contentsid))
                        && !Util.isConnected(mContext.getApplicationContext())) {
                    Toast.makeText(mContext, mContext.getString(R.string.General_OfflineMessage), Toast.LENGTH_LONG).show();
                    return;
                }

                // The server is set up in this order: context, then key and IV for pmInfo, then
                // the playlist for this content and quality, then it starts accepting requests,
                // all before the player fragment is shown.
                HLSServer server = HLSServer.getInstance();
                server.init(mContext);
                server.reacquireKeyAndIV(pmInfo);
                server.setPlayList(contentsid, quality);
                server.acceptRequest();
            } else if(filetype.startsWith("dash")) {
                // The DASH server takes the same steps without the key and IV.
                DASHServer server = DASHServer.getInstance();
                server.init(mContext);
                server.setPlayList(contentsid, quality);
                server.acceptRequest();
            }

            dispMovieFrg(pmInfo);
        } else{
            // Streaming needs a network connection; offline, a toast is shown and nothing is
            // requested.
            if (!Util.isConnected(mContext.getApplicationContext())) {
                Toast.makeText(mContext, mContext.getString(R.string.General_OfflineMessage), Toast.LENGTH_LONG).show();
                return;
            }

            // These four collections are shared by all the callbacks below: basenamelist and
            // fileseclist are filled in the detail response's order, while the two maps are keyed
            // by request tag (the basename) and filled as responses arrive, in any order.
            final TreeMap<String, String> downloadurlMap = new TreeMap<>();
            final TreeMap<String, String> masterM3U8Map = new TreeMap<>();//Name to master m3u8
            final ArrayList<Integer> fileseclist = new ArrayList<>();
            final ArrayList<String> basenamelist = new ArrayList<>();

            //DASHセッション取得後の処理
            AsyncHttpRequest.PostRunnable runDashURL = new AsyncHttpRequest.PostRunnable() {
                @Override
                public void run() {
                    //none
                }

                @Override
                public void run(HashMap<String, String> result) {
                    // Each DASH session response builds the manifest URL for one file; the tag is
                    // the file name set when the request was sent.
                    try {
                        String res = result.get("res");
                        String tag = result.get("tag");
                        Map xmlMap = XmlDecoder.createXmlMap(res);
                        Map status = (Map) xmlMap.get("MoviePlayerGetDashSessionResponse");

                        //エラーチェック
                        if ("NG".equals(status.get("Status"))) {
                            // A response with Status NG returns without a message, so that file
                            // never enters downloadurlMap and the size check below never passes.
                            return;
                        }

                        String sessionID = String.valueOf(status.get("SessionID"));
                        String protocol = "https";
                        String host = String.valueOf(status.get("StreamDomain"));
                        String urlbase = "dashdownload.php";
                        String url = String.format("%s://%s/%s",protocol, host, urlbase);

                        String param ="?param=";
                        param += "action-" + "manifest";
                        param += "+pid-" + pmInfo.ProductId;
                        param += "+session-" + sessionID;
                        // Samples always ask for file 001; otherwise the file number comes from
                        // the file name in the tag.
                        param += "+fileno-" + (pmInfo.SampleFlag.equals("1") ? "001" : Util.getFilenameFromUrl(tag));
                        // The millisecond time makes each request URL different.
                        param += "&t=" + System.currentTimeMillis();//miliseconds
                        param += "&kidmod=1";

                        String requestUrl = url + param;
                        downloadurlMap.put(tag, requestUrl);

                        // Waits until every file has a URL: with three files fileseclist holds 3,
                        // so the first two responses return here and only the third builds the
                        // list and shows the player.
                        if(fileseclist.size() > downloadurlMap.size()) return;

                        // The list is put in basename order so each URL lines up with its duration
                        // in fileseclist.
                        ArrayList<String> filenameList = inBasenameOrder(basenamelist, downloadurlMap);
                        pmInfo.setFileNameList(filenameList);
                        pmInfo.setFileSecList(fileseclist);

                        dispMovieFrg(pmInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            //動画URL取得後の処理
            AsyncHttpRequest.PostRunnable runMovieURL = new AsyncHttpRequest.PostRunnable() {
                @Override
                public void run() {
                    //none
                }

                @Override
                public void run(HashMap<String, String> result) {
                    // Each getmovieurl response gives the download URL for one file, stored under
                    // its basename tag.
                    try {
                        String res = result.get("res");
                        String tag = result.get("tag");

                        Map xmlMap = XmlDecoder.createXmlMap(res);
                        Map status = (Map) xmlMap.get("MoviePlayerGetMovieURLResponse");
                        if ("NG".equals(status.get("Status"))) {
                            return;
                        }   
                        String downloadurl = String.valueOf(status.get("DownloadURL"));

                        downloadurlMap.put(tag, downloadurl);

                        // The same wait as the DASH path, counted against basenamelist.
                        if(basenamelist.size() > downloadurlMap.size()) return;

                        ArrayList<String> filenameList = inBasenameOrder(basenamelist, downloadurlMap);

                        // For MP4 the download URLs go straight to the player; for HLS each URL is
                        // first extended with query parameters and fetched as a playlist.
                        if (mFileType.equals("mp4")) {
                            pmInfo.setFileNameList(filenameList);
                            pmInfo.setFileSecList(fileseclist);

                            dispMovieFrg(pmInfo);//Mp4
                        } else {//HLS
                            AsyncHttpRequest.PostRunnable runHLSPlayer = new AsyncHttpRequest.PostRunnable() {
                                // One instance of this callback serves every playlist request sent
                                // below, so this map collects all of their responses.
                                private TreeMap<String, String> hlsplayerUrlMap = new TreeMap<>();

                                @Override
                                public void run() {
                                    //none
                                }

                                @Override
                                public void run(HashMap<String, String> result) {
                                    String res = result.get("res");
                                    String tag = result.get("tag");

                                    String protocol = "http://";
                                    if(res.indexOf("https://") >= 0) protocol = "https://";
                                    int httpindex = res.indexOf(protocol);
                                    // A playlist that names no absolute URL is kept whole.
                                    String playerurl = httpindex >= 0 ? res.substring(httpindex) : res;

                                    hlsplayerUrlMap.put(tag, playerurl);

                                    // The check counts playlist responses; the list handed to the
                                    // player is built from masterM3U8Map, the extended URLs in
                                    // basename order.
                                    if (basenamelist.size() > hlsplayerUrlMap.size()) return;

                                    ArrayList<String> filenameList = new ArrayList<>();
                                    for (String basename : basenamelist) {
                                        String fileurl = masterM3U8Map.get(basename);
                                        filenameList.add(fileurl);
                                    }
                                    pmInfo.setFileNameList(filenameList);
                                    pmInfo.setFileSecList(fileseclist);

                                    dispMovieFrg(pmInfo);//HLS
                                }
                            };

                            // Basenames are paired with filenameList by index; both are in
                            // basenamelist order.
                            for (int i = 0; i < basenamelist.size(); i++) {
                                String basename = basenamelist.get(i);
                                // The index is shared because filenameList was built from
                                // basenamelist by inBasenameOrder.
                                String m3u8 = filenameList.get(i);

                                // The sample flag and the user's session values are appended as
                                // further query parameters; the extended URL is both stored for
                                // the player and requested now.
                                m3u8 += "&sample=" + (pmInfo.SampleFlag.equals("1") ? "1" : "0");
                                m3u8 += "&drmsessionuser=" + UserInfo.UserId;
                                m3u8 += "&drmsessionvars=" + UserInfo.SessionId;
                                m3u8 += "&applicationid=" + "YOUR_APPLICATION_ID";

                                masterM3U8Map.put(basename, m3u8);

                                AsyncHttpRequest hlsplayerRequest = new AsyncHttpRequest(m3u8, runHLSPlayer, true);
                                // The basename tag lets each playlist response land under its own
                                // key.
                                hlsplayerRequest.setTag(basename);
                                hlsplayerRequest.executeOnExecutor(AsyncHttpRequest.THREAD_POOL_EXECUTOR);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            //動画詳細取得後の処理
            AsyncHttpRequest.PostRunnable runMovieDetail = new AsyncHttpRequest.PostRunnable() {
                @Override
                public void run() {
                    //none
                }

                @Override
                public void run(HashMap<String, String> result) {
                    try {
                        // The movie detail response lists the files of the chosen quality under
                        // <Quality>MovieFiles.
                        Map xmlMap = XmlDecoder.createXmlMap(result.get("res"));
                        Map status = (Map)xmlMap.get("MoviePlayerGetMovieDetailResponse");
                        if("NG".equals(status.get("Status"))) {
                            return;
                        }
                        // pmInfo.Quality here may be the fallback chosen in runMovieType.
                        Map<String, List<Map>> fileMap = (Map)status.get(pmInfo.Quality + "MovieFiles");
                        List<Map> fileinfoList = fileMap.get("MoviePlayerGetMovieDetailResponseFile");
                        for(Map fileinfo : fileinfoList) {
                            String playsec = (String)fileinfo.get("Sec");
                            // Only the whole seconds are kept, e.g. Sec "125.48" gives 125.
                            fileseclist.add(Integer.valueOf(playsec.split("\\.")[0]));

                            // mFileType was set from the movie type response; each DASH file needs
                            // a session request, each other file a movie URL request.
                            if(mFileType.startsWith("dash")) {
                                StringBuffer param = new StringBuffer();
                                param.append("&pid=" + pmInfo.ProductId);
                                param.append("&bitrate=" + pmInfo.BitRate);
                                param.append("&quality=" + Const.QUALITY_SHORT.get(pmInfo.Quality));
                                param.append("&viewtype=" + pmInfo.ViewType);
                                param.append("&downloadmode=stream");
                                param.append("&dlclient=dash");
                                param.append("&sample=" + (pmInfo.SampleFlag.equals("1") ? "1" : "0"));
                                param.append("&drmsessionuser=" + UserInfo.UserId);
                                param.append("&drmsessionvars=" + UserInfo.SessionId);
                                param.append("&applicationid=" + "YOUR_APPLICATION_ID");
                                param.append("&t=" + System.currentTimeMillis());

                                AsyncHttpRequest request = new AsyncHttpRequest("https://api.service.example/prog/streamingplayer.php?mode=getdashsession" + param.toString(), runDashURL, true);
                                request.setTag((String) fileinfo.get("Name"));
                                // The request tag and basenamelist both use the plain file name,
                                // which runDashURL turns into the file number.
                                basenamelist.add((String) fileinfo.get("Name"));
                                request.executeOnExecutor(AsyncHttpRequest.THREAD_POOL_EXECUTOR);
                            } else {
                                String basename;
                                if("mp4".equals(mFileType)) {
                                    basename = (String)fileinfo.get("Name");
                                } else {
                                    // HLS basenames carry their folder, as "hls/<quality>/<Name>",
                                    // where quality is the value taken at the start of playMovie.
                                    basename = "hls/" + quality + "/" + (String)fileinfo.get("Name");
                                }
                                // basenamelist is appended before the request is sent, so its
                                // order is the detail response's order, matching fileseclist.
                                basenamelist.add(basename);

                                HashMap<String,Object> param = new HashMap<>();
                                param.put("ProductID", pmInfo.ProductId);
                                param.put("SampleFlag", pmInfo.SampleFlag);
                                param.put("Quality", Const.QUALITY_SHORT.get(pmInfo.Quality));
                                param.put("DLType", "streaming");
                                param.put("FileName", fileinfo.get("Name"));
                                param.put("ListType", "smart");
                                param.put("DRMSessionUser", UserInfo.UserId);
                                param.put("DRMSessionVars", UserInfo.SessionId);
                                String params = XmlEncoder.createXmlString(param);

                                AsyncHttpRequest request = new AsyncHttpRequest("https://api.service.example/prog/movieplayer.php?mode=getmovieurl", runMovieURL, true);
                                request.setParams(params);
                                request.setTag(basename);
                                request.executeOnExecutor(AsyncHttpRequest.THREAD_POOL_EXECUTOR);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            AsyncHttpRequest.PostRunnable runMovieType = new AsyncHttpRequest.PostRunnable() {
                @Override
                public void run() {
                    //none
                }

                @Override
                public void run(HashMap<String, String> result) {
                    try {
                        Map xmlMap = XmlDecoder.createXmlMap(result.get("res"));
                        Map status = (Map)xmlMap.get("MoviePlayerGetMovieTypeResponse");
                        if("NG".equals(status.get("Status"))) {
                            return;
                        }

                        String bitrate = null;
                        Map typeinfoMap = null;

                        //選択した画質解像度があるか確認する
                        if(pmInfo.Quality != null && !pmInfo.Quality.isEmpty() && status.containsKey(pmInfo.Quality + "Bitrate")) {
                            bitrate = String.valueOf(status.get(pmInfo.Quality + "Bitrate"));
                            typeinfoMap = (Map)status.get(pmInfo.Quality + "BitrateInfo");
                        }
                        if(bitrate == null || bitrate.isEmpty()) {
                            //選択した画質が存在しない場合は使える変数から設定する。
                            for(String qualitykey : Const.QUALITY_SHORT.keySet()) {
                                if(status.get(qualitykey + "Bitrate") != null) {
                                    bitrate = String.valueOf(status.get(qualitykey + "Bitrate"));
                                    typeinfoMap = (Map)status.get(qualitykey + "BitrateInfo");
                                    pmInfo.Quality = qualitykey;
                                }
                            }
                        }

                        if(typeinfoMap == null) {
                            // With no bitrate info for any quality, the chain stops without
                            // playing.
                            return;
                        }

                        pmInfo.BitRate = bitrate;
                        // A Streaming value that is not a String becomes empty and stops the chain
                        // below; otherwise it decides which request path runMovieDetail takes and
                        // which fragment is shown.
                        mFileType = typeinfoMap.get("Streaming") instanceof String ? (String)typeinfoMap.get("Streaming") : "";

                        if(mFileType.isEmpty()) {
                            return;
                        }

                        HashMap<String,Object> param = new HashMap<>();
                        param.put("ProductID", pmInfo.ProductId);
                        param.put("SampleFlag", pmInfo.SampleFlag);
                        param.put("Quality", Const.QUALITY_SHORT.get(pmInfo.Quality));
                        param.put("DLType", "streaming");
                        param.put("ListType", "smart");
                        param.put("ViewType", pmInfo.ViewType);
                        param.put("DRMSessionUser", UserInfo.UserId);
                        param.put("DRMSessionVars", UserInfo.SessionId);
                        String params = XmlEncoder.createXmlString(param);

                        // The next step asks for the file list of the chosen quality;
                        // runMovieDetail handles the reply.
                        AsyncHttpRequest request = new AsyncHttpRequest("https://api.service.example/prog/movieplayer.php?mode=getmoviedetail", runMovieDetail, true);
                        request.setParams(params);
                        request.executeOnExecutor(AsyncHttpRequest.THREAD_POOL_EXECUTOR);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // ストリーミング再生: 動画タイプを取得する
            HashMap<String,Object> param = new HashMap<>();
            param.put("ProductID", pmInfo.ProductId);
            // Any SampleFlag other than "1" is sent as "0".
            param.put("SampleFlag", "1".equals(pmInfo.SampleFlag) ? "1" : "0");
            param.put("ListType", "smart");
            param.put("ViewType", pmInfo.ViewType);
            param.put("DRMSessionUser", UserInfo.UserId);
            param.put("DRMSessionVars", UserInfo.SessionId);
            String params = XmlEncoder.createXmlString(param);

            // This first request starts the chain; playMovie returns at once, and playback, if
            // any, starts from a callback.
            AsyncHttpRequest requestStart = new AsyncHttpRequest("https://api.service.example/prog/movieplayer.php?mode=getmovietype", runMovieType, true);
            requestStart.setParams(params);
            requestStart.executeOnExecutor(AsyncHttpRequest.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The URLs in basenamelist's order, the order of the detail response and of fileseclist, not in
     * the sorted order of the map's tags.
     */
    private static ArrayList<String> inBasenameOrder(List<String> basenamelist, Map<String, String> urlMap) {
        // A basename with no URL in the map gives a null entry, so callers use this only after
        // their size check passes.
        ArrayList<String> urls = new ArrayList<>();
        for (String basename : basenamelist) {
            urls.add(urlMap.get(basename));
        }
        return urls;
    }

    /*****************************************************************************************************************
     * MoviePlayerFrgを表示
     *****************************************************************************************************************/
    private void dispMovieFrg(PlayMovieInfo pmInfo) {
        //再生前に以前の動画再生画面を削除しておく
        ((MainActivity)mContext).removeMovieFrg();

        // The old player fragment is removed on the calling thread first; the new one is then
        // shown through a task posted to the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly "mp4" shows the MP4 player, any type starting with "dash" (such
                        // as dashdrm) the DASH player, and any other type the HLS player.
                        if (mFileType.equals("mp4")) {
                            ((MainActivity) mContext).dispMovieMP4Frg(pmInfo);
                        } else if (mFileType.startsWith("dash")) {
                            ((MainActivity) mContext).dispMovieDASHFrg(pmInfo);
                        } else {
                            ((MainActivity) mContext).dispMovieHLSFrg(pmInfo);
                        }
                    }
                });
            }
        });
        thread.start();
    }
}
