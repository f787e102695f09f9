/*
 * Changes an account's password by posting the account, old password and new password, and reports
 * the result to an IModifyPwdListener on the Looper given to the constructor. request() checks
 * network availability, then that all three values are non-empty, then the certificate time
 * window, and posts a failure message for the first check that fails. Otherwise an
 * AsyncStringPostRequestWrapper sends the request. On success its callback hands the response
 * cookies to LocalHandler, which reads the Q and T entries and passes them to onModifyPwdSuccess.
 */
package com.qihoo360.accounts.core.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.auth.i.IModifyPwdListener;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.UserCenterModifyPwd;
import com.qihoo360.accounts.core.auth.p.model.GeneralInfo;
import com.qihoo360.accounts.core.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.core.util.DateCheckUtil;
import com.qihoo360.accounts.core.util.NetCheckUtil;

import java.util.Map;

public class ModifyPwd {
    private static final String TAG = "ACCOUNT.ModifyPwd";

    private final Context mContext;
    private final LocalHandler mHandler;
    private final ClientAuthKey mAuthKey;
    private final IModifyPwdListener mListener;

    private static final int MSG_REQUEST_SUCCESS = 0;
    private static final int MSG_REQUEST_FAIL = 1;

    public ModifyPwd(Context context, ClientAuthKey authKey, Looper looper,
            IModifyPwdListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mHandler = new LocalHandler(looper);
        mListener = listener;
    }

    public final void request(String account, String oldPwd, String newPwd) {
        // Only the account is trimmed; both passwords are checked and sent exactly as given, so
        // surrounding spaces in a password are kept.
        String trimmedAccount = account.trim();
        boolean connect = NetCheckUtil.isNetworkAvailable(mContext);
        if (!connect) {
            mHandler.obtainMessage(MSG_REQUEST_FAIL, ErrorCode.ERR_TYPE_NETWORK, ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE).sendToTarget();
        } else {
            // Any one empty value fails the whole request before the certificate check; a null
            // account has already thrown at the trim above.
            if (TextUtils.isEmpty(trimmedAccount) || TextUtils.isEmpty(oldPwd)
                    || TextUtils.isEmpty(newPwd)) {
                mHandler.obtainMessage(MSG_REQUEST_FAIL, ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_INVALID_PARAMETER).sendToTarget();
            } else if (!DateCheckUtil.isInCertifacateValidTime()) {
                mHandler.obtainMessage(MSG_REQUEST_FAIL, 10002, 20012).sendToTarget();
            } else {
                final UserCenterModifyPwd userCenterModifyPwd = new UserCenterModifyPwd(mContext,
                        mAuthKey, trimmedAccount, oldPwd, newPwd);
                AsyncStringPostRequestWrapper userCenterModifyPwdWrapper = new AsyncStringPostRequestWrapper(
                        mContext, userCenterModifyPwd) {
                    @Override
                    protected void dataArrival(String data) {
                        GeneralInfo info = new GeneralInfo();
                        if (info.from(data) && info.errno == 0) {
                            // The cookies come from this request's response and travel to the
                            // handler thread as the message object, so the handler never touches
                            // the wrapper itself.
                            Map<String, String> cookies = getCookie();
                            mHandler.obtainMessage(MSG_REQUEST_SUCCESS, cookies).sendToTarget();
                        } else {
                            // Both unparseable and nonzero-errno responses are reported as
                            // user-center errors with the server's errno and message.
                            int errorcode = info != null ? info.errno : 0;
                            String errormsg = (info != null && !TextUtils
                                    .isEmpty(info.errmsg)) ? info.errmsg
                                    : null;
                            mHandler.obtainMessage(MSG_REQUEST_FAIL,
                                    ErrorCode.ERR_TYPE_USER_CENTER, errorcode, errormsg)
                                    .sendToTarget();
                        }
                    }

                    @Override
                    public void exceptionCaught(int code) {
                        mHandler.obtainMessage(MSG_REQUEST_FAIL, ErrorCode.ERR_TYPE_NETWORK,
                                code, null).sendToTarget();
                    }

                };
                userCenterModifyPwdWrapper.execute();
            }
        }
    }

    private class LocalHandler extends Handler {
        LocalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_REQUEST_SUCCESS:
                // The object is always the cookie map posted by dataArrival; the map itself may be
                // null.
                Map<String, String> cookies = (Map<String, String>) msg.obj;
                String q = null;
                String t = null;
                // Each token is looked up on its own, so a response that sets only Q yields
                // onModifyPwdSuccess(q, null); the listener must accept either token being null.
                if (cookies != null
                        && cookies.containsKey("Q"))
                    q = cookies.get("Q");
                if (cookies != null
                        && cookies.containsKey("T"))
                    t = cookies.get("T");
                mListener.onModifyPwdSuccess(q, t);
                break;
            case MSG_REQUEST_FAIL:
                String errorMsg = null;
                // Failures posted before the request was sent carry no object, so their message is
                // null.
                if (msg.obj != null && msg.obj instanceof String)
                    errorMsg = (String) msg.obj;
                mListener.onModifyPwdError(msg.arg1, msg.arg2, errorMsg);
                break;
            }
            super.handleMessage(msg);
        }
    }
}
