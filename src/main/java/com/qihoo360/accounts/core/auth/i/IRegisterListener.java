/*
 * Registration callbacks: token info on success, a request for a captcha, or a typed error with
 * code and message.
 */
package com.qihoo360.accounts.core.auth.i;

import com.qihoo360.accounts.core.auth.model.UserTokenInfo;

public interface IRegisterListener {
    public void onRegSuccess(UserTokenInfo info);

    public void onRegNeedCaptcha();

    public void onRegError(int type, int errorCode, String errorMsg);
}
