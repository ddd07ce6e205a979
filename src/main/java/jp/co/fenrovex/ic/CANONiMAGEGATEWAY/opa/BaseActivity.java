/*
 * Base activity for the app's screens. It registers each instance with CWManager while it lives,
 * and on every start it shows a dialog for any error or share-album request that CWManager has
 * pending. It saves the CAPI and Opa manager singletons into the instance-state Bundle and
 * restores them from it. Failed HTTP statuses and CAPI result codes become numbered dialogs, and
 * the subclass's exit runnable is posted through the handler first. The two inner handler classes
 * send communication callbacks down that same path. A retry callback is held in one static slot:
 * the OK button of a dialog runs it and the Cancel button clears it.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIApiListManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlGenerator;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CommonDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.CWManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.OpaManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.RetryConnectionInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * メインActivityクラス.
 * 
 */
public class BaseActivity extends FragmentActivity {

        /** CAPI通信終了時にキックされるハンドラ */
        private Handler handler = new Handler();

        /**
         * Holds the last code passed to setCapiErrorCode that was not "CAPI_SUCCESS". Only a
         * failure assigns it, so nothing in this class sets it back to success after an error.
         */
        private String latestCapiError = "CAPI_SUCCESS";

        /** doAgain変数 <br>アルバムデータ再取得用 */
        private boolean doAgain = false;

        /**
         * クラウド登録-写真取り込み画面に戻る用
         */
        private boolean hasCloudSyncNotFoundErr = false;

        /** フォトインポータ用情報格納文字列 */
        public String uploadFrom = "";

        /**
         * デバッグ用ログタグ
         */
        private static final String TAG = "BaseActivity";

        /**
         * ダイアログのリトライ用 <br>
         * リトライ実行とリトライキャンセルの時に必ず解除されるので、staticで１つ保持する
         */
        private static RetryConnectionInterface retryInf;

        @Override
        public void onCreate(Bundle savedInstanceState) {

        	// The CWManager count-up and context registration below are undone in onDestroy under
        	// the key from getSimpleName(). That method must therefore return the same value in
        	// both places.
        	super.onCreate(savedInstanceState);

        	this.setTitle(getString(R.string.app_name));
        	CWManager.getInstance().countUp();

        	CWManager.getInstance().addContext(getSimpleName(), this);
        }

        @Override
        protected void onStart() {
        	super.onStart();

        	// Only these four error types show a dialog; any other value shows nothing. The
        	// IFVERSION and XMLPARSE cases do not clear the error type here, so their dialog
        	// appears again on each onStart while that type stays set.
        	switch (CWManager.getInstance().getErrorType()) {
        	case CWManager.CW_ERROR_IFVERSION: {
        		CommonDialogFragment.newInstance(10000).show(getSupportFragmentManager(), "dialog");
        	} break;
        	case CWManager.CW_ERROR_XMLPARSE: {
        		CommonDialogFragment.newInstance(10001).show(getSupportFragmentManager(), "dialog");
        	} break;
        	case CWManager.CW_ERROR_SHARE_ALBUM_PARAM: {
        		// The error type is cleared only when OK is pressed, and then the plain login
        		// screen is opened with no extras.
        		CommonDialogFragment dialog = CommonDialogFragment.newInstance(4019);
        		dialog.setOnOkClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// エラー種別をクリア
        				CWManager.getInstance().clearErrorType();
        				// ログイン画面に遷移
        				startLogin();
        			}
        		});
        		dialog.show(getSupportFragmentManager(), "dialog");
        	} break;
        	case CWManager.CW_OPEN_SHARE_ALBUM: {
        		CommonDialogFragment dialog = CommonDialogFragment.newInstance(4018);
        		// The parameter string is copied into a final local and the CWManager state is
        		// cleared before the dialog is shown. A later onStart therefore does not offer the
        		// same album again, even if OK is never pressed.
        		final String params = CWManager.getInstance().getDialogParam();

        		CWManager.getInstance().clearErrorType();
        		CWManager.getInstance().setDialogParam("");
        		dialog.setOnOkClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// A limit of -1 keeps trailing empty fields, so "a,b,c,d,e," gives six
        				// elements with an empty sixth one. Fields 0 to 4 are read with no length
        				// check, so params needs at least five comma-separated fields.
        				String[] paramlist = params.split(",", -1);

        				// All WebView cookies are removed before the login screen is started with
        				// the album parameters.
        				removeAllCookies(getApplicationContext());

        				String page = null;
        				// With seven or more fields, index 5 becomes page and index 6 becomes
        				// pass. With exactly five fields both stay null, and moveToLogin then
        				// leaves out those extras.
        				if (paramlist.length > 5) {
        					page = paramlist[5];
        				}

        				String pass = null;
        				if (paramlist.length > 6) {
        					pass = paramlist[6];
        				}

        				moveToLogin(paramlist[0], paramlist[1], paramlist[2], paramlist[3], paramlist[4], page, pass);
        			}
        		});
        		dialog.show(getSupportFragmentManager(), "dialog");
        	} break;
        	} // switch
        }

        @Override
        protected void onDestroy() {
        	super.onDestroy();

        	// This mirrors onCreate, which counted up and added the context under the same key.
        	CWManager.getInstance().countDown();

        	CWManager.getInstance().removeContext(getSimpleName());
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
        	super.onSaveInstanceState(outState);

        	// The four singletons write into the same Bundle. onRestoreInstanceState reads them
        	// back in the same order.
        	CAPIManager.getInstance().saveTo(outState);
        	CAPIApiListManager.getInstance().saveTo(outState);
        	CAPIXmlGenerator.getInstance().saveTo(outState);
        	OpaManager.getInstance().saveTo(outState);
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
        	super.onRestoreInstanceState(savedInstanceState);

        	CAPIManager.getInstance().restoreFrom(savedInstanceState);
        	CAPIApiListManager.getInstance().restoreFrom(savedInstanceState);
        	CAPIXmlGenerator.getInstance().restoreFrom(savedInstanceState);
        	OpaManager.getInstance().restoreFrom(savedInstanceState);
        }

        /**
         * ログインページを開く<br>
         * URL強制変更時に使用
         */
        public final void openLoginPage() {
        	openLoginPage(false);
        }

        /**
         * ログインページを開く<br>
         * URL強制変更時に使用
         */
        public final void openLoginPage(boolean from_login) {
            // CLEAR_TOP and NEW_TASK are set and this activity is finished. From="Logout" is
            // attached only when from_login is false, so the no-argument overload always sends it.
            String packageName = getPackageName();

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!from_login) {
            	intent.putExtra("From", "Logout");
            }
            // The class name is the package name plus LoginActivity's simple name; for package
            // "a.b" it resolves to "a.b.LoginActivity".
            intent.setClassName(packageName, packageName + "." + LoginActivity.class.getSimpleName());

            startActivity(intent);
            finish();
        }

        /**
         * 最新のエラーコードを返す<br>
         * "CAPI_SUCCESS"なら成功
         * @return
         */
        public String getLatestCapiError() {
        	return latestCapiError;
        }

        /**
         * アップロード情報を返す
         * @return
         */
        public String getUploadFrom() {
        	return uploadFrom;
        }

        /**
         * 表示させるダイアログをまとめて指定する.<br>
         * <br>
         * デフォルトでは空を返すが、子クラスがオーバーライドする.<br>
         * 
         * @return
         */
        protected Collection<Integer> getAlertDialogs() {
        	// A new empty list is returned on each call.
        	return new ArrayList<Integer>();
        }

        /**
         * リトライの実行を登録する.<br>
         * 
         * @param retry
         */
        protected static void setRetryConnection(RetryConnectionInterface retry) {
        	// The slot is static, so every BaseActivity instance shares one retry. The last call
        	// wins, and passing null clears it.
        	retryInf = retry;
        }

        /**
         * リトライの実行を返す.
         * 
         * @return リトライの実行
         */
        protected RetryConnectionInterface getRetryConnection() {
        	return retryInf;
        }

        /**
         * リトライの実行を解除する.
         */
        protected void clearRetryConnection() {
        	setRetryConnection(null);
        }

        /**
         * 通信実行タスク終了前に通信スレッドを終了させるときにもつ、Runnable.<br>
         * <br>
         * デフォルトではnullを返す. Handlerから投げられる.
         * 
         * @return 通信スレッド終了時に行う処理.Runnable.
         */
        protected Runnable getRunnableWhenConnExit() {
        return null;
        }

        /**
         * サブクラスのSimpleNameを返す.
         * 
         * @return サブクラスのSimpleName
         */
        protected String getSimpleName() {
        	return "";
        }

        /**
         * HTTPレスポンスコードが200の時は何もせずに成功（true）を返す.<br>
         * 200以外の時は、ダイアログを表示し、返り値falseを返す.<br>
         * 
         * @param status
         * @return
         */
        protected final boolean setHttpStatusCode(int status) {

        	// 以下のときは何もしない
        	// 成功とき (200)
        	if (status == 200) {
        		// A status of 200 returns at once, without posting the exit runnable or showing a
        		// dialog.
        		return true;
        	}

        	// 以下のときはキックするActivityのハンドラを消す
        	postHandlerWhenConnExit();

        	// Statuses 404, 500 and 503 show the dialog whose id equals the status. Any other
        	// non-200 value, such as 302 or 401, shows dialog 40.
        	switch (status) {
        	// コンテンツなし (404), サーバエラー (500), サービス利用不可 (503)
        	case 404:
        	case 500:
        	case 503:
        		showCigDialog(status);
        		break;
        	default:
        		// 通信失敗 (40)
        		showCigDialog(40);
        	}
        	return false;
        }

        /**
         * CAPI通信実行 コードのセットだけを行う
         * 
         * @param code
         * @return true:成功 / false:エラーあり
         */
        protected final boolean setCapiErrorCode(String code) {

        	// 以下のときは何もしない
        	// 成功とき
        	if ("CAPI_SUCCESS".equals(code)) {
        		// equals is called on the literal, so a null code is treated as a failure. In that
        		// case latestCapiError becomes null.
        		return true;
        	}

        	// 失敗ときはキックするActivityのハンドラを消す
        	postHandlerWhenConnExit();

        	// エラーコードを格納
        	latestCapiError = code;
        	// Every failing code shows the same dialog, 60. The specific code is kept only in
        	// latestCapiError.
        	showCigDialog(60);

        	return false;
        }

        public final void setDoAgain(boolean doAgain) {

        	// This class only stores and returns the flag; it never acts on it.
        	this.doAgain = doAgain;
        }

        public boolean getDoAgain() {

        	return doAgain;
        }

        /**
         * クラウドフォルダの写真取り込みエラーの設定.<br>
         * 
         * @param hasCloudSyncNotFoundErr フォトファイルがなくなったときはtrue（その場合の次処理としては写真取り込み画面に戻る）
         */
        public final void setHasCloudSyncNotFoundErr(boolean hasCloudSyncNotFoundErr) {

        	// The flag is read and reset in doNegativeClick.
        	this.hasCloudSyncNotFoundErr = hasCloudSyncNotFoundErr;
        }

        /**
         * MemberTypeのチェック
         * 
         * @param member_type_str
         * @return true : MemberType ok (1 or 3)
         *         false : other
         */
        protected final boolean checkMemberType(String member_type_str) {

        	try {

        		DebugLog.d(TAG, "member_type : " + member_type_str);
        		// Integer.valueOf throws NumberFormatException for null, text with spaces, or
        		// non-digits, and the catch below turns all of these into false. For example "3"
        		// gives true, "2" gives false and "x" gives false.
        		int mt = Integer.valueOf(member_type_str);
        		if (mt == 1 || mt == 3) {
        			return true;
        		} else {
        			return false;
        		}

        	} catch (NumberFormatException e) {
        		return false;
        	}
        }

        /**
         * 通信終了時にこの画面を通常状態にするためにkillする.<br>
         */
        protected final void postHandlerWhenConnExit() {

        	// 通信終了時にこの画面を通常状態にするためにkillする
        	Runnable r = getRunnableWhenConnExit();
        	if (r != null) {
        		// The handler was created when the activity was constructed, so the runnable is
        		// queued to that thread's looper and runs later, not inline with this call.
        		handler.post(r);
        	}
        }

        /**
         * Tabletならtrueを返す
         * 
         * @return
         */
        protected final boolean isTablet() {

        	  DisplayMetrics dm = new DisplayMetrics();
        	  getWindowManager().getDefaultDisplay().getMetrics(dm);
        	  // Width and height in inches are squared here for the diagonal. For example,
        	  // 1200x1920 pixels at 240 dpi is 5 by 8 inches, which gives a diagonal of about 9.43
        	  // inches to compare with the tablet_threshold_inch string.
        	  double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
        	  double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
        	  
        	  if (!(Math.sqrt(x+y) >= Double.valueOf(getString(R.string.tablet_threshold_inch)))) {
        		  return false;
        	  }
        	  
        	  int pixelsWidth = dm.widthPixels;
        	  int pixelsHeight = dm.heightPixels;
        	  //横画面も考慮する場合
        	  if (pixelsWidth > pixelsHeight) {
        		  // The sides are swapped so that pixelsWidth is always the shorter one, which
        		  // makes the result the same in portrait and landscape.
        		  pixelsWidth = dm.heightPixels;
        		  pixelsHeight = dm.widthPixels;
        	  }

        	int width = getResources().getInteger(R.integer.tablet_threshold_px_shorter);
        	int height = getResources().getInteger(R.integer.tablet_threshold_px_longer);
        	// The diagonal test above and both pixel tests must pass for the device to count as a
        	// tablet.
        	if (pixelsWidth < width || pixelsHeight < height) {
        		return false;
        	}
        	   
        	return true;
        }

        /**
         * アプリのバージョンを返す
         * 
         * @return
         */
        protected final String getVersionName() {
        	String versionName = "";
        	try {
        		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        		// If the package lookup throws NameNotFoundException, the initial empty string is
        		// returned.
        		versionName = packageInfo.versionName;
        	} catch (PackageManager.NameNotFoundException e) {
        	}

        	return versionName;
        }

        /**
         * The field is volatile so that the value written on the UI thread is visible to the
         * thread waiting in getUserAgentOriginal.
         */
        volatile String userAgentOriginal;

        private String getUserAgentOriginal() {
        	// The latch starts at one and reaches zero only after the UI-thread runnable has
        	// stored the string. If the wait is interrupted, whatever the field holds at that
        	// moment is returned.
        	final CountDownLatch read = new CountDownLatch(1);
        	this.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			// A throwaway WebView is made only to read the platform's default user agent
        			// string.
        			WebView dummy_webview = new WebView(BaseActivity.this);
        			userAgentOriginal = dummy_webview.getSettings().getUserAgentString();

        			dummy_webview.destroy(); // 忘れず破棄
        			read.countDown();
        		}
        	});
        	// On the UI thread the runnable has already run; another thread waits for it here.
        	try {
        		read.await();
        	} catch (InterruptedException e) {
        	}

        	return userAgentOriginal;
        }

        /**
         * 純正UserAgentを加工して返す
         * 
         * @return
         */
        protected String getUserAgent() {
        	// This is called on each use, so every call builds and destroys a new WebView on the
        	// UI thread.
        	String useragent = getUserAgentOriginal();

        	String model_str = "";
        	// The model string is chosen by isTablet, and each branch reads its own string
        	// resource.
        	if (isTablet()) {
        		model_str = this.getString(R.string.user_agent_tablet);
        	}
        	else {
        		model_str = this.getString(R.string.user_agent_phone);
        	}

        	String ver = getVersionName();

        	// (〜;〜;〜)の部分の抽出
        	String systemInfo = Util.extract(useragent, "\\(.+?\\)");
        	if (!Util.isNullOrEmpty(systemInfo)) {
        		// The first occurrence of systemInfo is used to split the string.
        		int pos = useragent.indexOf(systemInfo);

        		// The string is split around the first occurrence of systemInfo.
        		String before = useragent.substring(0, pos);
        		String after = useragent.substring(pos + systemInfo.length());

        		// With B before the match, A after it, S the match, M the model and V the version,
        		// the result is "B (M/V;A;S)". Everything that followed the match is moved inside
        		// the new parentheses.
        		useragent = before.trim() + " (" + model_str + "/" + ver + ";" + after.trim() + ";" + systemInfo + ")";
        	} else {
        		// ()がない場合は文字列を連結する
        		useragent += " " + model_str + "/" + ver;
        	}

        	DebugLog.d(TAG, useragent);

        	return useragent;
        }

        /**
         * ID、PASSの更新
         * 
         * @param id
         * @param ps
         * @param country_id
         * @param saved_check
         */
        protected final void updateUserInfo(String id, String ps, String country_id, boolean saved_check) {

        	// Preferences are written to the private file "0". The id goes under "1", country_id
        	// under "10" and the checkbox state under "3".
        	SharedPreferences preference = getSharedPreferences("0", Context.MODE_PRIVATE);
        	SharedPreferences.Editor edit = preference.edit();
        	edit.putString("1", id);

        	edit.putString("10", country_id);

        	edit.putBoolean("3", saved_check);
        	// ps is stored under "2" only when saved_check is true. Otherwise that key is removed,
        	// so a saved value is erased when the box is unchecked.
        	if (saved_check) {
        		edit.putString("2", ps);
        	} else {
        		edit.remove("2");
        	}

        	// commit writes to storage synchronously on the calling thread.
        	edit.commit();
        }

        /**
         * 通信時のタイムアウト値を返す
         * 
         * @return
         */
        protected final int getConTimeout() {
        	// The value is read from an integer resource each time; its unit is not set here.
        	return this.getResources().getInteger(R.integer.connection_timeout);
        }

        /**
         * 通信時のタイムアウト値を返す
         * 
         * @return
         */
        protected final int getSoTimeout() {
        	return this.getResources().getInteger(R.integer.socket_timeout);
        }

        /**
         * 指定された置き換え用パラメータの{0}を置換した文字列を返す
         * 
         * @param res_id
         * @param param
         * @return
         */
        public final String replaceMessage(int res_id, String param) {
        	String message = this.getString(res_id);
        	// Every "{0}" is replaced. param is used as a regex replacement string, so a "$" or
        	// backslash in it is interpreted instead of copied as written.
        	message = message.replaceAll("\\{0\\}", param);
        	return message;
        }

        /**
         * アプリバージョンを返す
         * 
         * @return
         */
        protected final double getAppVersion() {
        	try {
        		// The resource is parsed as a decimal number. "2.1" gives 2.1, but "1.10" gives
        		// 1.1, which compares below 1.9; text that is not numeric gives -1.
        		return Double.parseDouble(this.getString(R.string.AppVersion));
        	} catch (NumberFormatException e) {
        		return -1;
        	}
        }

        /**
         * 自アプリのマーケットのURLを返す
         * 
         * @return
         */
        protected final String getOwnMarketURL() {
        	return this.getString(R.string.market_url);
        }

        /**
         * 自動でログインする
         */
        protected final void loginAutomatically() {

        	Intent intent;
        	String packageName = getPackageName();
        	// Unlike openLoginPage, no flags are set and this activity stays open.
        	intent = new Intent();
        	//  ログイン画面の起動
        	intent.putExtra("From", "AutoLogin");
        	intent.setClassName(packageName, packageName + "." + LoginActivity.class.getSimpleName());
        	startActivity(intent);
        }

        /**
         * 「閉じる」ボタン
         * 
         * リトライが登録されていれば実行する.
         */
        public void doPositiveClick() {

        	// The retry is run but not cleared, so it stays registered after it has been used.
        	RetryConnectionInterface retry = getRetryConnection();
        	if (retry != null) {
        		retry.RetryConnection();
        	}
        }

        /**
         * 「ログアウト」ボタン
         * 
         * デフォルトではなにもしない.
         */
        public void logout() {
        }

        /**
         * 「ライブラリ画面へ戻る」ボタン
         * 
         * デフォルトではなにもしない.
         */
        public void openLibrary() {
        }

        /**
         * 「ページを再読み込み」ボタン
         */
        public void reloadPage() {
        }

        /**
         * モーダル状態の判定
         * @return デフォルトではfalse
         */
        public boolean isModalByNow() {
        	return false;
        }

        /**
         * 「キャンセル」ボタン
         * 
         * デフォルトではリトライを解除する.<br>
         * オーバーライドする際は、{@link #clearRetryConnection()}を呼び出すこと.
         */
        public void doNegativeClick() {

        	// The retry is cleared before the flag is checked, so it is dropped whether or not
        	// dialog 6003 is shown.
        	clearRetryConnection();
        	// クラウド登録-写真取り込み画面に戻る用
        	// HasCloudSyncNotFoundErrがtrueのときだけ
        	// キャンセルを押されたとき専用のダイアログ(6003)を表示する
        	if (hasCloudSyncNotFoundErr) {

        		CommonDialogFragment dialog = CommonDialogFragment.newInstance(6003);

        		dialog.setOnOkClickListener(null);

        		dialog.show(this.getSupportFragmentManager(), "dialog");

        		// The flag is reset after showing, so dialog 6003 appears once each time the flag
        		// is set to true.
        		this.hasCloudSyncNotFoundErr = false;
        	}
        }

        protected CommonDialogFragment createDialog(int id) {

        	// The retry is looked up when OK is pressed, not when the dialog is built, so the most
        	// recently registered retry is the one that runs.
        	CommonDialogFragment dialog = CommonDialogFragment.newInstance(id);
        	dialog.setOnOkClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			RetryConnectionInterface retry = getRetryConnection();
        			if (retry != null) {
        				retry.RetryConnection();
        			}
        		}
        	});
        	dialog.setOnCancelClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			clearRetryConnection();
        		}
        	});

        	return dialog;
        }

        /**
         * ダイアログ表示
         * 
         * @param id
         */
        public void showCigDialog(int id) {

        	CommonDialogFragment dialog = CommonDialogFragment.newInstance(id);

        	FragmentManager fm = getSupportFragmentManager();
        	FragmentTransaction trn = fm.beginTransaction();
        	// The dialog is added in a transaction without a tag, and commitAllowingStateLoss lets
        	// this run after onSaveInstanceState without an IllegalStateException. A dialog added
        	// that way can be lost if the activity is recreated.
        	trn.add(dialog, null);
        	trn.commitAllowingStateLoss();
        }

        private void removeAllCookies(Context context) {
        	// The CookieSyncManager instance is created before CookieManager is used.
        	CookieSyncManager.createInstance(context);
        	CookieManager cookieManager = CookieManager.getInstance();
        	cookieManager.removeAllCookie();
        }

        private void moveToLogin(String area, String language, String country, String albumId, String acc, String param_page, String param_pass) {
        	      	
        	// Intent の生成
        	Intent intent = new Intent();
        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	String packageName = getApplicationContext().getPackageName();
        	intent.setClassName(packageName, packageName + '.' + LoginActivity.class.getSimpleName());
        	// From="BROWSER" and the five album fields are always attached. page and pass are
        	// added only when they are non-null and non-empty.
        	intent.putExtra("From", "BROWSER");

        	intent.putExtra("area", area);
        	intent.putExtra("language", language);    	
        	intent.putExtra("country", country);
        	intent.putExtra("album", albumId);
        	intent.putExtra("ac__", acc);

        	if(param_page != null && param_page.length() > 0){
        		intent.putExtra("page", param_page);
        	}
        	if(param_pass != null && param_pass.length() > 0){
        		intent.putExtra("pass", param_pass);
        	}

        	// Activity の起動
        	startActivity(intent);
        }

        private void startLogin() {
        	// The login screen is opened with no extras and no animation.
        	Intent intent = new Intent();
        	String packageName = getApplicationContext().getPackageName();
        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	intent.setClassName(packageName, packageName  + '.' + LoginActivity.class.getSimpleName());
        	startActivity(intent);
        }

        /**
         * インナークラス CAPIXmlInterfaceHandler
         * (CAPIXmlGeneratorのハンドラ)
         * 
         */
        protected class CapiXmlInterfaceHandler implements CAPIXmlInterface {

        	@Override
        	public boolean completeCAPI(int status, String result) {
        		// If the status is not 200, setHttpStatusCode has already posted the exit runnable
        		// and shown a dialog. The method returns true only for status 200 with a non-empty
        		// result.
        		if (!setHttpStatusCode(status)) {
        			// ダイアログは表示済みなのでfalseを返す.
        			return false;
        		}
        		if (Util.isNullOrEmpty(result)) {
        			postHandlerWhenConnExit();
        			// An empty or null body with status 200 shows dialog 50.
        			showCigDialog(50);
        			return false;
        		}
        		return true;
        	}

        	@Override
        	public void parameterError() {
        		postHandlerWhenConnExit();
        		showCigDialog(40);
        	}

        	@Override
        	public void timeoutOccurred() {
        		postHandlerWhenConnExit();
        		// A timeout shows dialog 41. Parameter errors and exceptions share dialog 40.
        		showCigDialog(41);
        	}

        	@Override
        	public void exceptionOccurred() {
        		postHandlerWhenConnExit();
        		showCigDialog(40);
        	}

        	@Override
        	public void cancelled() {
        		// Cancellation only posts the exit runnable and shows no dialog.
        		postHandlerWhenConnExit();
        	}

        } // protected class CapiXmlInterfaceHandler

        /**
         * インナークラス CAPIInterfaceHandler
         */
        protected class CapiInterfaceHandler implements CAPIInterface {

        	@Override
        	public void sendNBEandOPA(String nbe, String opa, String reserved) {

        		// 必要ないときはオーバーライドしない.
        	}

        	@Override
        	public void parameterError() {
        		postHandlerWhenConnExit();
        		showCigDialog(40);
        	}

        	@Override
        	public void timeoutOccurred() {
        		postHandlerWhenConnExit();
        		showCigDialog(41);
        	}

        	@Override
        	public void exceptionOccurred() {
        		postHandlerWhenConnExit();
        		showCigDialog(40);
        	}

        	@Override
        	public void httpError(int status) {
        		// For any status other than 200, the exit runnable is posted twice: once here and
        		// once inside setHttpStatusCode. For 200 it is posted once and no dialog is shown.
        		postHandlerWhenConnExit();
        		setHttpStatusCode(status);
        	}

        	@Override
        	public void cancelled() {
        		// As in CapiXmlInterfaceHandler, cancellation posts the exit runnable without a
        		// dialog.
        		postHandlerWhenConnExit();
        	}

        } // protected class CapiInterfaceHandler

}
