/*
 * Symmetric string encryption helpers. Text is turned into UTF-8 bytes, encrypted and
 * Base64-encoded, and decryption reverses those steps; both directions share one cipher setup.
 */
package com.telterio.d3.utils;

import android.util.Base64;

import com.telterio.d3.exception.telterioAesException;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding 加解密, 结果为 Base64. 密钥取 UTF-8 字节, 不足 16 字节补 0, 超出截断.
 */
public class AESUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encryptBase64(String key, String plain) throws telterioAesException {
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(UTF8));
			// NO_WRAP keeps the output on one line with no newline characters.
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			// Every failure, including a null key or null text, bad Base64 or bad padding, is
			// rethrown as telterioAesException carrying the cause's text.
			throw new telterioAesException("AES encrypt failed: " + e);
		}
	}

	public static String decryptBase64(String key, String b64) throws telterioAesException {
		try {
			byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(b64, Base64.DEFAULT));
			return new String(out, UTF8);
		} catch (Exception e) {
			throw new telterioAesException("AES decrypt failed: " + e);
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(UTF8), 16), "AES"));
		return cipher;
	}
}
