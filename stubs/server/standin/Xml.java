// Stands in for the cloud photo service's server: reading the app's request XML and writing CAPI answers.
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Namespace-aware lookups (namespace URI + local name) and compact UTF-8 output with fixed prefixes. */
final class Xml {
	static final String CAP = "http://www.imagegateway.net/cap";
	static final String OPA = "http://www.imagegateway.net/opa";
	static final String NBE = "http://www.imagegateway.net/nbe";
	static final String REG = "http://www.imagegateway.net/registration";

	private Xml() {
	}

	/** Parses a request document; null when it is not well-formed XML. */
	static Document parse(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	/** Every element with this namespace and local name under scope, in document order. */
	static List<Element> all(Node scope, String ns, String local) {
		NodeList l = scope instanceof Document ? ((Document) scope).getElementsByTagNameNS(ns, local)
				: ((Element) scope).getElementsByTagNameNS(ns, local);
		List<Element> out = new ArrayList<>();
		for (int i = 0; i < l.getLength(); i++) out.add((Element) l.item(i));
		return out;
	}

	static Element first(Node scope, String ns, String local) {
		List<Element> l = all(scope, ns, local);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Trimmed text of the first matching element, or null. */
	static String text(Node scope, String ns, String local) {
		Element e = first(scope, ns, local);
		return e == null ? null : e.getTextContent().trim();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One text element, e.g. el("cap:upload_id", id). */
	static String el(String qname, Object text) {
		return "<" + qname + ">" + esc(String.valueOf(text)) + "</" + qname + ">";
	}

	/** A whole answer: root (e.g. "opa:res_0280") declaring all prefixes, cap:code first, then body. */
	static String answer(String root, String code, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns:cap=\"" + CAP + "\" xmlns:opa=\"" + OPA
				+ "\" xmlns:nbe=\"" + NBE + "\" xmlns:registration=\"" + REG + "\">" + el("cap:code", code) + body + "</" + root + ">";
	}
}
