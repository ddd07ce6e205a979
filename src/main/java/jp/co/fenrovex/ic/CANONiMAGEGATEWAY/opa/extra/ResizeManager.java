package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the user's "resized upload" choice in preferences "0", so it survives restarts.
 */
public class ResizeManager {

	// preferences "0" key of the resize flag
	private static final String KEY_RESIZE = "905";

	private static ResizeManager instance;

	private ResizeManager() {
	}

	public static synchronized ResizeManager getInstance() {
		if (instance == null) {
			instance = new ResizeManager();
		}
		return instance;
	}

	/**
	 * @return true resize=ON (false when never set)
	 */
	public boolean getResize(Context context) {
		return context.getSharedPreferences("0", Context.MODE_PRIVATE).getBoolean(KEY_RESIZE, false);
	}

	public void setResize(Context context, boolean on) {
		SharedPreferences.Editor editor = context.getSharedPreferences("0", Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_RESIZE, on);
		editor.apply();
	}
}
