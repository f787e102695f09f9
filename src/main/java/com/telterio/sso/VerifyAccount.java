/*
 * Sends a password to the account service method CommonAccount.checkAccountPwd, with the Q and T
 * values as its cookie. The constructor builds the parameter list once. The library's post wrapper
 * then reads the URI, the encrypted parameters and the cookie through the IHttpPostHelper methods.
 * verifyAccount runs the request asynchronously and passes the listener a parsed GeneralInfo, or
 * null on failure.
 */
package com.telterio.sso;

import android.content.Context;

import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.model.GeneralInfo;
import com.qihoo360.accounts.core.http.IHttpPostHelper;
import com.qihoo360.accounts.core.http.p.AsyncStringPostRequestWrapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VerifyAccount implements IHttpPostHelper {
	private final String TAG = VerifyAccount.class.getSimpleName();
	private final Context mContext;
	private final String METHOD = "CommonAccount.checkAccountPwd";
	private final ClientAuthKey mAuthKey;
	private final ArrayList<NameValuePair> mParams;
	private final String mQ;
	private final String mT;
	private final VerifyAccountListen mAccountListen;

	public VerifyAccount(Context context, ClientAuthKey authKey, String md5Pwd,
			String q, String t, VerifyAccountListen accountListen) {
		mContext = context;
		mAuthKey = authKey;
		mQ = q;
		mT = t;
		mAccountListen = accountListen;
		// add params
		mParams = new ArrayList<>();
		mParams.add(new BasicNameValuePair("password", md5Pwd));
		mAuthKey.buildCommonParams(mContext, METHOD, mParams);
	}

	@Override
	public String getCookie(Map<String, String> resph) {
		// The response headers are ignored, and the same cookie is sent on every call.
		return "Q=" + mQ + "; T=" + mT;
	}

	@Override
	public List<NameValuePair> getCryptedParams() {
		return mAuthKey.getCryptedParams(mParams);
	}

	@Override
	public URI getUri() {
		URI uri = null;
		try {
			// Any exception leaves uri null and is swallowed here.
			uri = mAuthKey.buildUri();
		} catch (Exception e) {
		}
		return uri;
	}

	public void verifyAccount() {
		new AsyncStringPostRequestWrapper(mContext, this) {

			@Override
			public void exceptionCaught(int error_number) {
				// A failed request reaches the listener as null, so onResult must handle null.
				mAccountListen.onResult(null);
			}

			@Override
			protected void dataArrival(String json) {
				GeneralInfo info = new GeneralInfo();
				// info is passed on after from(json) whatever it contains. Any error code in it is
				// left to the listener, for example for getErrorMsg.
				info.from(json);
				mAccountListen.onResult(info);
			}
		}.execute();
	}

	public interface VerifyAccountListen {
		public void onResult(GeneralInfo info);
	}

	public String getErrorMsg(int error_number) {
		// Six codes map to their own strings, and any other code falls back to the
		// connect-to-server text.
		String errorMsg = "";
		if (error_number == 219) {
			errorMsg = mContext.getString(R.string.not_account);
		} else if (error_number == 220) {
			errorMsg = mContext.getString(R.string.login_pwd_error_please_again_input);
		} else if (error_number == 1051) {
			errorMsg = mContext.getString(R.string.please_login_handle);
		} else if (error_number == 5002) {
			errorMsg = mContext.getString(R.string.pwd_is_null);
		} else if (error_number == 234) {
			errorMsg = mContext.getString(R.string.pwd_input_limit);
		}else if (error_number == 20000) {
			errorMsg = mContext.getString(R.string.login_email_error);
		} else {
			errorMsg = mContext.getString(R.string.error_connect_to_server);
		}
		return errorMsg;
	}

}
