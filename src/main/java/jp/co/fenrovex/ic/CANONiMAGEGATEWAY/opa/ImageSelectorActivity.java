/*
 * Lets the user pick photos and videos from a device folder, or from a list of camera-window
 * paths, in a grid, and uploads the selection to a library or an album through a chain of CAPI
 * requests. An upload goes through the confirmation dialog and retryUpload, then startUpload:
 * login (0100), upload-id lookup (0280) and capacity check (0270) run as chained PostXMLTask
 * callbacks, and only then does pushImageToOPA hand the queued items to UploadService. Progress
 * and results come back as broadcasts to UploadServiceReceiver. Depending on the result, the
 * receiver updates the progress dialog, restores the selection for another attempt, re-logs in
 * after a timeout, or opens the destination through retryMoveToLibrary. The queue,
 * preTransferredSize, preSuccessItemsList and timeoutCounter are shared across these steps, so an
 * interrupted upload can resume from the bytes and items already sent.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPI0270Manager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIApiListManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlGenerator;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlParserException;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.PostXMLTask;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.UploadInfo;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.UploadService;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CiGProgressDialog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CommonDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.ExpandableGridView;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.UploadAdapterInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.UploadBarUpper;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.UploadConfirmDialog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.UploadProgressDialog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.UploaderAdapter;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.CWManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.LanguageSelector;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.NetworkStateChecker;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.OpaManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.ResizeManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.RetryConnectionInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.UploadConfirmInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * メイン画像選択画面のActivity
 */
public class ImageSelectorActivity extends UploadBaseActivity{
	/**
	 * Log tag for every DebugLog call here, also returned by getSimpleName.
	 */
	private final String TAG = ImageSelectorActivity.class.getSimpleName();

	/**
	 * retryUpload is assigned in onCreate and runs when the user confirms in either confirmation
	 * dialog; it registers itself with setRetryConnection so a later connection retry reruns the
	 * whole upload start.
	 */
	private RetryConnectionInterface retryUpload;			// アップロード再割り込み用
	private RetryConnectionInterface retryMoveToLibrary;	// ライブラリへの移動再実行用

	/* メンバ変数 */
	private AsyncTask<?, ?, ?> task;				// オブジェクトを中断するのに使用
	/**
	 * Set from the "Folder" extra in onStart and kept across recreation by onSaveInstanceState,
	 * then passed on when opening AlbumCreateActivity.
	 */
	private String folder;							// 現在表示している選択フォルダ
	private UploadProgressDialog progressDialogUpload;		// アップロード進捗ダイアログ
	private CiGProgressDialog progressDialogNoMessage;		// メッセージなしプログレスダイアログ

	// アップロード対象
	private Queue<Long> queue = new ConcurrentLinkedQueue<Long>();
	// アップロードサービスレシーバー
	private UploadServiceReceiver receiver;

	// CAP-API0285中断まで送信されているビットマップ(画像)のサイズ
	// Albumアップロード中断後、この値から分割アップロードを再開する
	private long preTransferredSize;

	// UploadServiceからのレスポンスにアップロード状態(成功/失敗)を表すカラムが存在しないため
	// CAP-API0285で移動中断が発生した時点でのアップロード済アイテムリスト
	// 中断後リトライし分割アップロードを再開するに、この値でアップロード済action実行
	private List<Long> preSuccessItemsList = new ArrayList<Long>();

	// ライブラリにアップロードする場合、Albumへ移動リクエスト時のタイムアウトフラグ
	private boolean isMoveUploadTimeout;

	/**
	 * These three are read from intent extras when a scan finishes, cleared by the upload cancel
	 * button, and refilled from service broadcasts on recoverable errors so a retry targets the
	 * same album.
	 */
	private String albumid;							// Album id
	private String albumTitle;						// Albumタイトル
	private String albumComment;					// Albumコメント

	// サムネイル画像ID
	private long albumThumbId;

	/**
	 * When uploadAlbumid is set, the upload button goes straight to the confirmation dialog; when
	 * it is set and uploadUniqueid is empty, the upload id is requested by album id and the
	 * privacy-removal option is shown.
	 */
	private String uploadAlbumid;					// アップロード先のAlbum(ライブラリ以外)
	private String uploadUniqueid;					// アップロード先のAlbum(ライブライ)
	/**
	 * Read only when building the TSV log's destination code.
	 */
	private boolean flgMoveToLibrary;				// 完了後、ライブラリへ移動するフラグ

	/**
	 * Copied into every UploadInfo that pushImageToOPA builds.
	 */
	private boolean deletePrivacy;					// プライバシー削除のフラグ

	/**
	 * Used to pull the share id for guest album opening, for the TSV log's alv field, and as the
	 * page that reloadPage opens.
	 */
	private String uploadAlbumUrl;					// 完了後のページ遷移先URL
	private final int min_columns = 3;						// 配置列数の最小数
	private final int out_margin_phone = 5;					// スマートフォン版の外枠パディングサイズ(dp)
	private final int out_margin_tablet = 31;				// タブレット版の外枠パディングサイズ(dp)
	private final int image_margin_phone = 5;				// スマートフォン版の写真間の隙間サイズ(dp)
	private final int image_margin_tablet = 26;				// タブレット版の写真間の隙間サイズ(dp)
	private final int min_width_phone = 100;				// スマートフォン版の表示画像の最小幅(dp)
	private final int min_width_tablet = 130;				// タブレット版の表示画像の最小幅(dp)

	/** タイムアウトリトライ回数 */
	private int timeoutCounter = 0;

	/* CAPIのAPI名 */
	private static final String CAPI_API_0100 = "CAP-API0100";
    /**
     * These API names are keys for CAPIApiListManager.getServer; an empty server URL for any of
     * them stops the request and shows dialog 40.
     */
    private static final String CAPI_API_0270 = "CAP-API0270";
    private static final String CAPI_API_0280 = "CAP-API0280";
	private static final String CAPI_API_0285 = "CAP-API0285";
	private static final String CAPI_API_0290 = "CAP-API0290";

	// アップロード集計画面表示対応
	private static final String TSVLOG_UPLOAD_FROM_LIBRARY = "0";		// ライブラリ
	private static final String TSVLOG_UPLOAD_FROM_ALBUM_LIST = "1";	// アルバムリスト
	private static final String TSVLOG_UPLOAD_FROM_ALBUM_DETAIL = "2";	// アルバム詳細
	private static final String TSVLOG_UPLOAD_FROM_ALBUM_SHARE = "3";	// アルバム共有
	/**
	 * The destination codes reuse the values of the source codes but go into a separate form field
	 * (utc__ instead of ufc__).
	 */
	private static final String TSVLOG_UPLOAD_TO_LIBRARY = "0";			// ライブラリ
	private static final String TSVLOG_UPLOAD_TO_ALBUM_CREATE = "1";		// アルバム新規作成
	private static final String TSVLOG_UPLOAD_TO_ALBUM_EXIST = "2";		// アルバム指定
	private static final String TSVLOG_OWNER_URL = "/tsv/tsvLog/outputTsvLogFromMobileApp";		// 対話型利用分
	private static final String TSVLOG_GUEST_URL = "/tsv/tsvLog/outputTsvLogFromMobileAppShare";	// アルバム共有分

	/**
	 * Bundle key under which onSaveInstanceState stores the current folder.
	 */
	private final String SAVE_KEY_FOLDER = "current_folder";

	/**
	 * Builds the grid, dialogs, toolbar handlers and both retry actions; it reads the intent
	 * extras that onStart does not consume and stores the folder in preferences for
	 * getCurrentFolder.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_selector);

		// 回転時のログイン
		Object retObject = getLastNonConfigurationInstance();
		// When a previous instance handed over Boolean true as its non-configuration instance, the
		// activity logs in again and finishes without building anything, so later code must cope
		// with a missing adapter.
		if(retObject != null && retObject instanceof Boolean && (Boolean)retObject){
			loginAutomatically();
			finish();
			return;
		}

		// ユーザ選択した画像をアップロードする
		UploaderAdapter adapter = new UploaderAdapter(this.getApplicationContext(), getGridItemSize(), isTablet());
		// The adapter reports selection, scan and camera-window events through this listener, and
		// each callback updates the screen.
		adapter.setAdapterListener(new UploadAdapterInterface() {

			// The toolbar's upload button is enabled only while at least one item is selected,
			// e.g. 0 disables it and 1 enables it.
			@Override
			public void selectionChanged(int selectedCount) {
				((UploadBarUpper)findViewById(R.id.uploadBarUpper_uploader)).setUploadEnabled(selectedCount > 0);
			}

			// Called once the adapter has finished loading the folder or the camera-window paths;
			// it hides the loading indicator, shows the empty-folder message and guide link when
			// needed, and applies any destination passed in by the caller.
			@Override
			public void scanFinished(boolean isCW, boolean isCWAllSelected) {
				// A camera-window scan must still dismiss the progress dialog. The rest of this
				// callback runs anyway.
				if(isCW) {
					postHandlerWhenConnExit();
				}

				// 画像が存在しない場合には、画像存在しないダイアログを表示する
				findViewById(R.id.linearLayout_imageloading).setVisibility(View.GONE);
				// The guide URL depends on the language mapped from the stored country code, and
				// on whether the device is a tablet.
				SharedPreferences accountpref = getSharedPreferences("0", MODE_PRIVATE);
				if(getAdapter().getCount() == 0) {
					TextView errorMessage = (TextView) findViewById(R.id.textView_no_images);
					errorMessage.setVisibility(View.VISIBLE);
					// 画像が存在しません 写真やビデオの一覧を更新してください
					errorMessage.setText(R.string.MNA02_018);

					// "00" is the fallback when no country code has been stored.
					String countryCode = accountpref.getString("10", "00");
					String iso3Lang = LanguageSelector.getInstance().getLangByCountryCode(countryCode);
					String uploadGuideUrl = null;
					if(isTablet()) {
						uploadGuideUrl = OpaManager.getInstance().getCmUploadguideTablet(iso3Lang);
					} else {
						uploadGuideUrl = OpaManager.getInstance().getCmUploadguidePhone(iso3Lang);
					}
					// The clickable guide text is shown only when a guide URL exists for that
					// language and device type.
					if(!Util.isNullOrEmpty(uploadGuideUrl)) {
						TextView uploadGuide = (TextView) findViewById(R.id.textView_upload_guide);
						uploadGuide.setVisibility(TextView.VISIBLE);
						// If loading the colour state list throws, the plain link colour is used,
						// so the guide text still looks like a link.
						try{
							uploadGuide.setTextColor(getResources().getColorStateList(R.color.link_text));
						}catch(Exception e){
							uploadGuide.setTextColor(getResources().getColor(R.color.textview_link));
						}

						// 画像のアップロード方法 をクリックするとアップロード方法のページへアクセスできます
						SpannableString spanStr = new SpannableString(getString(R.string.MNA02_045));
						// The span covers the whole string, so a tap anywhere on the text opens
						// the guide.
						spanStr.setSpan(new ClickableSpan(){
							@Override
							public void onClick(View widget) {
								// The language is read again at tap time instead of reusing the
								// value computed when the scan ended.
								SharedPreferences accountpref = getSharedPreferences("0", MODE_PRIVATE);
								String countryCode = accountpref.getString("10", "00");
								String lang = LanguageSelector.getInstance().getLangByCountryCode(countryCode);
								String url = null;
								if (isTablet()) {
									url = OpaManager.getInstance().getCmUploadguideTablet(lang);
								} else {
									url = OpaManager.getInstance().getCmUploadguidePhone(lang);
								}

								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								// NEW_TASK lets the browser open in its own task.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}}, 0, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						uploadGuide.setText(spanStr);
						// Without LinkMovementMethod the TextView would not pass taps to the
						// ClickableSpan.
						uploadGuide.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}

				// Destination extras are applied outside camera-window mode, or when every camera-window
				// file exists and is selected. They wait for the end of the scan, as the selection refers
				// to items that must already be in the adapter.
				if(!isCW || isCWAllSelected) {
					// The intent extras are read here rather than in onStart because setSelected
					// needs the items already loaded into the adapter.
					Bundle bundle = getIntent().getExtras();
					if(bundle != null) {
						// SelectedItem
						Serializable selectedItems = bundle.getSerializable("SelectedItem");

						// アルバム名・ID・コメント・サムネイルID
						albumid = bundle.getString("Albumid");
						albumTitle = bundle.getString("AlbumTitle");
						albumComment = bundle.getString("AlbumCommnet");
						albumThumbId = bundle.getLong("AlbumThumbId");

						// ライブラリのみへ移動
						flgMoveToLibrary = bundle.getBoolean("LibrarySelected");
						// The extras are removed once read, so a later scanFinished on the same
						// intent neither selects the items again nor reopens the confirmation
						// dialog.
						getIntent().removeExtra("SelectedItem");
						getIntent().removeExtra("Albumid");
						getIntent().removeExtra("AlbumTitle");
						getIntent().removeExtra("AlbumCommnet");
						getIntent().removeExtra("LibrarySelected");

						// The list is applied id by id; entries that are not Long are skipped.
						if(selectedItems != null && selectedItems instanceof List<?>) {
							for(Object o : (List<?>)selectedItems) {
								if(o instanceof Long) {
									getAdapter().setSelected((Long)o);
								}
							}
						}

						// アップロード先の指定がある場合
						if(flgMoveToLibrary || !Util.isNullOrEmpty(albumid) || !Util.isNullOrEmpty(albumTitle)) {
							// アップロード開始確認ダイアログ
							CommonDialogFragment dialog = CommonDialogFragment.newInstance(2000);
							// After confirmation the resize choice is stored, the privacy flag is
							// kept for the UploadInfo objects, the TSV log is sent, and the upload
							// start runs through retryUpload.
							dialog.setUploadConfirmInterface(
									new UploadConfirmInterface() {

										@Override
										public void startUpload(boolean resize, boolean deletePrivacy) {
											ResizeManager.getInstance().setResize(getApplicationContext(), resize);
											ImageSelectorActivity.this.deletePrivacy = deletePrivacy;

											outputTsvLog();

											retryUpload.RetryConnection();
										}

									});
							dialog.show(getSupportFragmentManager(), "dialog");
						}
					}
				}
			}

			@Override
			public void oneFileLoaded() {
				// The first loaded file hides the no-image placeholder.
				findViewById(R.id.linearLayout_noimage).setVisibility(View.GONE);
			}

			@Override
			public void selectionOver(int addNum) {
				// The count the adapter reports is passed to dialog 1001 as its argument.
				CommonDialogFragment.newInstance(1001,
						addNum).show(getSupportFragmentManager(), "dialog");
			}

			@Override
			public void cwSelectionOver(int canceledNum) {
				// Like scanFinished, this ends the camera-window scan, so the progress dialog is
				// released before dialog 1002 is shown with the cancelled count.
				postHandlerWhenConnExit();

				findViewById(R.id.linearLayout_imageloading).setVisibility(View.GONE);
				// ダイアログ表示
				CommonDialogFragment.newInstance(
						1002, canceledNum).show(
								getSupportFragmentManager(), "dialog");
			}

			@Override
			public void cwNotExistFileDetected() {

				// A missing camera-window file ends the scan as well: the progress dialog is
				// released and dialog 1003 is shown.
				postHandlerWhenConnExit();

				findViewById(R.id.linearLayout_imageloading).setVisibility(View.GONE);
				// ダイアログ表示
				CommonDialogFragment.newInstance(1003).show(
						getSupportFragmentManager(), "dialog");
			}

		});

		// The column width comes from getGridItemSize, which also sets the grid's padding and
		// spacing to match.
		ExpandableGridView gridview = (ExpandableGridView)findViewById(R.id.gridview_uploader);
		gridview.setDrawSelectorOnTop(true);
		gridview.setExpanded(true);
		gridview.setAdapter(adapter);
		gridview.setColumnWidth(getGridItemSize());
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			// The tapped view and position are passed on so the adapter can redraw that cell's
			// selection at once.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// タップした子Viewを渡す
				getAdapter().setSelected(view, position);
			}

		});
		// Cancel stops the CAPI request in flight, tells UploadService to stop, and clears the
		// destination so a later upload does not reuse the cancelled one.
		progressDialogUpload = new UploadProgressDialog(this);
		progressDialogUpload.setCancelable(false);
		progressDialogUpload.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(task != null) {
					task.cancel(true);
				}
				//キャンセル時の処理
				Intent uploadIntent = new Intent(getApplicationContext(), UploadService.class);
				uploadIntent.setAction("StopUpload");
				startService(uploadIntent);
				albumid = "";
				albumTitle = "";
				albumComment = "";
				flgMoveToLibrary = false;
				deletePrivacy = false;
			}
		});
		// Shown while the camera-window scan runs and dismissed by stopProgeressDialog.
		progressDialogNoMessage = new CiGProgressDialog(this);
		progressDialogNoMessage.setCancelable(false);

		UploadBarUpper uploadBarUpper = (UploadBarUpper)findViewById(R.id.uploadBarUpper_uploader);
		uploadBarUpper.setImageSelector();

		// Brings an existing FolderActivity to the front, then closes this screen.
		uploadBarUpper.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToFolder();
				finish();
			}
		});
		// Picks the next step by destination: a preset album uploads at once, an album-list caller
		// goes to album creation, and anything else goes to the destination chooser.
		uploadBarUpper.setOnUploadClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a preset album no destination screen is needed, so the confirmation dialog
				// starts the upload.
				if(!Util.isNullOrEmpty(uploadAlbumid)) {
					// アップロード開始確認ダイアログ
					CommonDialogFragment dialog = CommonDialogFragment.newInstance(2000);
					dialog.setUploadConfirmInterface(
							new UploadConfirmInterface() {

								@Override
								public void startUpload(boolean resize, boolean deletePrivacy) {
									ResizeManager.getInstance().setResize(getApplicationContext(), resize);
									ImageSelectorActivity.this.deletePrivacy = deletePrivacy;

									outputTsvLog();

									retryUpload.RetryConnection();
								}

							});
					dialog.show(getSupportFragmentManager(), "dialog");

				} else if("AlbumList".equals(uploadFrom)) {
					// The selection, the folder field and the caller go to AlbumCreateActivity so
					// it can return with a new album as the destination.
					String packageName = getApplicationContext().getPackageName();
					Intent i = new Intent();
					i.setClassName(packageName, packageName + "." + AlbumCreateActivity.class.getSimpleName());
					i.putExtra("SelectedItem", (ArrayList<Long>)getAdapter().getSelectedItemsId());
					i.putExtra("Folder", folder);
					i.putExtra("FromCW", false);
					i.putExtra("UploadFrom", uploadFrom);
					i.putExtra("SelectedItemAllMovie", getAdapter().isSelectedItemsAllMovie());
					startActivity(i);

				} else {
					// This branch passes the folder stored in preferences, not the folder field.
					String packageName = getApplicationContext().getPackageName();
					Intent i = new Intent();
					i.setClassName(packageName, packageName + "." + AlbumActivity.class.getSimpleName());
					i.putExtra("SelectedItem", (ArrayList<Long>)getAdapter().getSelectedItemsId());
					i.putExtra("Folder", getCurrentFolder());
					i.putExtra("UploadFrom", uploadFrom);
					i.putExtra("SelectedItemAllMovie", getAdapter().isSelectedItemsAllMovie());
					startActivity(i);
				}
			}
		});

		// Validates the network and the selection, rebuilds the upload queue from the media store,
		// then starts the CAPI chain.
		retryUpload = new RetryConnectionInterface() {

			@Override
			public void RetryConnection() {
				// Offline: dialog 30 is shown and this action is registered so that retrying the
				// connection calls it again.
				if(!NetworkStateChecker.isConnected(getApplicationContext())) {
					DebugLog.d(TAG, "no connection found.");
					createDialog(30).show(getSupportFragmentManager(), "dialog");
					setRetryConnection(retryUpload);
					return;
				}
				UploaderAdapter adapter = getAdapter();
				// A selected size of 0, e.g. nothing selected, shows dialog 1103 and starts
				// nothing.
				if(adapter.getSelectedItemFullSize() == 0){
					CommonDialogFragment.newInstance(
							1103).show(
									getSupportFragmentManager(), "dialog");
					return;
				}
				// Registered before any request, so a later connection failure can retry the whole
				// upload.
				setRetryConnection(retryUpload);
				DebugLog.d(TAG, "SelectedItemFullSize="+adapter.getSelectedItemFullSize());

				progressDialogUpload.setProgress(getString(R.string.MNA02_049), 0, adapter.getSelectedItemFullSize(), true);
				progressDialogUpload.setCancelButtonEnable(true);
				progressDialogUpload.show();

				// The queue is emptied first so items from an earlier attempt are not sent twice.
				queue.clear();

				// 移動リクエスト中断時に送信された画像のサイズ
				preTransferredSize = 0;
				try {
					// Each id is resolved through the images or video content URI to its file
					// path; one unresolved item aborts the whole upload.
					for(Long id : adapter.getSelectedItemsId()) {
						// 削除の場合NullPointerException、未指定の場合IllegalArgumentException
						String path ="";
						// The adapter's photo flag picks the media-store table, and the DATA
						// column holds the file path.
						if(adapter.isPhoto(id)){
							Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
							String[] proj = {MediaStore.Images.Media.DATA};
							Cursor cursor = getContentResolver().query(item, proj , null,null,null);
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							path = cursor.getString(column_index);
							cursor.close();
						}else{
							Uri item = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
							String[] proj = {MediaStore.Video.Media.DATA};
							Cursor cursor = getContentResolver().query(item, proj , null,null,null);
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
							cursor.moveToFirst();
							path = cursor.getString(column_index);
							cursor.close();
						}
						// An empty path means the file no longer exists, so the progress dialog is
						// released and dialog 1103 is shown.
						if(!Util.isNullOrEmpty(path)){
							queue.add(id);
						}else{
							// ファイル存在チェックでアップロードファイルが存在しないと検知。
							postHandlerWhenConnExit();
							CommonDialogFragment.newInstance(
									1103).show(
											getSupportFragmentManager(), "dialog");
							return;
						}
					}
				} catch(Exception e) {

					postHandlerWhenConnExit();
					CommonDialogFragment.newInstance(
							1103).show(
									getSupportFragmentManager(), "dialog");
					return;
				}
				// Every selected item is queued at this point.
				startUpload();
			}

			// Neither retry action uses parameters, so both parameter methods do nothing.
			@Override
			public void addParameter(Map<String, String> params) {

			}

			@Override
			public String getParameter(String key) {
				return null;
			}

		};

		// Runs after the service reports total success: it opens the album or library that
		// received the upload, as a guest or as the owner.
		retryMoveToLibrary = new RetryConnectionInterface() {

			@Override
			public void RetryConnection() {
				if(!NetworkStateChecker.isConnected(getApplicationContext())) {
					DebugLog.d(TAG, "no connection found.");
					createDialog(30).show(getSupportFragmentManager(), "dialog");
					setRetryConnection(retryMoveToLibrary);
					return;
				}

				// Cleared so a later connection retry does not open the destination a second time.
				clearRetryConnection();
				DebugLog.d(TAG, "uploadAlbumid=" + uploadAlbumid);
				DebugLog.d(TAG, "uploadAlbumUrl=" + uploadAlbumUrl);
				DebugLog.d(TAG, "uploadFrom=" + uploadFrom);
				// Without a stored user id, or for a shared album, the album is opened as a guest
				// by the share id in the album URL.
				if(Util.isNullOrEmpty(CAPIManager.getInstance().getUserId())
						|| "AlbumShare".equals(uploadFrom)) {
					// アルバムURLからIDを取り出して開く
					String shareid = "";
					// The share id lies between the last '/' and "?adf__", e.g.
					// "/album/ab12?adf__x=1" gives "ab12"; without that marker, everything after
					// the last '/' is used.
					if(uploadAlbumUrl.indexOf("?adf__") > 0) {
						shareid = uploadAlbumUrl.substring(uploadAlbumUrl.lastIndexOf("/")+1, uploadAlbumUrl.indexOf("?adf__"));
					} else {
						shareid = uploadAlbumUrl.substring(uploadAlbumUrl.lastIndexOf("/")+1);
					}
					openAlbum(OPEN_ALBUM_GUEST, shareid);
				} else {
					// For an owner, a set albumid opens that album (as newly created when a title
					// is set); otherwise the library of the decrypted user opens.
					String userId = SettingManager.decrypt(getApplicationContext(), CAPIManager.getInstance().getUserId());
					// Albumで開く場合
					if(!Util.isNullOrEmpty(albumid)) {
						// 新規作成の場合
						if(!Util.isNullOrEmpty(albumTitle)) {
							openAlbum(OPEN_ALBUM_CREATE, albumid);
						} else {
							openAlbum(OPEN_ALBUM_OWNER, albumid);
						}
					} else {
						openLibrary(userId);
					}
				}
			}

			@Override
			public void addParameter(Map<String, String> params) {

			}

			@Override
			public String getParameter(String key) {
				return null;
			}

		};
		// Stored before onStart removes the "Folder" extra, so getCurrentFolder can still read it
		// later.
		String folder = getIntent().getExtras().getString("Folder");
		setCurrentFolder(folder);
	}

	/**
	 * Unregisters the upload receiver and shuts down the adapter.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		// No adapter is set when onCreate returned early for the re-login.
		if(getAdapter() != null) {
			getAdapter().shutdown();
		}
	}

	/**
	 * Rotation changes the usable width, so the item size, padding and spacing are recomputed and
	 * the adapter resizes its cells.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ExpandableGridView gridview = (ExpandableGridView)findViewById(R.id.gridview_uploader);

		int gridItemSize = getGridItemSize();

		gridview.setColumnWidth(gridItemSize);

		((UploaderAdapter)gridview.getAdapter()).resize(gridItemSize);

	}

	/**
	 * Reads the launch extras once and starts the folder or camera-window scan; the extras are
	 * then removed, so a later onStart on the same intent stops at the empty-folder check.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			boolean isCW = bundle.getBoolean("FromCW");
			folder = bundle.getString("Folder");
			uploadAlbumid = bundle.getString("UploadAlbumid");
			uploadUniqueid = bundle.getString("UploadUniqueid");
			uploadAlbumUrl = bundle.getString("UploadAlbumURL");
			uploadFrom = bundle.getString("UploadFrom");

			// Removing these keys is what keeps returning from another screen from starting a new
			// scan.
			getIntent().removeExtra("FromCW");
			getIntent().removeExtra("Folder");
			getIntent().removeExtra("UploadAlbumid");
			getIntent().removeExtra("UploadUniqueid");
			getIntent().removeExtra("UploadAlbumURL");
			getIntent().removeExtra("UploadFrom");

			// Also ends here when the extras were already consumed, since folder then reads as
			// null.
			if(Util.isNullOrEmpty(folder)) {
				return;
			}
			Bundle config = new Bundle();
			config.putBoolean("IsCameraWindow", isCW);
			config.putString("SelectedFolder", folder);
			// A camera-window launch is handled only when its timestamp differs from the saved
			// one, so the same launch intent is not scanned twice.
			if(isCW) {
				long timestamp = bundle.getLong("TimeStamp", 0);
				if(getTimestamp() != timestamp) {
					setTimestamp(timestamp);
					// Posting defers showing the progress dialog until the current callback has
					// finished.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							if (progressDialogNoMessage != null) {
								progressDialogNoMessage.show();
							}
						}
					});

					((UploadBarUpper)findViewById(R.id.uploadBarUpper_uploader)).setFolderName(getString(R.string.cw_folder));

					// The camera-window paths are passed to the adapter as one comma-separated
					// string.
					config.putString("SelectedPaths",
							Util.convertCSV(CWManager.getInstance().getIntentPaths()));
					getAdapter().initialize(config);
					// The folder name and upload-button steps below are skipped here; scanFinished
					// takes over when the scan ends.
					return;
				} else {
					// 同じタイムスタンプで既に処理済みの場合はCW扱いにしない
					config.putBoolean("IsCameraWindow", !isCW);
				}
			}
			// In this branch isCW was true, so the flag set just above is false and the adapter
			// scans the folder as a normal one.
			getAdapter().initialize(config);

			DebugLog.d(TAG, "adapter initialized");
			if(!Util.isNullOrEmpty(folder)) {
				String folderName = new File(folder).getName();
				((UploadBarUpper)findViewById(R.id.uploadBarUpper_uploader)).setFolderName(folderName);
			}

			// With nothing selected, this disables the upload button.
			if(!getAdapter().isAnySelected()) {
				((UploadBarUpper)findViewById(R.id.uploadBarUpper_uploader)).setUploadEnabled(getAdapter().isAnySelected());
			}
		}
	}

	/**
	 * Saves the folder and lets the adapter save its selection; the null check covers the early
	 * return in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(SAVE_KEY_FOLDER, folder);
		if(getAdapter() != null) {
			getAdapter().saveTo(savedInstanceState);
		}
	}

	/**
	 * Restores the folder and the adapter selection saved by onSaveInstanceState.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		folder = savedInstanceState.getString(SAVE_KEY_FOLDER);
		if(getAdapter() != null) {
			getAdapter().restoreFrom(savedInstanceState);
		}
	}

	/**
	 * On low memory, stops any CAPI request still running.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(task != null) {
			task.cancel(true);
		}
	}


	/**
	 * {@link UploaderAdapter}を取得する
	 * @return {@link UploaderAdapter}
	 */
	private UploaderAdapter getAdapter() {
		// Returns null when onCreate ended early for a re-login, as no adapter was set.
		ExpandableGridView gridview = (ExpandableGridView)findViewById(R.id.gridview_uploader);
		return (UploaderAdapter)gridview.getAdapter();
	}

	/**
	 * 画面から画像の幅を算出する
	 * @return 画像の幅
	 */
	private int getGridItemSize() {
		// Computes the cell width from the screen width and sets the grid padding and spacing to
		// match, filling the width with at least three columns.
		Point size = Util.getWindowSize(getWindowManager().getDefaultDisplay());
		int screenWidth = size.x;
		int screenHeight = size.y;
		int width;
		// 画面の横幅を正しく取得する(縦持ちと横持ちで正しい横幅が取得出来ない場合がある)
		switch(getResources().getConfiguration().orientation){
		// The reported size may not match the orientation, so landscape takes the larger side and
		// portrait the smaller.
		case Configuration.ORIENTATION_LANDSCAPE:
			if(screenWidth >= screenHeight){
				width = screenWidth;
			}else{
				width = screenHeight;
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if(screenWidth <= screenHeight){
				width = screenWidth;
			}else{
				width = screenHeight;
			}
			break;
		default:
			width = screenWidth;
			break;
		}

		float outMargin;
		float imageMargin;
		float minWidth;
		if(isTablet()){
			outMargin = Util.getPixel(getResources(), out_margin_tablet);
			imageMargin = Util.getPixel(getResources(), image_margin_tablet);
			minWidth = Util.getPixel(getResources(), min_width_tablet);
		}else{
			outMargin = Util.getPixel(getResources(), out_margin_phone);
			imageMargin = Util.getPixel(getResources(), image_margin_phone);
			minWidth = Util.getPixel(getResources(), min_width_phone);
		}
		// 外枠と隙間を除いた幅
		width -= outMargin * 2 + imageMargin;
		// Example with a 360 px width and pixel values 5, 5 and 100: 360 − 15 = 345, columns = 345
		// / 105 = 3, leftover 345 − 315 = 30, giving 10 per column and a 110 px cell; 2×10 padding
		// + 3×110 + 2×5 spacing = 360.
		int columns = (int)(width / (minWidth + imageMargin));
		// On narrow screens the minimum of three columns makes the leftover negative, which
		// shrinks each cell below the minimum width.
		if(columns < min_columns) {
			columns = min_columns;
		}
		// 余った幅を列ごとに分配する
		width -= columns * (minWidth + imageMargin);
		// Integer division; any remainder stays unused.
		width /= columns;
		ExpandableGridView gridview = (ExpandableGridView)findViewById(R.id.gridview_uploader);
		// 外枠と隙間をpaddingに設定する
		int margin = (int)(outMargin + imageMargin);
		// The padding is the outer margin plus one gap on each side.
		gridview.setPadding(margin, margin, margin, margin);
		gridview.setHorizontalSpacing((int)imageMargin);
		gridview.setVerticalSpacing((int)imageMargin);
		// The minimum width plus this column's share of the leftover.
		return (int)(minWidth + width);
	}

	/**
	 * Picks the entry point of the CAPI chain from the ids already stored: a stored upload id goes
	 * straight to the capacity check, an album target or a logged-in user first gets an upload id,
	 * and otherwise a login runs first.
	 */
	protected void startUpload() {
		String uploadid = CAPIManager.getInstance().getUploadId();
		// The upload id is stored encrypted and must be decrypted before use.
		if(!Util.isNullOrEmpty(uploadid)) {
			// アップロードIDがある場合は、空き容量を確認する

			// 暗号化されているので復号
			uploadid = SettingManager.decrypt(getApplicationContext(), uploadid);
			checkCapacity(uploadid);

		} else {

			// Albumへのアップロードの場合
			if(!Util.isNullOrEmpty(uploadAlbumid) && Util.isNullOrEmpty(uploadUniqueid)) {
				// Album uploads without a unique id ask for the upload id by album id, with an
				// empty user id.
				getUploadId("", uploadAlbumid);
				return;

			}

			// ライブラリへアップロードの場合
			String encryptedId = CAPIManager.getInstance().getUserId();

			// A stored user id means a login already succeeded, so the login step can be skipped.
			if(!Util.isNullOrEmpty(encryptedId)) {

				// CAP-API0100で取得したuseridは暗号化されているので復号する
				String userId = SettingManager.decrypt(getApplicationContext(), encryptedId);

				DebugLog.d(TAG,userId);

				// ログイン後のid取得
				getUploadId(userId, "");

			} else {

				// 自動ログイン
				login();
			}
		}
	}

	/**
	 * 再ログインする<br>
	 * <dl><dd>{@link #getCapiLogHeader(String)}</dd></dl>
	 */
	private void login() {
		// Runs CAP-API0100 with the temporarily stored account and password; on success it stores
		// the encrypted user id and continues with getUploadId.
		String cap0100URL = CAPIApiListManager.getInstance().getServer(CAPI_API_0100);
		if(Util.isNullOrEmpty(cap0100URL)) {
			postHandlerWhenConnExit();
			// ログインできません
			showCigDialog(40);
			return;
		}
		DebugLog.d(TAG, getCapiLogHeader("0100")+"connecting NBE...");
		// Kept in the task field so the cancel button and onLowMemory can cancel the request.
		task = new PostXMLTask(getConTimeout(), getSoTimeout());
		// 処理が終わった時に呼ばれる
		((PostXMLTask)task).setListener(new CapiXmlInterfaceHandler(){

			@Override
			public boolean completeCAPI(int statusCode, String responseXML) {
				DebugLog.d(TAG, getCapiLogHeader("0100")
						+statusCode);
				// A status other than 200 leaves the result to the listener's caller.
				if(statusCode != 200){
					return false;
				}
				// CAP-API0100のレスポンス
				CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
				// パース対象の項目
				List<Pair<String, String>> answer = new LinkedList<Pair<String, String>>();
				// Namespace and element pairs to extract; the code at index 0, the user id at
				// index 1 and the member type at index 2 are read back by position.
				answer.add(new Pair<String, String>("http://www.imagegateway.net/cap", "code"));
				answer.add(new Pair<String, String>("http://www.imagegateway.net/cap", "user_id"));
				answer.add(new Pair<String, String>("http://www.imagegateway.net/nbe", "member_type"));

				try{
					xmlManager.parse(responseXML, answer);
				}catch(CAPIXmlParserException e){
					// 解析エラー
					postHandlerWhenConnExit();
					showCigDialog(50);
					return false;
				}
				// CAPIからのレスポンスパース結果を入れる
				String code = xmlManager.getFirstMatchedString(answer.get(0));
				DebugLog.d(TAG, getCapiLogHeader("0100")+code);

				// Any code other than CAPI_SUCCESS, including a timeout, is reported through
				// setCapiErrorCode.
				if(!"CAPI_SUCCESS".equals(code)){
					// ログインできませんでした
					setCapiErrorCode(code);
					return false;
				}
				//会員区分
				String memberType = xmlManager.getFirstMatchedString(answer.get(2));
				// A member type that fails checkMemberType ends the chain with dialog 70.
				if(!checkMemberType(memberType)){
					// ログインできませんでした
					postHandlerWhenConnExit();
					showCigDialog(70);
					return false;
				}

				// コードチェックし問題なければ、useridを取得
				String id = xmlManager.getFirstMatchedString(answer.get(1));
				// id暗号化
				String encryptedId = SettingManager.encrypt(getApplicationContext(), id);

				// Stored encrypted so startUpload can skip the login next time.
				CAPIManager.getInstance().setUserId(encryptedId);

				DebugLog.d(TAG, getCapiLogHeader("0100")+"userID - "+ id);

				// アップロードIDを取得
				getUploadId(id, "");
				return true;
			}

		});

		// 一時保存しているログインアカウントとパスワードを使用
		String encryptedAccount = CAPIManager.getInstance().getTemporaryLoginAccount();
		// Both credentials are stored encrypted and decrypted just before building the request
		// XML.
		String account =SettingManager.decrypt(getApplicationContext(), encryptedAccount);

		String encryptedPassword = CAPIManager.getInstance().getTemporaryLoginPassword();
		String password =SettingManager.decrypt(getApplicationContext(), encryptedPassword);

		String[] params = new String[] { cap0100URL ,
				CAPIXmlGenerator.getInstance().getXML0100(account, password), getUserAgent() };
		((PostXMLTask)task).execute(params);
		// The request is already queued when this line logs.
		DebugLog.d(TAG, getCapiLogHeader("0100")
				+"connect to "+ cap0100URL);
	}

	/**
	 * 空き容量を確認する<br>
	 * <dl>
	 * 	<dd>{@link #getCapiLogHeader(String)}</dd>
	 * 	<dd>{@link #getAdapter()}</dd>
	 * </dl>
	 * @param uploadid
	 */
	private void checkCapacity(final String uploadid) {
		// Runs CAP-API0270 and compares the free space and free item count on the server with the
		// current selection; if both fit, pushImageToOPA starts the transfer.
		String cap0270URL = CAPIApiListManager.getInstance().getServer(CAPI_API_0270);
		if(Util.isNullOrEmpty(cap0270URL)) {
			postHandlerWhenConnExit();
			// ログインできません
			showCigDialog(40);
			return;
		}
		DebugLog.d(TAG, getCapiLogHeader("0270")+"checking disk space...");

		// Taken once before the request, so the response is compared with the selection as it
		// stood when the request was sent.
		final long selectedSize = getAdapter().getSelectedItemFullSize();
		final long selectedCount = getAdapter().getSelectedItemsId().size();
		DebugLog.d(TAG, getCapiLogHeader("0270")
				+ "selected all files size " + selectedSize);

		task = new PostXMLTask(getConTimeout(), getSoTimeout());

		// 処理が終わった時に呼ばれる
		((PostXMLTask)task).setListener(new CapiXmlInterfaceHandler(){

			@Override
			public boolean completeCAPI(int statusCode, String responseXML) {
				DebugLog.d(TAG, getCapiLogHeader("0270")+statusCode);
				if(statusCode != 200){
					return false;
				}
				// CAP-API0270のレスポンス
				CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
				// パース対象のコード
				List<Pair<String, String>> answer = new LinkedList<Pair<String, String>>();
				answer.add(new Pair<String, String>("http://www.imagegateway.net/cap", "code"));

				try{
					xmlManager.parse(responseXML, answer);
				}catch(CAPIXmlParserException e){
					// 解析エラー
					postHandlerWhenConnExit();
					showCigDialog(50);
					return false;
				}
				// CAPIからのレスポンスパース結果を入れる
				String code = xmlManager.getFirstMatchedString(answer.get(0));
				DebugLog.d(TAG, getCapiLogHeader("0270")+code);
				// code check
				// timeoutの場合はAuthentiErrになるまでlogin & getIDをretry
				if(!"CAPI_SUCCESS".equals(code)){
					// A timeout re-logs in through processCapiTimeOut; other codes become an error
					// code.
					if(!"CAPI_TIME_OUT".equals(code)) {
						setCapiErrorCode(code);
					} else {
						processCapiTimeOut();
					}
					return false;
				}

				//容量チェック
				CAPI0270Manager manager= new CAPI0270Manager();
				// After the code check, the same XML is parsed again for the quota values, e.g.
				// disk 1000, used 900 and 150 selected gives 100 < 150, which shows dialog 1101;
				// an exact fit passes.
				try{
					manager.parse(responseXML);
				}catch(CAPIXmlParserException e){
					// 解析エラー
					postHandlerWhenConnExit();
					showCigDialog(50);
					return false;
				}
				//空き容量計算
				if((manager.getAlbumDiskSpace() - manager.getUsedAlbumDiskSpace()) < selectedSize){
					DebugLog.d(TAG, getCapiLogHeader("0270")
							+ "selected all files size " + selectedSize);
					DebugLog.d(TAG, getCapiLogHeader("0270")
							+ "used disk size " + manager.getUsedAlbumDiskSpace());
					DebugLog.d(TAG, getCapiLogHeader("0270")
							+ "disk size " + manager.getAlbumDiskSpace());
					// 容量オーバーならダイアログ表示
					postHandlerWhenConnExit();
					CommonDialogFragment.newInstance(1101).show(
									getSupportFragmentManager(), "dialog");
					return false;
				}
				// The item quota works the same way, e.g. 500 allowed, 498 used and 3 selected
				// gives 2 < 3, which shows dialog 1102.
				if((manager.getAlbumContentsCount() - manager.getUsedAlbumContentsCount()) < selectedCount){
					DebugLog.d(TAG, getCapiLogHeader("0270")
							+ "selected all files count " + selectedCount);
					DebugLog.d(TAG, getCapiLogHeader("0270")
							+ "used contents count " + manager.getUsedAlbumContentsCount());
					DebugLog.d(TAG, getCapiLogHeader("0270")
							+ "contents count " + manager.getAlbumContentsCount());
					// 管理件数オーバーならダイアログ表示
					postHandlerWhenConnExit();
					CommonDialogFragment.newInstance(1102).show(
									getSupportFragmentManager(), "dialog");
					return false;
				}

				// アップロード準備可能
				pushImageToOPA(uploadid);
				// pushImageToOPA has already handed the work to the service when this returns.
				return true;
			}

		});

		String[] params = new String[] { cap0270URL ,
				CAPIXmlGenerator.getInstance().getXML0270(uploadid), getUserAgent() };
		((PostXMLTask)task).execute(params);
		DebugLog.d(TAG, getCapiLogHeader("0270")
				+"connect to "+ cap0270URL);
		DebugLog.d(TAG, "CAPI_API_0270 request xml="+params[1]);
	}

	/**
	 * アップロードIDを取得する<br>
	 * <dl>
	 * 	<dd>{@link #getCapiLogHeader(String)}</dd>
	 * 	<dd>{@link #checkCapacity(String)}</dd>
	 * </dl>
	 * @param id idがある場合
	 * @param albumid アルバムに追加の場合
	 */
	private void getUploadId(String id , String albumid) {
		// Runs CAP-API0280 by album id or by user id, stores the encrypted upload id, and goes on
		// to checkCapacity with the plain one.
		String cap0280URL = CAPIApiListManager.getInstance().getServer(CAPI_API_0280);
		if(Util.isNullOrEmpty(cap0280URL)) {
			postHandlerWhenConnExit();
			// ログインできません
			showCigDialog(40);
			return;
		}
		DebugLog.d(TAG, getCapiLogHeader("0280")
				+"connecting OPA...");

		task = new PostXMLTask(getConTimeout(), getSoTimeout());

		// 処理が終わった時に呼ばれる
		((PostXMLTask)task).setListener(new CapiXmlInterfaceHandler(){

			@Override
			public boolean completeCAPI(int statusCode, String responseXML) {
				DebugLog.d(TAG, getCapiLogHeader("0280")+statusCode);
				if(statusCode != 200){
					return false;
				}
				// CAP-API0280のレスポンス
				CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
				// パース対象の項目
				List<Pair<String, String>> answer = new LinkedList<Pair<String, String>>();
				answer.add(new Pair<String, String>("http://www.imagegateway.net/cap", "code"));
				answer.add(new Pair<String, String>("http://www.imagegateway.net/cap", "upload_id"));

				try{
					xmlManager.parse(responseXML, answer);
				}catch(CAPIXmlParserException e){
					// 解析エラー
					postHandlerWhenConnExit();
					showCigDialog(50);
					return false;
				}
				// codeを取得し成功を確認する
				String code = xmlManager.getFirstMatchedString(answer.get(0));
				DebugLog.d(TAG, getCapiLogHeader("0280")
						+code);
				if(!"CAPI_SUCCESS".equals(code)){
					if(!"CAPI_TIME_OUT".equals(code)) {
						setCapiErrorCode(code);
					} else {
						processCapiTimeOut();
					}
					return false;
				}

				// The plain id is passed on and only the encrypted form is stored.
				String uploadid=xmlManager.getFirstMatchedString(answer.get(1));
				// 暗号化して保存する
				String encryptedUploadid = SettingManager.encrypt(getApplicationContext(), uploadid);

				// Stored so a following startUpload can skip this request; SUCCESS_TOTAL and
				// CANCELED clear it again.
				CAPIManager.getInstance().setUploadId(encryptedUploadid);
				DebugLog.d(TAG, getCapiLogHeader("0280")
						+"uploadID - "+uploadid);
				// Continues the chain with the capacity check.
				checkCapacity(uploadid);
				return true;
			}

		});

		String[] params;
		// The albumid parameter hides the field, so the caller's argument decides the request
		// form.
		if(!Util.isNullOrEmpty(albumid)) {
			params= new String[] { cap0280URL ,
					CAPIXmlGenerator.getInstance().get0280ByAlbumid(albumid) , getUserAgent() };
		}else {
			params= new String[] { cap0280URL ,
					CAPIXmlGenerator.getInstance().get0280ByUserid(id) , getUserAgent()};
		}
		((PostXMLTask)task).execute(params);
		DebugLog.d(TAG, getCapiLogHeader("0280")
				+"connect to "+ cap0280URL);
		DebugLog.d(TAG, "CAPI_API_0280 request xml="+params[1]);
	}

	/**
	 * OPAに画像を送る<br>
	 * <dl>
	 * 	<dd>{@link Queue#poll()}</dd>
	 * 	<dd>{@link #queue}</dd>
	 * 	<dd>{@link UploadInfo#setResize(boolean, boolean, boolean)}</dd>
	 * 	<dd>{@link UploadInfo#setDeletePrivacy(boolean)}</dd>
	 * 	<dd>{@link Intent#putExtra(String, Serializable)}</dd>
	 * </dl>
	 * @param uploadid アップロードID
	 */
	private void pushImageToOPA(String uploadid) {
		// Needs server URLs for both CAP-API0285 and CAP-API0290; it drains the queue into
		// UploadInfo objects, registers a new receiver and starts UploadService with the list and
		// the resume state.
		String capi0285 = CAPIApiListManager.getInstance().getServer(CAPI_API_0285);
		if(Util.isNullOrEmpty(capi0285)) {
			postHandlerWhenConnExit();
			// ログインできません
			showCigDialog(40);
			return;
		}
		String capi0290 = CAPIApiListManager.getInstance().getServer(CAPI_API_0290);
		if(Util.isNullOrEmpty(capi0290)) {
			postHandlerWhenConnExit();
			// ログインできません
			showCigDialog(40);
			return;
		}

		DebugLog.d(TAG, getCapiLogHeader("0285")
				+"connect to "+ capi0285);

		CWManager manager = CWManager.getInstance();
		List<UploadInfo> list = new ArrayList<>();
		// poll returns null once the queue is empty, which ends the loop with every queued id
		// consumed.
		while(true) {
			Long id = queue.poll();
			if(id == null) {
				break;
			}
			// The path comes from the adapter this time, not from the media store.
			String path = getAdapter().getPath(id);
			boolean isPhoto = getAdapter().isPhoto(id);
			// The preset album id takes precedence over one chosen or created on another screen,
			// and the item is marked as the thumbnail only when albumThumbId is nonzero and equals
			// its id.
			UploadInfo uploadInfo = new UploadInfo(capi0285, uploadid, path, isPhoto
					,!Util.isNullOrEmpty(uploadAlbumid)?uploadAlbumid:albumid,
					albumTitle, albumComment, id, (albumThumbId != 0 && albumThumbId == id));

			// リサイズ情報格納
			uploadInfo.setResize(getResize(), manager.hasResize(path), manager.isResize(path));
			// The resize choice combines the global setting with any per-path setting from the
			// camera-window manager.
			uploadInfo.setDeletePrivacy(deletePrivacy);

			// Albumの場合アルバムあり 新規作成の場合アルバムなし→サムネイルをその中から選択
			if(Util.isNullOrEmpty(albumid) && Util.isNullOrEmpty(uploadAlbumid)) {
				// With no album target, the no-thumbnail flag follows whether a thumbnail id was
				// given.
				if(albumThumbId == 0L) {
					uploadInfo.setNoThumb(true);
				} else {
					uploadInfo.setNoThumb(false);
				}
			} else {
				uploadInfo.setNoThumb(false);
			}

			list.add(uploadInfo);
		}

		// ブロードキャストから値を受け取る
		if(receiver != null){
			// Only one receiver stays registered, so status broadcasts from an earlier upload are
			// not handled twice.
			unregisterReceiver(receiver);
			receiver = null;
		}
		createBroadcastReceiver();

		IntentFilter filter = new IntentFilter();
		// The action is the package name with "Send_UploadStatus" appended directly.
		filter.addAction(getPackageName() + "Send_UploadStatus");
		registerReceiver(receiver, filter);

		Intent uploadIntent = new Intent(this, UploadService.class);
		uploadIntent.putExtra("queue", (ArrayList<UploadInfo>)list);
		// The timeout flag, the items already sent and the byte count let the service resume an
		// interrupted upload instead of starting over.
		uploadIntent.putExtra("MovieUploadTimeout", isMoveUploadTimeout);
		uploadIntent.putExtra("PreSuccessItemslist", (ArrayList<Long>)preSuccessItemsList);
		uploadIntent.putExtra("PreTransferredSize", preTransferredSize);
		uploadIntent.putExtra("TotalFilesize", getAdapter().getSelectedItemFullSize());
		startService(uploadIntent);
		// Both are reset once handed over, so the next new upload starts from zero.
		preSuccessItemsList.clear();
		preTransferredSize = 0;
	}

	/**
	 * CAP-API0100 CAP-API0270 CAP-API0280 return code:: CAPI_TIME_OUTの場合処理を行う<br>
	 * <dl>
	 * 	<dd>{@link #login()} 再ログイン</dd>
	 * 	<dd>{@link #postHandlerWhenConnExit()}</dd>
	 * 	<dd>{@link #setCapiErrorCode(String)}</dd>
	 * </dl>
	 */
	private void processCapiTimeOut() {
		// Counts CAPI timeouts: the first two clear the stored ids and log in again, and the third
		// (counter reaching 3) ends with CAPI_AUTHORI_ERR.
		timeoutCounter++;
		// タイムアウトが3回以上の場合は 認証エラー
		if(timeoutCounter < 3) {
			// Clearing both ids means the repeated chain cannot reuse the ids that timed out.
			CAPIManager.getInstance().setUserId("");
			CAPIManager.getInstance().setUploadId("");
			login();

		} else {
			postHandlerWhenConnExit();
			setCapiErrorCode("CAPI_AUTHORI_ERR");
		}
	}

	/**
	 * UploadServiceからCAPI_TIME_OUTを受信した場合、
	 * 選択項目をキューに入れ直して再ログインする<br>
	 * <dl>
	 * 	<dd>{@link #login()} 再ログイン</dd>
	 * 	<dd>{@link #postHandlerWhenConnExit()}</dd>
	 * 	<dd>{@link #setCapiErrorCode(String)}</dd>
	 * </dl>
	 */
	private void processUploadCapiTimeOut() {
		// Handles a timeout reported by UploadService during the transfer: it rebuilds the queue
		// from the current selection and logs in again, keeping preTransferredSize so the service
		// can resume.
		timeoutCounter++;
		// Unregistered at once so no more broadcasts from the timed-out upload are handled;
		// pushImageToOPA registers a new one.
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		if(timeoutCounter < 3) {
			DebugLog.d(TAG,"processUploadCapiTimeOut-->"+"timeoutCounter="+timeoutCounter);
			CAPIManager.getInstance().setUserId("");
			CAPIManager.getInstance().setUploadId("");
			// The dialog reopens at the byte count last reported by UPDATE_PROGRESS instead of at
			// zero.
			progressDialogUpload.setProgress(getString(R.string.MNA02_049),
					preTransferredSize, getAdapter().getSelectedItemFullSize(), false);
			progressDialogUpload.setCancelButtonEnable(true);
			progressDialogUpload.show();

			// Items that already succeeded were deselected via UPLOADED broadcasts, so only the
			// remaining selection is queued.
			queue.clear();
			// 再ログイン後の再選択処理
			UploaderAdapter adapter = getAdapter();
			try {
				for(Long id : adapter.getSelectedItemsId()) {
					// 削除の場合NullPointerException、未指定の場合IllegalArgumentException
					String path ="";
					if(adapter.isPhoto(id)){
						Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
						String[] proj = {MediaStore.Images.Media.DATA};
						Cursor cursor = getContentResolver().query(item, proj , null,null,null);
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(column_index);
						cursor.close();
					}else{
						Uri item = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
						String[] proj = {MediaStore.Video.Media.DATA};
						Cursor cursor = getContentResolver().query(item, proj , null,null,null);
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(column_index);
						cursor.close();
					}
					if(!Util.isNullOrEmpty(path)){
						queue.add(id);
					}else{
						// ファイル存在チェックでアップロードファイルが存在しないと検知。
						postHandlerWhenConnExit();
						CommonDialogFragment.newInstance(
								1103).show(
										getSupportFragmentManager(), "dialog");
						return;
					}
				}
			} catch(Exception e) {

				postHandlerWhenConnExit();
				CommonDialogFragment.newInstance(
						1103).show(
								getSupportFragmentManager(), "dialog");
				return;
			}
			// The login leads back through getUploadId and checkCapacity to pushImageToOPA.
			login();
		} else {
			postHandlerWhenConnExit();
			setCapiErrorCode("CAPI_AUTHORI_ERR");
		}
	}

	/**
	 * フォルダ選択画面へ遷移する<br>
	 * <dl>
	 * 	<dd>{@link #getPackageName()}</dd>
	 * 	<dd>{@link Intent#setFlags(int)}</dd>
	 * 	<dd>{@link Intent#setClassName(String, String)}</dd>
	 * </dl>
	 */
	private void moveToFolder() {
		// REORDER_TO_FRONT reuses an existing FolderActivity rather than creating a new one.
		String packageName = getPackageName();
		Intent i = new Intent();
		i.setClassName(packageName, packageName + "." + FolderActivity.class.getSimpleName());
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}

	/**
	 * CWのタイムスタンプを取得する
	 * @return タイムスタンプ
	 */
	synchronized private long getTimestamp() {
		// The camera-window timestamp lives in its own preference file; 0 is returned when none
		// was saved.
		return getSharedPreferences("TimeStamp", MODE_PRIVATE).getLong("TimeStamp", 0);
	}

	/**
	 * CWのタイムスタンプを保存する
	 * @param timestamp タイムスタンプ
	 * @return 保存成功の場合true
	 */
	synchronized private boolean setTimestamp(long timestamp) {
		SharedPreferences pref = getSharedPreferences("TimeStamp", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("TimeStamp", timestamp);
		// commit writes at once and returns whether the write succeeded.
		return editor.commit();
	}

	/**【ページ内共通】表示するフォルダを指定する <br />
	*/
	synchronized private boolean setCurrentFolder(String folder) {
		// The folder is kept in the shared account preferences so the destination-chooser branch
		// can pass it on.
		SharedPreferences pref = getSharedPreferences("0", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("400", folder);
		return editor.commit();
	}

	/**【ページ内共通】現在表示するフォルダ名を取得する <br />
	*/
	private String getCurrentFolder() {
		SharedPreferences pref = getSharedPreferences("0", MODE_PRIVATE);
		// Returns an empty string when no folder was stored.
		String folder = pref.getString("400", "");
		return folder;
	}


	/**
	 * プログレスダイアログを消す<br><br>
	 * <dl>
	 * 	<dd>{@link #postHandlerWhenConnExit()} in BaseActivity</dd>
	 * </dl>
	 */
	private Runnable stopProgeressDialog = new Runnable(){
		@Override
		public void run(){
			// Each progress dialog is dismissed only if it is showing.
			if(progressDialogUpload.isShowing()) {
				progressDialogUpload.dismiss();
			}
			if(progressDialogNoMessage.isShowing()) {
				progressDialogNoMessage.dismiss();
			}
		}
	};

	/**
	 * タイムアウトリトライ回数をゼロクリアする<br>
	 * @return runnable
	 */
	@Override
	protected Runnable getRunnableWhenConnExit() {
		// Whenever the base class asks for this runnable, the timeout counter goes back to zero,
		// so the next timeout sequence gets its own two re-logins.
		this.timeoutCounter = 0;
		return this.stopProgeressDialog;
	}

	/**
	 * ブロードキャストレシーバーを生成する<br>
	 */
	private void createBroadcastReceiver(){
		// A new instance each time, so pushImageToOPA never registers the same one twice.
		receiver = new UploadServiceReceiver();
	}

	/**
	 * UploadServiceからブロードキャストで通知された情報を受信するクラス<br>
	 */
	private class UploadServiceReceiver extends BroadcastReceiver{
		/**
		 * Dispatches on the "flag" extra; the list of succeeded ids comes with every broadcast and
		 * decides which items are deselected or kept for resuming.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			Serializable successItemsList = bundle.getSerializable("SuccessItemList");
			int flag = bundle.getInt("flag");

			switch(flag){

			// 途中で進捗状況を受け取る
			case UploadService.UPDATE_PROGRESS:

				long processed = bundle.getLong("processed");
				// 分割アップロード用に現在転送サイズを保存
				preTransferredSize = processed;
				long total = bundle.getLong("total");
				boolean isDetermined = bundle.getBoolean("DoUpdate");
				// 最大値を超えていた場合のおかしな表示を避ける
				if(processed <= total) {
					progressDialogUpload.setProgress(getString(R.string.MNA02_049), processed, total, isDetermined);
				}
				break;

			// 中断された場合 選択した写真情報をセットし再実行可能にする
			case UploadService.EXCEPTION_ERROR:
				// The destination is restored from the broadcast, the uploaded items are
				// deselected and a redo is allowed, so the rest can be sent to the same album.
				albumid = bundle.getString("AlbumId");
				albumTitle = bundle.getString("AlbumTitle");
				albumComment = bundle.getString("AlbumCommnet");
				postHandlerWhenConnExit();
				reselectImageItem(successItemsList);
				setDoAgain(true);
				showCigDialog(40);
				break;
			// 移動タイムアウトの場合
			case UploadService.TIMEOUT_ERROR:
				albumid = bundle.getString("AlbumId");
				albumTitle = bundle.getString("AlbumTitle");
				albumComment = bundle.getString("AlbumCommnet");
				postHandlerWhenConnExit();
				reselectImageItem(successItemsList);
				// The flag is sent to the service on the next start so it knows the last attempt
				// timed out.
				isMoveUploadTimeout = true;
				setDoAgain(true);
				showCigDialog(41);
				break;
			// アップロード完了後、ライブラリまたはアルバムへ移動する
			case UploadService.SUCCESS_TOTAL:
				albumid = bundle.getString("AlbumId");
				// The upload id is cleared so the next upload gets a new one, and the destination
				// opens through retryMoveToLibrary.
				CAPIManager.getInstance().setUploadId("");
				clearRetryConnection();
				postHandlerWhenConnExit();
				isMoveUploadTimeout = false;
				retryMoveToLibrary.RetryConnection();
				break;
			// アップロードIDをセットしなおすフラグ
			case UploadService.CANCELED:
				// After a cancel the upload id is cleared, so the next upload requests a new one.
				CAPIManager.getInstance().setUploadId("");
				isMoveUploadTimeout = false;
				postHandlerWhenConnExit();
				break;
			// ファイルを読み込めない場合
			case UploadService.NOTEXIST_ERROR:
				postHandlerWhenConnExit();
				CommonDialogFragment dialog = CommonDialogFragment.newInstance(
						1103);
				// 状態保存後でも表示できるようにcommitAllowingStateLossで追加
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(dialog, null);
				transaction.commitAllowingStateLoss();
				break;
			// 最後の項目の選択を外す
			case UploadService.UPLOADED:
				// Each successful item is deselected as it completes, using the last entry of the
				// list.
				deSelectImageItem(successItemsList);
				break;
			// 選択した写真情報をセットし再実行可能にする
			case UploadService.XMLPARSE_ERROR:
				albumid = bundle.getString("AlbumId");
				albumTitle = bundle.getString("AlbumTitle");
				albumComment = bundle.getString("AlbumCommnet");
				postHandlerWhenConnExit();
				reselectImageItem(successItemsList);
				setDoAgain(true);
				showCigDialog(50);
				break;
			// エラーがCAPIの場合
			case UploadService.CAPI_ERROR:
				// The process status tells whether the timeout came during the file transfer or
				// the album step.
				String capiCode = bundle.getString("capiCode");
				int processStatus = bundle.getInt("ProcessStatus");

				// タイムアウトの場合、再ログインしてリトライ
				if("CAPI_TIME_OUT".equals(capiCode)) {
					if(processStatus == UploadService.PROCESS_STATUS_UPLOAD) {
						// The ids already sent are kept for the next push, and the re-login
						// resumes from them.
						setPreSuccessItemsList(successItemsList);
						processUploadCapiTimeOut();
					} else if(processStatus == UploadService.PROCESS_STATUS_ALBUM) {
						// アルバム処理時のタイムアウトの場合はエラー
						postHandlerWhenConnExit();
						// An album-step timeout is not retried and reports its own error code.
						setCapiErrorCode("CAPI_TIME_OUT_ALBUM");
					}
				// アップロード中のエラーは新規作成したアルバムをセットし、選択だけ残す
				} else if("CAPI_INTERNAL_ERR".equals(capiCode) || "CAPI_SIZE_ERR".equals(capiCode)) {
					albumid = bundle.getString("AlbumId");
					albumTitle = bundle.getString("AlbumTitle");
					albumComment = bundle.getString("AlbumCommnet");
					postHandlerWhenConnExit();
					reselectImageItem(successItemsList);
					setDoAgain(true);
					setCapiErrorCode(capiCode);

				// 認証エラー DISK_OVERFLOW COUNT_OVERFLOW INVALID_DATA INVALID_QUERY OUT_SERVICE DELETED_DATA
				}else if( "CAPI_AUTHORI_ERR".equals(capiCode) || "CAPI_DISK_OVERFLOW".equals(capiCode) || "CAPI_COUNT_OVERFLOW".equals(capiCode)
					    || "CAPI_INVALID_DATA".equals(capiCode) || "CAPI_INVALID_QUERY".equals(capiCode)|| "CAPI_OUT_SERVICE".equals(capiCode)
					    || "CAPI_DELETED_DATA".equals(capiCode)){
					// These codes end the upload with an error, keeping neither the destination
					// nor the selection for a redo.
					postHandlerWhenConnExit();
					setCapiErrorCode(capiCode);

				// その他のエラーは選択を残して再実行可能にする
				} else{
					albumid = bundle.getString("AlbumId");
					albumTitle = bundle.getString("AlbumTitle");
					albumComment = bundle.getString("AlbumCommnet");
					postHandlerWhenConnExit();
					reselectImageItem(successItemsList);
					setDoAgain(true);
					setCapiErrorCode(capiCode);
				}
				break;

			// HttpStatusCodeのエラーの場合
			// エラーコードが500 503の場合は再実行可能にする
			case UploadService.HTTP_ERROR:

				int httpStatusCode = bundle.getInt("httpStatusCode");
				postHandlerWhenConnExit();
				reselectImageItem(successItemsList);
				// The uploaded items are deselected for every status, but only 500 and 503 restore
				// the destination and allow a redo.
				if(httpStatusCode == 500 || httpStatusCode == 503) {
					albumid = bundle.getString("AlbumId");
					albumTitle = bundle.getString("AlbumTitle");
					albumComment = bundle.getString("AlbumCommnet");
					setDoAgain(true);
				}
				// Every status code is passed on to be shown.
				setHttpStatusCode(httpStatusCode);
				break;

			}
			// Cleared after dispatch.
			bundle.clear();
		}
	}

	/**
	 *
	 * アップロードに成功した項目の選択を外す
	 * @param successItemsList
	 */
	private void reselectImageItem(Serializable successItemsList) {
		// Deselects each Long id in the list and ignores other entries, then redraws the grid so
		// only items not yet sent stay selected.
		if(successItemsList != null && successItemsList instanceof List<?>) {
			for(Object o : (List<?>)successItemsList) {
				if(o instanceof Long) {
					getAdapter().setDeselected((Long)o);
				}
			}
		}
		getAdapter().notifyDataSetChanged();
	}

	/**
	 * Appends and does not clear; pushImageToOPA clears the list after passing it to the service.
	 */
	private void setPreSuccessItemsList(Serializable successItemsList) {
		if(successItemsList != null && successItemsList instanceof List<?>) {
			for(Object o : (List<?>)successItemsList) {
				if(o instanceof Long) {
					preSuccessItemsList.add((Long)o);
				}
			}
		}
	}
	/**
	 * リストの最後の項目の選択を外す
	 * @param successItemsList
	 */
	private void deSelectImageItem(Serializable successItemsList) {
		if(successItemsList != null && successItemsList instanceof List<?>) {
			List<?> list = (List<?>)successItemsList;
			// Only the last entry is deselected, since the service reports each newly finished
			// item at the end of the list.
			getAdapter().setDeselected((Long)list.get(list.size()-1));
		}
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public boolean isModalByNow() {

		// Reports whether a progress dialog or a dialog fragment tagged "dialog" on this activity
		// is showing.
		if(progressDialogUpload != null && progressDialogUpload.isShowing()) {
			return true;
		}
		if(progressDialogNoMessage != null && progressDialogNoMessage.isShowing()) {
			return true;
		}

		Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
		if(fragment != null && fragment.getActivity() == this) {
			return true;
		}
		return false;
	}

	/**
	 * クラスのSimpleName
	 */
	@Override
	protected String getSimpleName() {
		// Returns the log tag, which is the class's simple name.
		return TAG;
	}

	/**
	 * 選択されているファイルの種類とプライバシー削除の表示をダイアログに設定する
	 * @param uploadConfirmDialog
	 */
	public void checkSelectedItemType(UploadConfirmDialog uploadConfirmDialog) {
		// Sets the confirmation dialog's item type from the selection's mix of photos and videos.
		boolean hasPhoto = false;
		boolean hasVideo = false;
		for(Long id : getAdapter().getSelectedItemsId()) {
			if(getAdapter().isPhoto(id)) {
				hasPhoto = true;
			} else {
				hasVideo = true;
			}
		}
		// With nothing selected, no item type is set.
		if(hasPhoto && hasVideo) {
			uploadConfirmDialog.setSelectedItemsType(UploadConfirmDialog.ITEM_TYPE_PHOTO_AND_MOVIE);
		} else if(hasPhoto && !hasVideo) {
			uploadConfirmDialog.setSelectedItemsType(UploadConfirmDialog.ITEM_TYPE_PHOTO_ONLY);
		} else if(!hasPhoto && hasVideo) {
			uploadConfirmDialog.setSelectedItemsType(UploadConfirmDialog.ITEM_TYPE_MOVIE_ONLY);
		}
		// The privacy option appears only for a preset album without a unique id, the same case in
		// which startUpload requests the upload id by album.
		if(!Util.isNullOrEmpty(uploadAlbumid)
				&& Util.isNullOrEmpty(uploadUniqueid)) {
			uploadConfirmDialog.setPrivacyVisibility(true);
		} else {
			uploadConfirmDialog.setPrivacyVisibility(false);
		}

	}

	/**
	 * 再ログイン後、アップロード先のアルバムまたはライブラリを開く<br>
	 * <dl>
	 * 	<dd>{@link #openAlbum(int, String)}</dd>
	 * 	<dd>{@link #openLibrary(String)}</dd>
	 * </dl>
	 * @param userId
	 */
	@Override
	protected void processAfterReLogin(String userId) {

			// 移動するAlbum先を特定する
			if(!Util.isNullOrEmpty(albumid)) {
				// 新規作成の場合
				if(!Util.isNullOrEmpty(albumTitle)) {
					// Same destination choice as the owner branch of retryMoveToLibrary: a title
					// means a newly created album.
					openAlbum(OPEN_ALBUM_CREATE, albumid);
				} else {
					openAlbum(OPEN_ALBUM_OWNER, albumid);
				}
			} else {
				// ライブラリにアップロードの場合
				openLibrary(userId);
			}
	}

	@Override
	public void reloadPage() {
		// The album URL is encrypted into the "URL" extra; WebActivity opens with CLEAR_TOP and
		// this screen finishes.
		Uri uri = Uri.parse(uploadAlbumUrl);
		Intent intent = new Intent();
		String encryptedUrl =SettingManager.encrypt(getApplicationContext(),uri.toString());
		intent.putExtra("URL", encryptedUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClassName(getApplicationContext().getPackageName(),
		getApplicationContext().getPackageName()+"."+WebActivity.class.getSimpleName());
		startActivity(intent);
		finish();
	}

	@Override
	public void openLibrary() {
		// The stored user id is encrypted, so it is decrypted first.
		String encryptId = CAPIManager.getInstance().getUserId();
		openLibrary(SettingManager.decrypt(getApplicationContext(), encryptId));
	}

	/**
	 * アップロード集計画面集計用のTSVログの送信を行う<br>
	 * <dl>
	 * 	<dd>{@link NetworkStateChecker#isConnected(Context)}</dd>
	 * 	<dd>{@link CAPIManager#getOPA()}</dd>
	 * 	<dd>{@link URL#getHost()}</dd>
	 * 	<dd>{@link Util#isNullOrEmpty(String)}</dd>
	 * 	<dd>{@link AsyncTask#execute(Object[])}</dd>
	 * </dl>
	 */
	private void outputTsvLog() {

		// Sends the usage log only when online and an OPA URL is stored; a URL that fails to parse
		// ends it silently.
		if(!NetworkStateChecker.isConnected(getApplicationContext())) {
			return;
		}

		// OPAがない場合は処理しない
		String opa = CAPIManager.getInstance().getOPA();
		if(Util.isNullOrEmpty(opa)) {
			return;
		}

		String host = "";
		try {
			URL url = new URL(opa);
			// Only the host of the OPA URL is kept, always with https.
			host = "https://" + url.getHost();
		} catch (Exception e) {
			return;
		}

		PostTsvLogTask task = new PostTsvLogTask();

		// 送信先url：対話型利用分
		String url = host + TSVLOG_OWNER_URL;
		// 送信先url：アルバム共有分
		String guestUrl = host + TSVLOG_GUEST_URL;

		// アップロード元(アップロード時選択)
		String uploadFromCode = "";
		// Each known source maps to a code; a shared album also switches to the guest URL.
		if("Library".equals(uploadFrom)) {
			uploadFromCode = TSVLOG_UPLOAD_FROM_LIBRARY;
		}else if("AlbumList".equals(uploadFrom)) {
			uploadFromCode = TSVLOG_UPLOAD_FROM_ALBUM_LIST;
		}else if("AlbumDetail".equals(uploadFrom)) {
			uploadFromCode = TSVLOG_UPLOAD_FROM_ALBUM_DETAIL;
		}else if("AlbumShare".equals(uploadFrom)) {
			uploadFromCode = TSVLOG_UPLOAD_FROM_ALBUM_SHARE;
			// 対話型・ゲストの場合分け
			url = guestUrl;
		}else {
			// An unknown source clears the URL, so the task's connection attempt throws and
			// returns 500.
			url = "";
		}

		// アップロード件数
		long size = getAdapter().getSelectedItemsId().size();

		// アップロード先
		String uploadToCode = "";
		// A destination code is set only for uploads from the library, checked in order: library
		// flag, new-album title, existing album id.
		if("Library".equals(uploadFrom)) {
			if(flgMoveToLibrary) {
				uploadToCode = TSVLOG_UPLOAD_TO_LIBRARY;
			}else if(!Util.isNullOrEmpty(albumTitle)) {
				uploadToCode = TSVLOG_UPLOAD_TO_ALBUM_CREATE;
			}else if(!Util.isNullOrEmpty(albumid)) {
				uploadToCode = TSVLOG_UPLOAD_TO_ALBUM_EXIST;
			}
		}

		// アルバム作成元アルバムID(共有のみ)
		String alv = "AlbumShare".equals(uploadFrom) ?
				(uploadAlbumUrl.indexOf("?adf__") > 0 ?
				uploadAlbumUrl.substring(uploadAlbumUrl.lastIndexOf("/")+1, uploadAlbumUrl.indexOf("?adf__")) : uploadAlbumUrl.substring(uploadAlbumUrl.lastIndexOf("/")+1))
				: "";


		// The task reads these six values by position, so their order must match doInBackground.
		String[] params = new String[] { url , uploadFromCode, String.valueOf(size)
				, uploadToCode, alv, getUserAgent()};

		DebugLog.d(TAG,"outputTsvLog--> url:" + Arrays.toString(params));
		task.execute(params);
	}

	/**
	 *
	 *【ページ内共通】TSVLOG送信を非同期で行うタスク<br>
	 */
	class PostTsvLogTask extends AsyncTask<String, Integer, Integer> {

	 	/**
	 	 * Posts the log form with the stored cookie and returns the HTTP status, or 500 if
	 	 * anything throws.
	 	 */
	 	@Override
	 	protected Integer doInBackground(String... params) {

			// URL
			String url = params[0];
			// アップロード元(アップロード時選択)
			String uploadFromCode = params[1];
			// アップロード件数
			String size = params[2];
			// アップロード先
			String uploadToCode = params[3];
			// アルバムID(共有のみ)
			String alv = params[4];
			// useragent
			String useragent = params[5];

			// The cookie string comes from the account preferences, with an empty string if none
			// is stored.
			SharedPreferences accountpref = getSharedPreferences("0", MODE_PRIVATE);

			// cookie設定
			String cookieStr = accountpref.getString("300", "");

			HttpURLConnection connection = null;
			int response = -1;
			try{
				connection = createSettingHttpUrlConnection(url);
				setParameterToHttpUrlConnection(connection, useragent, cookieStr, uploadFromCode, size, uploadToCode, alv);
				connection.connect();
				response = connection.getResponseCode();
				// The finally block disconnects before this value is returned.
				return response;

			}catch(Exception e){
				DebugLog.d(TAG, "exception", e);
				return 500;
			}finally{
				// Disconnects whether the post succeeded or threw.
				if(connection != null){
					connection.disconnect();
				}
			}
	 	}

		/**
		 * HttpURLConnectionの準備をする<br>
		 * @param url アクセスするサーバアドレス
		 * @return デフォルト設定で準備されたHttpURLConnection
		 * @throws IOException
		 */
		private HttpURLConnection createSettingHttpUrlConnection(String url) throws IOException{
			// Uses the same connect and read timeouts as the CAPI requests.
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(getConTimeout());
			connection.setReadTimeout(getSoTimeout());
			connection.setRequestMethod("POST");
			// setDoOutput is required before getOutputStream can write the form body.
			connection.setDoOutput(true);
			connection.setDoInput(true);
			return connection;
		}

		/**
		 * リクエストにパラメータをセットする<br>
		 * @param connection 共通の送信先を含む接続設定
		 * @param useragent ユーザーエージェント
		 * @param cookieStr クッキー
		 * @param ufc アップロード元コード
		 * @param uc アップロード件数
		 * @param utc アップロード先コード
		 * @param alv アルバムID
		 * @throws IOException
		 */
		private void setParameterToHttpUrlConnection(HttpURLConnection connection
				, String useragent, String cookieStr,String ufc,String uc,String utc,String alv ) throws IOException {
			// user agent
			connection.setRequestProperty("User-Agent", useragent);
			// Cookie
			connection.setRequestProperty("Cookie", cookieStr);
			// The four form fields are url-encoded into one query string and written as UTF-8.
			ContentValues values = new ContentValues();
			values.put("ufc__", ufc);
	 		values.put("uc__", uc);
	 		values.put("utc__", utc);
			values.put("alv__", alv);
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(Util.generateQueryFromContentValues(values));
			writer.flush();
			// Closing the writer flushes it and closes the stream under it.
			writer.close();
			os.close();
		}
	}
}
