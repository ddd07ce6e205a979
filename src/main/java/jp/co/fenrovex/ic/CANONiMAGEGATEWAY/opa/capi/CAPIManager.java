/*
 * Singleton that holds the login inputs, the initial request URL, the NBE and OPA server URLs, and
 * the user and upload IDs, and that can save these to and restore them from a Bundle. getNBEandOPA
 * runs a GetXMLTask on the given URL. In the task's completion callback it checks the HTTP status
 * and parses the result code, area and cap_api entries through the shared CAPIXmlManager. It then
 * stores the NBE and OPA URLs and reports them to the CAPIInterface set with setCapiListener. Each
 * outcome is reported only if a listener is set at the time the callback runs.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

import android.os.Bundle;
import android.util.Pair;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;

/**
 * CAPI管理クラス
 *
 */
public class CAPIManager {

	/**
	 * Bundle keys used by saveTo and restoreFrom; changing one makes state saved under the old key
	 * unreadable.
	 */
	private static final String KEY_ACCOUNT  = "capimanager_key_account";
	private static final String KEY_PASSWORD = "capimanager_key_password";
	private static final String KEY_COUNTRY = "capimanager_key_country";
	private static final String KEY_LANGUAGE = "capimanager_key_language";
	private static final String KEY_URL0000 = "capimanager_key_url0000";
	private static final String KEY_NBE = "capimanager_key_nbe";
	private static final String KEY_OPA = "capimanager_key_opa";
	private static final String KEY_USERID = "capimanager_key_userid";
	private static final String KEY_UPLOADID = "capimanager_key_uploadid";

	private static CAPIManager instance;
	private final String TAG = CAPIManager.class.getSimpleName();

	/**
	 * Receiver of all results of getNBEandOPA; it may be null, and each callback checks it when it
	 * fires rather than when the request starts.
	 */
	private CAPIInterface inf;

	private String account = "";
	private String password = "";
	private String country = "";
	private String language = "";

	private String url0000 = "";
	private String nbe = "";
	private String opa = "";
	private String userId = "";
	private String uploadId = "";

	public static final int MEMBER_TYPE_CAMERA = 1;
	public static final int MEMBER_TYPE_PRINTER = 2;
	/**
	 * FULL combines the camera and printer bits: 1 | 2 = 3.
	 */
	public static final int MEMBER_TYPE_FULL = MEMBER_TYPE_CAMERA | MEMBER_TYPE_PRINTER;
	public static final int MEMBER_TYPE_PPS = 9;

	/**
	 * コンストラクタ
	 */
	private CAPIManager() {
	}

	/**
	 * インスタンスを生成する
	 */
	public static synchronized CAPIManager getInstance() {
		if (instance == null) {
			instance = new CAPIManager();
		}
		return instance;
	}

	/**
	 * 各保持項目を保存
	 * @param outState バンドルへの保存処理
	 */
	public void saveTo(Bundle outState) {
		outState.putString(KEY_ACCOUNT, account);
		outState.putString(KEY_PASSWORD, password);
		outState.putString(KEY_COUNTRY, country);
		outState.putString(KEY_LANGUAGE, language);
		outState.putString(KEY_URL0000, url0000);
		outState.putString(KEY_NBE, nbe);
		outState.putString(KEY_OPA, opa);
		outState.putString(KEY_USERID, userId);
		outState.putString(KEY_UPLOADID, uploadId);
	}

	/**
	 * 各保持項目を復元
	 * @param inState バンドルからの復元処理
	 */
	public void restoreFrom(Bundle inState) {
		// Bundle.getString returns null for a key that is absent, so a restore from an incomplete
		// Bundle can leave these fields null, unlike the setters, which ignore null.
		account = inState.getString(KEY_ACCOUNT);
		password = inState.getString(KEY_PASSWORD);
		country = inState.getString(KEY_COUNTRY);
		language = inState.getString(KEY_LANGUAGE);
		url0000 = inState.getString(KEY_URL0000);
		nbe = inState.getString(KEY_NBE);
		opa = inState.getString(KEY_OPA);
		userId = inState.getString(KEY_USERID);
		uploadId = inState.getString(KEY_UPLOADID);
	}

	/**
	 * CAPIインターフェースを設定する
	 * @param inf CAPIインターフェース
	 * @return CAPIインターフェースの設定が完了したかどうか
	 */
	public boolean setCapiListener(CAPIInterface inf) {
		this.inf = inf;
		// Passing null detaches the listener and returns false.
		return inf != null;
	}

	/**
	 * ログイン時の入力情報を保持する
	 * @param account アカウント
	 * @param password パスワード
	 * @param country 国
	 * @param language 言語設定
	 */
	public void setTemporaryLoginInfo(String account, String password, String country, String language) {
		this.account = account;
		this.password = password;
		this.country = country;
		this.language = language;
	}

	/**
	 * ログイン入力情報のアカウントを取得する
	 * @return アカウント
	 */
	public String getTemporaryLoginAccount() {
		return account;
	}

	/**
	 * ログイン入力情報のパスワードを取得する
	 * @return パスワード
	 */
	public String getTemporaryLoginPassword() {
		return password;
	}

	/**
	 * ログイン入力情報の国を取得する
	 * @return 国
	 */
	public String getTemporaryLoginCountry() {
		return country;
	}

	/**
	 * ログイン入力情報の言語設定を取得する
	 * @return 言語設定
	 */
	public String getTemporaryLoginLanguage() {
		return language;
	}

	/**
	 * ユーザーIDを設定する
	 * @param userId ユーザーID
	 */
	public void setUserId(String userId) {
		if (userId != null) {
			this.userId = userId;
		}
	}

	/**
	 * ユーザーIDを取得する
	 * @return ユーザーID
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * アップロードIDを設定する
	 * @param upId アップロードID
	 */
	public void setUploadId(String upId) {
		if (upId != null) {
			this.uploadId = upId;
		}
	}

	/**
	 * アップロードIDを取得する
	 * @return アップロードID
	 */
	public String getUploadId() {
		return uploadId;
	}

	/**
	 * サーバを全て初期化する
	 */
	public void clearServer() {
		// Goes through the setters, which accept empty strings, so both URLs become empty rather
		// than null.
		setNBE("");
		setOPA("");
	}

	public void clearLoginLanguage() {
		language = "";
	}

	private void setNBE(String url) {
		if (url != null) {
			this.nbe = url;
		}
	}

	/**
	 * NBE URLを取得する
	 * @return NBE URL
	 */
	public String getNBE() {
		return nbe;
	}

	/**
	 * OPA URLを設定する
	 * @param url OPA URL
	 */
	public void setOPA(String url) {
		if (url != null) {
			this.opa = url;
		}
	}

	/**
	 * OPA URLを取得する
	 * @return OPA URL
	 */
	public String getOPA() {
		return opa;
	}

	/**
	 * 初期接続先URLを取得する
	 * @return 初期接続先URL
	 */
	public String getInitialUrl() {
		return url0000;
	}

	/**
	 * For example, "0000" gives "CAPI 0000 : ".
	 */
	private String getLogHeader(String capiCode) {
		return "CAPI " + capiCode + " : ";
	}

	/**
	 * NBEとOPAの各サーバURLを取得する
	 * @param url リクエストURL
	 */
	public void getNBEandOPA(final String url, int connTimeout, int timeout) {
		GetXMLTask task = new GetXMLTask(connTimeout, timeout);
		task.setListener(new CAPIXmlInterface() {
			@Override
			public void parameterError() {
				// パラメータエラー
				if (inf != null) {
					inf.parameterError();
				}
			}
			@Override
			public void timeoutOccurred() {
				// タイムアウトエラー
				if (inf != null) {
					inf.timeoutOccurred();
				}
			}
			@Override
			public void exceptionOccurred() {
				// 例外エラー
				if (inf != null) {
					inf.exceptionOccurred();
				}
			}
			@Override
			public void cancelled() {
				// キャンセルエラー
				if (inf != null) {
					inf.cancelled();
				}
			}
			@Override
			public boolean completeCAPI(int status, String response) {
				DebugLog.d(TAG, getLogHeader("0000") + status);
				// HTTPエラー判定
				if (status != HttpURLConnection.HTTP_OK) {
					if (inf != null) {
						inf.httpError(status);
					}
					return false;
				}

				// The initial URL is recorded as soon as HTTP 200 arrives, before parsing, so it
				// is kept even when the response then fails to parse.
				CAPIManager.this.url0000 = url;
				CAPIXmlManager manager = CAPIXmlManager.getInstance();

				// Query order here is code, area, cap_api, unlike the CAPIApiListManager list, and
				// the indexes below follow this order.
				List<Pair<String, String>> params = new LinkedList<Pair<String, String>>();
				params.add(new Pair<String, String>("http://www.imagegateway.net/cap", "code"));
				params.add(new Pair<String, String>("http://www.imagegateway.net/cap", "area"));
				params.add(new Pair<String, String>("http://www.imagegateway.net/cap", "cap_api"));

				String resultCode;
				try {
					manager.parse(response, params);
				} catch (CAPIXmlParserException e) {
					if (inf != null) {
						inf.exceptionOccurred();
					}
					return false;
				}

				resultCode = manager.getFirstMatchedString(params.get(0));
				DebugLog.d(TAG, getLogHeader("0000") + resultCode);
				// A missing or non-numeric area is ignored silently here, updateArea is not
				// called, and the callback carries on to the URLs.
				try {
					String area = manager.getFirstMatchedString(params.get(1));
					int i = Integer.valueOf(area);
					DebugLog.d(TAG, getLogHeader("0000") + "area" + " : " + i);
					CAPIXmlGenerator.getInstance().updateArea(i);
				} catch (Exception e) {
				}

				String nbeUrl = "";
				String opaUrl = "";
				// When several cap_api entries carry the same key, the last one wins; entries with
				// other keys are skipped.
				List<CAPIXmlManager.Tag> list = manager.getValue(params.get(2));
				if (list != null) {
					for (CAPIXmlManager.Tag tag : list) {
						if (tag == null) {
							continue;
						}
						String key = tag.getAttributeValue("key");
						if (key.equals("NBE")) {
							nbeUrl = tag.getText();
						}
						if (key.equals("OPA")) {
							opaUrl = tag.getText();
						}
					}
				}

				// Null text is turned into empty strings so the stored and reported URLs are never
				// null.
				if (nbeUrl == null) {
					nbeUrl = "";
				}
				if (opaUrl == null) {
					opaUrl = "";
				}

				// 正常系になる場合のみログを出力する
				if (resultCode.equals("CAPI_SUCCESS")) {
					DebugLog.d(TAG, getLogHeader("0000") + "NBE - " + nbeUrl);
					DebugLog.d(TAG, getLogHeader("0000") + "OPA - " + opaUrl);
				}

				// The URLs are stored and sent whatever the result code is; only the logging above
				// depends on CAPI_SUCCESS.
				setNBE(nbeUrl);
				setOPA(opaUrl);

				if (inf != null) {
					inf.sendNBEandOPA(resultCode, nbeUrl, opaUrl);
				}
				return true;
			}
		});
		// The connect log line is written only after the task has been started with the URL.
		task.execute(url);
		DebugLog.d(TAG, getLogHeader("0000") + "connect to " + url);
	}

}
