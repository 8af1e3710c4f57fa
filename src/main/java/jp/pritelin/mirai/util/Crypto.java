/*
 * Encrypts and decrypts strings with AES-GCM under a key made from a name. encrypt draws a random
 * 12-byte IV and writes IV then ciphertext plus tag as one Base64 string without line breaks.
 * decrypt splits that layout back apart. Example: 5 bytes of text give 12 + 5 + 16 tag bytes, 33
 * in all, which is 44 Base64 characters.
 */
package jp.pritelin.mirai.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of stored strings, keyed from a name. The result is Base64 text: a random IV
 * followed by the ciphertext. Decrypting with another name fails.
 */
public class Crypto {
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;

	public static String encrypt(String name, String text) throws Exception {
		byte[] iv = new byte[IV_BYTES];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(name), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
	}

	public static String decrypt(String name, String text) throws Exception {
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The first IV_BYTES bytes are the IV; input shorter than that makes the parameter spec
		// throw, and a wrong name makes doFinal fail its tag check.
		cipher.init(Cipher.DECRYPT_MODE, key(name), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
		return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), "UTF-8");
	}

	private static SecretKeySpec key(String name) throws Exception {
		// A SHA-256 digest is 32 bytes, so every name gives an AES-256 key.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(name.getBytes("UTF-8")), "AES");
	}
}
