/*
 * Validates password, email and phone text with plain string checks; the order of the checks
 * decides the code for text with several faults, e.g. "a b" gets 2, not 3.
 */
package com.qihoo360.accounts.utils;

import android.text.TextUtils;
import android.util.Patterns;

/** Input checks; each returns 0 when the text is valid, else the code of the first rule broken. */
public class InputChecker {
    private static final int PASSWORD_MIN = 6;
    private static final int PASSWORD_MAX = 20;

    /** 1 empty, 2 blank space, 3 too short, 4 too long, 5 Chinese, 6 one repeated char, 7 a run like "123456", 8 weak (two distinct chars). */
    public static int isPasswordValid(String password) {
        if (TextUtils.isEmpty(password)) {
            return 1;
        }
        if (hasBlank(password)) {
            return 2;
        }
        // Length counts UTF-16 units, and "aaa" gets 3 here before the repeat rule can give 6.
        if (password.length() < PASSWORD_MIN) {
            return 3;
        }
        if (password.length() > PASSWORD_MAX) {
            return 4;
        }
        if (hasChinese(password)) {
            return 5;
        }
        if (password.chars().distinct().count() == 1) {
            return 6;
        }
        // Length is at least 6 here, so charAt(1) is in range. A run means every neighbouring pair
        // differs by the same +1 or -1 in char code, so "123456", "654321" and "abcdef" all give
        // 7.
        int step = password.charAt(1) - password.charAt(0);
        boolean run = step == 1 || step == -1;
        for (int i = 2; run && i < password.length(); i++) {
            run = password.charAt(i) - password.charAt(i - 1) == step;
        }
        if (run) {
            return 7;
        }
        // Two distinct chars with no run, e.g. "ababab", give 8.
        return password.chars().distinct().count() < 3 ? 8 : 0;
    }

    /** 1 empty, 2 blank space, 3 not an email address. */
    public static int isEmailValid(String email) {
        if (TextUtils.isEmpty(email)) {
            return 1;
        }
        if (hasBlank(email)) {
            return 2;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches() ? 0 : 3;
    }

    /** 1 empty, 2 blank space, 3 not a number. */
    public static int isPhoneNumberValid(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return 1;
        }
        if (hasBlank(phone)) {
            return 2;
        }
        // Allows an optional leading + and then ASCII digits only: "+12345" gives 0 and "123-45"
        // gives 3.
        return phone.matches("\\+?\\d+") ? 0 : 3;
    }

    /** True when the text holds a Han (Chinese) character. */
    public static boolean hasChinese(String s) {
        return s.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }

    private static boolean hasBlank(String s) {
        return s.matches(".*\\s.*");
    }
}
