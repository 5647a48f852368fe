/*
 * Turns a text and an expiry time into one encrypted Base64 string. The constructor derives a
 * single AES key for the instance. Each encrypt call seals a fresh payload under a new random IV,
 * so the same text gives different output on every call.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with a key digested from the two keys given. The payload is the text followed by the
 * time until which it is valid; the result is the random IV and the cipher text in Base64.
 */
public class ExpiringCipher {
	private final SecretKeySpec secretKey;

	public ExpiringCipher(String key, String initialKey) {
		try {
			// SHA-256 gives 32 bytes, so the key is AES-256, and the same pair of keys always
			// yields the same key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((initialKey + ":" + key).getBytes("UTF-8"));
			secretKey = new SecretKeySpec(digest, "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param validity seconds after date during which the text is valid
	 */
	public String encrypt(Date date, String text, int validity) throws Exception {
		// Example: a date at 1000 ms with validity 60 gives the text, a newline and 61000; the
		// long multiplier keeps validity * 1000 from overflowing int.
		String payload = text + "\n" + (date.getTime() + validity * 1000L);
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		// The IV travels in front of the cipher text, so a reader splits off the first 16 bytes to
		// decrypt.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
		byte[] sealed = cipher.doFinal(payload.getBytes("UTF-8"));
		byte[] result = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(sealed, 0, result, iv.length, sealed.length);
		// Base64.DEFAULT breaks long output into lines and ends it with a newline.
		return Base64.encodeToString(result, Base64.DEFAULT);
	}

	/**
	 * Encrypts the text stamped with the given time (epoch milliseconds), valid from then on only.
	 */
	public String encrypt(String text, long now) throws Exception {
		return encrypt(new Date(now), text, 0);
	}
}
