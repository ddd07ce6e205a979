package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper playing the Android host under Robolectric: starts the activities the app asks
 * for, runs the main looper while background tasks finish, and resets the app's singletons
 * between tests (one process serves every test here).
 */
public final class AppHost {

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The launcher's intent for LandingActivity, as a home screen sends it. */
	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(app(), LandingActivity.class.getName());
		return intent;
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity intent the app started, or null. */
	public static Intent nextStarted() {
		idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Launches the next activity the app started; fails when it started none. */
	public static <T extends Activity> T follow() {
		Intent intent = nextStarted();
		if (intent == null) {
			throw new AssertionError("the app started no activity");
		}
		return launch(intent);
	}

	/** Waits for the next activity the app starts (background tasks may start it). */
	public static Intent awaitStarted() {
		Intent[] next = new Intent[1];
		waitUntil("a started activity", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The CommonDialogFragment the activity shows (the app gives each the tag "dialog"). */
	public static DialogFragment dialog(FragmentActivity activity) {
		idle();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Forgets the process-wide singletons, as a fresh process would. */
	public static void resetSingletons() {
		for (String name : new String[] {"extra.CWManager", "capi.CAPIManager", "capi.CAPIApiListManager",
				"capi.CAPIXmlGenerator", "extra.OpaManager", "extra.ResizeManager", "extra.LanguageSelector",
				"extra.NetworkMessageManager"}) {
			try {
				Field field = Class.forName(AppHost.class.getPackage().getName() + "." + name).getDeclaredField("instance");
				field.setAccessible(true);
				field.set(null, null);
			} catch (ReflectiveOperationException e) {
				// a singleton kept under another field name is left as it is
			}
		}
	}
}
