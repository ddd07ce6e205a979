package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.awt.Color;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import standin.State;
import standin.media.MediaStoreStandIn;

/**
 * Shared-album links (J15): a browser link starts StartShareAlbumActivity, which routes it through
 * the EULA and the login screen's share route to the shared album page, reports missing
 * parameters, and hands a link that arrives while logged in to the next screen's dialog. From the
 * shared page a guest uploads into the album, after the share-upload confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAlbumLinkTest {

	/**
	 * JUnit runs this rule's before() and after() around each test, so the server and its State
	 * exist only for that test.
	 */
	@Rule
	public final StandInRule standIn = new StandInRule();

	@Test
	public void linkGoesThroughTheEulaAndTheShareLoginToTheAlbumPage() throws Exception {
		// createAccount returns the new account's id, which createAlbum takes as the owner. Only
		// the album's shareId is used afterwards, as the link's album extra and URL path.
		String owner = standIn.server().createAccount("owner@example.com", "pw1", "US", "en", 1);
		String album = standIn.state().createAlbum(owner, "Summer trip").shareId;

		// Area 3, page 2 and pass secret are all set, so the link carries all seven extras. With
		// nothing agreed yet in this fresh state, the start screen finishes and hands over to the
		// EULA, which follow() returns.
		Activity start = AppHost.launch(link("3", album, "2", "secret"));
		assertTrue(start.isFinishing());
		EULAActivity eula = AppHost.follow();
		eula.findViewById(R.id.eula_yes).performClick();
		// After the agreement the link comes back to StartShareAlbumActivity, which now passes it
		// to the login screen marked From=BROWSER.
		StartShareAlbumActivity handedOn = AppHost.follow();
		assertTrue(handedOn.isFinishing());
		Intent login = AppHost.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("BROWSER", login.getStringExtra("From"));

		// Launching the login intent runs its share route without the form; awaitStarted waits for
		// the WebActivity intent that the route starts.
		AppHost.launch(login);
		Intent web = AppHost.awaitStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The URL extra is encrypted, so it is decrypted with SettingManager before comparing. The
		// expected value shows how the link's extras appear in the query: language en, ac__ mail
		// as accessPlace, page 2 and pass secret. Country and area do not appear.
		String url = SettingManager.decrypt(AppHost.app(), web.getStringExtra("URL"));
		assertEquals("https://localhost/s/" + album + "?language=en&accessPlace=mail&page=2&pass=secret", url);
		WebActivity page = AppHost.launch(web);
		// The WebView is the first child of the content view, as in WebPageHandOffTest.webView;
		// its shadow records the last URL given to loadUrl.
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void aLoginTapAfterTheShareRouteStoppedLogsIntoTheAccount() throws Exception {
		String userId = standIn.server().createAccount("ann@example.com", "pw1", "US", "en", 1);
		// Marking the EULA as agreed lets the link go straight to the login screen.
		EULAActivity.agreeToEULA(AppHost.app());
		// A newer server stops the share route at the upgrade dialog, whose cancel shows the form.
		standIn.state().version = "21.0";
		// Album S1 is never created on the server, as the route in this test stops before any
		// album page.
		AppHost.launch(link("3", "S1", null, null));
		LoginActivity login = AppHost.launch(AppHost.nextStarted());
		// The version check answers asynchronously, so the test waits for the dialog fragment
		// before pressing its negative button.
		AppHost.waitUntil("the upgrade dialog", () -> AppHost.dialog(login) != null);
		AppHost.dialog(login).getDialog().findViewById(R.id.button_alert_negative).performClick();

		// Setting the version back lets the form's own login pass the version check. The login
		// then opens the library page at /h/, not the album page.
		standIn.state().version = "19.0";
		LoginTest.logIn(login, "ann@example.com", "pw1", false);
		String url = SettingManager.decrypt(AppHost.app(), AppHost.awaitStarted().getStringExtra("URL"));
		assertEquals("https://localhost/h/login/auth?uid=" + userId, url);
	}

	@Test
	public void aGuestsUploadFromTheSharedPageLandsInThatAlbumAndReopensItsPage() throws Exception {
		String owner = standIn.server().createAccount("owner@example.com", "pw1", "US", "en", 1);
		State.Album album = standIn.state().createAlbum(owner, "Summer trip");
		// Registers MediaStoreStandIn under the authority media, so the folder and image scans
		// query it.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// b.jpg is older (2000 s ago against 1000 s) and newer files list first, so grid positions
		// 0 and 1 hold a.jpg and b.jpg.
		UploadTest.jpeg(new File(camera, "a.jpg"), Color.RED, 1000);
		UploadTest.jpeg(new File(camera, "b.jpg"), Color.BLUE, 2000);

		// The page's upload link, which its confirmation callback follows.
		WebView view = WebPageHandOffTest.webView(sharedPage(album.shareId));
		// showPage fetches the shared page and reports it finished. Handing its upload link to the
		// WebViewClient starts FolderActivity, as the WebView would when the page follows the
		// link.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, WebPageHandOffTest.link(WebPageHandOffTest.showPage(view), "upload"));
		FolderActivity folders = AppHost.follow();
		AbsListView folderList = folders.findViewById(R.id.listView_folders);
		// The scan is asynchronous. One folder, DCIM/Camera, is listed once it ends, and the image
		// grid then holds the two JPEGs.
		AppHost.waitUntil("the folder scan", () -> folderList.getAdapter().getCount() == 1);
		UploadTest.click(folderList, 0);
		ImageSelectorActivity images = AppHost.follow();
		AbsListView grid = images.findViewById(R.id.gridview_uploader);
		AppHost.waitUntil("the image scan", () -> grid.getAdapter().getCount() == 2);
		UploadTest.click(grid, 0);
		UploadTest.click(grid, 1);
		images.findViewById(R.id.button_barupper_upload).performClick();
		// runUpload runs the UploadService the app started and returns the decrypted URL opened
		// next. For a shared album this is /s/upload/addToShareAlbum keyed by the shareId, not the
		// account album path.
		UploadTest.confirm(images, R.id.button_setting_noresize);
		assertEquals("https://localhost/s/upload/addToShareAlbum?alv__=" + album.shareId, UploadTest.runUpload());
		assertEquals(2, standIn.state().albumContents(album).size());
		// The TSV log row arrives apart from the upload itself, so the test waits for the first
		// row before reading its alv__.
		AppHost.waitUntil("the TSV log", () -> !standIn.state().tsvLog().isEmpty());
		assertEquals(album.shareId, standIn.state().tsvLog().get(0).get("alv__"));
	}

	@Test
	public void theSharedPagesUploadRequestAsksUntilTheBoxIsTickedThenRunsTheCallbackAtOnce() throws Exception {
		String owner = standIn.server().createAccount("owner@example.com", "pw1", "US", "en", 1);
		WebActivity page = sharedPage(standIn.state().createAlbum(owner, "Summer trip").shareId);
		WebView view = WebPageHandOffTest.webView(page);
		// shareupload is the page's request for the upload confirmation; the client returns true,
		// so the WebView does not load it itself.
		String request = WebPageHandOffTest.link(WebPageHandOffTest.showPage(view), "shareupload");

		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request));
		Dialog ask = AppHost.dialog(page).getDialog();
		assertEquals("Everyone with this album's link sees what you upload. Read the terms of use first.",
				((TextView) ask.findViewById(R.id.textView_alert_cause)).getText().toString());
		((CheckBox) ask.findViewById(R.id.checkBox_alert)).setChecked(true);
		ask.findViewById(R.id.button_alert_positive).performClick();
		// The positive button answers the page by loading javascript:startUpload() into the
		// WebView.
		assertEquals("javascript:startUpload()", shadowOf(view).getLastLoadedUrl());

		// about:blank overwrites the last loaded URL, so the next check proves that the second
		// request itself ran the callback.
		view.loadUrl("about:blank");
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request));
		assertEquals("javascript:startUpload()", shadowOf(view).getLastLoadedUrl());
		// No dialog this time: the ticked box is kept for later requests.
		assertNull(AppHost.dialog(page));
	}

	@Test
	public void theUploadConfirmationRunsTheCallbackInTheRecreatedPage() throws Exception {
		String owner = standIn.server().createAccount("owner@example.com", "pw1", "US", "en", 1);
		WebActivity shown = sharedPage(standIn.state().createAlbum(owner, "Summer trip").shareId);
		// recreate() needs an ActivityController, so a second page is built from the shown page's
		// intent; setup() takes it through create, start and resume.
		ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, shown.getIntent()).setup();
		WebView view = WebPageHandOffTest.webView(page.get());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				WebPageHandOffTest.link(WebPageHandOffTest.showPage(view), "shareupload"));
		// idle lets the fragment manager show the confirmation dialog before the recreation.
		AppHost.idle();

		// A configuration change the page does not handle itself (e.g. the language) recreates it.
		page.recreate();
		// The dialog fragment is restored onto the new activity instance, and its positive button
		// still reaches the new instance's WebView.
		AppHost.dialog(page.get()).getDialog().findViewById(R.id.button_alert_positive).performClick();
		assertEquals("javascript:startUpload()", shadowOf(WebPageHandOffTest.webView(page.get())).getLastLoadedUrl());
	}

	@Test
	public void linkWithoutAnAreaShowsDialog4019AndASecondLinkIsReadAfresh() {
		EULAActivity.agreeToEULA(AppHost.app());
		// This link has no area, so StartShareAlbumActivity shows dialog 4019 and starts nothing.
		ActivityController<StartShareAlbumActivity> start =
				Robolectric.buildActivity(StartShareAlbumActivity.class, link(null, "S1", null, null)).setup();
		assertEquals(4019, AppHost.dialog(start.get()).getArguments().getInt("id"));
		assertNull(AppHost.nextStarted());

		// A second link reaches the same (single top) screen while the dialog is up.
		start.newIntent(link("3", "S2", null, null));
		// newIntent delivered the second link to the same instance, which read its extras afresh.
		// Area 3 is now present, so login starts with album S2, not S1.
		Intent login = AppHost.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("BROWSER", login.getStringExtra("From"));
		assertEquals("S2", login.getStringExtra("album"));
	}

	@Test
	public void linkWhileLoggedInAsksOnTheNextScreenAndKeepsThePassApartFromThePage() {
		EULAActivity.agreeToEULA(AppHost.app());
		// The state a finished login leaves: the encrypted user id, and the library shown.
		CAPIManager.getInstance().setUserId(SettingManager.encrypt(AppHost.app(), "U1"));
		// The library page is built, then paused and stopped, as when another app comes to the
		// front.
		ActivityController<WebActivity> library = Robolectric.buildActivity(WebActivity.class,
				new Intent().setClassName(AppHost.app(), WebActivity.class.getName())).setup();
		library.pause().stop();

		// While logged in, the start screen finishes without starting anything; the link waits for
		// the next screen to resume.
		Activity start = AppHost.launch(link("3", "S1", null, "secret"));
		assertTrue(start.isFinishing());
		assertNull(AppHost.nextStarted());

		// Resuming the library and idling the main looper brings up dialog 4018.
		library.restart().resume();
		AppHost.idle();
		DialogFragment ask = AppHost.dialog(library.get());
		assertEquals(4018, ask.getArguments().getInt("id"));
		// Confirming starts login with the link's album and pass. The link had no page, and no
		// page extra is added.
		ask.getDialog().findViewById(R.id.button_alert_positive).performClick();
		Intent login = AppHost.nextStarted();
		assertEquals("BROWSER", login.getStringExtra("From"));
		assertEquals("S1", login.getStringExtra("album"));
		assertEquals("secret", login.getStringExtra("pass"));
		assertFalse(login.hasExtra("page"));
	}

	/** The shared album page (page 2, password "secret") as a share link opens it; the EULA was agreed before. */
	private static WebActivity sharedPage(String album) {
		// Each launch runs the screen the previous one started: the link, then the login share
		// route, then the WebActivity holding the album page.
		EULAActivity.agreeToEULA(AppHost.app());
		AppHost.launch(link("3", album, "2", "secret"));
		AppHost.launch(AppHost.nextStarted());
		return AppHost.launch(AppHost.awaitStarted());
	}

	/** A link as the browser hands it over: VIEW of the page URL, parameters as string extras. */
	private static Intent link(String area, String album, String page, String pass) {
		// The album id goes both into the URL path and into the album extra.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/s/" + album));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// An explicit class name sends the intent to StartShareAlbumActivity without intent
		// resolution.
		intent.setClassName(AppHost.app(), StartShareAlbumActivity.class.getName());
		// names and values pair by index. A null value leaves its extra out, which is how tests
		// build links missing area, page or pass; for example, link(null, "S1", null, null) puts
		// only language, country, album and ac__.
		String[] names = {"area", "language", "country", "album", "ac__", "page", "pass"};
		String[] values = {area, "en", "US", album, "mail", page, pass};
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null) {
				intent.putExtra(names[i], values[i]);
			}
		}
		return intent;
	}
}
