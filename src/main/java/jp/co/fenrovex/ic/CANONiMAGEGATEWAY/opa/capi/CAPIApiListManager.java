/*
 * Keeps the table of API endpoints announced in a cap_api response, keyed by each entry's key
 * attribute, with its URL text, use_type, win_name and relation. parseXml fills the table through
 * the shared CAPIXmlManager and may also update the area on CAPIXmlGenerator. saveTo and
 * restoreFrom carry the table across a Bundle. The server getters read the NBE and OPA URLs from
 * the CAPIManager singleton.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

import android.os.Bundle;
import android.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class CAPIApiListManager {

	public static CAPIApiListManager instance;
	private List<String> listKey = new LinkedList<String>();
	private Map<String, String> mapURL = new HashMap<String, String>();
	private Map<String, String> mapUseType = new HashMap<String, String>();
	private Map<String, String> mapWinName = new HashMap<String, String>();
	private Map<String, String> mapRelation = new HashMap<String, String>();

	/**
	 * Query keys in fixed order: index 0 is code, 1 is cap_api and 2 is area; parseXml reads them
	 * by these indexes.
	 */
	private List<Pair<String, String>> params;

	/**
	 * コンストラクタ
	 */
	private CAPIApiListManager() {
		params = new LinkedList<Pair<String, String>>();
		params.add(new Pair<String, String>("http://www.imagegateway.net/cap", "code"));
		params.add(new Pair<String, String>("http://www.imagegateway.net/cap", "cap_api"));
		params.add(new Pair<String, String>("http://www.imagegateway.net/cap", "area"));
	}

	/**
	 * インスタンスを生成する
	 */
	public static synchronized CAPIApiListManager getInstance() {
		if (instance == null) {
			instance = new CAPIApiListManager();
		}
		return instance;
	}

	public void clear() {
		listKey.clear();
		mapURL.clear();
		mapUseType.clear();
		mapWinName.clear();
		mapRelation.clear();
	}

	/**
	 * 各保持項目を保存
	 * @param outState バンドルへの保存処理
	 */
	public void saveTo(Bundle outState) {
		outState.putSerializable("api_key", (LinkedList<String>)listKey);
		outState.putSerializable("api_url", (HashMap<String, String>)mapURL);
		outState.putSerializable("api_use_type", (HashMap<String, String>)mapUseType);
		outState.putSerializable("api_win_name", (HashMap<String, String>)mapWinName);
		outState.putSerializable("api_relation", (HashMap<String, String>)mapRelation);
	}

	/**
	 * 各保持項目を復元
	 * @param inState バンドルからの復元処理
	 */
	@SuppressWarnings("unchecked")
	public void restoreFrom(Bundle inState) {
		// The key list is appended to, while the four maps are replaced by the Bundle's own
		// objects. The Bundle must hold all five entries written by saveTo, since a missing list
		// gives null to addAll, which throws NullPointerException.
		listKey.addAll((List<String>)inState.getSerializable("api_key"));
		mapURL = (HashMap<String, String>)inState.getSerializable("api_url");
		mapUseType = (HashMap<String, String>)inState.getSerializable("api_use_type");
		mapWinName = (HashMap<String, String>)inState.getSerializable("api_win_name");
		mapRelation = (HashMap<String, String>)inState.getSerializable("api_relation");
	}

	/**
	 * XMLを解析します。
	 * @param response 入力文字列
	 * @return item 結果コード
	 * @throws CAPIXmlParserException 本処理内で発生した例外
	 */
	public String parseXml(String response) throws CAPIXmlParserException {
		CAPIXmlManager manager = CAPIXmlManager.getInstance();
		manager.parse(response, params);

		String item = manager.getFirstMatchedString(params.get(0));
		// Entries are added to what is already held: a key seen again is listed twice in listKey
		// while the maps keep only its latest values, so clear must be called first to get a fresh
		// table.
		List<CAPIXmlManager.Tag> list = manager.getValue(params.get(1));
		if (list != null) {
			for (CAPIXmlManager.Tag tag : list) {
				if (tag == null) {
					continue;
				}
				String key = tag.getAttributeValue("key");
				String cont = tag.getText();
				String type = tag.getAttributeValue("use_type");
				String winName = tag.getAttributeValue("win_name");
				String relation = tag.getAttributeValue("relation");

				listKey.add(key);
				mapURL.put(key, cont);
				mapUseType.put(key, type);
				mapWinName.put(key, winName);
				mapRelation.put(key, relation);
			}
		}

		// The area is taken from this response only while no user ID is held. A missing or
		// non-numeric area, or any failure in updateArea, is turned into CAPIXmlParserException
		// after the table has already been filled.
		if (Util.isNullOrEmpty(CAPIManager.getInstance().getUserId())) {
			try {
				String area = manager.getFirstMatchedString(params.get(2));
				CAPIXmlGenerator.getInstance().updateArea(Integer.parseInt(area));
			} catch (Exception e) {
				throw new CAPIXmlParserException();
			}
		}

		return item;
	}

	/**
	 * NBEサーバURLを取得する
	 * @return NBEサーバURL
	 */
	public String getNbeServer() {
		return CAPIManager.getInstance().getNBE();
	}

	/**
	 * OPAサーバURLを取得する
	 * @return OPAサーバURL
	 */
	public String getOpaServer() {
		return CAPIManager.getInstance().getOPA();
	}

	/**
	 * Returns the live key list in the order parsed, duplicates included.
	 */
	public Collection<String> getKeys() {
		return listKey;
	}

	public String getServer(String key) {
		return mapURL.get(key);
	}

	public String getWinName(String key) {
		return mapWinName.get(key);
	}

}
