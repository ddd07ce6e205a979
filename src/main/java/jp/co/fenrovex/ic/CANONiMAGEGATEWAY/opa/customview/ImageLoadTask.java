/*
 * A background task that loads the small MediaStore thumbnail for one image id and rotates it to
 * match the EXIF orientation read from the image's file path. The caller passes a Pair of id and
 * path to execute, and doInBackground returns the result as a BitmapDrawable. The EXIF Make tag
 * and the id are kept in fields during the run, so they can be read afterwards.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.IOException;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;

public class ImageLoadTask extends AsyncTask<Pair<Long, String>, Integer, Drawable> {

	private final String TAG = ImageLoadTask.class.getSimpleName();
	
	private Context context;
	private ContentResolver resolver;
	/**
	 * MICRO_KIND requests the smallest thumbnail kind MediaStore offers.
	 */
	private final int kindThumbnail = MediaStore.Images.Thumbnails.MICRO_KIND;
	private int orientation;
	private final String EXIF_MAKER = "Canon";
	/**
	 * Starts empty and is reset to empty when the Make tag is missing, so the comparison in the
	 * maker check never sees null.
	 */
	private String maker = "";
	private long id = 0;
	
	public ImageLoadTask(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
	}
	
	/**
	 * Only the first Pair is used. If the file cannot be read, orientation stays 0, getRotate maps
	 * that to 0, and the thumbnail is returned unrotated.
	 */
	protected BitmapDrawable doInBackground(Pair<Long, String>... params) {
		id = params[0].first;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(params[0].second);
		} catch (IOException e) {
			DebugLog.d(TAG, e.getMessage());
		}
		if (exif != null) {
			maker = exif.getAttribute(ExifInterface.TAG_MAKE);
			if(maker == null) {
				maker = "";
			}
			orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		
		// ARGB_4444 uses two bytes per pixel, half the memory of ARGB_8888, at the cost of colour
		// depth.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, kindThumbnail, opt);

		int rotate = getRotate(orientation);
		if (rotate != 0 && bm != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			// Creates a new rotated bitmap from the thumbnail; the filter flag smooths the result.
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}
		
		// When no thumbnail is found, bm is null and the drawable is still created around it.
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(),bm);
		return drawable;
	}

	/**
	 * True only when the recorded Make tag equals EXIF_MAKER exactly, including case.
	 */
	protected boolean isCanon() {
		return (maker.equals(EXIF_MAKER)) ? true : false;
	}

	/**
	 * Maps an EXIF orientation to a clockwise angle; 270 is expressed as -90, which gives the same
	 * result, and every other orientation gives 0.
	 */
	private static int getRotate(int orientation) {
		int ret = 0;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			ret = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			ret = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			ret = -90;
			break;
		}
		return ret;
	}
}
