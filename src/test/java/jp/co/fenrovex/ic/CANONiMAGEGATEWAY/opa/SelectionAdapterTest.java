/*
 * Registers MediaStoreStandIn as the "media" content provider and adds four files made by
 * UploadTest helpers, keeping each file's row id. Tests build ThumbAdapter and UploaderAdapter
 * directly, count scan-finished callbacks in finished, and wait on that count, because scans run
 * on other threads and post their items to the main looper. Two tests call initialize again while
 * a scan's items are still queued, to show that only the newer list remains. Two others open
 * FolderActivity in list and grid layouts and check that its thumbnail loader threads end once the
 * screen is destroyed.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.AlbumThumb;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.ImageCacheManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.ThumbAdapter;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.UploadAdapterInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.UploaderAdapter;
import standin.media.MediaStoreStandIn;

/**
 * The adapters of the folder screen, the image selector (UploaderAdapter) and the album cover
 * choice (ThumbAdapter), over two photos and a movie in DCIM/Camera and a photo in DCIM/Other.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionAdapterTest {

	/**
	 * The two folders; folder() turns one into the image selector's parameters.
	 */
	private File camera, other;
	/**
	 * Row ids from the provider, found by file path in id(), and compared with what the adapters
	 * report.
	 */
	private long photoA, photoB, movie, photoC;
	/**
	 * Counts scanFinished callbacks; each test instance starts at zero.
	 */
	private int finished;

	@Before
	public void setUp() throws IOException {
		// Registered under the "media" authority, so MediaStore queries reach this provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// The image cache is a single shared instance, so it is cleared to keep thumbnails from
		// earlier tests out.
		ImageCacheManager.getInstance().clear();
		camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		other = new File(Environment.getExternalStorageDirectory(), "DCIM/Other");
		// id() fails setup if the provider has no row for the path the helper just wrote.
		photoA = id(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, UploadTest.jpeg(new File(camera, "a.jpg"), Color.RED, 1000));
		photoB = id(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, UploadTest.jpeg(new File(camera, "b.jpg"), Color.BLUE, 2000));
		movie = id(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, UploadTest.mp4(new File(camera, "clip.mp4"), 1000));
		photoC = id(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, UploadTest.jpeg(new File(other, "c.jpg"), Color.GREEN, 500));
	}

	@Test
	public void coverChoicesInitializedAgainSelectTheNewFirstPhotoWithNoRadioButtonWhenOff() {
		ThumbAdapter adapter = new ThumbAdapter(AppHost.app(), 100, false);
		adapter.setAdapterListener(() -> finished++);
		adapter.setRadioButtonVisible(false);
		// The first list puts the movie before photoA, and the second holds only photoB, which
		// must then be the selected cover.
		adapter.initialize(Arrays.asList(movie, photoA));
		AppHost.waitUntil("the first scan", () -> finished == 1);
		adapter.initialize(Arrays.asList(photoB));
		AppHost.waitUntil("the second scan", () -> finished == 2);
		assertEquals(photoB, adapter.getSelectedPhotoId());
		// With the radio button set off, both radio layers of the cell stay GONE.
		AlbumThumb cell = (AlbumThumb) adapter.getView(0, null, null);
		// The checked and unchecked radio icons (AlbumThumb's third and fourth layers).
		assertEquals(View.GONE, cell.getChildAt(2).getVisibility());
		assertEquals(View.GONE, cell.getChildAt(3).getVisibility());
	}

	@Test
	public void coverChoicesInitializedDuringAScanListOnlyTheNewList() throws InterruptedException {
		ThumbAdapter adapter = new ThumbAdapter(AppHost.app(), 100, false);
		adapter.setAdapterListener(() -> finished++);
		adapter.initialize(Arrays.asList(photoA, movie));
		// The first scan has queued its items but they have not run, so the second initialize must
		// drop them and leave one item.
		awaitPosted();
		adapter.initialize(Arrays.asList(photoB));
		// Waits for finished > 0 rather than an exact count, because whether the overtaken scan
		// reports is not fixed here.
		AppHost.waitUntil("a scan", () -> finished > 0);
		assertEquals(1, adapter.getCount());
		assertEquals(photoB, adapter.getItemId(0));
	}

	@Test
	public void theSelectionCountFollowsTheSelectionAndStartsAgainWithTheFolder() {
		UploaderAdapter adapter = uploaderAdapter();
		adapter.initialize(folder(camera));
		AppHost.waitUntil("the scan", () -> finished == 1);
		// After the same item is selected twice and then deselected by position, nothing may count
		// as selected.
		adapter.setSelected(adapter.getID(0));
		adapter.setSelected(adapter.getID(0));
		adapter.setSelected(0, false);
		assertFalse(adapter.isAnySelected());
		adapter.setSelected(0);
		// Deselecting item 1, which was never selected, leaves item 0 selected.
		adapter.setDeselected(adapter.getID(1));
		assertTrue(adapter.isAnySelected());

		// Initializing again, even on the same folder, clears the selection.
		adapter.initialize(folder(camera));
		AppHost.waitUntil("the second scan", () -> finished == 2);
		assertFalse(adapter.isAnySelected());
	}

	@Test
	public void imagesInitializedDuringAScanListOnlyTheNewFolder() throws InterruptedException {
		UploaderAdapter adapter = uploaderAdapter();
		adapter.initialize(folder(camera));
		awaitPosted();
		adapter.initialize(folder(other));
		AppHost.waitUntil("a scan", () -> finished > 0);
		// DCIM/Other holds only c.jpg, so exactly photoC remains.
		assertEquals(1, adapter.getCount());
		assertEquals(photoC, adapter.getID(0));
	}

	@Test
	public void theFolderListsLoaderThreadsEndWithItsScreen() {
		assertLoaderThreadsEndWithFolderScreen(R.id.listView_folders);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void theFolderGridsLoaderThreadsEndWithItsScreen() {
		assertLoaderThreadsEndWithFolderScreen(R.id.gridview_folders);
	}

	private void assertLoaderThreadsEndWithFolderScreen(int folderView) {
		// The thread snapshot is taken before the screen exists, so any later pool thread belongs
		// to it.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<FolderActivity> screen = Robolectric.buildActivity(FolderActivity.class).setup();
		AbsListView folders = screen.get().findViewById(folderView);
		// Two entries: the two DCIM folders.
		AppHost.waitUntil("the folder scan", () -> folders.getAdapter().getCount() == 2);
		// Asking for the first cell's view starts thumbnail loading and so at least one loader
		// thread.
		folders.getAdapter().getView(0, null, folders);
		AppHost.waitUntil("a thumbnail loader thread", () -> !loaderThreads(before).isEmpty());
		// Destroying the screen must end every loader thread it started.
		screen.pause().stop().destroy();
		AppHost.waitUntil("the loader threads to end", () -> loaderThreads(before).isEmpty());
	}

	/** Live thread-pool threads that were not running before. */
	private static Set<Thread> loaderThreads(Set<Thread> before) {
		// A loader thread is one whose name starts with "pool-", the prefix of the default
		// Executors thread factory, and that was not in the earlier snapshot.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("pool-") && !before.contains(t)).collect(Collectors.toSet());
	}

	private UploaderAdapter uploaderAdapter() {
		UploaderAdapter adapter = new UploaderAdapter(AppHost.app(), 100, false);
		// Only scanFinished is counted; the other callbacks are ignored.
		adapter.setAdapterListener(new UploadAdapterInterface() {
			@Override
			public void scanFinished(boolean isAborted, boolean hasNewItem) {
				finished++;
			}

			@Override
			public void selectionChanged(int selectedCount) {
			}

			@Override
			public void selectionOver(int max) {
			}

			@Override
			public void oneFileLoaded() {
			}

			@Override
			public void cwSelectionOver(int max) {
			}

			@Override
			public void cwNotExistFileDetected() {
			}
		});
		return adapter;
	}

	/** The image selector's parameters for one folder (not from the camera window). */
	private static Bundle folder(File dir) {
		Bundle config = new Bundle();
		// Folder mode: the camera-window flag is off, and the folder path alone selects the files.
		config.putBoolean(UploaderAdapter.PARAMS_KEY_CW, false);
		config.putString(UploaderAdapter.PARAMS_KEY_SELECTED_FOLDER, dir.getAbsolutePath());
		return config;
	}

	/** Waits until a scan has posted its first items to the main looper, without running them. */
	private static void awaitPosted() throws InterruptedException {
		// Gives up after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		// The loop only reads the looper's state and never runs it, so the posted items stay
		// queued for the next initialize to overtake.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue("timed out waiting for the scan's items", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static long id(Uri table, File file) {
		// Looks up the row whose _data column equals the absolute path; the try block closes the
		// cursor.
		try (Cursor c = AppHost.app().getContentResolver().query(table, new String[] {"_id"}, "_data = ?",
				new String[] {file.getAbsolutePath()}, null)) {
			assertTrue(c.moveToFirst());
			return c.getLong(0);
		}
	}
}
