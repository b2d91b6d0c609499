/*
 * Decodes JSON text into nested HashMap, ArrayList, String and null values by rewriting the text
 * with placeholders instead of tokenizing it. decode hides escaped backslashes and quotes behind
 * markers, swaps each quoted string for an <sN> tag recorded in strmap, and removes whitespace.
 * parse then cuts out innermost containers one by one as <oN> tags in omap, and createMap rebuilds
 * values from the outermost tag down, restoring strings and unescaping them with
 * convertFromUnicode. Numbers and booleans stay as their literal text.
 */
package jp.cyteren.Lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* @brief JSON形式データのデコード処理を取りまとめる為のクラス
*/
public class JsonDecoder {
  final static String TAG = "JsonDecoder";

  // 解析ロジック
  public Object decode(String json) {
    Object root = null;

    // Escaped backslashes go first, so a string ending in an escaped backslash, written "a\\",
    // becomes "a{bsh}" and keeps its closing quote.
    json = json.replaceAll(Pattern.quote("\\\\"), "{bsh}");
    json = json.replaceAll(Pattern.quote("\\\""), "{dbq}");

    Pattern pDbl = Pattern.compile("\"");
    Matcher mDbl = pDbl.matcher(json);

    String ph = "<s";

    HashMap<String, String> strmap = new HashMap<String, String>();
    String next = json;
    int cnt = 0;
    // With escaped quotes hidden, each quote found opens a string and the next one found closes
    // it.
    while(mDbl.find()) {
      int start = mDbl.end();
      mDbl.find();
      int end = mDbl.start();
      String str = json.substring(start, end);

      // The first string becomes <s0>, the second <s1>, and so on.
      String ph2 = ph + cnt + ">";
      strmap.put(ph2, str);

      // Offsets come from json while the replacement is made in next; since strings are replaced
      // left to right, the leftmost remaining copy of a repeated string is always the current one.
      next = next.replaceFirst(Pattern.quote("\"" + str + "\""), ph2);
      cnt++;
    }

    // Whitespace is left only between tokens now, where it means nothing.
    HashMap<String, String> omap = parse(next.replaceAll("\\s", ""), 0);

    if(omap != null) {
      // The outermost container closes last and gets the highest index. For {"a":[1]}, <o0> is [1]
      // and <o1> is {<s0>:<o0>}. A top-level array gives an ArrayList.
      String trg = "<o" + (omap.size() - 1) + ">";
      root = createMap(omap, strmap, trg);
    }

    return root;
  }

  /**
   * Each call removes one container and recurses on the shorter text; the deepest call finds no
   * closing bracket and returns null, so the innermost call creates the map. Text holding no
   * container at all gives null.
   */
  private HashMap<String, String> parse(String s, int cnt) {
    Pattern p = Pattern.compile("[}\\]]");
    Matcher m = p.matcher(s);

    String ph2 = "<o" + cnt + ">";
    if(m.find()) {
      int start = 0;
      int end = m.start() + 1;
      String ss = s.substring(start, end);

      if(m.group().equals("}")) {
        start = ss.lastIndexOf("{");
      } else if(m.group().equals("]")) {
        start = ss.lastIndexOf("[");
      }
      ss = s.substring(start, end);

      // ss ends at the first closing bracket in s, so its leftmost occurrence is this one and
      // replaceFirst hits the right spot.
      s = s.replaceFirst(Pattern.quote(ss), ph2);
      HashMap<String, String> omap = parse(s, cnt + 1);

      if(omap == null) {
        omap = new HashMap<String, String>();
      }

      omap.put(ph2, ss);

      return omap;
    }

    return null;
  }

  private Object createMap(HashMap<String, String> omap, HashMap<String, String> strmap, String trg) {
    Pattern pHash = Pattern.compile("\\{(.*)\\}");          // {mapの要素}
    Pattern pArray = Pattern.compile("\\[(.*)\\]");         // [listの要素]
    Pattern pStr = Pattern.compile("<s\\d*>");              // プレースホルダ文字列
    Pattern pObj = Pattern.compile("<o\\d*>");              // プレースホルダオブジェクト

    String ss = omap.get(trg);

    Matcher mHash = pHash.matcher(ss);
    if(mHash.find()) {
      HashMap<String, Object> ret = new HashMap<String, Object>();
      // Inner containers and strings are already tags, so commas and colons split only at this
      // level; an empty {} gives no entries rather than one blank one.
      String[] data = mHash.group(1).isEmpty() ? new String[0] : mHash.group(1).split(",");

      for(int i = 0; i < data.length; i++) {
        String[] hash = data[i].split(":");

        String key = hash[0];
        Object value = hash[1];

        Matcher mStr = pStr.matcher(key);
        if(mStr.find()) {
          key = strmap.get(key);
          // Order matters: "\/" first, then escapes, then the markers, so a source \\n (a
          // backslash and n) ends as those two characters and not a newline.
          key = key.replaceAll(Pattern.quote("\\/"), "/");
          key = convertFromUnicode(key).replaceAll(Pattern.quote("{bsh}"), "\\\\").replaceAll(Pattern.quote("{dbq}"), "\\\"");
        }

        mStr = pStr.matcher((String)value);
        Matcher mObj = pObj.matcher((String)value);
        if(mStr.find()) {
          value = strmap.get(value);
          value = value.toString().replaceAll(Pattern.quote("\\/"), "/");
          String escape = convertFromUnicode(value.toString()).toString();
          escape = escape.replaceAll(Pattern.quote("{bsh}"), "\\\\");
          escape = escape.replaceAll(Pattern.quote("{dbq}"), "\\\"");
          value = escape;
        } else if(mObj.find()) {
          // A nested tag is rebuilt by recursion on its own omap entry.
          value = createMap(omap, strmap, (String)value);
        } else if(((String)value).equals("null")) {
          value = null;
        }

        ret.put(key, value);
      }

      return ret;
    }

    Matcher mArray = pArray.matcher(ss);
    if(mArray.find()) {
      ArrayList<Object> ret = new ArrayList<Object>();
      // An empty [] gives an empty list, not a list holding "".
      String[] data = mArray.group(1).isEmpty() ? new String[0] : mArray.group(1).split(",");

      for(int i = 0;i < data.length;i++) {
        String value = data[i];
        Object item = value;

        Matcher mStr = pStr.matcher(value);
        Matcher mObj = pObj.matcher(value);
        if(mStr.find()) {
          String escape = convertFromUnicode(strmap.get(value).toString().replaceAll(Pattern.quote("\\/"), "/")).toString();
          escape = escape.replaceAll(Pattern.quote("{bsh}"), "\\\\");
          escape = escape.replaceAll(Pattern.quote("{dbq}"), "\\\"");
          item = escape;
        } else if(mObj.find()) {
          item = createMap(omap, strmap, value);
        } else if(value.equals("null")) {
          item = null;
        }

        ret.add(item);
      }

      return ret;
    }

    return null;
  }

  private String convertFromUnicode(String in) {
    // The other standard escapes first, so that a backslash given in unicode starts none.
    in = in.replace("\\b", "\b").replace("\\f", "\f").replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t");
    Pattern p = Pattern.compile("\\\\u[0-9A-Fa-f]{4}");
    Matcher m = p.matcher(in);
    String ret = in;

    while(m.find()) {
      String data = m.group();
      int unicode = Integer.parseInt(data.substring(2), 16);
      char uch = (char)unicode;
      ret = ret.replaceFirst(Pattern.quote(data), Matcher.quoteReplacement(String.valueOf(uch)));
    }

    return ret;
  }

}
