/*
 * Tests SettingManager's static encrypt and decrypt with the application context. A round trip
 * restores the text, and the cipher differs from it. Null and empty input come back unchanged from
 * both methods, and text that encrypt did not produce decrypts to an empty string rather than
 * failing.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void anEncryptedValueDecryptsWithTheStoredKey() {
		String cipher = SettingManager.encrypt(context, "user@example.com");
		assertNotEquals("user@example.com", cipher);
		assertEquals("user@example.com", SettingManager.decrypt(context, cipher));
	}

	@Test
	public void nullAndEmptyPassThroughAndForeignTextGivesEmpty() {
		assertNull(SettingManager.encrypt(context, null));
		assertNull(SettingManager.decrypt(context, null));
		assertEquals("", SettingManager.encrypt(context, ""));
		assertEquals("", SettingManager.decrypt(context, ""));
		assertEquals("", SettingManager.decrypt(context, "not encrypted by this app"));
	}
}
