/*
 * Treats null and whitespace-only strings as empty.
 */
package com.qihoo360.accounts.utils;

public class QihooTextUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
