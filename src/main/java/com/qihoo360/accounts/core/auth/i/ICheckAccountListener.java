/*
 * Account-check callbacks: the account is available, or a failure with type, code and message.
 */
package com.qihoo360.accounts.core.auth.i;

public interface ICheckAccountListener {
    public void onAccountAvailable();

    public void onCheckError(int type, int errorCode, String errorMsg);
}
