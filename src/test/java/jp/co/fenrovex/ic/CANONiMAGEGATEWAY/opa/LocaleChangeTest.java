package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Locale change (J17): the system's LOCALE_CHANGED broadcast reaches the manifest's
 * LocaleChangedReceiver, which names the upload and download notification channels anew.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleChangeTest {

	@Test
	public void localeChangeRenamesTheUploadAndDownloadChannels() {
		NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		changeLocale("en");
		assertEquals("Uploads", manager.getNotificationChannel("uploadChannelId").getName().toString());
		assertEquals("Downloads", manager.getNotificationChannel("downloadChannelId").getName().toString());

		changeLocale("ja");
		assertEquals("アップロード", manager.getNotificationChannel("uploadChannelId").getName().toString());
		assertEquals("ダウンロード", manager.getNotificationChannel("downloadChannelId").getName().toString());
	}

	/** Switches the device language and sends the broadcast the system sends then. */
	private static void changeLocale(String language) {
		RuntimeEnvironment.setQualifiers(language);
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		AppHost.idle();
	}
}
