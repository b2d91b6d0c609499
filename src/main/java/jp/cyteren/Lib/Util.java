/*
 * Static helpers, some using a Context kept by a private singleton. getFormattedDate and the
 * no-argument isConnected read that context, so init must run first; the rest take their inputs
 * directly: file names from URLs, a local IP address lookup, hex conversion and an integer check.
 */
package jp.cyteren.Lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import jp.cyteren.APEXMoviePlayer.R;

/**
* @brief 各種ユーティリティクラス
*/
public class Util {
  final static String TAG = "Util";

  private Context mContext = null;
  private static Util mInstance = new Util();

  // プライベートコンストラクタ
  private Util() {
    Log.d(TAG, "[Util] Constructor");
  }

  public static void init(Context context) {
    mInstance.mContext = context;
  }

  /**
  * @brief 文字列のパスからファイル名を取得
  * @param path ファイルのパス
  * @return ファイル名
  */
  public static String getFilenameFromUrl(String path) {
    // Same steps as FileUtil.getFilenameFromUrl: text after the last slash, cut at the first
    // question mark.
    String ret = path;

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
  * @brief 日付文字列の指定フォーマット変換
  * @param datetime 変換対象の日時文字列
  * @return 変換結果
  */
  public static String getFormattedDate(String datetime) {

    String formatted = null;

    try {
      // Only 14-character text, other than the all-nines value, is converted; any other input, or
      // a parse failure, returns null.
      if(datetime != null && datetime.length() == 14 && !"99999999999999".equals(datetime)) {
        SimpleDateFormat dfFrom = new SimpleDateFormat("yyyyMMddHHmmss");

        // The output pattern comes from the date_format string resource, read through the context
        // from init.
        SimpleDateFormat dfTo = new SimpleDateFormat(mInstance.mContext.getString(R.string.date_format));
        formatted = dfTo.format(dfFrom.parse(datetime));
      }
    } catch(ParseException e) {
      e.printStackTrace();
    } catch(Exception e) {
      e.printStackTrace();
    }

    return formatted;
  }

  // ネットワークに接続しているインターフェースのIPアドレスを取得する
  public static String getIPAddress() {

    String ipaddress = null;

    Enumeration<NetworkInterface> interfaces;
    try {
      interfaces = NetworkInterface.getNetworkInterfaces();

      while(interfaces.hasMoreElements()) {
        NetworkInterface ni = interfaces.nextElement();
        Enumeration<InetAddress> addresses = ni.getInetAddresses();

        while(addresses.hasMoreElements()) {
          InetAddress address = addresses.nextElement();
          if(!address.isMulticastAddress() && address.isSiteLocalAddress()) {
            String ip = address.getHostAddress();
            if(!"127.0.0.1".equals(ip) && !"0.0.0.0".equals(ip)) {
              return ip;
            }
          }
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

    return ipaddress;
  }

  public static boolean isConnected(Context context){
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // True only when an active network exists and reports itself connected.
    return (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected());
  }

  public static boolean isConnected(){
    // Uses the application context of the context given to init.
    ConnectivityManager connectivityManager = (ConnectivityManager)mInstance.mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    return (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected());
  }

  /**
   * @brief バイナリデータをHEX文字列に変換
   * @param bin バイナリデータ
   * @param len 変換するバイト数
   * @return 変換後HEX文字列
   */
  public static String bin2hex(byte[] bin, int len){
    StringBuffer buf = new StringBuffer();
    for(byte b : bin){
      // Stops at 2 × len hex digits; len past the array converts all of it, and len 0 gives "".
      if(buf.length() >= len * 2){
        break;
      }
      // The mask makes bytes unsigned: -1 becomes 255, giving "ff"; 10 gives "a", padded below to
      // "0a".
      String s = Integer.toHexString(b & 0xff);
      if(s.length() == 1){
        buf.append("0");
      }
      buf.append(s);
    }
    return buf.toString();
  }

  /**
   * @brief HEX文字列からバイナリデータへ変換
   * @param hexstr HEX文字列
   * @return 変換後バイナリデータ
   */
  public static byte[] hex2bin(String hexstr){
    // Each pair of hex digits gives one byte; an odd last digit is ignored, and "0aff" gives {10,
    // -1}.
    byte[] b = new byte[hexstr.length() / 2];

    for(int i = 0; i < b.length; i++){
      b[i] = (byte)Integer.parseInt(hexstr.substring(i * 2, (i + 1) * 2), 16);
    }

    return b;
  }

  // 数字判定
  public static boolean isNum(String prm_Str){
    try{
      // parseInt takes an optional sign and int range only, so "12.5" or a value past the int
      // range gives false; null also throws NumberFormatException and gives false.
      Integer.parseInt(prm_Str);
    }catch(NumberFormatException e){
      return false;
    }
    return true;
  }
}
