/*
 * Generic request callbacks: success carries no payload, and failure carries an error type, code
 * and message.
 */
package com.qihoo360.accounts.core.auth.i;

public interface IRequestListener {
    public void onRequestError(int type, int errorCode, String errorMsg);

    public void onRequestSuccess();
}
