package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Pair;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.media.MediaStoreStandIn;

/**
 * Thumbnail loading for an item the media store has no thumbnail for (here: an id it does not
 * know, as for a deleted item).
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailLoadingTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	}

	@Test
	public void theLoadingThreadLeavesNoDrawable() {
		ImageLoadingThread load = new ImageLoadingThread(context, 1, 0, true, false) {
			@Override
			protected Runnable getAfterLoading() {
				// A runnable that does nothing, so whatever runs after loading has no effect here.
				return () -> { };
			}
		};
		// Called directly rather than started as a thread, so the drawable can be read as soon as
		// it returns.
		load.run();
		assertNull(load.getDrawable());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theLoadTaskGivesARotatedPhotoAnEmptyDrawable() throws Exception {
		File photo = new File(context.getFilesDir(), "rotated.jpg");
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Sets the EXIF orientation to rotate-90, which saveAttributes then writes into the file.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		assertNull(new ImageLoadTask(context).doInBackground(Pair.create(1L, photo.getPath())).getBitmap());
	}
}
