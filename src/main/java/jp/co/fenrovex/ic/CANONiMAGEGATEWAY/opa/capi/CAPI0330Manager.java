/*
 * Parses the response of communication 0330 into a list of albums, one String[4] per
 * simplified_album_information element in the opa namespace. For each element it takes album_id
 * and contents_count from the element's attributes and the serialized album_title and
 * album_cover_url child elements. It then appends the array to albumList, which getAlbumList hands
 * out directly.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 通信0330のレスポンスの解析の管理クラス
 *
 */
public class CAPI0330Manager {

	/**
	 * Holds entries in document order as {album_id, contents_count, album_title markup,
	 * album_cover_url markup}; it is never cleared here, so a second parse appends after the
	 * first.
	 */
	private List<String[]> albumList = new LinkedList<String[]>();

	/**
	 * XMLを解析する
	 * @param response 通信レスポンス文字列
	 * @throws CAPIXmlParserException 本処理内で発生した例外
	 */
	public void parse(String response) throws CAPIXmlParserException {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// 外部エンティティを読み込まない
			factory.setExpandEntityReferences(false);
			// If the parser rejects these feature names, the exception is swallowed and the
			// factory's default entity handling applies.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// 未対応のパーサではそのまま続行する
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			NodeList listAll = document.getElementsByTagNameNS("http://www.imagegateway.net/opa", "simplified_album_information");

			for (int cnt = 0; cnt < listAll.getLength(); cnt++) {
				String[] strArray = new String[4];
				Node node = listAll.item(cnt);
				NamedNodeMap attr = node.getAttributes();
				if (attr != null) {
					// A missing attribute makes getNamedItem return null, and the resulting
					// NullPointerException is caught below and rethrown as CAPIXmlParserException.
					strArray[0] = attr.getNamedItem("album_id").getNodeValue();
					strArray[1] = attr.getNamedItem("contents_count").getNodeValue();
				}

				// エレメントノードを走査する
	            NodeList list = node.getChildNodes();
	            for (int cntItem = 0; cntItem < list.getLength(); cntItem++) {
	            	Node item = list.item(cntItem);
	                // Every child, including text and whitespace nodes, is serialized with a fresh
	                // identity Transformer before its type is checked, so strWriter holds the
	                // child's full markup, tags included, not only its text.
	                StringWriter strWriter = new StringWriter();
	                DOMSource domSource = new DOMSource(item);
	                StreamResult streamResult = new StreamResult(strWriter);
	                Transformer transformer = TransformerFactory.newInstance()
                            							.newTransformer();
	                transformer.transform(domSource, streamResult);

            		// エレメントの中身を読み込む
            		if (item instanceof Element) {
            			if ("http://www.imagegateway.net/opa".equals(item.getNamespaceURI())) {
            				if ("album_title".equals(item.getLocalName())) {
            					strArray[2] = strWriter.toString();
            				}
            				if ("album_cover_url".equals(item.getLocalName())) {
            					strArray[3] = strWriter.toString();
            				}
            			}
            		}
	            }

	            // Slots 2 and 3 stay null when the element has no matching child.
	            albumList.add(strArray);
			}
		} catch (Exception e) {
			// Any failure, whether encoding, parsing or a missing attribute, is logged and
			// replaced by CAPIXmlParserException; entries appended before the failure stay in
			// albumList.
			DebugLog.d("parser error", e.getMessage());
			throw new CAPIXmlParserException();
		}
	}

	/**
	 * アルバムリストを取得する
	 * @return アルバムリスト
	 */
	public List<String[]> getAlbumList() {
		return albumList;
	}

}
