package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.StorageChecker;
import standin.State;
import standin.media.MediaStoreStandIn;

/**
 * The camera app's hand-off: UploadActivity gets ACTION_SEND text/plain with the list of images
 * it saved in the camera-window folder, checks the interface version, and the listed files are
 * uploaded after login through AlbumActivity and ImageSelectorActivity in camera mode.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraHandOffTest {

	@Rule
	public final StandInRule server = new StandInRule();

	@Test
	public void aNewerVersionIsRefusedAndTheNextHandOffUploadsTheListedFilesAfterLogin() throws IOException {
		String userId = server.server().createAccount("ann@example.com", "secret1", "US", "en", 1);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		String folder = StorageChecker.getCWFolderPath(AppHost.app());
		File one = UploadTest.jpeg(new File(folder, "IMG_1.jpg"), Color.RED, 300);
		File two = UploadTest.jpeg(new File(folder, "IMG_2.jpg"), Color.GREEN, 200);
		UploadTest.jpeg(new File(folder, "IMG_3.jpg"), Color.BLUE, 100);

		// The first hand-off passes through the EULA, which gives the text back to UploadActivity.
		AppHost.launch(send("2.0", one));
		EULAActivity eula = AppHost.follow();
		eula.findViewById(R.id.eula_yes).performClick();
		ActivityController<UploadActivity> share = Robolectric.buildActivity(UploadActivity.class, AppHost.nextStarted()).setup();
		// Its interface version is newer than R.string.IFVersion: dialog 6001, whose OK opens login.
		assertEquals(6001, UploadTest.awaitDialog(share.get()));
		tapOk(share.get());
		assertEquals(LoginActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());

		// A second hand-off to the same screen is read on its own: not logged in, so login (From=CW).
		share.newIntent(send("1.0", one, two));
		Intent login = AppHost.nextStarted();
		assertEquals("CW", login.getStringExtra("From"));
		AlbumActivity albums = AppHost.launch(UploadTest.logIn(AppHost.launch(login)));
		assertEquals(5001, UploadTest.awaitDialog(albums));
		tapOk(albums);
		UploadTest.click(albums.findViewById(R.id.listView_albums), 0);

		// The image selector lists the camera-window folder with the listed files chosen.
		ImageSelectorActivity selector = AppHost.follow();
		UploadTest.confirm(selector, R.id.button_setting_noresize);
		assertEquals("https://localhost/h/login/auth?uid=" + userId, UploadTest.runUpload());
		List<State.Content> library = server.state().library(userId);
		assertEquals(2, library.size());
		for (State.Content c : library) {
			assertArrayEquals(Files.readAllBytes((c.name.equals("IMG_1.jpg") ? one : two).toPath()), c.bytes());
			assertNull(c.albumId);
		}

		// Logged in now: the next hand-off goes straight to the album choice in camera mode.
		share.newIntent(send("1.0", two));
		Intent next = AppHost.nextStarted();
		assertEquals(AlbumActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("FromCW", false));
		// Back on the still open screen, the text already handed on is not handed on again.
		share.pause().stop().restart().start().resume();
		assertNull(AppHost.nextStarted());
	}

	/** The camera app's share: the XML list of the images it saved, each marked resizable. */
	private static Intent send(String version, File... files) {
		StringBuilder xml = new StringBuilder("<Images IFVersion=\"" + version + "\">");
		for (File f : files) {
			xml.append("<Image Url=\"file://").append(f.getPath()).append("\" Resizable=\"TRUE\"/>");
		}
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setClassName(AppHost.app(), UploadActivity.class.getName());
		return intent.putExtra(Intent.EXTRA_TEXT, xml.append("</Images>").toString());
	}

	private static void tapOk(FragmentActivity activity) {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		f.getDialog().findViewById(R.id.button_alert_positive).performClick();
		AppHost.idle();
	}
}
