package jp.cyteren.Lib;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * アプリ内で使用する各種定数を定義するクラス。
 */
public class Const {

    /** コンストラクタの使用を禁じます。 */
    private Const() {
    }

    /** サーバURL（メイン） */
    public static final String URL_MAIN = "https://portal.movieservice.example/main/";
    /** インフォメーションページURL */
    public static final String URL_INFO = "https://portal.movieservice.example/info/player.html?client=app";
    /** ヘルプページURL */
    public static final String URL_GUIDE = "https://portal.movieservice.example/help/player.html?client=app";
    /** 利用規約ページURL */
    public static final String URL_AGREEMENT = "https://portal.movieservice.example/info/rule-dp.html?client=app";
    /** PPVページURL */
    public static final String URL_PPV = "https://portal.movieservice.example/ppv";
    /** 月額ページURL */
    public static final String URL_MONTH = "https://portal.movieservice.example/month";
    /** 楽天ログイン認証URL */
    public static final String URL_RAKUTEN_AUTH = "https://portal.movieservice.example/proc/rakuten_setredirect.php?url=https://portal.movieservice.example/prog/getdrmsession?mode=rakutenlogin";
    /** 楽天ログイン完了URL */
    public static final String URL_RAKUTEN_FINISH = "https://portal.movieservice.example/prog/getdrmsession?mode=rakutenlogin_finish";

    /** 管理サーバのドメイン */
    public static final String MAINSERVER = "cms.movieservice.example";
    /** HLS再生プレイヤーURL */
    public static final String URL_HLSPLAYER = "https://" + MAINSERVER + "/prog/hlsplayer.php";
    /** HLSサーバURL */
    public static final String URL_HLSSERVER = "http://%s:" + Const.PORT_HLSSERVER + "/hlsserver/%s";
    /** MP4再生プレイヤーURL */
    public static final String URL_MOVIEPLAYER = "https://" + MAINSERVER + "/prog/movieplayer.php";
    /** MP4サーバURL */
    public static final String URL_MP4SERVER = "http://%s:" + Const.PORT_MP4SERVER + "/mp4server/%s/mp4";
    /** ストリーミング再生プレイヤーURL */
    public static final String URL_STREAMINGPLAYER = "https://" + MAINSERVER + "/prog/streamingplayer.php";
    /** DASHダウンロードURL */
    public static final String URL_DASHDOWNLOAD = "http://%s/dashdownload.php";
    /** DASHサーバURL */
    public static final String URL_DASHSERVER = "http://%s:" + Const.PORT_DASHSERVER + "/dashserver/%s";
    /** DASHライセンス提供用URL */
    public static final String URL_DASHLICENSE = "https://" + MAINSERVER + "/prog/widevine";
    /** スマートフォンアプリ用URL */
    public static final String URL_SMARTAPP = "https://" + MAINSERVER + "/prog/smartapp.php";
    /** コンテンツダウンロード｜不完全エントリファイル名 */
    public static final String FILE_INCOMPLETE = "incomplete";
    /** コンテンツダウンロード｜転送作業用ファイル名 */
    public static final String FILE_TRANSFER = "transfer";

    /** サービスのドメイン */
    public static final String DUGASERVER = "portal.movieservice.example";
    /** ローカルホスト名 */
    public static final String LOCALHOST = "localhost";
    /** DashServerのポート */
    public static final String PORT_DASHSERVER = "10009";
    /** HlsServerのポート */
    public static final String PORT_HLSSERVER = "10007";
    /** Mp4Serverのポート */
    public static final String PORT_MP4SERVER = "10008";

    /** アプリケーションID */
    public static final String APPLICATION_ID = "dp-androidapp";
    /** OS名 */
    public static final String OS_PLATFORM = "Android";
    /** アプリ内・ページ名称（インフォメーション） */
    public static final String PAGE_NAME_INFO = "informationpage";
    /** アプリ内・ページ名称（PPV） */
    public static final String PAGE_NAME_PPV = "productlistppv";
    /** アプリ内・ページ名称（月額） */
    public static final String PAGE_NAME_MONTHLY = "productlistmonthly";
    /** アプリ内・ページ名称（ブックマーク） */
    public static final String PAGE_NAME_BOOKMARK = "productlistbookmarklist";
    /** アプリ内・ページ名称（お気に入り） */
    public static final String PAGE_NAME_FAVORITE = "productlistfavoritelist";
    /** アプリ内・ページ名称（ダウンロード済） */
    public static final String PAGE_NAME_DOWNLOADED = "productlistdownloaded";
    /** アプリ内・ページ名称（再生記録） */
    public static final String PAGE_NAME_RECORD = "recordlist";
    /** アプリ内・ページ名称（チャプター） */
    public static final String PAGE_NAME_CHAPTER = "chapterlist";

    /** HLSプレイヤー用プレイリストファイル名 */
    public static final String FILE_HLSPLAYER = "hlsplayer.m3u8";
    /** HLSマスタープレイリストファイル名 */
    public static final String FILE_MASTERM3U8 = "master.m3u8";
    /** HLSキーファイル名 */
    public static final String FILE_HLSKEY = "keyfile";
    /** DASH MPDファイル名 */
    public static final String FILE_DASH_MPD = "stream.mpd";
    /** DASH ISMCファイル名 */
    public static final String FILE_DASH_ISMC = "stream.ismc";
    /** ルートディレクトリ */
    public static final String DIR_ROOT = "/apexmovie";
    /** ユーザディレクトリ */
    public static final String DIR_USER = DIR_ROOT + "/%s";
    /** コンテンツディレクトリ */
    public static final String DIR_CONT = "/contents";
    /** コンテンツ別ディレクトリ */
    public static final String DIR_QUALITY = DIR_CONT + "/%s";
    /** 動画本体構成｜HLSディレクトリ */
    public static final String DIR_HLS = DIR_QUALITY + "/hls";
    /** 動画本体構成｜HLSサブディレクトリ */
    public static final String DIR_TS = DIR_HLS + "/%s";
    /** 動画本体構成｜DASHディレクトリ */
    public static final String DIR_DASH = DIR_QUALITY + "/dash";
    /** 動画本体構成｜MP4ディレクトリ */
    public static final String DIR_MP4 = DIR_QUALITY + "/mp4";
    /** プレビューディレクトリ */
    public static final String DIR_PREVIEW = "/preview";
    /** ダウンロードファイル一覧ファイル名 */
    public static final String FILE_DOWNLOAD = "downloadfile.xml";
    /** アプリ設定のSharedPreferences名 */
    public static final String APP_CONF = "AppConf";
    /** ユーザ情報のSharedPreferences名 */
    public static final String USER_INFO = "UserInfo";
    /** （UserInfo）HLS key */
    public static final String USER_INFO_HLSKEY = "HLSKey";
    /** （UserInfo）HLS session ID */
    public static final String USER_INFO_HLSSESSIONID = "HLSSessionID";
    /** （UserInfo）DRMSessionName */
    public static final String USER_INFO_DRMSESSIONNAME = "DRMSessionName";
    /** （UserInfo）DRMSessionUser */
    public static final String USER_INFO_DRMSESSIONUSER = "DRMSessionUser";
    /** （UserInfo）DRMSessionVers */
    public static final String USER_INFO_DRMSESSIONVERS = "DRMSessionVers";
    /** （UserInfo）HLS IV */
    public static final String USER_INFO_HLSIV = "HLSIV";
    /** （UserInfo）トークン */
    public static final String USER_INFO_TOKEN = "Token";
    /** （UserInfo）認証済みフラグ */
    public static final String USER_INFO_AUTH = "Authorized";
    /** ユーザ登録情報・メールアドレス。 */
    public static final String USER_INFO_MAILADDRESS = "MailAddress";
    /** ユーザ登録情報・パスワード。 */
    public static final String USER_INFO_PASSWORD = "Password";

    /** [URL置換]　ルートURL */
    public static final String RPLC_ROOTURL = "ROOTURL";
    /** [URL置換]　HLSキー */
    public static final String RPLC_HLSKEY = "HLSKEY";
    /** [URL置換]　HLS IV */
    public static final String RPLC_HLSIV = "HLSIV";
    /** 空のURL */
    public static final String URL_ = "";

    /** チャプター用コンテンツリストファイル名 */
    public static final String FILE_CONTENTSLIST_CHP = "contentslist_chp";
    /** 再生記録用コンテンツリストファイル名 */
    public static final String FILE_CONTENTSLIST_REC = "contentslist_rec";
    /** 再生記録リストファイル名（新） */
    public static final String FILE_RECLIST_NEW = "reclist_new";
    /** 再生記録リストファイル名（旧） */
    public static final String FILE_RECLIST_OLD = "reclist_old";
    /** チャプターリストファイル名（新） */
    public static final String FILE_CHAPTERLIST_NEW = "chapterlist_new";
    /** チャプターリストファイル名（旧） */
    public static final String FILE_CHAPTERLIST_OLD = "chapterlist_old";
    /** コンテンツデータファイル名 */
    public static final String FILE_CONTDATA = "contentsdata.xml";
    /** サマリーファイル名 */
    public static final String FILE_SUMMARY = "summary.xml";
    /** ジャケット画像ファイル名 */
    public static final String FILE_JACKET = "jacket.jpg";
    /** 有効契約（PPV）ファイル名 */
    public static final String FILE_VALIDKEIYAKU_PPV = "validkeiyaku-ppv.xml";
    /** 有効契約（月額）ファイル名 */
    public static final String FILE_VALIDKEIYAKU_MONTHLY = "validkeiyaku-monthly.xml";
    /** 契約データファイル名 */
    public static final String FILE_KEIYAKU = "keiyakudata.xml";
    /** 新着情報マップファイル名 */
    public static final String FILE_NEWARRIVALSMAP = "newarrivalsmap";
    /** 月額情報マップファイル名 */
    public static final String FILE_MONTHLYINFOMAP = "monthlyinfomap";
    /** 有効契約マップファイル名 */
    public static final String FILE_VALIDKEIYAKUMAP = "validkeiyakumap";
    /** お気に入りリストファイル名 */
    public static final String FILE_FAVORITELIST = "favoritelist";

    /** レジュームリストファイル名（新） */
    public static final String FILE_RESUMELIST_NEW = "resumelist_new";
    /** レジュームリストファイル名（旧） */
    public static final String FILE_RESUMELIST_OLD = "resumelist_old";

    /** [画像サイズ]パッケージサムネイルイメージ横ピクセル */
    public static final int JACKET_SIZE_WIDTH = 240;
    /** [画像サイズ]パッケージサムネイルイメージ縦ピクセル */
    public static final int JACKET_SIZE_HEIGHT = 340;

    /**
     * [SharedPreferences]
     * 選択言語の保存。
     */
    public static final String APP_CONF_LANGUAGE = "Language";
    /**
     * [SharedPreferences]
     * ペアレンタルコントロール設定。
     */
    public static final String APP_CONF_PTL_CTRL = "ParentalControl";
    /**
     * [SharedPreferences]
     * 最終選択された画質の保存。
     */
    public static final String APP_CONF_LAST_QUALITY = "LastQuality";
    /**
     * [SharedPreferences]
     * 再生リスト　シャッフルの設定保持。
     */
    public static final String APP_CONF_RECLIST_SHUFFLE = "RecListShuffle";
    /**
     * [SharedPreferences]
     * 再生リスト　リピートの設定保持。
     */
    public static final String APP_CONF_RECLIST_REPEAT = "RecListRepeat";
    /**
     * [SharedPreferences]
     * 転送失敗カウンタ。
     */
    public static final String APP_CONF_FAIL_TRANSFER_CTR = "FailTransferCounter";
    /**
     * [SharedPreferences]
     * パスコード有効フラグ。
     */
    public static final String APP_CONF_PASSCODE_AVAIL = "PasscodeAvail";
    /**
     * [SharedPreferences]
     * パスコード。
     */
    public static final String APP_CONF_PASSCODE = "Passcode";
    /**
     * [SharedPreferences]
     * 転送無視フラグ。
     */
    public static final String APP_CONF_IGNORE_TRANSFER = "IgnoreTransfer";

    /**
     * [SharedPreferences]
     * 転送後情報。
     */
    public static final String APP_CONF_POST_TRANSFER = "PostTransfer";
    /**
     * [SharedPreferences]
     * 転送前の容量確認用保持。
     */
    public static final String APP_CONF_PRE_TRANSFER_SIZE = "PreTransferSize";
    /**
     * 転送後の空き容量アラートの閾値（％）
     */
    public static final int POSTTRANSFER_SPACEALERT_PER = 90;
    /**
     * [SharedPreferences]
     * 書き込み権限確認済みフラグ。
     */
    public static final String APP_CONF_WP_CONFIRMED = "WritePermissionConfirmed";
    /**
     * [SharedPreferences]
     * 対象ストレージ。
     */
    public static final String APP_CONF_TARGET_STORAGE = "TargetStorage";
    /**
     * [SharedPreferences]
     * リムーバブルストレージのパス。
     */
    public static final String APP_CONF_REMOVABLE_PATH = "RemovablePath";
    /**
     * [SharedPreferences]
     * 転送中フラグ。
     */
    public static final String APP_CONF_UNDER_TRANSFER = "UnderTransfer";
    /**
     * [SharedPreferences]
     * 転送先ストレージ。
     */
    public static final String APP_CONF_DEST_STORAGE = "DestStorage";
    /**
     * [SharedPreferences]
     * SDカードのURI。
     */
    public static final String APP_CONF_SDCARDURI = "SDCardURI";

    /**
     * [バッファサイズ]バッファサイズ L
     */
    public static final int BUFFER_SIZE_L = 256;
    /**
     * [バッファサイズ] バッファサイズ M
     */
    public static final int BUFFER_SIZE_M = 128;
    /**
     * [バッファサイズ] バッファサイズ S
     */
    public static final int BUFFER_SIZE_S = 64;

    /**
     * [動画画質] 動画画質ShortNameMapオブジェクト (キー:動画画質名, 値:動画画質Short名)
     */
    public static final Map<String, String> QUALITY_SHORT;

    static {
        // Builds the map in a local LinkedHashMap so that iterating QUALITY_SHORT through keySet,
        // values or entrySet follows insertion order: High, then Middle, then Low. A HashMap would
        // give hash order instead. The local variable never escapes this block, so once it is
        // wrapped at the end nothing else holds a reference that could change the contents.
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Keys are the full quality names and values are the short codes, and lookups match
        // exactly and case-sensitively. get("High") returns "hd", while get("high") or any name
        // not listed returns null, so a caller passing a free-form name must handle that null. A
        // second put with the same key would replace the earlier value but keep the key's original
        // position in iteration order.
        map.put("High", "hd");
        // "Middle" maps to "sd" and is inserted second, so it sits between High and Low when the
        // map is iterated. As an example of how a short code combines with a path template,
        // String.format(DIR_QUALITY, "sd") gives "/contents/sd", and String.format(DIR_MP4, "sd")
        // gives "/contents/sd/mp4".
        map.put("Middle", "sd");
        // "Low" maps to "ld" and is the last entry, so the map holds exactly three entries and
        // size() returns 3.
        map.put("Low", "ld");
        // Assigns the blank final field only after all three puts, wrapping the map in an
        // unmodifiable view. Reads pass through to the map, but put, remove or clear called on
        // QUALITY_SHORT throw UnsupportedOperationException. Because the assignment happens inside
        // the static initializer, the JVM's class-initialization rules make the fully populated
        // map visible to every thread that uses Const. The field can be assigned only this once.
        QUALITY_SHORT = Collections.unmodifiableMap(map);
    }
}
