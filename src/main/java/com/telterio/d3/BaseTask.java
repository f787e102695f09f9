package com.telterio.d3;

import android.os.AsyncTask;

import com.qihoo.jia.R;
import com.telterio.d3.data.Head;

/**
 * Results are int codes. OK is 0, and ERROR_AUTH goes only to onAuthFailed, skipping
 * onHandleResult.
 */
public abstract class BaseTask extends AsyncTask<String, Void, Integer> {

	public interface AuthHandler {
		public void onAuthFailed();

		public String getErrString(int resid);
	}

	/** 错误的token */
	public static final int ERROR_AUTH = -10019;

	public static final int ERROR_UNKNOWN = 100;

	public static final int OK = 0;

	public String errMsg;

	public AuthHandler mAuthHandler;

	public BaseTask(AuthHandler authHandler) {
		mAuthHandler = authHandler;
	}

	@Override
	protected void onPostExecute(Integer flag) {
		// flag is unboxed here, so a null result throws.
		if (flag == ERROR_AUTH) {
			mAuthHandler.onAuthFailed();
		} else {
			// errMsg is set only for ERROR_UNKNOWN. Other codes leave it unchanged.
			if (flag == ERROR_UNKNOWN)
				errMsg = mAuthHandler.getErrString(R.string.error_server);

			onHandleResult(flag);
		}
	}

	public boolean isSuccess(int res) {
		return res == OK;
	}

	/**
	 * The result for a reply: its error code (0 is OK) with its errorText in errMsg, or
	 * ERROR_UNKNOWN without a reply.
	 */
	protected int result(Head head) {
		if (head == null) {
			return ERROR_UNKNOWN;
		}
		errMsg = errorText(head.getStatusCode(), head.getErrorCode(), head.getErrorMsg());
		return head.getErrorCode();
	}

	/**
	 * The server's message, or for a reply without one its codes and the no-network text, as
	 * AppBaseActivity.showErrorToast words them.
	 */
	protected String errorText(int status, int code, String msg) {
		if (msg != null && msg.length() > 0) {
			return msg;
		}
		return String.format(mAuthHandler.getErrString(R.string.error_toast), status, code,
				mAuthHandler.getErrString(R.string.error_toast_no_net));
	}

	protected abstract void onHandleResult(Integer flag);
}
