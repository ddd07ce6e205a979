/*
 * Drives the login screen under Robolectric against the server that StandInRule runs, and every
 * test reaches LoginActivity the way the app does: the launcher intent, the next started screen,
 * then EULAActivity. Helpers pick entries from the newest list dialog, fill in and submit the
 * login form, and read the next started intent. That intent is either a WebActivity, whose URL
 * extra is decrypted with SettingManager, or an ACTION_VIEW browser intent. Each test then checks
 * the effects the server state records (device tokens, member type, serials) and what the screen
 * shows (error texts and backgrounds, dialog ids, the emptied cache folder).
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CountrySelector;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.StorageChecker;
import standin.State;

/**
 * The login screen's jobs against the stand-in server, each from the app's start (launcher,
 * landing, EULA, login): form login (J3), automatic login and its connection error (J4), the
 * register / reminder / help / account-ID links and the version and licence screens (J5, J13),
 * serial registration (J6) and the cache clear (J12).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets a new rule; server()
	 * creates accounts and can be stopped, and state() shows what the app sent to it.
	 */
	@Rule
	public final StandInRule server = new StandInRule();

	/** The intent the app starts LoginActivity with: launcher, landing, EULA (agreed on the first start). */
	private static Intent startToLogin() {
		// The launcher's screen starts another one, which is launched in turn, and follow()
		// returns the EULA screen that it opened.
		AppHost.launch(AppHost.launcherIntent());
		AppHost.launch(AppHost.nextStarted());
		EULAActivity eula = AppHost.follow();
		// The tap is needed only while the EULA screen stays open; when it finishes by itself, the
		// yes button is not touched.
		if (!eula.isFinishing()) {
			eula.findViewById(R.id.eula_yes).performClick();
		}
		Intent login = AppHost.nextStarted();
		// Fails early if the EULA led anywhere other than LoginActivity, so later steps never run
		// on the wrong screen.
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		return login;
	}

	private static LoginActivity startApp() {
		return AppHost.launch(startToLogin());
	}

	/** Taps the entry with this text in the newest list dialog. */
	private static void pick(String label) {
		// Only the latest dialog is searched, so each level of a nested choice must be picked
		// before the next list opens.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by their string form, so an entry counts only if its toString
			// equals the label exactly.
			if (label.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no entry " + label);
	}

	private static void chooseUnitedStates(Activity login) {
		// The country is chosen in two steps, a region category and then a country in it, with
		// labels read from resources so they follow the test's locale.
		login.findViewById(R.id.countryselector).performClick();
		pick(login.getString(R.string.category_america));
		pick(login.getString(R.string.country_us));
	}

	static void logIn(Activity login, String email, String password, boolean keep) {
		// The country is chosen before the fields are filled; the keep box decides whether a later
		// start logs in by itself, as the automatic-login test checks.
		chooseUnitedStates(login);
		((EditText) login.findViewById(R.id.editText_login_email)).setText(email);
		((EditText) login.findViewById(R.id.editText_login_password)).setText(password);
		((CheckBox) login.findViewById(R.id.checkBox_login)).setChecked(keep);
		login.findViewById(R.id.button_login).performClick();
	}

	/** The page the app opened in WebActivity, decrypted. */
	private static String openedWebPage() {
		Intent web = AppHost.awaitStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The URL extra is stored encrypted, so it is decrypted before any comparison.
		return SettingManager.decrypt(AppHost.app(), web.getStringExtra("URL"));
	}

	/** The page the app opened in the browser. */
	private static String openedInBrowser() {
		Intent view = AppHost.awaitStarted();
		// Only the action is checked, not a component, because the page opens outside the app.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	/** Taps the link span of a text view. */
	private static void tapLink(TextView text) {
		Spanned spanned = (Spanned) text.getText();
		// Only the first clickable span is tapped; a text with no span would throw
		// ArrayIndexOutOfBoundsException here.
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
	}

	@Test
	public void formLoginOpensTheUsersLibraryAndAWrongPasswordMarksBothFields() throws Exception {
		// Member type 1 goes straight to the library after login, while the member type 0 test
		// below is sent to serial registration first.
		String userId = server.server().createAccount("ann@example.com", "secret12", "US", "en", 1);
		LoginActivity login = startApp();

		logIn(login, "ann@example.com", "wrong", false);
		TextView error = login.findViewById(R.id.textView_login_error);
		// The login answer arrives off the UI thread, so the test polls until the error text is
		// shown.
		AppHost.waitUntil("the login error", () -> error.getVisibility() == View.VISIBLE);
		assertEquals("The email address or password is incorrect.", error.getText().toString());
		// Both fields are marked: the email gets the top error shape and the password the bottom
		// one, checked through the resource each background drawable was created from.
		assertEquals(R.drawable.edittext_top_error,
				shadowOf(login.findViewById(R.id.editText_login_email).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.edittext_bottom_error,
				shadowOf(login.findViewById(R.id.editText_login_password).getBackground()).getCreatedFromResId());
		assertFalse(login.isFinishing());

		logIn(login, "ann@example.com", "secret12", false);
		String library = openedWebPage();
		assertEquals("https://localhost/h/login/auth?uid=" + userId, library);
		assertTrue(login.isFinishing());
		// The token kept in preferences file "0" under key "900" must be the third entry of the
		// first device-token record the server stored; the empty default would fail the last
		// assertion.
		String token = login.getSharedPreferences("0", 0).getString("900", "");
		assertArrayEquals(new String[] {"3", "1", token}, server.state().accountById(userId).deviceTokens.get(0));
		assertFalse(token.isEmpty());
	}

	@Test
	public void aCountrySelectorWithoutTheFormsIdShowsTheOnlyCandidateAndTheChosenCountry() throws Exception {
		LoginActivity login = startApp();
		// Built in code rather than taken from the form, the selector starts on the US label and
		// still updates its text and code after a pick.
		CountrySelector selector = new CountrySelector(login);
		assertEquals(login.getString(R.string.country_us), selector.getText().toString());
		selector.performClick();
		pick(login.getString(R.string.category_asia));
		pick(login.getString(R.string.country_jp));
		assertEquals(login.getString(R.string.country_jp), selector.getText().toString());
		assertEquals("JP", selector.getSelectedCountryCode());
	}

	@Test
	public void keptLoginLogsInByItselfAndAfterAConnectionErrorOkShowsTheForm() throws Exception {
		String userId = server.server().createAccount("bob@example.com", "secret12", "US", "en", 1);
		// Keep is checked, so the next startApp shows the automatic-login layout and opens the
		// library with no form input.
		logIn(startApp(), "bob@example.com", "secret12", true);
		assertEquals("https://localhost/h/login/auth?uid=" + userId, openedWebPage());

		LoginActivity again = startApp();
		assertEquals(View.VISIBLE, again.findViewById(R.id.linearLayout_autologin).getVisibility());
		assertEquals("https://localhost/h/login/auth?uid=" + userId, openedWebPage());
		// Each successful login, by form or automatically, adds one device-token record, which
		// makes two here.
		assertEquals(2, server.state().accountById(userId).deviceTokens.size());

		// With the server stopped, the automatic login on the third start fails.
		server.server().stop();
		LoginActivity offline = startApp();
		List<Fragment> shown = new ArrayList<>();
		// addAll returns true only once the fragment manager holds a fragment, so the wait ends at
		// the first one, expected to be the error dialog with id 40.
		AppHost.waitUntil("the connection error", () -> shown.addAll(offline.getSupportFragmentManager().getFragments()));
		DialogFragment error = (DialogFragment) shown.get(0);
		assertEquals(40, error.getArguments().getInt("id"));
		assertEquals(View.GONE, offline.findViewById(R.id.linearLayout_login).getVisibility());
		// OK on the error hides the automatic-login layout and shows the form, with the stored
		// email filled in.
		error.getDialog().findViewById(R.id.button_alert_positive).performClick();
		AppHost.idle();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.linearLayout_login).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.linearLayout_autologin).getVisibility());
		assertEquals("bob@example.com", ((EditText) offline.findViewById(R.id.editText_login_email)).getText().toString());
	}

	@Test
	public void registerReminderHelpAndAccountIdOpenTheirPages() throws Exception {
		LoginActivity login = startApp();
		// The chosen country supplies the country and language parameters that the register and
		// reminder pages receive.
		chooseUnitedStates(login);

		login.findViewById(R.id.button_registration).performClick();
		String signUp = openedInBrowser();
		assertEquals("https://localhost/register?country=US&language=en", signUp);

		// The reminder is a link span inside a text view rather than a button, so it is tapped
		// through tapLink.
		tapLink(login.findViewById(R.id.textView_password_reminder));
		String reminder = openedInBrowser();
		assertEquals("https://localhost/nbe/reminder?country=US&language=en", reminder);

		login.findViewById(R.id.button_help).performClick();
		String help = openedInBrowser();
		assertEquals("https://localhost/t/help/guide/en#aboutHowToVisit", help);

		login.findViewById(R.id.button_canon_id).performClick();
		String accountId = openedInBrowser();
		assertEquals("https://localhost/t/accountid?language=en", accountId);
	}

	@Test
	public void versionDialogShowsTheVersionAndItsLicenceLinkOpensTheLicenceScreen() throws Exception {
		LoginActivity login = startApp();
		login.findViewById(R.id.button_login_version).performClick();
		AppHost.idle();
		// The idle before this lets the fragment transaction commit, so the dialog can be found by
		// its "dialog" tag.
		DialogFragment version = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("dialog");
		Dialog dialog = version.getDialog();
		String versionName = login.getPackageManager().getPackageInfo(login.getPackageName(), 0).versionName;
		// Checked with contains, because the text holds the MNA_07 label, a space and the version
		// name among other text.
		assertTrue(((TextView) dialog.findViewById(R.id.textView_version)).getText().toString()
				.contains(login.getString(R.string.MNA_07) + " " + versionName));

		tapLink(dialog.findViewById(R.id.textView_version_viewlicense));
		LicenseActivity licence = AppHost.follow();
		WebView text = licence.findViewById(R.id.webView_license);
		assertEquals("file:///android_asset/3rdPartySoftware.txt", shadowOf(text).getLastLoadedUrl());
		licence.findViewById(R.id.button_license_back).performClick();
		assertTrue(licence.isFinishing());
	}

	@Test
	public void memberTypeZeroRegistersASerialAndThenLogsInByItself() throws Exception {
		String userId = server.server().createAccount("dan@example.com", "secret12", "US", "en", 0);
		// A controller is used instead of AppHost.launch so that this same screen can be paused,
		// stopped, restarted and resumed around the serial screen.
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, startToLogin()).setup();
		LoginActivity login = screen.get();
		logIn(login, "dan@example.com", "secret12", false);
		// Member type 0 leads to serial registration instead of the library, and the account id
		// travels in the UserId extra.
		Intent serialIntent = AppHost.awaitStarted();
		assertEquals(SerialRegisterActivity.class.getName(), serialIntent.getComponent().getClassName());
		assertEquals(userId, serialIntent.getStringExtra("UserId"));
		// Moves the login screen to the stopped state, as it would be while the serial screen
		// covers it.
		screen.pause().stop();
		SerialRegisterActivity serial = AppHost.launch(serialIntent);

		// The series from CAP-API0125, in display order.
		AppHost.waitUntil("the series list", () -> {
			serial.findViewById(R.id.series_selector).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		ListAdapter series = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < series.getCount(); i++) {
			names.add(String.valueOf(series.getItem(i)));
		}
		// The names must equal the server's series list, in the same order.
		assertEquals(server.state().series, names);
		pick("Compact Camera C");

		EditText number = serial.findViewById(R.id.editText_serial_number);
		TextView error = serial.findViewById(R.id.textView_serial_register_error);
		// A short number with letters is refused with MNA07_ERR_001, and the screen stays open.
		number.setText("12AB");
		serial.findViewById(R.id.button_serial_register).performClick();
		AppHost.waitUntil("the serial error", () -> error.getVisibility() == View.VISIBLE);
		assertEquals(serial.getString(R.string.MNA07_ERR_001), error.getText().toString());
		assertFalse(serial.isFinishing());

		// A ten-digit number is accepted: the screen finishes, the member type becomes 1, and the
		// server stores the pair of series name and number.
		number.setText("1234567890");
		serial.findViewById(R.id.button_serial_register).performClick();
		AppHost.waitUntil("the serial screen to close", serial::isFinishing);
		State.Account account = server.state().accountById(userId);
		assertEquals(1, account.memberType);
		assertArrayEquals(new String[] {"Compact Camera C", "1234567890"}, account.serials.get(0));

		// Back on the login screen (target SDK 30: the result arrives before onRestart/onStart).
		shadowOf(login).receiveResult(serialIntent, shadowOf(serial).getResultCode(), shadowOf(serial).getResultIntent());
		// After the result is delivered, restart and resume lead the login screen to log in by
		// itself and open the library.
		screen.restart().resume();
		assertEquals("https://localhost/h/login/auth?uid=" + userId, openedWebPage());
	}

	@Test
	public void startingTheLoginScreenEmptiesTheCacheFolder() throws Exception {
		// The test fills the cache with a nested folder and file and a top-level file, so the
		// clearing must remove both.
		File cache = new File(StorageChecker.getCacheFolderPath(AppHost.app()));
		File folder = new File(cache, "album");
		assertTrue(folder.mkdirs());
		assertTrue(new File(folder, "photo.jpg").createNewFile());
		assertTrue(new File(cache, "movie.mp4.tmp").createNewFile());

		startApp();
		// The cache folder is emptied but not deleted, so it is still a directory afterwards.
		AppHost.waitUntil("the cache to be cleared", () -> cache.list().length == 0);
		assertTrue(cache.isDirectory());
	}
}
