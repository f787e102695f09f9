/*
 * Callbacks reporting a fetched CaptchaData on success, or an integer error value.
 */
package com.qihoo360.accounts.core.auth.i;

import com.qihoo360.accounts.core.auth.model.CaptchaData;

public interface ICaptchaListener {
    public void onCaptchaSuccess(CaptchaData data);

    public void onCaptchaError(int errors);
}
