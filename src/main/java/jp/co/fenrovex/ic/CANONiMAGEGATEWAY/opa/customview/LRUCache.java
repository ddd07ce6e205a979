package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most maxEntries entries and drops the least recently used one beyond that.
 * Evicted values are only dropped, never recycled. Not synchronized.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	public LRUCache(int maxEntries) {
		// access order: get and put move an entry to the most recent end
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxEntries;
	}
}
