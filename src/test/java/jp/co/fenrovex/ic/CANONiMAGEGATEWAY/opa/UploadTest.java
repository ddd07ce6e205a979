package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.UploadService;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CountrySelector;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.FooterGridView;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Mp4Info;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import standin.State;
import standin.media.MediaStoreStandIn;

/**
 * The upload jobs after login: choose an album (AlbumActivity, CAP-API0330), create one
 * (AlbumCreateActivity), pick images in a device folder (FolderActivity, ImageSelectorActivity)
 * and upload them (0280, 0270, UploadService with 0285 and 0290), with the device's media store
 * played by stubs/media and the service by stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Rule
	public final StandInRule server = new StandInRule();

	private String userId;
	private File photoA, photoB, movie;

	@Before
	public void setUp() throws IOException {
		userId = server.server().createAccount("ann@example.com", "secret1", "US", "en", 1);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		photoA = jpeg(new File(camera, "a.jpg"), Color.RED, 1000);
		photoB = jpeg(new File(camera, "b.jpg"), Color.BLUE, 2000);
		movie = mp4(new File(camera, "clip.mp4"), 2_500_000);
	}

	@Test
	public void choosingAnAlbumUploadsTwoPhotosIntoIt() throws IOException {
		for (int i = 1; i <= 48; i++) {
			server.state().createAlbum(userId, "Album " + i);
		}
		State.Album oldest = server.state().albums(userId).get(47);
		ImageSelectorActivity selector = openCameraFolder(logIn(), R.id.listView_folders);
		AbsListView grid = selector.findViewById(R.id.gridview_uploader);
		click(grid, 0);
		click(grid, 1);

		// Too little space left (0270): dialog 1101, nothing is sent.
		server.state().albumBytes = 100;
		ImageSelectorActivity again = chooseAlbum(selector, oldest.title, 48);
		confirm(again, R.id.button_setting_noresize);
		assertEquals(1101, awaitDialog(again));
		assertTrue(server.state().library(userId).isEmpty());

		server.state().albumBytes = 1L << 30;
		for (int i = 49; i <= 51; i++) {
			server.state().createAlbum(userId, "Album " + i);
		}
		ImageSelectorActivity third = chooseAlbum(again, oldest.title, 51);
		confirm(third, R.id.button_setting_noresize);
		assertEquals("https://localhost/h/upload/addToAlbum?eca_=" + oldest.id, runUpload());
		assertEquals(2, oldest.contentIds.size());
		for (State.Content c : server.state().albumContents(oldest)) {
			assertArrayEquals(Files.readAllBytes((c.name.equals("a.jpg") ? photoA : photoB).toPath()), c.bytes());
		}
		// The TSV log of the upload: from the library page (0), two items, into an existing album (2).
		Map<String, String> log = server.state().tsvLog().get(1);
		assertEquals(Arrays.asList("0", "2", "2"), Arrays.asList(log.get("ufc__"), log.get("uc__"), log.get("utc__")));
	}

	@Test
	public void aNewAlbumGetsItsTitleCommentCoverAndTheWholeMovie() throws IOException {
		ImageSelectorActivity selector = openCameraFolder(logIn(), R.id.listView_folders);
		AbsListView grid = selector.findViewById(R.id.gridview_uploader);
		click(grid, 1);
		click(grid, 2);
		selector.findViewById(R.id.button_barupper_upload).performClick();
		AlbumActivity albums = AppHost.follow();
		ListView list = albums.findViewById(R.id.listView_albums);
		AppHost.waitUntil("the album list", () -> list.getFooterViewsCount() == 0);
		click(list, 1);

		// The new album's form: title, comment, and the cover (the first photo is chosen).
		AlbumCreateActivity form = AppHost.follow();
		AbsListView thumbs = form.findViewById(R.id.gridview_album_thumbnail_select);
		AppHost.waitUntil("the cover choices", () -> thumbs.getAdapter().getCount() == 2);
		((EditText) form.findViewById(R.id.editText_album_title)).setText("Trip");
		((EditText) form.findViewById(R.id.editText_album_comment)).setText("Beach day");
		form.findViewById(R.id.button_barupper_ok).performClick();
		ImageSelectorActivity upload = AppHost.follow();
		confirm(upload, R.id.button_setting_noresize);
		String page = runUpload();

		State.Album album = server.state().albums(userId).get(0);
		assertEquals("https://localhost/h/upload/createAlbum?eca_=" + album.id, page);
		assertEquals(Arrays.asList("Trip", "Beach day"), Arrays.asList(album.title, album.comment));
		List<State.Content> contents = server.state().albumContents(album);
		assertEquals(2, contents.size());
		assertEquals("b.jpg", server.state().content(album.coverId).name);
		for (State.Content c : contents) {
			assertArrayEquals(Files.readAllBytes((c.name.equals("b.jpg") ? photoB : movie).toPath()), c.bytes());
		}
	}

	@Test
	public void eachMovieOfARunIsSplitAtTheChunkSize() throws IOException {
		// In place of photo a a small movie, made last and named first, so listed and sent first;
		// both fit in one 1 MB chunk.
		photoA.delete();
		mp4(movie, 300_000);
		File small = mp4(new File(movie.getParentFile(), "brief.mp4"), 100_000);
		State.Album trip = server.state().createAlbum(userId, "Album 1");
		server.state().createAlbum(userId, "Album 2");
		ImageSelectorActivity selector = openCameraFolder(logIn(), R.id.listView_folders);
		AbsListView grid = selector.findViewById(R.id.gridview_uploader);
		click(grid, 1);
		click(grid, 2);
		confirm(chooseAlbum(selector, trip.title, 2), R.id.button_setting_noresize);
		runUpload();
		assertEquals(Arrays.asList(1, 1), server.state().movieChunks);
		for (State.Content c : server.state().albumContents(trip)) {
			assertArrayEquals(Files.readAllBytes((c.name.equals("brief.mp4") ? small : movie).toPath()), c.bytes());
		}
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void aTabletTakesTheGridsAndTheTabletPages() throws IOException {
		State.Album trip = server.state().createAlbum(userId, "Trip");
		AppHost.launch(AppHost.launcherIntent());
		AppHost.launch(AppHost.nextStarted());
		((EULAActivity) AppHost.follow()).findViewById(R.id.eula_yes).performClick();
		LoginActivity login = AppHost.follow();
		// The login form, centred at the tablet width: (800 - 480) / 2 px on each side.
		assertEquals(View.VISIBLE, login.findViewById(R.id.linearLayout_login).getVisibility());
		assertEquals(160, login.findViewById(R.id.LinearLayoutLogin).getPaddingLeft());
		Intent library = logIn(login);
		assertEquals("https://localhost/a/login/auth?uid=" + userId, SettingManager.decrypt(login, library.getStringExtra("URL")));

		ImageSelectorActivity selector = openCameraFolder(library, R.id.gridview_folders);
		click(selector.findViewById(R.id.gridview_uploader), 0);
		selector.findViewById(R.id.button_barupper_upload).performClick();
		AlbumActivity albums = AppHost.follow();
		FooterGridView grid = albums.findViewById(R.id.gridview_albums);
		AppHost.waitUntil("the album grid", () -> grid.getFooterViewCount() == 0);
		assertEquals("Trip", ((TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.textView_album_grid)).getText().toString());
		click(grid, 2);
		ImageSelectorActivity upload = AppHost.follow();
		confirm(upload, R.id.button_setting_noresize);
		assertEquals("https://localhost/a/upload/addToAlbum?eca_=" + trip.id, runUpload());
		assertArrayEquals(Files.readAllBytes(photoA.toPath()), server.state().albumContents(trip).get(0).bytes());
	}

	@Test
	public void aMovieGivesItsCreationTimeAndAnEmptyOneIsLeftClosed() throws IOException {
		Mp4Info info = new Mp4Info();
		assertTrue(info.isCanonMp4(movie.getPath()));
		assertEquals(System.currentTimeMillis() - 86_400_000L, info.getCreateTime(), 60_000);

		// An empty movie file (an interrupted recording) ends in EOFException; no descriptor stays open on it.
		File empty = new File(movie.getParentFile(), "empty.mp4");
		assertTrue(empty.createNewFile());
		assertThrows(EOFException.class, () -> info.isCanonMp4(empty.getPath()));
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(empty.getCanonicalPath(), fd.getCanonicalPath());
		}
	}

	/**
	 * Opens the library page the app shows after login, taps its "upload to the library" link,
	 * and in the folder screen's list or grid taps the camera folder (its only one); returns the
	 * image selector it opens, with the folder's three items listed.
	 */
	private ImageSelectorActivity openCameraFolder(Intent library, int folderView) throws IOException {
		WebActivity web = AppHost.launch(library);
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		String page = new String(new URL(view.getUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher link = Pattern.compile("class=\"upload\" href=\"([^\"]*)\"").matcher(page);
		assertTrue(link.find());
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1).replace("&amp;", "&")));
		FolderActivity folders = AppHost.follow();
		AbsListView folderList = folders.findViewById(folderView);
		AppHost.waitUntil("the folder scan", () -> folderList.getAdapter().getCount() == 1);
		click(folderList, 0);
		ImageSelectorActivity selector = AppHost.follow();
		AbsListView grid = selector.findViewById(R.id.gridview_uploader);
		AppHost.waitUntil("the image scan", () -> grid.getAdapter().getCount() == 3);
		return selector;
	}

	/**
	 * From the image selector's upload button to the album chosen in AlbumActivity's list
	 * (0330, paged by "more" past 50 albums); returns the image selector it opens.
	 */
	private ImageSelectorActivity chooseAlbum(ImageSelectorActivity selector, String title, int albumCount) {
		selector.findViewById(R.id.button_barupper_upload).performClick();
		AlbumActivity albums = AppHost.follow();
		ListView list = albums.findViewById(R.id.listView_albums);
		AppHost.waitUntil("the album list", () -> list.getCount() > 3);
		assertEquals(albums.getString(R.string.MNA02_048), title(list, 0));
		assertEquals(albums.getString(R.string.MNA02_033), title(list, 1));
		assertEquals("Album " + albumCount, title(list, 2));
		if (albumCount > 50) {
			assertEquals(2 + 50 + 1, list.getCount());
			albums.findViewById(R.id.button_morealbums).performClick();
			AppHost.waitUntil("the next page", () -> list.getFooterViewsCount() == 0);
		}
		assertEquals(2 + albumCount, list.getCount());
		assertEquals(title, title(list, albumCount + 1));
		click(list, albumCount + 1);
		assertTrue(albums.isFinishing());
		return AppHost.follow();
	}

	private static String title(AbsListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		return ((TextView) adapter.getView(position, null, list).findViewById(R.id.textView_album_list)).getText().toString();
	}

	static void click(AbsListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		AppHost.idle();
	}

	/** Waits for dialog 2000 (UploadConfirmDialog) and taps the given button on it. */
	static void confirm(FragmentActivity activity, int button) {
		assertEquals(2000, awaitDialog(activity));
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		f.getDialog().findViewById(button).performClick();
		AppHost.idle();
	}

	/** The id of the CommonDialogFragment the activity shows next. */
	static int awaitDialog(FragmentActivity activity) {
		AppHost.waitUntil("a dialog", () -> {
			DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
			return f != null && f.getDialog() != null && f.getDialog().isShowing();
		});
		return activity.getSupportFragmentManager().findFragmentByTag("dialog").getArguments().getInt("id");
	}

	/** Runs the UploadService the app started (0285, 0290); returns the page the app then opens. */
	static String runUpload() {
		Intent[] started = new Intent[1];
		AppHost.waitUntil("the upload service start", () -> (started[0] = shadowOf(AppHost.app()).getNextStartedService()) != null);
		assertEquals(UploadService.class.getName(), started[0].getComponent().getClassName());
		Robolectric.buildService(UploadService.class, started[0]).create().startCommand(0, 1);
		Intent web = AppHost.awaitStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		return SettingManager.decrypt(AppHost.app(), web.getStringExtra("URL"));
	}

	/** Starts the app as the launcher does, agrees to the EULA and logs in; returns the library page's intent. */
	static Intent logIn() {
		AppHost.launch(AppHost.launcherIntent());
		AppHost.launch(AppHost.nextStarted());
		EULAActivity eula = AppHost.follow();
		eula.findViewById(R.id.eula_yes).performClick();
		return logIn(AppHost.follow());
	}

	/** Fills in and sends the login form; returns the intent of the screen the app opens next. */
	static Intent logIn(LoginActivity login) {
		((CountrySelector) login.findViewById(R.id.countryselector)).setSelectedCountryCode("US");
		((EditText) login.findViewById(R.id.editText_login_email)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.editText_login_password)).setText("secret1");
		login.findViewById(R.id.button_login).performClick();
		return AppHost.awaitStarted();
	}

	/** A small real JPEG, dated the given seconds ago (newer files list first). */
	static File jpeg(File file, Color color, int agoSeconds) throws IOException {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ImageIO.write(image, "jpg", file);
		file.setLastModified(System.currentTimeMillis() - agoSeconds * 1000L);
		return file;
	}

	/**
	 * A movie the app accepts (extra/Mp4Info): ftyp, then moov holding the maker's uuid box with
	 * CNCV "CanonMP4" and an mvhd box (made a day ago, 3 s long), then mdat with the given bytes.
	 */
	static File mp4(File file, int dataBytes) throws IOException {
		file.getParentFile().mkdirs();
		long made = System.currentTimeMillis() / 1000 - 86400 + 2082844800L;
		ByteBuffer mvhd = ByteBuffer.allocate(100).putInt(0).putInt((int) made).putInt((int) made).putInt(1000).putInt(3000);
		byte[] cncv = box("CNCV", "CanonMP4".getBytes(StandardCharsets.US_ASCII));
		byte[] uuid = box("uuid", concat(new byte[16], cncv));
		byte[] data = new byte[dataBytes];
		new Random(7).nextBytes(data);
		Files.write(file.toPath(), concat(box("ftyp", "mp42\0\0\0\0mp42isom".getBytes(StandardCharsets.US_ASCII)),
				box("moov", concat(uuid, box("mvhd", mvhd.array()))), box("mdat", data)));
		return file;
	}

	private static byte[] box(String type, byte[] body) {
		return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length)
				.put(type.getBytes(StandardCharsets.US_ASCII)).put(body).array();
	}

	private static byte[] concat(byte[]... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p);
		}
		return out.toByteArray();
	}
}
