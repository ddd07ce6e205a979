/*
 * Turns XML response text into values that callers can query, in two styles. The two
 * parseToRetrieve methods build a DOM tree on each call and return element markup, keeping nothing
 * between calls. The parse method instead streams the XML with a pull parser and records every
 * occurrence of the requested (namespace, name) pairs, with their attributes and text, into the
 * shared map. getValue, getFirstMatchedString and getMatchedStrings only read that map, so parse
 * must run first, and each parse discards the previous results. Every parse failure is logged and
 * rethrown as CAPIXmlParserException.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

import android.util.Pair;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

public class CAPIXmlManager {
	public static final String	USERAGENT_EVALUATION		= "Evaluation CAP-I/1.00";
	
	public static final String	SUCCESS = "CAPI_SUCCESS";

	public static final String	CAPI_TIME_OUT_ALBUM			= "CAPI_TIME_OUT_ALBUM";
	public static final String	CAPI_TIME_OUT				= "CAPI_TIME_OUT";
	public static final String	CAPI_UN_AGREEMENT			= "CAPI_UN_AGREEMENT";
	public static final String	CAPI_TANDC_ERR				= "CAPI_TANDC_ERR";
	public static final String	CAPI_OUT_SERVICE			= "CAPI_OUT_SERVICE";
	public static final String	CAPI_COUNT_OVERFLOW			= "CAPI_COUNT_OVERFLOW";
	public static final String	CAPI_AUTHORI_ERR			= "CAPI_AUTHORI_ERR";
	public static final String	CAPI_SIZE_ERR				= "CAPI_SIZE_ERR";
	public static final String	CAPI_DISK_OVERFLOW			= "CAPI_DISK_OVERFLOW";
	public static final String	CAPI_DELETED_DATA			= "CAPI_DELETED_DATA";
	public static final String	CAPI_INVALID_DATA			= "CAPI_INVALID_DATA";
	public static final String	CAPI_INTERNAL_ERR			= "CAPI_INTERNAL_ERR";
	public static final String	CAPI_INVALID_QUERY			= "CAPI_INVALID_QUERY";
	public static final String	CAPI_UN_MIGRATION			= "CAPI_UN_MIGRATION";

	public static final String namespaceCAP = "http://www.imagegateway.net/cap";
	public static final String namespaceOPA = "http://www.imagegateway.net/opa";
	public static final String namespaceNBE = "http://www.imagegateway.net/nbe";
	public static final String namespaceRegistration = "http://www.imagegateway.net/registration";
	public static final String namespaceXSD = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Created lazily by getInstance; every caller shares this one object and therefore the same
	 * parse results in map.
	 */
	public static CAPIXmlManager instance;
	/**
	 * Holds the results of the last parse call: each target pair maps to its matched elements in
	 * document order. Pairs with no match have no entry, so getValue returns null for them.
	 */
	private Map<Pair<String, String>, List<Tag>> map = new HashMap<Pair<String, String>, List<Tag>>();

	private static final String TAG = CAPIXmlManager.class.getSimpleName();
	
	private CAPIXmlManager() {
		// nothing to do
	}

	/**
	 * Synchronized so that two threads calling at once on first use cannot create two instances.
	 */
	public static synchronized CAPIXmlManager getInstance() {
		if (instance == null) {
			instance = new CAPIXmlManager();
		}
		return instance;
	}

	
	// XMLデータから解析するタグと属性値を指定して、最後に一致したタグを出力する
	public String parseToRetrieveSubTagByAttribute(String xml, String nameSpace,
			String targetName, String targetAttr, String valueMatch) throws CAPIXmlParserException {
		
		// Stays empty when no element matches; each later match overwrites it, so the last
		// matching element in document order wins.
		String ret = "";
		
		try {
			ByteArrayInputStream	bStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			// パース処理開始
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(bStream);
			
			// Matches by the tag name as written, prefix included, across the whole document and
			// in document order.
			NodeList nodeList = doc.getElementsByTagName(targetName);
			for (int i = 0; i < nodeList.getLength(); ++i) {
				Node n = nodeList.item(i);
				String value = ((Element)n).getAttribute(targetAttr);
				if (value.equals(valueMatch))
				{
					// Serializes the matching element and its whole subtree back to markup with an
					// identity Transformer.
					StringWriter writer = new StringWriter();
				    Transformer transformer = TransformerFactory.newInstance().newTransformer();
				    transformer.transform(new DOMSource(n), new StreamResult(writer));
				    ret = writer.toString();
				}
			}
			
			return ret;
			
		} catch (Exception ex) {
			DebugLog.d("parser error", ex.getMessage());
			// Any failure (encoding, malformed XML or the transformer) reaches the caller only as
			// this exception; the cause is only logged.
			throw new CAPIXmlParserException();
		}
	}

	// XMLデータから解析するタグを指定して、配下のタグを出力する
	public Map<Pair<String, String>, String> parseToRetrieveSubTag(String xml, String nameSpace, String targetName) throws CAPIXmlParserException {
		
		try {
			ByteArrayInputStream	bStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			// パース処理開始
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(bStream);
			
			// Takes only the first element with this namespace and local name. If none exists,
			// item(0) yields null, the following getChildNodes call throws, and the caller sees
			// CAPIXmlParserException.
			Node node = doc.getElementsByTagNameNS(nameSpace, targetName).item(0);

			NodeList nodeList = node.getChildNodes();
			
			// Keyed by each child's (namespace, local name), so when two direct children share a
			// key the later one replaces the earlier. The HashMap keeps no child order.
			Map<Pair<String, String>, String> retMap = new HashMap<Pair<String, String>, String>();
			for (int i = 0; i < nodeList.getLength(); ++i) {
				Node n = nodeList.item(i);
				// Skips text, whitespace and comment nodes so only child elements are returned;
				// grandchildren appear only inside their parent's serialized markup.
				if (n instanceof Element) {
					StringWriter writer = new StringWriter();
				    Transformer transformer = TransformerFactory.newInstance().newTransformer();
				    transformer.transform(new DOMSource(n), new StreamResult(writer));
					retMap.put(new Pair<>(n.getNamespaceURI(), n.getLocalName()), writer.toString());
				}
			}

			return retMap;
		} catch (Exception ex) {
			DebugLog.d("parser error", ex.getMessage());
			throw new CAPIXmlParserException();
		}
	}

	public void parse(final String xml, List<Pair<String, String>> targetTags) throws CAPIXmlParserException {
		DebugLog.i(TAG,"response xml=" + xml);
		// Clearing first keeps results from different responses apart; a parse that fails part way
		// can still leave partial results from this call.
		map.clear();

		final StringReader in = new StringReader(xml);
		final XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(in);

			// Tracks which target pairs are currently open; text is recorded only while at least
			// one is true.
			Map<Pair<String, String>, Boolean> flagMap = new HashMap<Pair<String, String>, Boolean>();
			for (Pair<String, String> tag : targetTags) {
				flagMap.put(tag, false);
			}

			Tag currentTag = null;
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG: {
					final String namespace = parser.getNamespace();
					final String tagName = parser.getName();
					for (Pair<String, String> tag : targetTags) {
						// If targetTags lists the same pair twice, a matching element is recorded
						// twice and currentTag ends up as the second copy.
						if (tag.first.equals(namespace) && tag.second.equals(tagName)) {
							flagMap.put(tag, true);
							currentTag = new Tag(tag.first, tag.second);

							// Appends to any existing list so repeated elements accumulate; for
							// example, three matching elements give a list of three Tags in
							// document order.
							List<Tag> currentList = map.get(tag);
							if (currentList == null) {
								currentList = new LinkedList<Tag>();
							}

							for (int i = 0; i < parser.getAttributeCount(); ++i) {
								currentTag.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
							}
							currentList.add(currentTag);
							map.put(tag, currentList);
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					final String namespace = parser.getNamespace();
					final String tagName = parser.getName();
					for (Pair<String, String> tag : targetTags) {
						if (tag.first.equals(namespace) && tag.second.equals(tagName)) {
							flagMap.put(tag, false);
							// Closing any target clears currentTag. Text that follows a nested
							// target's close, but comes before its parent's close, is therefore
							// not stored on the parent.
							currentTag = null;
						}
					}
					break;
				}
				// Text goes to the most recently opened target element, and a later text event
				// replaces an earlier one. When an element's content is split by non-target child
				// elements, only its last text segment is kept.
				case XmlPullParser.TEXT: {
					final String text = parser.getText();
					for (Pair<String, String> key : flagMap.keySet()) {
						if (flagMap.get(key) && currentTag != null) {
							// 一つのタグに二つ以上のテキストが存在しない前提
							currentTag.setText(text);
						}
					}
				}
				default:
					break;
				}
			}
		} catch (Exception ex) {
			DebugLog.d("parser error", ex.getMessage());
			throw new CAPIXmlParserException();
		}
	}

	/**
	 * Returns null, not an empty list, when the pair had no match in the last parse or was not a
	 * target.
	 */
	public List<Tag> getValue(Pair<String, String> targetTag) {
		return map.get(targetTag);
	}

	/**
	 * Yields an empty string for a null pair, no match or a null first entry. Otherwise it returns
	 * the text of the first matching element in document order.
	 */
	public String getFirstMatchedString(Pair<String, String> tag) {
		if( tag == null ) {
			return "";
		}
		
		List<Tag> list = getValue(tag);

		if( Util.isNullOrEmpty(list) ) {
			return "";
		}
		else {
			Tag t = list.get(0);
			if( t == null ) {
				return "";
			}
			else {
				return t.getText();
			}
		}
	}
	
	/**
	 * Returns a new list each time, empty when nothing matched, holding each element's text in
	 * document order.
	 */
	public List<String> getMatchedStrings(Pair<String, String> tag) {
		List<String> retList = new LinkedList<>();
		if( tag == null ) {
			return retList;
		}
		
		List<Tag> targetList = getValue(tag);
		if( Util.isNullOrEmpty(targetList) ) {
			return retList;
		}

		for( Tag t : targetList ) {
			if( t != null ) {
				retList.add(t.getText());
			}
		}
		
		return retList;
	}
	
	/**
	 * One element recorded by parse: its namespace and name come from the target pair, its
	 * attributes from the start tag, and its text from the last text event inside it.
	 */
	public static class Tag {
		private final String namespace, name;
		/**
		 * Starts empty, so elements with no text content report an empty string.
		 */
		private String text = "";
		/**
		 * Keeps insertion order, so getAttributes iterates attributes in the order they appeared
		 * in the start tag.
		 */
		private Map<String, String> mapAttr = new LinkedHashMap<String, String>();

		public Tag(String namespace, String name) {
			this.namespace = namespace;
			this.name = name;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getName() {
			return name;
		}

		/**
		 * Package-private, like setAttribute, so only code in this package fills a Tag.
		 */
		void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		void setAttribute(String key, String value) {
			mapAttr.put(key, value);
		}

		/**
		 * Returns the key view of the attribute map, not a copy.
		 */
		public Set<String> getAttributes() {
			return mapAttr.keySet();
		}

		public String getAttributeValue(String key) {
			return mapAttr.get(key);
		}
	}
}
