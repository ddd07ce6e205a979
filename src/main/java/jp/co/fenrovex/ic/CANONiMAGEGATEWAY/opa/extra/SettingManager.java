package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values kept in preferences, bundles and intents with AES/GCM. The key is made once at
 * random and kept in the app's private preferences "SettingManager", so values stay readable
 * after a restart. Output is Base64 of IV followed by the ciphertext. Never throws: null stays
 * null, "" stays "", and anything that cannot be handled gives "".
 */
public final class SettingManager {

	private static final String TAG = SettingManager.class.getSimpleName();

	private static final String PREF_NAME = "SettingManager";
	private static final String PREF_KEY = "key";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private SettingManager() {
	}

	/**
	 * 暗号化する
	 * @param context コンテキスト
	 * @param plain 平文
	 * @return 暗号文
	 */
	public static String encrypt(Context context, String plain) {
		if (plain == null || plain.isEmpty()) {
			return plain;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_BITS, iv));
			byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			DebugLog.d(TAG, "encrypt failed");
			return "";
		}
	}

	/**
	 * 復号化する
	 * @param context コンテキスト
	 * @param cipherText 暗号文
	 * @return 平文
	 */
	public static String decrypt(Context context, String cipherText) {
		if (cipherText == null || cipherText.isEmpty()) {
			return cipherText;
		}
		try {
			byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			DebugLog.d(TAG, "decrypt failed");
			return "";
		}
	}

	/**
	 * Reads the stored key, making and storing one on first use. It is read each time, so it
	 * always matches what the preferences hold.
	 */
	private static synchronized SecretKey getKey(Context context) throws Exception {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String stored = pref.getString(PREF_KEY, null);
		if (stored != null) {
			return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
		}
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		SecretKey key = generator.generateKey();
		// commit, so the key is on disk before any value encrypted with it is stored
		pref.edit().putString(PREF_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
		return key;
	}
}
