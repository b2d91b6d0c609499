/*
 * Parses XML text into a DOM tree, with entity expansion and external entities and DTDs turned off
 * where the parser supports it, then turns elements into nested maps. createXmlMap keys the result
 * by the root tag and fills it through putRecur. An element holding one text node becomes its
 * text; one with a single child element, or whose first and last child elements share a tag,
 * becomes a map from that tag to a list; any other becomes a map from each child tag to its value.
 * The one-argument decode hands back the root's child nodes instead.
 */
package jp.cyteren.Lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
* @brief XML形式データのデコード処理を取りまとめる為のクラス
*/
public class XmlDecoder {
  final static String TAG = "XmlDecoder";

  // XML解析処理
  public static Map<String, Object> createXmlMap(String data) {
    Map<String, Object> map = new HashMap<String, Object>();

    Element root = decode(data, "UTF-8");
    // Text that does not parse gives an empty map, with no root for the caller to find.
    if(root != null) {
      map.put(root.getTagName(), putRecur(root));
    }

    return map;
  }

  public static Object putRecur(Element el) {
    Object map;
    ArrayList<Element> list = new ArrayList<Element>();

    NodeList nl;
    // <a>x</a> gives "x". An empty <a/> has no children and falls through to an empty map.
    if(el.getChildNodes().getLength() == 1 && el.getFirstChild().getNodeValue() != null) {
      map = el.getFirstChild().getNodeValue();
    } else {
      nl = el.getChildNodes();

      for(int i = 0; i < nl.getLength(); i++) {
        Node node = nl.item(i);
        if(node instanceof Element) {
          list.add((Element) node);
        }
      }

      // <r><i>1</i><i>2</i></r> gives {i:["1","2"]}, and one child still gives a one-item list.
      // Only the first and last tags are compared, so <r><a/><b/><a/></r> lists all three under
      // "a".
      if(list.size() == 1 || ((list.size() > 1) && list.get(0).getTagName().equals(list.get(list.size() - 1).getTagName()))) {
        map = new HashMap<String, Object>();
        ArrayList<Object> values = new ArrayList<Object>();
        for(Element e : list) {
          values.add(putRecur(e));
        }
        ((HashMap<String, Object>)map).put(list.get(0).getTagName(), values);
      } else {
        // <r><a>1</a><b>2</b></r> gives {a:"1", b:"2"}; a repeated tag keeps its last value, and
        // text mixed in among child elements is dropped.
        map = new HashMap<String, Object>();
        for(Element e : list) {
          ((HashMap<String, Object>)map).put(e.getTagName(), putRecur(e));
        }
      }

    }

    return map;
  }

  public static NodeList decode(String xml) {
    Element root = decode(xml, "unicode");
    // Null when the text does not parse, as the callers check.
    return root != null ? root.getChildNodes() : null;
  }

  public static Element decode(String xml, String enc) {
    Element root = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // エンティティ参照を展開しない
      factory.setExpandEntityReferences(false);
      // 外部エンティティ・外部DTDを読み込まない
      setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
      setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
      setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder xmlbuilder = factory.newDocumentBuilder();
      // An unknown encoding name throws UnsupportedEncodingException, an IOException, so it is
      // caught below and null is returned.
      InputStream ins = new ByteArrayInputStream(xml.getBytes(enc));
      Document xmldoc = xmlbuilder.parse(ins);
      root = xmldoc.getDocumentElement();
      ins.close();
    } catch(ParserConfigurationException e) {
      e.printStackTrace();
    } catch(SAXException e) {
      e.printStackTrace();
    } catch(IOException e) {
      e.printStackTrace();
    }

    return root;
  }

  private static void setFeatureIfSupported(DocumentBuilderFactory factory, String name, boolean value) {
    try {
      // An unsupported feature leaves the parser's default for that feature.
      factory.setFeature(name, value);
    } catch(ParserConfigurationException e) {
      // 未対応の機能は実装の既定動作に従う
    }
  }
}
