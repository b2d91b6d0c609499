/*
 * Holds the signed-in user's session identity, three string maps for HLS playback, and the user's
 * storage root as static fields that the whole app shares. loadUserInfo reads these from the
 * private "UserInfo" preferences and turns each map's JSON object string back into map entries.
 * saveUserInfo writes the fields and maps back. Both methods then recompute Authorized and
 * UserRootDir from the current values. clear only resets fields in memory, so a later saveUserInfo
 * is needed to persist the reset. loadUserInfo must run before saveUserInfo, because only it picks
 * the base path that UserRootDir is built on.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    //Cookie関連
    public static String SessionId;
    public static String UserId;
    public static String UserName;

    /**
     * Never stored itself: load and save set it true exactly when SessionId is non-empty, and
     * clear sets it false.
     */
    public static boolean Authorized = false;

    /**
     * Each of the three maps holds string values only and is stored under its own preferences key
     * as one JSON object string.
     */
    public static HashMap<String, String> HLSSessionMap = new HashMap<>();
    public static HashMap<String, String> HLSKeyMap = new HashMap<>();
    public static HashMap<String, String> HLSIVMap = new HashMap<>();

    public static String UserRootDir;
    /**
     * Stays null unless loadUserInfo finds the storage undetermined and the user directory
     * missing; nothing in this class sets it back to null.
     */
    public static String ProvisionalRootDir = null;


    /**
     * Chosen from AppConf.TargetStorage in loadUserInfo; saveUserInfo reuses it without choosing
     * again.
     */
    private static String ABSOLUTE_PATH;

    //
    // ユーザ情報のロード
    //
    public static void loadUserInfo(Context context)
    {
        try {
            SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            SessionId = prefs.getString("DRMSessionVers", "");
            UserId = prefs.getString("DRMSessionUser", "");
            UserName = prefs.getString("DRMSessionName", "");

            String strHLSSessionMap = prefs.getString("HLSSessionID", "");//JSON

            HLSSessionMap.clear();
            // An empty string means nothing was saved, so the just-cleared map stays empty; save
            // writes an empty map as "{}", which parses to no entries.
            if (strHLSSessionMap.length() != 0) {
                JSONObject jsonMap = new JSONObject(strHLSSessionMap);
                for (Iterator itr = jsonMap.keys(); itr.hasNext(); ) {
                    String key = (String) itr.next();
                    // Values that are not strings are skipped, so a stored {"a":"x","b":1} yields
                    // only the entry a→x.
                    if (jsonMap.get(key) instanceof String) {
                        String value = (String) jsonMap.get(key);
                        HLSSessionMap.put(key, value);
                    }
                }
            }

            String strHLSKeyMap = prefs.getString("HLSKey", "");//JSON
            HLSKeyMap.clear();
            if (strHLSKeyMap.length() != 0) {
                JSONObject jsonMap = new JSONObject(strHLSKeyMap);
                for (Iterator itr = jsonMap.keys(); itr.hasNext(); ) {
                    String key = (String) itr.next();
                    if (jsonMap.get(key) instanceof String) {
                        String value = (String) jsonMap.get(key);
                        HLSKeyMap.put(key, value);
                    }
                }
            }

            String strHLSIVMap = prefs.getString("HLSIV", "");//JSON
            HLSIVMap.clear();
            if (strHLSIVMap.length() != 0) {
                JSONObject jsonMap = new JSONObject(strHLSIVMap);
                for (Iterator itr = jsonMap.keys(); itr.hasNext(); ) {
                    String key = (String) itr.next();
                    if (jsonMap.get(key) instanceof String) {
                        String value = (String) jsonMap.get(key);
                        HLSIVMap.put(key, value);
                    }
                }
            }
            // Example: an empty stored session value gives SessionId "" and so Authorized false.
            Authorized =
                    (SessionId.length() == 0) ? false : true; //セッションIDが空なら未認証とみなす

            // APP uses the app's private files directory, INN uses the external storage root, and
            // any other target falls back to AppConf.RemovablePath.
            switch (AppConf.TargetStorage) {
                case APP:
                    ABSOLUTE_PATH = context.getFilesDir().getAbsolutePath();
                    break;
                case INN:
                    ABSOLUTE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
                    break;
                default:
                    ABSOLUTE_PATH = AppConf.RemovablePath;
                    break;
            }
            // Example: a base of "/base" and UserId "u1" give "/base/apexmovie/u1"; an empty
            // UserId gives "/base/apexmovie/".
            UserRootDir = ABSOLUTE_PATH + String.format("/apexmovie/%s", UserId);

            // When storage is still undetermined and the user's folder does not exist yet, the
            // shared parent folder is offered as a provisional root.
            if (AppConf.UndeterminedStorage && !FileController.exists(UserRootDir)) {
                ProvisionalRootDir = ABSOLUTE_PATH + "/apexmovie";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // ユーザ情報の保存
    //
    public static void saveUserInfo(Context context)
    {
        try {
            SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DRMSessionVers", SessionId);
            editor.putString("DRMSessionUser", UserId);
            editor.putString("DRMSessionName", UserName);

            //JSONOBJECT
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : HLSSessionMap.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            editor.putString("HLSSessionID", jsonObject.toString());

            //JSONOBJECT
            jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : HLSKeyMap.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            editor.putString("HLSKey", jsonObject.toString());

            //JSONOBJECT
            jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : HLSIVMap.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            editor.putString("HLSIV", jsonObject.toString());

            // commit() writes synchronously, so the data is stored before the derived fields are
            // recomputed; its boolean result is not checked.
            editor.commit();

            Authorized =
                    (SessionId.length() == 0) ? false : true; //セッションIDが空なら未認証とみなす

            // Rebuilt because UserId may have changed since the last load; this relies on
            // ABSOLUTE_PATH from an earlier loadUserInfo.
            UserRootDir = ABSOLUTE_PATH + String.format("/apexmovie/%s", UserId);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //
    // ユーザ情報のクリア
    //
    public static void clear() {
        // The chained assignment sets all three identity fields to the same empty string; the HLS
        // maps and ProvisionalRootDir keep their contents.
        SessionId =
        UserId =
        UserName = "";

        UserRootDir = "";

        Authorized = false;
    }
}
