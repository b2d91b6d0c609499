/*
 * Builds an XML request string from a possibly nested map. Every public overload funnels into the
 * four-argument createXmlString. That method can add app and OS fields to the caller's map, then
 * creates a DOM document whose root carries two namespace attributes. appendRecur fills the
 * document recursively, and encode serializes it. The singleton holds only the Context, which init
 * must set before any call that adds app info.
 */
package jp.cyteren.Lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML形式の文字列を作成するクラスです。
 *
 */
public class XmlEncoder {

    static final String TAG = "XmlEncoder";

    /** シングルトンインスタンス */
    private static XmlEncoder mInstance = new XmlEncoder();

    /** コンテキスト */
    private Context mContext;

    /** コンストラクタ */
    private XmlEncoder() {
        Log.d(TAG, "[XmlEncoder] Constructor");
    }

    /**
     * 初期化します。
     *
     * @param context コンテキスト
     */
    public static void init(Context context) {
        // Stores the context in the shared instance. A later call replaces it for every following
        // request.
        mInstance.mContext = context;
    }

    /**
     * XML形式の文字列を作成して返します。（アプリ情報を付加し、ROOTタグはXmlRequestです）
     *
     * @param params パラメータ
     * @return XML形式の文字列
     */
    public static String createXmlString(Map<String, Object> params) {
        // Defaults to adding app info under the root tag XmlRequest.
        return createXmlString(params, true, "XmlRequest");
    }

    /**
     * XML形式の文字列を作成して返します。（デフォルトのROOTタグはXmlRequestです）
     *
     * @param params パラメータ
     * @param isAddAppInfo アプリ情報を付加するか否か
     * @return XML形式の文字列
     */
    public static String createXmlString(Map<String, Object> params, boolean isAddAppInfo) {
        return createXmlString(params, isAddAppInfo, "XmlRequest");
    }

    /**
     * XML形式の文字列を作成して返します。（特にアプリ情報は付加しないデフォルトのXML）
     *
     * @param params パラメータ
     * @param rootTagName Root Tag名
     * @return XML形式の文字列
     */
    public static String createXmlString(Map<String, Object> params, String rootTagName) {
        // Unlike the one-argument form, this overload adds no app info.
        return createXmlString(params, false, rootTagName);
    }

    /**
     * XML形式の文字列を作成して返します。
     *
     * @param params パラメータ
     * @param isAddAppInfo アプリ情報を付加するか否か
     * @param rootTagName Root Tag名
     * @return XML形式の文字列
     */
    public static String createXmlString(Map<String, Object> params, boolean isAddAppInfo, String rootTagName) {

        // A null or empty map yields an empty string, and no app fields are added even when
        // requested.
        if (params == null || params.size() == 0) {

            return "";
        }

        // アプリケーション情報を引数に付加するか否か
        if (isAddAppInfo) {

            // パッケージ情報を読出
            PackageInfo packInfo = null;
            try {
                // Reads the version name of the app's own package through the context set by init.
                packInfo = mInstance.mContext.getPackageManager().getPackageInfo(mInstance.mContext.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // アプリケーション情報を引数に加える
            params.put("ApplicationID",  "dp-androidapp");
            // These puts modify the caller's map and overwrite any same-named keys already there.
            // A map that is reused still holds these four keys on later calls.
            params.put("ApplicationVersion", packInfo.versionName);
            params.put("OSPlatform", "Android");
            params.put("OSVersion", Build.VERSION.RELEASE);
        }

        // XMLを作成
        Document doc = getDocument();
        // rootTagName must be a legal XML element name, or createElement throws a DOMException.
        Element root = doc.createElement(rootTagName); // rootタグ
        root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        doc.appendChild(root);

        // Map階層化対応作成メソッドを発動
        appendRecur(doc, root, params);

        return encode(doc);
    }

    /**
     * Map階層化対応作成メソッド
     */
    @SuppressWarnings("unchecked")
    private static void appendRecur(Document doc, Element root, Map<String, Object> params) {

        Element elem;

        // Child elements follow the map's iteration order: insertion order for a LinkedHashMap, no
        // fixed order for a HashMap.
        for (String key : params.keySet()) {
            Object obj = params.get(key);

            // null値対策で、空文字として追加する
            if (obj == null) {
                // A null value becomes an element holding empty text instead of being skipped.
                obj = "";
            }

            // Listがきたときは要素ごとに同名のタグを作成して展開
            if (obj instanceof ArrayList<?>) {
                for (Object map : (ArrayList<Object>)obj) {
                    elem = doc.createElement(key);
                    appendRecur(doc, elem, (Map<String, Object>)map);
                    root.appendChild(elem);
                }
            }
            // 値と来たときはTagにセット
            else {
                elem = doc.createElement(key);
                // Strings and Integers become text, escaped by the serializer. Any other value
                // type goes to the else branch and is cast to a Map.
                if (obj instanceof String || obj instanceof Integer) {

                    elem.appendChild(doc.createTextNode(String.valueOf(obj)));
                }
                // MAPがきたときは再帰的にそのMap延長
                else {
                    appendRecur(doc, elem, (Map<String, Object>)obj);
                }
                // The element is attached after its children are built, so it is added complete.
                root.appendChild(elem);
            }
        }
    }

    /**
     * Documentオブジェクトを取得します。
     *
     * @return Documentオブジェクト
     */
    public static Document getDocument() {

        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;

        // The default factory is not namespace-aware, so the xmlns attributes set on the root are
        // written as plain attributes.
        factory = DocumentBuilderFactory.newInstance();
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        // Returns a new empty document with no root, which the caller must add.
        return builder.newDocument();
    }

    /**
     * DocumentオブジェクトをString値にエンコードして返します。
     *
     * @param doc Documentオブジェクト
     * @return String値
     */
    public static String encode(Document doc) {

        Transformer transformer = null;

        try {
            transformer = TransformerFactory.newInstance().newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Sets a two-space indent through the Apache XSLT property, for transformers that
        // recognise it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        // The encoding only affects the XML declaration, because the StringWriter collects
        // characters, not bytes.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        StringWriter sw = new StringWriter();
        try {
            transformer.transform(new DOMSource(doc), new StreamResult(sw));
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        // If transform fails, this returns whatever was written before the failure, which may be
        // empty.
        return sw.toString();
    }
}
