/*
 * Carries the ErrorCode value of a failed passport request, plus the underlying exception, which
 * is null when the status is not 200.
 */
package com.qihoo360.accounts.core.http;

/** A failed request; the code is one of ErrorCode.ERR_CODE_CLIENT_PROTOCOL..ERR_CODE_NETWORK_UNKNOWN. */
public class HttpRequestException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int mErrorCode;

    public HttpRequestException(int errorCode, Throwable cause) {
        super(cause);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
