/*
 * Base activity for screens that talk to the CAPI server. onCreate swaps in this app's user agent
 * when the evaluation agent is set, applies the chosen language, prepares network messages and
 * creates the upload and download notification channels. checkTimeLimitUserId (API 0105) and
 * reLogin (API 0100) post generated XML through PostXMLTask, parse the reply's code element and
 * report to hooks that subclasses override. The open* methods build a URL, either from the host of
 * CAPIManager's OPA address or through the 0150 redirect, then pass it encrypted in the "URL"
 * extra to WebActivity and finish this activity.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIApiListManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlGenerator;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlParserException;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.PostXMLTask;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.LocaleChangedReceiver;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.LanguageSelector;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.NetworkMessageManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * Capi関連処理独自Activity
 *
 */

public abstract class CapiActivity extends BaseActivity {

	private static final String TAG = CapiActivity.class.getSimpleName();

	
    // ログイン時のクエリパラメーター名定義(0150)
    private static final String REDIRECT_SUFFIX_USERID    = "user_id";
    private static final String REDIRECT_SUFFIX_WINNAME   = "win_name";    
    private static final String REDIRECT_SUFFIX_REDIRECT  = "redirect";

    /**
     * Values for openAction in openAlbum and getAlbumPath; any other value gives getAlbumPath no
     * path part, so it returns only https plus the host.
     */
    public static final int OPEN_ALBUM_OWNER = 0;       // アルバムを開く・・・自分
    public static final int OPEN_ALBUM_GUEST = 1;       // アルバムを開く・・・ゲスト
    public static final int OPEN_ALBUM_CREATE = 2;      // アルバムを作成する・・・自分
	
	/**
     * Activity初回生成時の処理。
     * @param	savedInstanceState savedInstanceState
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Evaluationで起動されていた場合、imageGW用のEvaluationに差し替える
        if ("Evaluation CAP-I/1.00".equals(CAPIXmlGenerator.getInstance().getUserAgent())) {
            CAPIXmlGenerator.getInstance().updateUserAgent(getUserAgent());
        }
        // 言語選択で変更した設定を反映する
        LanguageSelector.getInstance().setup(this);
        // ネットワークメッセージマネージャーを初期化
        NetworkMessageManager.getInstance().initialize(getApplicationContext());
        // NotificationChannelを作成
        LocaleChangedReceiver localeChangedReceiver = new LocaleChangedReceiver();
        // The receiver object is used here only to create the two channels; this method does not
        // register it for broadcasts.
        localeChangedReceiver.createUploadNotificationChannel(this);
        localeChangedReceiver.createDownloadNotificationChannel(this);
	}
	
	/**
	 * 有効期間チェック処理（CAPI0105)。
	 * CapiCommandの0105終了を受け取るリスナーを設定する
	 * @param	userId ユーザーID
	 */
	protected void checkTimeLimitUserId(final String userId) {
		
		// サーバー名の取得
		String server = CAPIApiListManager.getInstance().getServer(
				"CAP-API0105");
		
		// A null or empty server for CAP-API0105 ends the check before any task is created, so
		// processAftercheckTimeLimitUserId is never called; the helper ends the connection state
		// and shows dialog 40.
		if (Util.isNullOrEmpty(server)) {
			// ログイン用URL取得に失敗
			showErrorWhenFailGetLoginURL();
			return;
		}
    	
		// CAPI通信タスク開始
		PostXMLTask capiCommand = new PostXMLTask(getConTimeout(),
				getSoTimeout());
		// CAPI通信終了リスナーの設定
		capiCommand.setListener(new CapiXmlInterfaceHandler() {

			/**
			 * capi通信終了処理。
			 * このリスナーに処理が到達した時点で通信成否は判断されていない
			 * @param	status ステータス
			 * @param	xml xml
			 * @return	処理結果 true:成功 false:失敗
			 */
			public boolean completeCAPI(int status, String xml) {
				
				// 0105通信成功・失敗判断の為、親クラスの条件での成否判断
				if (!super.completeCAPI(status, xml)) {
					// When the base handler rejects the status, the reply is not parsed and the
					// subclass hook is not called.
					return false;
				}
				
				// 0105通信評価
				// CapiParserを生成し受信電文を評価。
				// codeタグを対象とした処理を行う
				CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
				// A single namespace/element pair selects the code element; the same pair object
				// is later used as the key to read the parsed value.
				List<Pair<String, String>> pairList =
						new LinkedList<Pair<String,String>>();
	    		pairList.add(new Pair<String, String>(
						"http://www.imagegateway.net/cap", "code"));
	    		try {
	    			// A parse failure ends the connection, shows dialog 50 and returns false
	    			// before any code is read.
	    			xmlManager.parse(xml, pairList);
	    		} catch (CAPIXmlParserException e) {
	    			// 接続エラー処理を行う
	    			// 接続処理終了
	        		postHandlerWhenConnExit();
	        		// 接続エラーダイアログを表示
	        		showCigDialog(50);
	    			return false;
	    		}

	    		// The first matching code element decides among the three branches below.
	    		String code = xmlManager.getFirstMatchedString(pairList.get(0));
				
				// Both known codes call the hook before postHandlerWhenConnExit: CAPI_TIME_OUT
				// passes loginSuccess false, so the subclass must log in again, and CAPI_SUCCESS
				// passes true.
				if ("CAPI_TIME_OUT".equals(code)) {
					// 有効期間が切れている（ログイン認証が必要）
					// ログインを行う
					processAftercheckTimeLimitUserId(userId, false);
					postHandlerWhenConnExit();
					return true;
				} else if ("CAPI_SUCCESS".equals(code)) {
					// 有効期間が切れていない（ログイン認証不必要）
					processAftercheckTimeLimitUserId(userId, true);
					postHandlerWhenConnExit();
					return true;
				} else {
					// Any other value is recorded through setCapiErrorCode and false is returned;
					// the hook is not called.
					setCapiErrorCode(code);
					return false;
				}

			}
			
		});	// end of setListener
		
		// 0105用XMLを生成する
		CAPIXmlGenerator xmlGenerator = CAPIXmlGenerator.getInstance();
		// The listener is attached before execute, so the handler is in place before the request
		// is sent.
		String xml = xmlGenerator.getXML0105(userId);
		
		capiCommand.execute(server, xml, getUserAgent());
	}
    
    /**
     * 再ログイン処理。
     */
    protected void reLogin() {
        // Preferences file "0" holds the encrypted user id under key "1" and the password under
        // key "2"; a missing key reads as an empty string.
        SharedPreferences pref = getSharedPreferences("0", MODE_PRIVATE);

        // ユーザーIDを取得する
        String encUserId = pref.getString("1", "");
        String userId = SettingManager.decrypt(getApplicationContext(), encUserId);
        
        // パスワードを取得する
        String encPasswd = pref.getString("2", "");
        String passwd;
        // パスワードが保持されていない場合がある
        if (encPasswd.equals("")) {
        	// 保持されていなければ仮パスワードを使用する
        	encPasswd = CAPIManager.getInstance().getTemporaryLoginPassword();
        }
        // 復号化する
        passwd = SettingManager.decrypt(getApplicationContext(), encPasswd);

    	// サーバー名の取得
		String server = CAPIApiListManager.getInstance().getServer(
				"CAP-API0100");
		
		// Same early exit as in checkTimeLimitUserId: with no 0100 server, no task is created and
		// the login hooks never run.
		if (Util.isNullOrEmpty(server)) {
	    	// ログイン用URL取得に失敗
			showErrorWhenFailGetLoginURL();
	    	return;
	    }
	       
        // 再ログイン用のCAPI通信を行う
        PostXMLTask capiCommand = new PostXMLTask(getConTimeout(), getSoTimeout());
        // Subclasses can supply their own 0100 handler by overriding getReLoginProcess; null,
        // which the base class returns, falls back to the default handler.
        CAPIXmlInterface listener = getReLoginProcess();
        if (listener == null) {
            // リスナーが設定されていない場合 つまりデフォルト処理を使用する
            listener = getReLoginProcessDefault();
        }
        capiCommand.setListener(listener);
		
        // CAPI0100用XMLを生成する
        String xml = CAPIXmlGenerator.getInstance().getXML0100(userId, passwd);

        // CAPI通信開始
        capiCommand.execute(server, xml, getUserAgent());
    }
    
    /**
     * 再ログイン用URLが取得できない時のエラー表示.
     * 
     */
    protected void showErrorWhenFailGetLoginURL() {
    	// 接続処理終了
    	postHandlerWhenConnExit();
        // エラーダイアログを表示
    	showCigDialog(40);
    }
    
    /**
     * 再ログイン(0100)の際、内部で実行されるデフォルト処理を返す。
     * @return 0100終了時に処理するインターフェース
     */
    private CAPIXmlInterface getReLoginProcessDefault() {
    	// The default 0100 handler parses the reply, checks the code and the member type, then
    	// stores the encrypted user id and calls processAfterReLogin.
    	return new CapiXmlInterfaceHandler() {
			
    		@Override
    		public boolean completeCAPI(int status, String xml) {
    			if (!super.completeCAPI(status, xml)) {
    				return false;
    			}
    			
    			// CapiParserを生成し受信電文を評価
    			CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
    			// The order of the pairs fixes the indices read below: 0 code, 1 user_id, 2
    			// reqtime, 3 member_type (in the nbe namespace); reqtime is parsed but not read in
    			// this handler.
    			List<Pair<String, String>> pairList =
    					new LinkedList<Pair<String,String>>();
        		pairList.add(new Pair<String, String>(
        						"http://www.imagegateway.net/cap", "code"));
        		pairList.add(new Pair<String, String>(
						"http://www.imagegateway.net/cap", "user_id"));
        		pairList.add(new Pair<String, String>(
						"http://www.imagegateway.net/cap", "reqtime"));
                pairList.add(new Pair<String, String>("http://www.imagegateway.net/nbe",
                                                      "member_type"));
        		try {
        			xmlManager.parse(xml, pairList);
        		} catch (CAPIXmlParserException e) {
        		    // 接続処理終了
        		    postHandlerWhenConnExit();
        			// 接続エラーダイアログを表示
        	    	showCigDialog(50);
        			return false;
        		}

	        	String code = xmlManager.getFirstMatchedString(pairList.get(0));
        		// Only CAPI_SUCCESS continues; any other code is recorded and false is returned
        		// before the member type or the user id is read.
        		if (!"CAPI_SUCCESS".equals(code)) {
        			setCapiErrorCode(code);
        			return false;
        		}

                // 会員タイプを確認する
                String memberType = xmlManager.getFirstMatchedString(pairList.get(3));
                // A member type that checkMemberType rejects ends the connection and shows dialog
                // 70, and no user id is stored.
                if (!checkMemberType(memberType)) {
                    // 接続処理終了
                    postHandlerWhenConnExit();
                    // 会員種類が合わない
                    showCigDialog(70);
                    return false;
                }

                // ユーザーIDを保持(暗号化をかける)
	        	String userId = xmlManager.getFirstMatchedString(pairList.get(1));
	        	// CAPIManager receives the encrypted user id, while processAfterReLogin below is
	        	// given the plain value from the reply.
	        	String encUserId = SettingManager.encrypt(getApplicationContext(), userId);
	        	CAPIManager.getInstance().setUserId(encUserId);

	        	// The hook runs before postHandlerWhenConnExit, so it always sees the connection
	        	// as not yet ended.
	        	processAfterReLogin(userId);
	        	
	        	// 接続処理終了
	        	postHandlerWhenConnExit();
        		return true;
			}
		};
    }
    
    /**
     * 0100受け取り後の処理を規定する。下位クラス向け。
     * 特に規定することなし
     */
    protected void processAfterReLogin(String userId) {
    	
    }
    
    /**
     * 0105受け取り後の処理を規定する。下位クラス向け。
     * 特に規定することなし
     */
    protected void processAftercheckTimeLimitUserId(String userId,
    		boolean loginSuccess) {
    	
    }

	/**
	 * 通信成功時に指定した遷移先URLが取得できない時のエラー表示.
	 */
	protected void showErrorWhenFailGetRedirectURL() {
		// 接続処理終了
		postHandlerWhenConnExit();
		// エラーダイアログを表示
		showCigDialog(40);
	}

	/**
     * CAPI0150用の遷移先URLを生成する
     * @param userId    CAPI0100で取得したユーザーID
     * @param apiCode   遷移先のAPIコード
     * @param params    遷移先URLに付加するパラメータ(無しの場合は null でいい)
     *  first：パラメータ名(Stringより) second：値(Stringより)
     * @return    遷移先URL
     */
	protected final String getRedirectURL(String userId, String apiCode, List<Pair<String, String>> params) {
		
		CAPIApiListManager apiListMgr = CAPIApiListManager.getInstance();
		
		// CAPI0150のサーバーを取得
    	String capi0150Path = apiListMgr.getServer("CAP-API0150");
    	DebugLog.d(TAG, getCapiLogHeader("capiRedirect") + "redirect CAPI path " + capi0150Path);
    	// Failure is signalled by an empty string, not null; redirect tests the result with
    	// isNullOrEmpty.
    	if (Util.isNullOrEmpty(capi0150Path)) {
    	    // CAPI0150のサーバー指定無し
    	    return "";
    	}
    	
		// 遷移先のwin_nameを取得
		String winname = apiListMgr.getWinName(apiCode);
    	DebugLog.d(TAG, getCapiLogHeader("capiRedirect") + "win name " + winname);

    	// 遷移先URLを取得
    	String redirectPath = apiListMgr.getServer(apiCode);
    	DebugLog.d(TAG, getCapiLogHeader("capiRedirect") + "redirect path " + redirectPath);
    	if (Util.isNullOrEmpty(redirectPath)) {
    	    // 遷移先URL指定無し
    	    return "";
    	}
    	
    	// 遷移先URLに付加するパラメータを付加する
    	if (params != null) {
    	    for(Pair<String, String> param : params) {
    	        // A pair that is null or has an empty name or value is skipped, so the remaining
    	        // pairs still produce a URL.
    	        if ((param == null) || Util.isNullOrEmpty(param.first) || Util.isNullOrEmpty(param.second)) {
    	            continue;
    	        }
                // Extra parameters go onto the target path with HTML escaping; the outer 0150
                // parameters below are added with addSuffix instead.
                redirectPath = Util.addHtmlEscapedSuffix(redirectPath, param.first, param.second);
    	    }
    	}

        // Parameters go onto the 0150 URL in this order: user_id, then win_name only if the API
        // list has one, then redirect, which carries the whole target path built above. For
        // example, 0150 server S, win name W and target T give S with user_id, win_name=W and
        // redirect=T appended in that order.
        capi0150Path = Util.addSuffix(capi0150Path, REDIRECT_SUFFIX_USERID, userId);
        if (!Util.isNullOrEmpty(winname)) {
            capi0150Path = Util.addSuffix(capi0150Path, REDIRECT_SUFFIX_WINNAME, winname);
        }

        capi0150Path = Util.addSuffix(capi0150Path, REDIRECT_SUFFIX_REDIRECT, redirectPath);
  		
    	return capi0150Path;
	}

    /**
     * CAPI0150用の遷移先URLを生成し、Web表示画面へ遷移する
     * 
     * @param userId CAPI0100で取得したユーザーID
     * @param apiCode  遷移先のAPIコード
     */
    protected final void redirect(String userId, String apiCode) {
        
        DebugLog.d(TAG, getCapiLogHeader("capiRedirect") + "redirecting...");

        // 遷移先URLを取得する
        String redirectURL = getRedirectURL(userId, apiCode, null);
        DebugLog.d(TAG, getCapiLogHeader("capiRedirect") + "url " + redirectURL);
        // With an empty URL, dialog 40 is shown and this activity stays open; nothing is started.
        if (Util.isNullOrEmpty(redirectURL)) {
            // 遷移先URLが取得できない
            showErrorWhenFailGetRedirectURL();
            return;
        }
         
        // Web表示Activityへの遷移
        String packageName = getApplicationContext().getPackageName();
        Uri uri = Uri.parse(redirectURL);
        Intent intent = new Intent();
        // URLは暗号化
        intent.putExtra("URL",SettingManager.encrypt(this, uri.toString()));
        // Only CLEAR_TOP is set here; the new_login_method branch of openLibrary is the one path
        // that also adds NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The target class name is the package name plus WebActivity's simple name, so WebActivity
        // has to sit in the application's root package.
        intent.setClassName(packageName, packageName + "." + WebActivity.class.getSimpleName());
        startActivity(intent);
     
        // This activity finishes after starting WebActivity, so Back does not return to it.
        finish();
    	
    }

    /**
     * When the new_login_method resource is true, the library URL is built from the OPA host;
     * otherwise the 0150 redirect is used with API code OPA-API0001.
     */
    protected final void openLibrary(String userId) {
        if( getResources().getBoolean(R.bool.new_login_method) ) {
            // 遷移先URLを取得する
            String libraryURL = getLibraryPath(userId);
            if (Util.isNullOrEmpty(libraryURL)) {
                // 遷移先URLが取得できない
                showErrorWhenFailGetRedirectURL();
                return;
            }
            DebugLog.d(TAG, "library URL " + libraryURL);

            // Web表示Activityへの遷移
            String packageName = getApplicationContext().getPackageName();
            Uri uri = Uri.parse(libraryURL);
            Intent intent = new Intent();
            // URLは暗号化
            intent.putExtra("URL",SettingManager.encrypt(this, uri.toString()));
            // NEW_TASK is combined with CLEAR_TOP only in this branch.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClassName(packageName, packageName + "." + WebActivity.class.getSimpleName());
            startActivity(intent);
           
            finish();

        } else {
            DebugLog.d(TAG, "open library ...");
            // OPAライブラリを開く
            redirect(userId, "OPA-API0001");
        }
    }

    protected final void openCloudSync(String userId) {
    	
    	// 遷移先URLを取得する
    	String cloudSyncURL = getCloudSync(userId);
		
    	// getCloudSync returns empty when the OPA address is missing or malformed; that case shows
    	// dialog 40 and keeps this activity open.
    	if (Util.isNullOrEmpty(cloudSyncURL)) {
    		// 遷移先URLが取得できない
    		showErrorWhenFailGetRedirectURL();
        	return;
    	}
    	DebugLog.d(TAG, "CloudSync URL: " + cloudSyncURL);
    	
    	// Web表示Activityへの遷移
    	String packageName = getApplicationContext().getPackageName();
    	Uri uri = Uri.parse(cloudSyncURL);
		Intent intent = new Intent();
        // URLは暗号化
        intent.putExtra("URL",SettingManager.encrypt(this, uri.toString()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClassName(packageName, packageName + "." + WebActivity.class.getSimpleName());
		startActivity(intent);
		
		finish();
    }

    protected final void openAlbum(int openAction, String uiparam) {
        
        // 遷移先URLを取得する
        String albumURL = getAlbumPath(openAction);
        
        if (Util.isNullOrEmpty(albumURL)) {
            // 遷移先URLが取得できない
            showErrorWhenFailGetRedirectURL();
            return;
        }
        if (openAction == OPEN_ALBUM_GUEST) {
            albumURL = albumURL + "?alv__=" + uiparam;
        } else {
            albumURL = albumURL + "?eca_=" + uiparam;
        }
        DebugLog.d(TAG, "Album URL " + albumURL);
        
        // Web表示Activityへの遷移
        String packageName = getApplicationContext().getPackageName();
        Uri uri = Uri.parse(albumURL);
        Intent intent = new Intent();
        // URLは暗号化
        intent.putExtra("URL",SettingManager.encrypt(this, uri.toString()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName(packageName, packageName + "." + WebActivity.class.getSimpleName());
        startActivity(intent);
        
        finish();
    }

    protected final void openShareAlbum(String albumId, String language, String accessPlace, String page, String pass) {

        // 遷移先URLを取得する
        String albumURL = getShareAlbumPath();

        if (Util.isNullOrEmpty(albumURL)) {
            // 遷移先URLが取得できない
            showErrorWhenFailGetRedirectURL();
            return;
        }
        albumURL = albumURL + albumId;
        albumURL = albumURL + "?language=" + language + "&accessPlace=" + accessPlace;
        albumURL = albumURL + "&page=";
        if (page != null && page.length() > 0) {
            albumURL = albumURL + page;
        }
        albumURL = albumURL + "&pass=";
        // パスワードはログに出さない
        String logURL = albumURL;
        if (pass != null && pass.length() > 0) {
            albumURL = albumURL + pass;
        }
        DebugLog.d(TAG, "Share Album URL " + logURL);

        // Web表示Activityへの遷移
        String packageName = getApplicationContext().getPackageName();
        Uri uri = Uri.parse(albumURL);
        Intent intent = new Intent();
        // URLは暗号化
        intent.putExtra("URL",SettingManager.encrypt(this, uri.toString()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName(packageName, packageName + "." + WebActivity.class.getSimpleName());
        startActivity(intent);

        finish();
    }

    /**
     * ライブラリ参照URLの取得.
     * @return  URL
     */
    public String getLibraryPath(String userId) {

        // Only the host of the OPA address is kept: scheme, port and path are replaced by https
        // and the fixed path, and a malformed address yields an empty string.
        String opa = CAPIManager.getInstance().getOPA();
        if (Util.isNullOrEmpty(opa)) {
            return "";
        }
        try {
            URL url = new URL(opa);
            opa = "https://" + url.getHost();
        } catch (Exception e) {
            return "";
        }

        if(isTablet()) {
            opa += "/a";
        } else {
            opa += "/h";
        }
        opa += "/login/auth";
        opa += "?" + "uid" + '=';
        opa += userId;

        return opa;
    }

    /**
     * UploadActivityの参照URLの取得.
     * @param openAction OPEN_ALBUM_OWNER  : アップロード・・・自分のアルバムへアップロード
     *                   OPEN_ALBUM_GUEST  : アップロード・・・ゲストアルバムへアップロード
     *                   OPEN_ALBUM_CREATE : アップロード・・・自分のアルバムを作成してアップロード
     * @return  URL
     */
    public String getAlbumPath(int openAction) {

        String opa = CAPIManager.getInstance().getOPA();
        if (Util.isNullOrEmpty(opa)) {
            return "";
        }
        try {
            URL url = new URL(opa);
            opa = "https://" + url.getHost();
        } catch (Exception e) {
            return "";
        }
        // An openAction other than the three constants adds no path.
        if (openAction == OPEN_ALBUM_OWNER) {
            if (isTablet()) {
                opa += "/a/upload/addToAlbum";
            } else {
                opa += "/h/upload/addToAlbum";
            }
        } else if (openAction == OPEN_ALBUM_GUEST) {
            opa += "/s/upload/addToShareAlbum";
        } else if (openAction == OPEN_ALBUM_CREATE) {
            if (isTablet()) {
                opa += "/a/upload/createAlbum";
            } else {
                opa += "/h/upload/createAlbum";
            }
        }

        return opa;
    }


    /**
     * CloudSync参照URLの取得.
     * @return  URL
     */
    private String getCloudSync(String userId) {
          		
    	String opa = CAPIManager.getInstance().getOPA();
    	if (Util.isNullOrEmpty(opa)) {
    		return "";
    	}
    	URL url;
    	try {
    		url = new URL(opa);
    		opa = "https://" + url.getHost();
    	} catch (Exception e) {
    		return "";
    	}
    	
        if(isTablet()) {
            opa += "/a/login/authForCloudSync";
        } else {
            opa += "/h/login/authForCloudSync";
        }
        opa += "?" + "uid" + '=';
        opa += userId;
        
    	return opa;
    }

    /**
     * ShareAblum参照URLの取得.
     *
     * @return  URL
     */
    private String getShareAlbumPath() {

        String opa = CAPIManager.getInstance().getOPA();
        if (Util.isNullOrEmpty(opa)) {
            return "";
        }
        URL url;
        try {
            url = new URL(opa);
            opa = "https://" + url.getHost();
        } catch (Exception e) {
            return "";
        }
        // The trailing slash lets openShareAlbum append the album id directly.
        opa += "/s/";

        return opa;
    }

    /**
     * For example, name capiRedirect gives "CAPI capiRedirect : ", which is prefixed to the
     * redirect log lines.
     */
    protected final String getCapiLogHeader(String name){
        return "CAPI " + name + " : ";
    }

    /**
     * Returning null makes reLogin use the default 0100 handler; a subclass overrides this to
     * return its own.
     */
    protected CAPIXmlInterface getReLoginProcess() {
    	// デフォルトの処理を使用する
    	return null;
    }
}
