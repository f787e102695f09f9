/*
 * A typed list that also carries the reply header fields, so a whole list reply is one
 * TelterioType; groups can nest, since Group is one too.
 */
package com.telterio.d3.data;

import java.util.ArrayList;

/**
 * 数据列表, 同时带有服务器返回的公共头信息
 */
public class Group<T extends TelterioType> extends ArrayList<T> implements TelterioType {
	private static final long serialVersionUID = 1L;
	private int statusCode;
	private int errorCode;
	private String errorMsg;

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
	 * Returns this, so a caller can set the code and return the list in one expression.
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
}
