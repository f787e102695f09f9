/*
 * Immutable captcha pair sc and uc, which the login and register requests send as form fields.
 */
package com.qihoo360.accounts.core.auth.p;

import android.text.TextUtils;

import java.security.InvalidParameterException;

public class CaptchaInfo {
    public final String sc;
    public final String uc;

    public CaptchaInfo(String sc, String uc) {
        // TextUtils.isEmpty is true for null or zero length, so either blank value fails
        // construction.
        if (TextUtils.isEmpty(sc) || TextUtils.isEmpty(uc)) {
            throw new InvalidParameterException("invalid sc or uc");
        }
        this.sc = sc;
        this.uc = uc;
    }
}
