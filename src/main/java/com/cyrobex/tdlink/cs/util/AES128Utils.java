/*
 * Encrypts ASCII text with a 16-byte AES key and decrypts it back, using ECB mode with no cipher
 * padding. doEncrypt zero-fills the text up to a whole number of 16-byte blocks before encrypting,
 * and doDecrypt strips trailing zero bytes after decrypting, so the two methods only round-trip
 * when used as a pair.
 */
package com.cyrobex.tdlink.cs.util;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES128Utils {

	private static final String TAG = "AES128Utils";

	public static String doDecrypt(byte[] key, byte[] encrypted) {

		if (key != null && key.length != 16)
			throw new RuntimeException("key length must be 16");

		try {
			SecretKeySpec sks = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, sks);
			byte[] decrypted = cipher.doFinal(encrypted);

			// Scans back from the end for the last nonzero byte; an all-zero result leaves i at
			// -1, which gives an empty string.
			int i = decrypted.length - 1;
			for (; i >= 0; i--) {
				if (0 != decrypted[i]) {
					break;
				}
			}

			byte[] temp = new byte[i + 1];

			int j = 0;
			for (; j < temp.length; j++) {
				temp[j] = decrypted[j];
			}

			return new String(temp, "ASCII");

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	public static byte[] doEncrypt(byte[] key, String str) {

		if (key != null && key.length != 16)
			throw new RuntimeException("key length must be 16");

		try {

			byte[] oriBytes = str.getBytes("ASCII");

			// Rounds up to whole blocks: 20 bytes gives 32, 16 gives 16, and an empty string gives
			// a zero-length input.
			byte[] temp = new byte[((int) Math.ceil(oriBytes.length / 16.0) * 16)];

			int i = 0;
			for (byte b : oriBytes) {
				temp[i] = b;
				i++;
			}

			SecretKeySpec sks = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, sks);
			byte[] encrypted = cipher.doFinal(temp);
			return encrypted;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

}
