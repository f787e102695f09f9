/*
 * Checked exception for rejected user credentials that keeps the server's numeric error code next
 * to the message.
 */
package com.telterio.d3.exception;

/**
 * 服务器返回 452/442: 用户凭证失效
 */
public class telterioCredentialsException extends telterioException {
	private static final long serialVersionUID = 1L;
	private int errorCode;

	public telterioCredentialsException(int errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
