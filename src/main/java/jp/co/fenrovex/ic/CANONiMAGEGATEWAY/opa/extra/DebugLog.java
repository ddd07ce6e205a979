/*
 * Wraps android.util.Log so every level's output depends on one switch: a call logs only when
 * RELEASE equals 1, and otherwise writes nothing and returns -1. With RELEASE set to -1 as shown,
 * every method here returns -1.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.util.Log;

public abstract class DebugLog {

	//1の場合のみログを出力する
	private static final int RELEASE = -1;
	
	/**
	 * When enabled, each method returns whatever the matching Log call returns, and the Throwable
	 * overloads pass it on so its stack trace is logged.
	 */
	public static int v(String tag, String msg) {
		return (RELEASE == 1) ? Log.v(tag, msg) : -1;
	}

	public static int v(String tag, String msg, Throwable tr) {
		return (RELEASE == 1) ? Log.v(tag, msg, tr) : -1;
	}

	public static int d(String tag, String msg) {
		return (RELEASE == 1) ? Log.d(tag, msg) : -1;
	}

	public static int d(String tag, String msg, Throwable tr) {
		return (RELEASE == 1) ? Log.d(tag, msg, tr) : -1;
	}

	public static int i(String tag, String msg) {
		return (RELEASE == 1) ? Log.i(tag, msg) : -1;
	}

	public static int i(String tag, String msg, Throwable tr) {
		return (RELEASE == 1) ? Log.i(tag, msg, tr) : -1;
	}

	public static int e(String tag, String msg) {
		return (RELEASE == 1) ? Log.e(tag, msg) : -1;
	}

	public static int e(String tag, String msg, Throwable tr) {
		return (RELEASE == 1) ? Log.e(tag, msg, tr) : -1;
	}

	public static int w(String tag, String msg) {
		return (RELEASE == 1) ? Log.w(tag, msg) : -1;
	}

	public static int w(String tag, String msg, Throwable tr) {
		return (RELEASE == 1) ? Log.w(tag, msg, tr) : -1;
	}
	
	public static int w(String tag, Throwable tr) {
		return (RELEASE == 1) ? Log.w(tag, tr) : -1;
	}
}
