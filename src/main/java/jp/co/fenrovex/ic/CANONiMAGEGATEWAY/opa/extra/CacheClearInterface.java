/*
 * Callback invoked by the cache-clearing tasks once their background deletion has finished.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

public interface CacheClearInterface {
	public abstract void clearCache();
}
