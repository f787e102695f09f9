/*
 * Password-change callbacks: two strings q and t on success, otherwise error values.
 */
package com.qihoo360.accounts.core.auth.i;

public interface IModifyPwdListener {
    public void onModifyPwdSuccess(String q, String t);

    public void onModifyPwdError(int errorno, int errorCode, String errorMsg);

}
