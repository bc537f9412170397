package org.fenvavia.ngn.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible password encryption for the settings store: AES of the UTF-8 text, Base64 encoded.
 * The one-argument forms use the store's own key; secretDecrypt(account, password) opens a
 * password that the caller encrypted with the account name as the key.
 */
public class NgnPasswordUtil {
	private static final String STORE_KEY = "NgnPasswordUtil";

	private static SecretKeySpec key(String seed) throws Exception {
		final byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
		return new SecretKeySpec(md5, "AES");
	}

	private static String encrypt(String seed, String text) throws Exception {
		final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(seed));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	private static String decrypt(String seed, String text) throws Exception {
		final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key(seed));
		return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}

	public static String secretEncrypt(String password) throws Exception {
		return encrypt(STORE_KEY, password);
	}

	public static String secretDecrypt(String encrypted) throws Exception {
		return decrypt(STORE_KEY, encrypted);
	}

	public static String secretDecrypt(String account, String encrypted) throws Exception {
		return decrypt(account, encrypted);
	}
}
