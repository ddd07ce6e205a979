/*
 * Loads the thumbnail of one media-store photo or video on whichever thread runs it, rotates it to
 * match an EXIF orientation code, and wraps it as a Drawable. It then posts a subclass-supplied
 * Runnable to a Handler created along with the object. That Runnable reads the result through
 * getDrawable, and it is posted only after the drawable is assigned. When no thumbnail comes back,
 * nothing is posted.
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
import android.os.Handler;
import android.provider.MediaStore;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;

/**
 * 端末の画像・動画を読み込むスレッド
 */
public abstract class ImageLoadingThread implements Runnable {
    
    private static final String TAG = "ImageLoadingThread";

    private Context context;

    private ContentResolver resolver;

    private long id;

    private int orientation;

    private boolean isPhoto;

    private boolean isTablet;

    private Drawable drawable;

    /**
     * Created while the object is constructed, so it is bound to the constructing thread's Looper
     * and the callback runs there; constructing on a thread without a Looper throws.
     */
    private Handler handler = new Handler();

    /**
     * コンストラクター
     * @param context
     * @param id
     * @param orientation
     * @param isPhoto
     * @param isTablet
     */
    public ImageLoadingThread(Context context, long id, int orientation, boolean isPhoto,
            boolean isTablet) {
        this.context = context;
        this.id = id;
        this.orientation = orientation;
        this.isPhoto = isPhoto;
        this.isTablet = isTablet;
    }

    @Override
    public void run() {
        resolver = context.getContentResolver();
        // The default is MICRO_KIND for both photos and videos; only tablets ask for the larger
        // MINI_KIND, using the photo or video constant to match.
        int thumbnailSize = MediaStore.Images.Thumbnails.MICRO_KIND;
        if (isPhoto) {
            if (isTablet) {
                thumbnailSize = MediaStore.Images.Thumbnails.MINI_KIND;
            }
        } else {
            if (isTablet) {
                thumbnailSize = MediaStore.Video.Thumbnails.MINI_KIND;
            }
        }
        Bitmap bmp = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_4444 uses half the memory per pixel of ARGB_8888 at the cost of colour depth;
        // BitmapFactory treats it as a preference.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        if (isPhoto) {
            // Getting the thumbnail of photo
            bmp = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, thumbnailSize, options);
        } else {
            // video(movie file) - Getting the thumbnail of video
            bmp = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, thumbnailSize, options);
        }
        // No thumbnail (e.g. the item was deleted): drawable stays null, and nothing is posted.
        if (bmp == null) {
            return;
        }

        // Maps the EXIF code to a clockwise angle; any other code, such as normal or a flip,
        // leaves 0 and skips rotation.
        int degrees = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270;
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Builds a new rotated bitmap; for 90 or 270 degrees the width and height swap, e.g.
            // 160x120 becomes 120x160, and filter=true smooths it.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        DebugLog.d(TAG, "bmp.getWidth()=" + bmp.getWidth() + ";bmp.getHeight()=" + bmp.getHeight());

        drawable = new BitmapDrawable(context.getResources(), bmp);

        // Posting comes after the drawable is set, so the callback's getDrawable never sees null
        // here.
        handler.post(getAfterLoading());
    }

    /**
     * Null until run finishes successfully, and it stays null when no thumbnail was found.
     */
    protected Drawable getDrawable() {
        return drawable;
    }

    /**
     * Called on the loading thread; the Runnable it returns runs later on the handler's thread.
     */
    protected abstract Runnable getAfterLoading();

}
