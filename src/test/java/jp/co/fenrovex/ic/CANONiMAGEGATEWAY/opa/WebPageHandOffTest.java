/*
 * Tests what WebActivity does with its intents and with what its pages hand to the app, against
 * the server that StandInRule starts fresh for each test. Pages are never rendered. showPage()
 * fetches the WebView's current URL over HTTP with CookieManager's cookies, stores any Set-Cookie
 * and calls onPageFinished. link() pulls a link out of the HTML by its class, and the test passes
 * it to the WebViewClient, DownloadListener or WebChromeClient as the WebView would. Downloads
 * started this way run through runDownload(); results are read from the image folder and from the
 * dialog fragments the activity added.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.TextView;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.DownloadService;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CiGJsDialog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CommonDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.DownloadProgressDialog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.StorageChecker;
import standin.State;
import standin.media.MediaStoreStandIn;

/**
 * The service's pages in WebActivity, started as CapiActivity.openLibrary starts it after login,
 * and what the pages hand to the app: an upload through the folder screen into the page's album,
 * downloads through DownloadService, JavaScript dialogs. The test plays the WebView's network side: it fetches the
 * page from the stand-in with the WebView's cookies and feeds the page's links to WebActivity's
 * WebViewClient as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageHandOffTest {

	@Rule
	public final StandInRule standIn = new StandInRule();

	@Test
	public void eachIntentsUrlIsLoadedAndAnIntentWithoutOneKeepsThePage() {
		// libraryUrl builds the auth URL directly, so this test needs no login form.
		String library = libraryUrl(newUser());
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
				webIntent(library, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
		WebView view = webView(controller.get());
		// setup() ran onCreate and onResume, so the first intent's URL is already loaded.
		assertEquals(library, shadowOf(view).getLastLoadedUrl());

		// ImageSelectorActivity.reloadPage after an upload, then the push notification's intent (no URL)
		String album = "https://localhost/h/upload/addToAlbum?eca_=A1";
		// newIntent redelivers to the same activity; a URL in the new intent replaces the page.
		controller.newIntent(webIntent(album, Intent.FLAG_ACTIVITY_CLEAR_TOP));
		assertEquals(album, shadowOf(view).getLastLoadedUrl());
		// Without a URL extra the page stays: both the last loaded URL and the WebView's URL
		// remain the album upload page.
		controller.newIntent(webIntent(null, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		assertEquals(album, shadowOf(view).getLastLoadedUrl());
		assertEquals(album, view.getUrl());
	}

	@Test
	public void anAlbumPagesUploadLinkPutsThePhotoInThatAlbumAndReopensThePage() throws Exception {
		String userId = standIn.server().createAccount("ann@example.com", "secret1", "US", "en", 1);
		State.Album album = standIn.state().createAlbum(userId, "Trip");
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		File photo = UploadTest.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg"), Color.RED, 100);

		// After login the library page; its album link is opened by the WebView itself.
		WebView view = webView(AppHost.launch(UploadTest.logIn()));
		// The client is fetched once; every page link below goes through this same WebActivity
		// client.
		WebViewClient client = shadowOf(view).getWebViewClient();
		String albumPage = link(showPage(view), "album");
		// The album link is not intercepted (false), so the test loads it itself, as the WebView
		// would.
		assertFalse(client.shouldOverrideUrlLoading(view, albumPage));
		view.loadUrl(albumPage);
		// showPage now fetches the album page; its upload link is intercepted and starts
		// FolderActivity.
		assertTrue(client.shouldOverrideUrlLoading(view, link(showPage(view), "upload")));

		FolderActivity folders = AppHost.follow();
		AbsListView folderList = folders.findViewById(R.id.listView_folders);
		AppHost.waitUntil("the folder scan", () -> folderList.getAdapter().getCount() == 1);
		UploadTest.click(folderList, 0);
		// The folder tap starts ImageSelectorActivity with the album carried over: where the
		// upload came from, the album id, the account's uniqueId from the server state, and the
		// album page URL to reopen.
		Intent selector = AppHost.nextStarted();
		assertEquals(ImageSelectorActivity.class.getName(), selector.getComponent().getClassName());
		assertEquals("AlbumDetail", selector.getStringExtra("UploadFrom"));
		assertEquals(album.id, selector.getStringExtra("UploadAlbumid"));
		assertEquals(standIn.state().accountById(userId).uniqueId, selector.getStringExtra("UploadUniqueid"));
		assertEquals(albumPage, selector.getStringExtra("UploadAlbumURL"));
		// Cancel on the folder screen goes back to the page the upload came from.
		folders.findViewById(R.id.uploadBarUpper_folder).findViewById(R.id.button_barupper_cancel).performClick();
		// Cancel restarts WebActivity with the album page URL encrypted in URL. The selector
		// intent captured above is still launched afterwards.
		Intent back = AppHost.nextStarted();
		assertEquals(WebActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(albumPage, SettingManager.decrypt(folders, back.getStringExtra("URL")));

		// The destination is fixed, so the upload button asks for confirmation (2000) at once.
		ImageSelectorActivity images = AppHost.launch(selector);
		// The folder holds a single photo, so the grid is complete at a count of 1.
		AbsListView grid = images.findViewById(R.id.gridview_uploader);
		AppHost.waitUntil("the image scan", () -> grid.getAdapter().getCount() == 1);
		UploadTest.click(grid, 0);
		images.findViewById(R.id.button_barupper_upload).performClick();
		UploadTest.confirm(images, R.id.button_setting_noresize);
		// After the service ends, the page opened is the album page that the upload started from.
		assertEquals(albumPage, UploadTest.runUpload());
		List<State.Content> contents = standIn.state().albumContents(album);
		assertEquals(1, contents.size());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), contents.get(0).bytes());
		// The upload's TSV log: from an album page (2), sent with the page's session cookie.
		AppHost.waitUntil("the TSV log", () -> standIn.state().tsvLog().stream().anyMatch(r -> r.containsKey("ufc__")));
		Map<String, String> log = standIn.state().tsvLog().stream().filter(r -> r.containsKey("ufc__")).findFirst().get();
		assertEquals(Arrays.asList("2", userId), Arrays.asList(log.get("ufc__"), log.get("user_id")));
	}

	@Test
	public void downloadLinksSaveTheFilesUnderTheirNamesAndA404ShowsItsDialog() throws Exception {
		String userId = newUser();
		byte[] beach = "beach photo bytes".getBytes(UTF_8);
		byte[] cat = new byte[10000];
		// A 10000-byte file with its last byte set, so a save that stopped early would not compare
		// equal.
		cat[9999] = 7;
		standIn.state().seed(userId, "beach day.jpg", beach);
		standIn.state().seed(userId, "cat.png", cat);
		// Launched straight from libraryUrl; the cookie that showPage stores below carries the
		// session.
		WebActivity web = AppHost.launch(webIntent(libraryUrl(userId), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		WebView view = webView(web);
		WebViewClient client = shadowOf(view).getWebViewClient();

		String page = showPage(view);
		// download-all on the library page starts DownloadService for the seeded files;
		// runDownload runs it until it stops itself.
		assertTrue(client.shouldOverrideUrlLoading(view, link(page, "download-all")));
		runDownload();
		File folder = new File(StorageChecker.getImageFolderPath(web));
		assertArrayEquals(beach, Files.readAllBytes(new File(folder, "beach day.jpg").toPath()));
		assertArrayEquals(cat, Files.readAllBytes(new File(folder, "cat.png").toPath()));
		// A single file link, which the WebView hands to its DownloadListener; the name is taken, so _1.
		String fileUrl = link(page, "download");
		// onDownloadStart's arguments are the URL, user agent, content disposition, MIME type and
		// length.
		shadowOf(view).getDownloadListener().onDownloadStart(fileUrl, "", "attachment", "image/jpeg", beach.length);
		runDownload();
		assertArrayEquals(beach, Files.readAllBytes(new File(folder, "beach day_1.jpg").toPath()));
		DownloadProgressDialog progress = null;
		// The loop keeps the last DownloadProgressDialog among all dialogs shown so far; it must
		// have been shown and then dismissed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			progress = d instanceof DownloadProgressDialog ? (DownloadProgressDialog) d : progress;
		}
		assertNotNull("progress dialog shown", progress);
		assertFalse(progress.isShowing());
		// -1 means no CommonDialogFragment was added, so neither download reported an error.
		assertEquals(-1, lastDialogId(web));

		// A file gone from the server: a plain download stops with 6005; cloud sync skips it,
		// saves the rest and ends with 6003.
		String gone = "https://localhost/content/C404/gone.jpg";
		// The request is built by hand rather than taken from the page: totalsize 9 and a single
		// URL-encoded address whose content the server does not have.
		client.shouldOverrideUrlLoading(view, "https://localhost/app/download?type=0&totalsize=9&urls=" + URLEncoder.encode(gone, "UTF-8"));
		runDownload();
		assertEquals(CommonDialogFragment.DIALOG_ERROR_DOWNLOAD_404, lastDialogId(web));
		// urls holds two tab-separated addresses, the missing one first. This request first shows
		// the size choice, and its full-size button starts the download.
		client.shouldOverrideUrlLoading(view, "https://localhost/app/download?type=2&totalsize=" + beach.length
				+ "&urls=" + URLEncoder.encode(gone + "\t" + fileUrl, "UTF-8") + "&standardsize=0&standardurls=");
		AppHost.dialog(web).getDialog().findViewById(R.id.button_full_size).performClick();
		runDownload();
		assertEquals(CommonDialogFragment.DIALOG_ERROR_CLOUDSYNC_DOWNLOAD_404, lastDialogId(web));
		// The working file is still saved after the missing one is skipped; beach day.jpg and
		// beach day_1.jpg exist, so it gets _2.
		assertArrayEquals(beach, Files.readAllBytes(new File(folder, "beach day_2.jpg").toPath()));
		// Every progress dialog shown in the test ends dismissed, including those of the failing
		// runs.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof DownloadProgressDialog && d.isShowing());
		}
	}

	@Test
	public void aFileSentInChunksWithoutContentLengthIsSaved() throws Exception {
		byte[] bytes = "chunked photo bytes".getBytes(UTF_8);
		// Port 0 lets the system pick a free port, read back through getAddress().
		HttpServer chunked = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		chunked.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "image/jpeg");
			// A response length of 0 makes HttpServer send the body chunked, with no
			// Content-Length header.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		chunked.start();
		try {
			WebActivity web = AppHost.launch(webIntent(libraryUrl(newUser()), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
			WebView view = webView(web);
			// The saved file is named sea.jpg, the last segment of this URL's path.
			String url = "http://localhost:" + chunked.getAddress().getPort() + "/content/C1/sea.jpg";
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://localhost/app/download?type=0&totalsize="
					+ bytes.length + "&urls=" + URLEncoder.encode(url, "UTF-8"));
			runDownload();
			assertArrayEquals(bytes, Files.readAllBytes(new File(StorageChecker.getImageFolderPath(web), "sea.jpg").toPath()));
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			chunked.stop(0);
		}
	}

	@Test
	public void theCloudSyncPageOffersStandardOrFullSizeAndAMovieOnlyFullSize() throws Exception {
		String userId = standIn.server().createAccount("ann@example.com", "secret1", "US", "en", 1);
		byte[] movie = "movie bytes".getBytes(UTF_8);
		standIn.state().seed(userId, "clip.mp4", movie);
		// After a push the login screen's GCM route ends on the cloud-sync page.
		WebActivity web = AppHost.launch(UploadTest.logIn(AppHost.launch(new Intent().putExtra("From", "GCM_NOPOPUP")
				.setClassName(AppHost.app(), LoginActivity.class.getName()))));
		WebView view = webView(web);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Only a movie is seeded at this point.
		assertTrue(client.shouldOverrideUrlLoading(view, link(showPage(view), "download-all")));
		Dialog choice = AppHost.dialog(web).getDialog();
		// With only a movie, the standard-size button is hidden and full size is the only choice.
		assertEquals(View.GONE, choice.findViewById(R.id.button_standard_size).getVisibility());
		choice.findViewById(R.id.button_full_size).performClick();
		runDownload();
		File folder = new File(StorageChecker.getImageFolderPath(web));
		assertArrayEquals(movie, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));

		// With a 64x48 photo: standard size brings its 32x24 rendition (and the movie), full size the original.
		byte[] photo = Files.readAllBytes(UploadTest.jpeg(Files.createTempFile("p", ".jpg").toFile(), Color.RED, 0).toPath());
		// Seeding the photo changes the page, so the sync link is read again from a fresh fetch.
		standIn.state().seed(userId, "a.jpg", photo);
		String sync = link(showPage(view), "download-all");
		client.shouldOverrideUrlLoading(view, sync);
		AppHost.dialog(web).getDialog().findViewById(R.id.button_standard_size).performClick();
		runDownload();
		// Standard size gives width 32, half of the 64-pixel original. The movie comes again in
		// full, as clip_1.mp4 because clip.mp4 exists.
		assertEquals(32, ImageIO.read(new File(folder, "a.jpg")).getWidth());
		assertArrayEquals(movie, Files.readAllBytes(new File(folder, "clip_1.mp4").toPath()));
		client.shouldOverrideUrlLoading(view, sync);
		AppHost.dialog(web).getDialog().findViewById(R.id.button_full_size).performClick();
		runDownload();
		// Full size brings the original bytes; a.jpg from the standard run exists, so this copy is
		// a_1.jpg.
		assertArrayEquals(photo, Files.readAllBytes(new File(folder, "a_1.jpg").toPath()));
	}

	@Test
	public void javaScriptAlertAndConfirmAnswerThePage() {
		String library = libraryUrl(newUser());
		WebView view = webView(AppHost.launch(webIntent(library, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		List<Boolean> answers = new ArrayList<>();
		// Each confirm() that reaches this receiver appends its result, so the list records the
		// page's answers in order.
		JsResult.ResultReceiver page = r -> answers.add(r.getResult());

		// Returning true means the app shows its own CiGJsDialog in place of the WebView's.
		assertTrue(chrome.onJsAlert(view, library, "Album saved.", new JsResult(page)));
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert instanceof CiGJsDialog);
		assertEquals("Album saved.", ((TextView) alert.findViewById(R.id.textView_alert_cause)).getText().toString());
		// An alert shows only the positive button.
		assertEquals(View.GONE, alert.findViewById(R.id.button_alert_negative).getVisibility());
		alert.findViewById(R.id.button_alert_positive).performClick();

		JsResult declined = new JsResult(page);
		assertTrue(chrome.onJsConfirm(view, library, "Delete this album?", declined));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Delete this album?", ((TextView) confirm.findViewById(R.id.textView_alert_cause)).getText().toString());
		confirm.findViewById(R.id.button_alert_negative).performClick();
		// Robolectric's JsResult records cancel() instead of answering the receiver.
		assertTrue(shadowOf(declined).wasCancelled());
		assertTrue(chrome.onJsConfirm(view, library, "Delete this album?", new JsResult(page)));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_alert_positive).performClick();

		// The declined confirm added nothing, so the list holds just the alert's and the second
		// confirm's answers.
		assertEquals(List.of(true, true), answers);
		// Both dialogs close when their buttons are pressed.
		assertFalse(alert.isShowing() || confirm.isShowing());
	}

	private String newUser() {
		// Each call creates the same email, so a test may call it at most once; each test here
		// does.
		return standIn.server().createAccount("web@example.com", "secret12", "US", "en", 1);
	}

	/** The phone library URL as CapiActivity.getLibraryPath builds it. */
	private static String libraryUrl(String userId) {
		// /h/ is the phone path; UploadTest's tablet test expects /a/.
		return "https://localhost/h/login/auth?uid=" + userId;
	}

	/** WebActivity's intent as CapiActivity builds it: the URL encrypted in "URL". */
	private static Intent webIntent(String url, int flags) {
		Intent intent = new Intent();
		// A null url leaves the URL extra out, which plays the push notification's intent.
		if (url != null) {
			intent.putExtra("URL", SettingManager.encrypt(AppHost.app(), url));
		}
		intent.setFlags(flags);
		String pkg = AppHost.app().getPackageName();
		// The class name is built from the package name instead of from WebActivity.class.
		intent.setClassName(pkg, pkg + ".WebActivity");
		return intent;
	}

	static WebView webView(WebActivity activity) {
		// WebActivity's WebView is the first child of android.R.id.content; every test that uses
		// this helper depends on that layout.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays the WebView loading its URL: sends and keeps cookies, then reports the page finished. */
	static String showPage(WebView view) throws IOException {
		String url = view.getUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Cookies from earlier fetches, such as the login session, go with this request.
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		String html = new String(c.getInputStream().readAllBytes(), UTF_8);
		// A Set-Cookie from the response is stored for the same URL, so later fetches and the
		// app's own requests carry the session.
		if (c.getHeaderField("Set-Cookie") != null) {
			CookieManager.getInstance().setCookie(url, c.getHeaderField("Set-Cookie"));
		}
		// onPageFinished runs after the fetch, so WebActivity's page-finished handling runs as if
		// the WebView had loaded the page.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		return html;
	}

	static String link(String html, String cls) {
		// Matches an anchor whose class attribute comes directly before href. The first match
		// wins, and &amp; is unescaped so query strings work; for example, class="upload"
		// href="a?x=1&amp;y=2" gives a?x=1&y=2.
		Matcher m = Pattern.compile("class=\"" + cls + "\" href=\"([^\"]*)\"").matcher(html);
		assertTrue(cls + " link on the page", m.find());
		return m.group(1).replace("&amp;", "&");
	}

	/** Runs the DownloadService WebActivity started, with its intent, until it stops. */
	private static void runDownload() {
		// getNextStartedService takes the oldest service intent not yet taken, so each runDownload
		// call must follow exactly one request that starts the service.
		Intent intent = shadowOf(AppHost.app()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		// startCommand(0, 1) delivers the intent with flags 0 and start id 1; the wait lasts until
		// the service calls stopSelf.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		AppHost.waitUntil("download end", () -> shadowOf(service.get()).isStoppedBySelf());
		// idle then runs what the service left on the main looper, so the dialogs it raised are in
		// place for the checks.
		AppHost.idle();
	}

	/** Id of the last CommonDialogFragment the activity added, or -1. */
	private static int lastDialogId(WebActivity activity) {
		int id = -1;
		// id is overwritten at each CommonDialogFragment, leaving the last one the fragment
		// manager lists.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			id = f instanceof CommonDialogFragment ? f.getArguments().getInt("id") : id;
		}
		return id;
	}
}
