package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.v4.app.DialogFragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.FcmListenerService;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.TokenRefreshService;

/**
 * Push messages and token refresh (J2, J16): the listener posts a notification or brings the
 * login screen up again, the notification leads through the EULA's push dialog to login, and a
 * refreshed token reaches the server with the next login.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	@Rule
	public final StandInRule standIn = new StandInRule();

	private NotificationManager notifications;

	@Before
	public void setUp() {
		// Pushes go to devices whose token a login sent, so the EULA was agreed before.
		EULAActivity.agreeToEULA(AppHost.app());
		notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void messageInTheBackgroundIsNotifiedAndItsTapLeadsThroughDialog4014ToLogin() {
		// No task of the app is running: getRunningTasks lists only the app's own tasks.
		receive("Your photos are ready");
		assertNotNull(notifications.getNotificationChannel("opa_channel_01"));
		Notification shown = shadowOf(notifications).getNotification(FcmListenerService.NOTIFICATION_ID);
		assertEquals("opa_channel_01", shown.getChannelId());
		assertEquals("Your photos are ready", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(EULAActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Gcm", tap.getStringExtra("StartFrom"));
		EULAActivity eula = AppHost.launch(tap);
		DialogFragment dialog = AppHost.dialog(eula);
		assertEquals(4014, dialog.getArguments().getInt("id"));
		dialog.getDialog().findViewById(R.id.button_alert_positive).performClick();
		assertTrue(eula.isFinishing());
		Intent login = AppHost.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("GCM_NOPOPUP", login.getStringExtra("From"));
	}

	@Test
	public void messageWithLoginInFrontRestartsLoginWithThePushDialog() {
		AppHost.launch(loginIntent());
		loginTopsATask();

		receive("Your photos are ready");
		assertEquals(0, shadowOf(notifications).size());
		Intent login = AppHost.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("PUSHGCM", login.getStringExtra("From"));
		assertEquals(4014, AppHost.dialog(AppHost.launch(login)).getArguments().getInt("id"));
	}

	@Test
	public void messageWithLoginInABackgroundTaskIsNotifiedAndItsTapOpensLogin() {
		// The app's task stays listed after the user left it; its process is no longer in front.
		ActivityManager am = loginTopsATask();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				AppHost.app().getPackageName(), Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Collections.singletonList(process));

		receive("Your photos are ready");
		Notification shown = shadowOf(notifications).getNotification(FcmListenerService.NOTIFICATION_ID);
		assertNotNull(shown);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("PUSHGCM", tap.getStringExtra("From"));
	}

	@Test
	public void refreshedTokenIsStoredAndSentToTheServerWithTheNextLogin() {
		standIn.server().createAccount("push@example.com", "pw1", "US", "en", 1);
		Robolectric.buildService(TokenRefreshService.class).create().get().onTokenRefresh();
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(token, AppHost.app().getSharedPreferences("0", Context.MODE_PRIVATE).getString("900", null));

		LoginActivity login = AppHost.launch(loginIntent());
		LoginTest.logIn(login, "push@example.com", "pw1", false);
		AppHost.waitUntil("the token at the server",
				() -> !standIn.state().account("push@example.com").deviceTokens.isEmpty());
		String[] saved = standIn.state().account("push@example.com").deviceTokens.get(0);
		assertEquals(token, saved[2]);
	}

	@Test
	public void theUserAgentAskedForOffTheUiThreadWaitsForTheWebViewsOne() throws Exception {
		// The token is saved from a background thread, which asks the screen for its user agent.
		EULAActivity eula = AppHost.launch(new Intent().setClassName(AppHost.app(), EULAActivity.class.getName()));
		FutureTask<String> offUiThread = new FutureTask<>(eula::getUserAgent);
		new Thread(offUiThread).start();
		AppHost.waitUntil("the user agent", offUiThread::isDone);
		assertEquals(eula.getUserAgent(), offUiThread.get());
	}

	/** Lists one task of the app, topped by LoginActivity; returns the activity manager. */
	private static ActivityManager loginTopsATask() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(AppHost.app(), LoginActivity.class.getName());
		ActivityManager am = (ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		return am;
	}

	/** Delivers a data message to the listener service as the push system does. */
	private static void receive(String message) {
		Robolectric.buildService(FcmListenerService.class).create().get()
				.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", message)));
	}

	/** The login screen as the EULA opens it at app start. */
	private static Intent loginIntent() {
		return new Intent().setClassName(AppHost.app(), LoginActivity.class.getName()).putExtra("From", "APP_START");
	}

}
