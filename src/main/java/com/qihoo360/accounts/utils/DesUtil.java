/*
 * Encrypts a string with single DES and returns it as Base64 text.
 */
package com.qihoo360.accounts.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {

    /**
     * DES/ECB/PKCS5Padding over the UTF-8 text, keyed by the first 8 bytes of cryptKey; returns
     * Base64 without line breaks.
     */
    public static String qucDesEncryptStr(String plain, String cryptKey) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
                    new DESKeySpec(cryptKey.getBytes(StandardCharsets.UTF_8))));
            // Padding always adds at least one byte, up to whole 8-byte blocks: 5 bytes of text
            // give 8 bytes (12 Base64 chars), and 8 bytes give 16 (24 chars).
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
