/*
 * Sends a nickname change for the account identified by the Q and T tokens and reports the result
 * to an IRequestListener on the Looper given to the constructor. request() first checks, in order,
 * network availability, a non-blank nickname and the certificate time window. Any failure there is
 * posted as a message rather than called back directly. Otherwise an AsyncStringPostRequestWrapper
 * posts the request, and its callbacks post success or failure to LocalHandler, which turns each
 * message into one listener call.
 */
package com.qihoo360.accounts.core.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.auth.i.IRequestListener;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.UserCenterModifyNickname;
import com.qihoo360.accounts.core.auth.p.model.GeneralInfo;
import com.qihoo360.accounts.core.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.core.util.DateCheckUtil;
import com.qihoo360.accounts.core.util.NetCheckUtil;

public class ModifyNickname {
    private static final String TAG = "ACCOUNT.ModifyNickname";

    private final Context mContext;
    private final LocalHandler mHandler;
    private final ClientAuthKey mAuthKey;
    private final IRequestListener mListener;

    private static final int MSG_REQUEST_SUCCESS = 0;
    private static final int MSG_REQUEST_FAIL = 1;

    public ModifyNickname(Context context, ClientAuthKey authKey, Looper looper,
            IRequestListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mHandler = new LocalHandler(looper);
        mListener = listener;
    }

    public final void request(String qToken, String tToken, String nickname) {
        // The nickname is trimmed before the emptiness check, so an all-space nickname fails as an
        // invalid parameter; a null nickname throws NullPointerException here.
        String trimmedNickname = nickname.trim();
        boolean connect = NetCheckUtil.isNetworkAvailable(mContext);
        if (!connect) {
            mHandler.obtainMessage(MSG_REQUEST_FAIL, ErrorCode.ERR_TYPE_NETWORK, ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE).sendToTarget();
        } else {
            if (TextUtils.isEmpty(trimmedNickname)) {
                mHandler.obtainMessage(MSG_REQUEST_FAIL, ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_INVALID_PARAMETER)
                        .sendToTarget();
            } else if (!DateCheckUtil.isInCertifacateValidTime()) {
                // No request is sent when DateCheckUtil reports the current time outside its
                // certificate window; the listener receives this raw type and code pair.
                mHandler.obtainMessage(MSG_REQUEST_FAIL, 10002, 20012).sendToTarget();
            } else {
                final UserCenterModifyNickname nicknameRequest = new UserCenterModifyNickname(
                        mContext, mAuthKey, qToken, tToken, trimmedNickname);
                AsyncStringPostRequestWrapper nicknameRequestWrapper = new AsyncStringPostRequestWrapper(
                        mContext, nicknameRequest) {
                    @Override
                    protected void dataArrival(String data) {
                        GeneralInfo info = new GeneralInfo();
                        // Success needs both a body that parses and errno 0; a parsed body with a
                        // nonzero errno goes to the error branch with the server's errno and
                        // message.
                        if (info.from(data) && info.errno == 0) {
                            // info rides along as the message object, but the handler ignores it
                            // and calls onRequestSuccess with no arguments.
                            mHandler.obtainMessage(MSG_REQUEST_SUCCESS, info).sendToTarget();
                        } else {
                            int errorcode = info != null ? info.errno : 0;
                            // An empty server message becomes null, so the listener gets real text
                            // or nothing.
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
                nicknameRequestWrapper.execute();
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
                mListener.onRequestSuccess();
                break;
            case MSG_REQUEST_FAIL:
                String errorMsg = null;
                // Early failures are sent without an object, so errorMsg stays null for them; only
                // a String object is passed on.
                if (msg.obj != null && msg.obj instanceof String)
                    errorMsg = (String) msg.obj;
                mListener.onRequestError(msg.arg1, msg.arg2, errorMsg);
                break;
            }
            super.handleMessage(msg);
        }
    }
}
