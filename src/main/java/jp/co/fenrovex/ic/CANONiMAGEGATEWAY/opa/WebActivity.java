package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * Web表示Activity<br>
 * Shows the web pages of the service. The page to open comes encrypted in the "URL" extra; an
 * intent without it keeps the page already shown. The URL may carry a user id or an album
 * password, so it is never logged.
 */
public class WebActivity extends CapiActivity {

	private static final String TAG = WebActivity.class.getSimpleName();

	// Intentで渡される暗号化済みURLのキー
	private static final String EXTRA_URL = "URL";

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// リンク先もこの WebView 内で表示する
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		loadUrlFromIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		loadUrlFromIntent(intent);
	}

	@Override
	protected String getSimpleName() {
		return TAG;
	}

	/**
	 * Intentの暗号化URLを復号して表示する。URLがなければ表示中のページのまま。
	 * @param intent 受け取ったIntent
	 */
	private void loadUrlFromIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String url = SettingManager.decrypt(getApplicationContext(), intent.getStringExtra(EXTRA_URL));
		if (!Util.isNullOrEmpty(url)) {
			webView.loadUrl(url);
		}
	}
}
