/*
 * Shows the service's pages in one WebView and turns the page's requests into app actions.
 * onCreate sets up the WebView's link, file-download and JavaScript-dialog handlers. It registers
 * the status receiver before the first URL is loaded. Link and file downloads all go through
 * startDownload into DownloadService. Its broadcasts come back to downloadReceiver, which shares
 * downloadProgressDialog with showDownloadProgress. That dialog is created by the first progress
 * broadcast and cleared by any final status.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.DownloadService;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CiGJsDialog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CommonDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.DownloadProgressDialog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.ShareUploadDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * Web表示Activity<br>
 * Shows the web pages of the service. The page to open comes encrypted in the "URL" extra; an
 * intent without it keeps the page already shown. The URL may carry a user id or an album
 * password, so it is never logged. A page hands work to the app through links: /app/upload opens
 * the folder screen, /app/download and plain file downloads start DownloadService (a cloud sync
 * after the size choice, dialog 4012), /app/shareupload asks the guest to confirm a shared-album
 * upload and then runs the page's callback.
 */
public class WebActivity extends CapiActivity {

	private static final String TAG = WebActivity.class.getSimpleName();

	// Intentで渡される暗号化済みURLのキー
	private static final String EXTRA_URL = "URL";

	private WebView webView;

	// ダウンロード進捗ダイアログ(表示中のみ)
	private DownloadProgressDialog downloadProgressDialog;

	/**
	 * DownloadServiceの状態通知。進捗を表示し、終了時に閉じて結果のダイアログを出す。
	 */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a flag is treated as a progress update.
			int flag = intent.getIntExtra(DownloadService.INTENT_KEY_FLAG, DownloadService.UPDATE_PROGRESS);
			if (flag == DownloadService.UPDATE_PROGRESS) {
				showDownloadProgress(intent.getLongExtra(DownloadService.INTENT_KEY_PROGRESS, 0),
						intent.getLongExtra(DownloadService.INTENT_KEY_TOTALSIZE, 0));
				return;
			}
			// DOWNLOADED returns before the dismiss below, so the progress dialog stays open until
			// a final status arrives.
			if (flag == DownloadService.DOWNLOADED) {
				return;
			}
			// Every status reaching this point is final, so the dialog is closed and cleared; the
			// next progress broadcast opens a fresh one.
			if (downloadProgressDialog != null) {
				downloadProgressDialog.dismiss();
				downloadProgressDialog = null;
			}
			// Only cloud sync has a finished dialog; a 404 there only skips the file (6003 at the end).
			boolean cloudSync = intent.getIntExtra(DownloadService.INTENT_KEY_TYPE, 0) == DownloadService.DOWNLOAD_TYPE_CLOUDSYNC;
			// A successful download of any type other than cloud sync closes the dialog and shows
			// nothing more.
			if (flag == DownloadService.SUCCESS_TOTAL) {
				if (cloudSync) {
					showCigDialog(intent.getIntExtra(DownloadService.INTENT_KEY_HASNOTFOUNDERROR, 0) == 1
							? CommonDialogFragment.DIALOG_ERROR_CLOUDSYNC_DOWNLOAD_404 : CommonDialogFragment.DIALOG_CLOUDSYNC_DOWNLOAD_SUCCESS);
				}
			} else if (flag == DownloadService.HTTP_ERROR) {
				int status = intent.getIntExtra(DownloadService.INTENT_KEY_HTTP, 0);
				if (status == 404) {
					showCigDialog(CommonDialogFragment.DIALOG_ERROR_DOWNLOAD_404);
				} else {
					// Non-404 HTTP errors go to CapiActivity's setHttpStatusCode instead of a
					// dialog chosen here.
					setHttpStatusCode(status);
				}
			} else if (flag == DownloadService.TIMEOUT_ERROR) {
				showCigDialog(CommonDialogFragment.DIALOG_ERROR_TIMEOUT);
			} else if (flag != DownloadService.CANCELED) {
				showCigDialog(CommonDialogFragment.DIALOG_ERROR_CONNECTION);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The WebView is built in code and becomes the whole content view, so there is no layout
		// file to change.
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// リンク先もこの WebView 内で表示する。アプリへの依頼URLだけはアプリで処理する
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Only the path is compared, so a link to any host with path /app/upload is
				// handled by the app.
				if ("/app/upload".equals(uri.getPath())) {
					// アップロード：フォルダ選択画面へ(完了後はこのページに戻る)
					Intent intent = new Intent(WebActivity.this, FolderActivity.class);
					intent.putExtra("UploadAlbumid", uri.getQueryParameter("albumid"));
					intent.putExtra("UploadUniqueid", uri.getQueryParameter("uniqueid"));
					// 共有アルバムのページはアルバムURL(共有IDが最後のパス)をリンクで渡す
					String albumUrl = uri.getQueryParameter("albumurl");
					// Without an albumurl parameter, the URL of the page that holds the link is
					// passed to the folder screen.
					intent.putExtra("UploadAlbumURL", albumUrl != null ? albumUrl : view.getUrl());
					intent.putExtra("UploadFrom", uri.getQueryParameter("from"));
					startActivity(intent);
					return true;
				}
				if ("/app/download".equals(uri.getPath())) {
					// ダウンロード：タブ区切りのURL一覧
					final String urls = uri.getQueryParameter("urls");
					// Integer.parseInt and Long.parseLong throw NumberFormatException when type or
					// a size is missing or not a number.
					final int type = Integer.parseInt(uri.getQueryParameter("type"));
					final long totalSize = Long.parseLong(uri.getQueryParameter("totalsize"));
					// Non-cloud-sync types start at once with the full list; only cloud sync asks
					// which size to fetch.
					if (type != DownloadService.DOWNLOAD_TYPE_CLOUDSYNC) {
						startDownload(urls, type, totalSize);
						return true;
					}
					// クラウド同期：標準サイズ/フルサイズを選ばせる(キャンセルは何もしない)
					final String standardUrls = uri.getQueryParameter("standardurls");
					final long standardSize = Long.parseLong(uri.getQueryParameter("standardsize"));
					CommonDialogFragment dialog = CommonDialogFragment.newInstance(
							CommonDialogFragment.DIALOG_CLOUDSYNC_DOWNLOAD, urls, totalSize, standardSize);
					// OK takes the standard list and size, and the full-size button takes the full
					// ones. For example, with standardsize=2000000 and totalsize=8000000, OK
					// starts the standard URLs with 2000000 as the total.
					dialog.setOnOkClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startDownload(standardUrls, type, standardSize);
						}
					});
					dialog.setOnFullSizeClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startDownload(urls, type, totalSize);
						}
					});
					dialog.show(getSupportFragmentManager(), "dialog");
					return true;
				}
				if ("/app/shareupload".equals(uri.getPath())) {
					// 共有アルバムへのアップロード確認。「今後表示しない」済みならすぐコールバックを実行
					if (ShareUploadDialogFragment.isCheckedConfirmForShareUpload(WebActivity.this)) {
						// The callback parameter is run as a function call in the page; for
						// example callback=onDone loads "javascript:onDone()".
						view.loadUrl("javascript:" + uri.getQueryParameter("callback") + "()");
					} else {
						ShareUploadDialogFragment.newInstance(uri.getQueryParameter("tx1"), uri.getQueryParameter("tx2"),
								uri.getQueryParameter("tx3"), uri.getQueryParameter("url"), uri.getQueryParameter("check"),
								uri.getQueryParameter("callback"), view).show(getSupportFragmentManager(), "dialog");
					}
					return true;
				}
				// Returning false lets the WebView load every other link itself.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// ページのCookieを保持する(TSVログ送信で使う)
				getSharedPreferences("0", MODE_PRIVATE).edit()
						.putString("300", CookieManager.getInstance().getCookie(url)).commit();
			}
		});
		// ページ内のファイルリンク(添付ファイル)はダウンロードサービスで保存する
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// A single file link is sent as a one-URL list with the type
				// DOWNLOAD_TYPE_MUTILPLE, and the size the WebView reports becomes the total.
				startDownload(url, DownloadService.DOWNLOAD_TYPE_MUTILPLE, contentLength);
			}
		});
		// JavaScriptのalert/confirmはアプリのダイアログで表示する
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				showJsDialog(message, result, false);
				// Returning true tells the WebView that the app shows the dialog and will settle
				// the JsResult.
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				showJsDialog(message, result, true);
				return true;
			}
		});
		setContentView(webView);

		// Registered before the first load, so status from a download started by the first page is
		// not missed; onDestroy unregisters it.
		registerReceiver(downloadReceiver, new IntentFilter(getPackageName() + DownloadService.ACTION_SEND_STATUS));

		loadUrlFromIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the one that created
		// the activity.
		setIntent(intent);

		loadUrlFromIntent(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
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
		// SettingManager.decrypt returns null for an absent extra and "" for text it cannot
		// decrypt.
		String url = SettingManager.decrypt(getApplicationContext(), intent.getStringExtra(EXTRA_URL));
		if (!Util.isNullOrEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	/**
	 * ダウンロードサービスを開始する
	 * @param urls タブ区切りのURL
	 * @param type DownloadService.DOWNLOAD_TYPE_*
	 * @param totalSize 合計バイト数
	 */
	private void startDownload(String urls, int type, long totalSize) {
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra(DownloadService.INTENT_KEY_URL, urls);
		intent.putExtra(DownloadService.INTENT_KEY_TYPE, type);
		intent.putExtra(DownloadService.INTENT_KEY_TOTALSIZE, totalSize);
		startService(intent);
	}

	/**
	 * 進捗ダイアログを(なければ開いて)更新する。キャンセルでサービスを止める。
	 */
	private void showDownloadProgress(long progress, long total) {
		// The dialog is made only on the first progress update. Its cancel button sends
		// ACTION_STOP to the service and leaves the dialog open; it closes only when the final
		// status broadcast arrives.
		if (downloadProgressDialog == null) {
			downloadProgressDialog = new DownloadProgressDialog(this);
			downloadProgressDialog.setCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent stop = new Intent(WebActivity.this, DownloadService.class);
					stop.setAction(DownloadService.ACTION_STOP);
					startService(stop);
				}
			});
			downloadProgressDialog.show();
		}
		downloadProgressDialog.setProgress(getString(R.string.MNA02_049), progress, total);
	}

	/**
	 * JavaScriptのalert(OKのみ)/confirm(OK・キャンセル)を表示し、押されたボタンをページに返す
	 */
	private void showJsDialog(String message, JsResult result, boolean confirm) {
		CiGJsDialog.Builder builder = new CiGJsDialog.Builder(this, result);
		builder.setCause(message).setPositiveButton(R.string.MNA_01);
		if (confirm) {
			builder.setNegativeButton(R.string.MNA_02);
		}
		CiGJsDialog dialog = builder.create();
		// ボタン以外で閉じるとページに応答が返らない
		dialog.setCancelable(false);
		dialog.show();
	}
}
