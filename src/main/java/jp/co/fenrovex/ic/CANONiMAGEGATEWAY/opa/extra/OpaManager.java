/*
 * Keeps one process-wide instance whose two maps, phone and tablet, go from language code to
 * upload guide URL. parseCMSettings replaces both maps at once. The getters read them. saveTo and
 * restoreFrom carry them through a Bundle, so that a recreated process can get them back without
 * parsing again. Every method swaps whole maps rather than editing them, so a caller never sees
 * one map from an old parse beside one from a new parse.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.os.Bundle;
import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the per-language upload guide URLs read from the hooks XML:
 * &lt;hooks&gt;&lt;upload_guide language="en"&gt;&lt;phone&gt;URL&lt;/phone&gt;&lt;tablet&gt;URL&lt;/tablet&gt;&lt;/upload_guide&gt;...&lt;/hooks&gt;
 */
public class OpaManager {

	private static final String TAG = OpaManager.class.getSimpleName();

	/**
	 * Bundle keys shared by saveTo and restoreFrom.
	 */
	private static final String KEY_GUIDE_PHONE = "opamanager_key_guide_phone";
	private static final String KEY_GUIDE_TABLET = "opamanager_key_guide_tablet";

	private static final String TAG_NAME_UPLOAD_GUIDE = "upload_guide";	// アップロード方法
	private static final String ATTR_NAME_LANGUAGE = "language";		// 言語
	private static final String TAG_NAME_PHONE = "phone";				// スマートフォン用URL
	private static final String TAG_NAME_TABLET = "tablet";				// タブレット用URL

	private static OpaManager instance;

	private HashMap<String, String> mapGuidePhone = new HashMap<String, String>();
	private HashMap<String, String> mapGuideTablet = new HashMap<String, String>();

	private OpaManager() {
	}

	/**
	 * インスタンスを生成する
	 */
	public static synchronized OpaManager getInstance() {
		if (instance == null) {
			instance = new OpaManager();
		}
		return instance;
	}

	/**
	 * 各保持項目を保存
	 * @param outState バンドルへの保存処理
	 */
	public void saveTo(Bundle outState) {
		outState.putSerializable(KEY_GUIDE_PHONE, mapGuidePhone);
		outState.putSerializable(KEY_GUIDE_TABLET, mapGuideTablet);
	}

	/**
	 * 各保持項目を復元。保存されていない項目は空になる。
	 * @param inState バンドルからの復元処理
	 */
	public void restoreFrom(Bundle inState) {
		// A key that is missing or holds anything other than a HashMap restores as an empty map,
		// so the getters then return null.
		mapGuidePhone = restoreMap(inState, KEY_GUIDE_PHONE);
		mapGuideTablet = restoreMap(inState, KEY_GUIDE_TABLET);
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, String> restoreMap(Bundle inState, String key) {
		Object value = inState.getSerializable(key);
		if (value instanceof HashMap) {
			return (HashMap<String, String>) value;
		}
		return new HashMap<String, String>();
	}

	/**
	 * hooks XMLを解析する。解析前の内容は破棄される。
	 * @param xml hooks XML
	 * @return 解析できたかどうか(不正なXMLは false)
	 */
	public boolean parseCMSettings(String xml) {
		// The maps are emptied before parsing, so a failed parse leaves the manager empty rather
		// than holding the previous guides.
		mapGuidePhone = new HashMap<String, String>();
		mapGuideTablet = new HashMap<String, String>();

		// The parse builds local maps that are stored only once the whole document has been read.
		HashMap<String, String> phone = new HashMap<String, String>();
		HashMap<String, String> tablet = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));

			// language is the attribute of the upload_guide element being read; phone and tablet
			// elements outside one, or inside one without that attribute, are ignored.
			String language = null;
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					if (TAG_NAME_UPLOAD_GUIDE.equals(tagName)) {
						language = parser.getAttributeValue(null, ATTR_NAME_LANGUAGE);
					} else if (language != null && TAG_NAME_PHONE.equals(tagName)) {
						// nextText reads the element's text, and trim drops surrounding
						// whitespace. A language that appears twice keeps its last URL.
						phone.put(language, parser.nextText().trim());
					} else if (language != null && TAG_NAME_TABLET.equals(tagName)) {
						tablet.put(language, parser.nextText().trim());
					}
				} else if (eventType == XmlPullParser.END_TAG && TAG_NAME_UPLOAD_GUIDE.equals(parser.getName())) {
					language = null;
				}
			}
		} catch (Exception e) {
			DebugLog.d(TAG, "hooks parse error");
			return false;
		}
		mapGuidePhone = phone;
		mapGuideTablet = tablet;
		return true;
	}

	/**
	 * スマートフォン用アップロード方法URLを取得する
	 * @param lang 言語(例 "en")
	 * @return URL(不明な言語は null)
	 */
	public String getCmUploadguidePhone(String lang) {
		// An unknown language, or null, gives null, because no entry is ever stored under a null
		// key.
		return mapGuidePhone.get(lang);
	}

	/**
	 * タブレット用アップロード方法URLを取得する
	 * @param lang 言語(例 "en")
	 * @return URL(不明な言語は null)
	 */
	public String getCmUploadguideTablet(String lang) {
		return mapGuideTablet.get(lang);
	}
}
