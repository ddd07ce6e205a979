/*
 * Process-wide map from URL to bitmap, shared through static methods; callers store images with
 * setImage, and InstructionImageFragment reads them with getImage.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.graphics.Bitmap;

import java.util.HashMap;

public class NetImageCache {

    private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /**
     * ロード済みの画像を取得する。
     * 
     * @param url url
     * @return 保持していない場合は null
     */
    public static Bitmap getImage(String url) {
        // Returns null both for an unknown URL and for a URL stored with a null bitmap.
        if (cache.containsKey(url)) {
            return cache.get(url);
        }
        return null;
    }

    public static void setImage(String url, Bitmap b) {
        cache.put(url, b);
    }

    public static void clearCache() {
        // Swaps in a new empty map instead of clearing the old one; the bitmaps are dropped, not
        // recycled.
        cache = null;
        cache = new HashMap<String, Bitmap>();
    }

    public static void remove(String url) {
        cache.remove(url);
    }
}
