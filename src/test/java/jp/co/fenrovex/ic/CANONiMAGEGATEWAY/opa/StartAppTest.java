package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as the launcher runs it: LandingActivity relaunches itself, starts the EULA,
 * and the EULA leads to the login form. `mvn -B test -Dtest=StartAppTest` is the README's start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Before
	public void setUp() {
		AppHost.resetSingletons();
	}

	/** Landing, its relaunch as task root, then the EULA screen with its agreement panel. */
	private EULAActivity startToEula() {
		Activity landing = AppHost.launch(AppHost.launcherIntent());
		assertTrue(landing.isFinishing());
		Intent relaunch = AppHost.nextStarted();
		assertEquals(LandingActivity.class.getName(), relaunch.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		assertEquals(flags, relaunch.getFlags() & flags);
		AppHost.launch(relaunch);
		return AppHost.follow();
	}

	@Test
	public void agreeingOpensTheLoginFormAndASecondStartSkipsTheEula() {
		EULAActivity eula = startToEula();
		System.out.println("Reached " + eula.getClass().getSimpleName());
		assertEquals(View.VISIBLE, eula.findViewById(R.id.eula_container).getVisibility());

		eula.findViewById(R.id.eula_yes).performClick();
		assertTrue(eula.isFinishing());
		LoginActivity login = AppHost.follow();
		System.out.println("Reached " + login.getClass().getSimpleName());
		assertEquals(View.VISIBLE, login.findViewById(R.id.linearLayout_login).getVisibility());
		assertTrue(login.findViewById(R.id.editText_login_email).isShown());

		// Agreed once: the next start goes straight through the EULA to login.
		EULAActivity again = startToEula();
		assertTrue(again.isFinishing());
		Intent next = AppHost.nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("APP_START", next.getStringExtra("From"));
		System.out.println("Second start reached " + AppHost.launch(next).getClass().getSimpleName());
	}

	@Test
	public void disagreeingClosesTheApp() {
		EULAActivity eula = startToEula();
		eula.findViewById(R.id.eula_no).performClick();
		assertTrue(eula.isFinishing());
		assertNull(AppHost.nextStarted());
	}
}
