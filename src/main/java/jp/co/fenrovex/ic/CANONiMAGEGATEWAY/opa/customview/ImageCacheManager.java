/*
 * A process-wide cache, keyed by long id, of thumbnail drawables and of movie creation times. All
 * methods synchronize on the single instance, so callers on different threads see consistent reads
 * and writes. recycle releases the cached bitmaps before clearing everything, while clear only
 * drops the references.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCacheManager {
	private static ImageCacheManager instance;
	private Map<Long, Drawable> mapIdToImage;
	private Map<Long, Boolean> mapIdToExif; 
	private Map<Long, Long> mapIdToMovieCreatetime;
	
	private ImageCacheManager() {
		// Images go into an LRUCache built with a size of 1000; the other maps are plain
		// concurrent maps.
		mapIdToImage = new LRUCache<Long, Drawable>(1000);
		mapIdToExif = new ConcurrentHashMap<Long, Boolean>();
		mapIdToMovieCreatetime = new ConcurrentHashMap<Long, Long>();
	}

	public synchronized static ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	/**
	 * Returns null for an id that has never been stored or is no longer in the cache.
	 */
	public synchronized Drawable getImage(long id) {
		if (!mapIdToImage.containsKey(id)) {
			return null;
		}
		return mapIdToImage.get(id);
	}
	
	public synchronized void putImage(long id, Drawable image) {
        mapIdToImage.put(id, image);
    }
	
	/**
	 * An unknown id gives 0, so a stored time of 0 cannot be told apart from a missing entry.
	 */
	public synchronized long getMovieCreateTime(long id) {
		if (!mapIdToMovieCreatetime.containsKey(id)) {
			return 0;
		}
		return mapIdToMovieCreatetime.get(id);
	}
	
	public synchronized void putMovieCreateTime(long id, long time) {
        mapIdToMovieCreatetime.put(id, time);
    }
	
	/**
	 * Bitmaps are recycled before the maps are cleared, so any view still showing one of these
	 * drawables must drop it first, because drawing a recycled bitmap fails.
	 */
	public synchronized void recycle() {
		for (Drawable drawable : mapIdToImage.values()) {
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
			}
		}
		mapIdToImage.clear();
		mapIdToExif.clear();
		mapIdToMovieCreatetime.clear();
	}
	
	public synchronized void clear() {
		mapIdToImage.clear();
		mapIdToExif.clear();
		mapIdToMovieCreatetime.clear();
	}
}
