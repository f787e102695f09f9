/*
 * Login callbacks: token info on success, a typed error, or signals that a captcha is needed or
 * was wrong.
 */
package com.qihoo360.accounts.core.auth.i;

import com.qihoo360.accounts.core.auth.model.UserTokenInfo;

public interface ILoginListener {
    public void onLoginSuccess(UserTokenInfo info);

    public void onLoginError(int type, int errorCode, String errorMsg);

    public void onRegNeedCaptcha();

    public void onRegWrongCaptcha();
}
