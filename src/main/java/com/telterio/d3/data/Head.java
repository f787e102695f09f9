/*
 * Base of single-object replies: the status, error code and message, plus phone, email, session id
 * and time. It is serializable, so subclasses such as AlertArea and Firmware can be passed whole.
 */
package com.telterio.d3.data;

import java.io.Serializable;

/**
 * 服务器返回的公共头信息; errorCode 0 表示成功
 */
public class Head implements TelterioType, Serializable {
	private static final long serialVersionUID = 3265419732475983311L;
	private int statusCode;
	/**
	 * Defaults to 0, the success value, so a Head whose code was never set reads as success.
	 */
	private int errorCode;
	private String errorMsg;
	private String phone;
	private String email;
	private String sessionId;
	private String time;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns this, so a caller can set the code and return the object as a TelterioType in one
	 * expression.
	 */
	public TelterioType setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
