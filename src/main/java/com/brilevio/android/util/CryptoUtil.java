/*
 * Decrypts stored lessons through one shared instance reached by getInstance.
 */
package com.brilevio.android.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts lessons that the nav marks "encrypted". Their stored form is text: Base64 of the
 * lesson encrypted with AES/CBC/PKCS5Padding under the app's key, the first 16 bytes being the IV.
 * The server encrypts the same way.
 */
public class CryptoUtil {
	private static final byte[] KEY = "jee-lesson-key-1".getBytes();
	private static CryptoUtil instance;

	/**
	 * Synchronized, so threads calling it at the same moment still get a single instance.
	 */
	public static synchronized CryptoUtil getInstance() {
		if (instance == null) {
			instance = new CryptoUtil();
		}
		return instance;
	}

	/**
	 * Returns the plain bytes, or the input unchanged when it is not in the encrypted form.
	 */
	public byte[] decrypt(byte[] encrypted) {
		try {
			// Base64 is decoded first; the first 16 decoded bytes become the IV and the rest is
			// the ciphertext.
			byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		} catch (Exception e) {
			// Any failure, such as bad Base64, fewer than 16 bytes or bad padding, lands here, so
			// plain text lessons pass through unchanged.
			return encrypted;
		}
	}
}
