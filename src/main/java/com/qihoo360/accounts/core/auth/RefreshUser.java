/*
 * Fetches fresh account details for a signed-in user and delivers them as a UserTokenInfo to an
 * IRefreshListener on the Looper given to the constructor. refresh() checks network, a non-blank
 * name and the certificate window before posting a UserCenterUpdate built from the tokens, the
 * requested fields and the avatar size. The response callback picks the Q and T tokens to keep,
 * rejects data without a qid and fills the result. Outcomes reach LocalHandler as one of three
 * messages: success, errno 1042 for onInvalidQT, or any other failure for onRefreshError.
 */
package com.qihoo360.accounts.core.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.auth.i.IRefreshListener;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.UserCenterUpdate;
import com.qihoo360.accounts.core.auth.p.model.RegisterInfo;
import com.qihoo360.accounts.core.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.core.util.DateCheckUtil;
import com.qihoo360.accounts.core.util.NetCheckUtil;

import java.util.Map;
import java.util.Set;

public class RefreshUser {
    private static final String TAG = "ACCOUNT.RefreshUser";

    private final Context mContext;
    private final LocalHandler mHandler;
    private final ClientAuthKey mAuthKey;
    private final IRefreshListener mListener;

    private static final int MSG_REFRESH_SUCCESS = 0;
    private static final int MSG_REFRESH_FAIL = 1;
    private static final int MSG_REFRESH_INVALID_QT = 2;

    public RefreshUser(Context context, ClientAuthKey authKey, Looper looper,
            IRefreshListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mHandler = new LocalHandler(looper);
        mListener = listener;
    }

    public final void refresh(String name, String q, String t, Set<String> fields, String avatorSize) {
        // The trimmed name is only checked and copied into the result as u; it is not part of the
        // request, which carries just q, t, fields and avatorSize.
        final String u = name.trim();

        boolean connect = NetCheckUtil.isNetworkAvailable(mContext);
        if (!connect) {
            mHandler.obtainMessage(MSG_REFRESH_FAIL, ErrorCode.ERR_TYPE_NETWORK, ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE).sendToTarget();
        } else {
            if (TextUtils.isEmpty(u)) {
                mHandler.obtainMessage(MSG_REFRESH_FAIL, ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_INVALID_PARAMETER).sendToTarget();
            } else {
                if (!DateCheckUtil.isInCertifacateValidTime()) {
                    if (mListener != null) {
                        mHandler.obtainMessage(MSG_REFRESH_FAIL, 10002, 20012).sendToTarget();
                    }
                } else {
                    // The caller's q and t are captured here because they are the last fallback
                    // when the response supplies no usable tokens.
                    final UserCenterUpdate userCenterUpdate = new UserCenterUpdate(mContext,
                            mAuthKey, q, t, fields, avatorSize);
                    AsyncStringPostRequestWrapper userCenterUpdateWrapper = new AsyncStringPostRequestWrapper(
                            mContext, userCenterUpdate) {
                        @Override
                        protected void dataArrival(String data) {
                            RegisterInfo info = new RegisterInfo();
                            if (info.from(data) && info.errno == 0) {
                                Map<String, String> cookies = getCookie();
                                // Tokens start empty so that a missing cookie fails the
                                // TextUtils.isEmpty test in the fallback below.
                                String newQ = "";
                                String newT = "";
                                if (cookies != null && cookies.containsKey("Q")) {
                                    newQ = cookies.get("Q");
                                }
                                if (cookies != null && cookies.containsKey("T")) {
                                    newT = cookies.get("T");
                                }
                                // Fall back to the body's tokens, then to the caller's
                                if ((TextUtils.isEmpty(newQ) || TextUtils.isEmpty(newT))
                                        && info.data != null) {
                                    newQ = info.data.q;
                                    newT = info.data.t;
                                    // Tokens are replaced as a pair and never mixed: if cookies
                                    // give Q but no T, both come from the body; if the body lacks
                                    // either one, both revert to the caller's q and t, dropping
                                    // the cookie Q.
                                    if (TextUtils.isEmpty(newQ) || TextUtils.isEmpty(newT)) {
                                        newQ = q;
                                        newT = t;
                                    }
                                }
                                // errno 0 without a qid counts as bad server data, and the return
                                // keeps a half-filled result from being posted; this also catches
                                // the case where info.data is null and the fallback above was
                                // skipped.
                                if (info.data == null || TextUtils.isEmpty(info.data.qid)) {
                                    mHandler.obtainMessage(MSG_REFRESH_FAIL,
                                            ErrorCode.ERR_TYPE_APP_ERROR,
                                            ErrorCode.ERR_CODE_BAD_SERVER_DATA,
                                            null).sendToTarget();
                                    return;
                                }
                                // The result combines the trimmed name from the caller, the tokens
                                // chosen above and profile fields from the response body.
                                UserTokenInfo userInfo = new UserTokenInfo();
                                userInfo.mUsername = info.data.username;
                                userInfo.mLoginEmail = info.data.loginemail;
                                userInfo.u = u;
                                userInfo.qid = info.data.qid;
                                userInfo.q = newQ;
                                userInfo.t = newT;
                                userInfo.mUsername = info.data.username;
                                userInfo.mNickname = info.data.nickname;
                                userInfo.mLoginEmail = info.data.loginemail;
                                // Any nonzero headFlag sets the avatar flag.
                                userInfo.mAvatorFlag = info.data.headFlag != 0;
                                userInfo.mAvatorUrl = info.data.headPic;
                                // When secmobile is absent, both the phone zone and the phone
                                // number are null.
                                userInfo.mSecPhoneZone = (info.data.secmobile != null ? info.data.secmobile.zone
                                        : null);
                                userInfo.mSecPhoneNumber = (info.data.secmobile != null ? info.data.secmobile.number
                                        : null);
                                userInfo.mSecEmail = info.data.secemail;
                                mHandler.obtainMessage(MSG_REFRESH_SUCCESS, userInfo).sendToTarget();
                            } else {
                                if (info != null
                                        && info.errno == 1042) {
                                    String errorMessage = (info != null && !TextUtils.isEmpty(info.errmsg)) ? info.errmsg
                                            : null;
                                    mHandler.obtainMessage(MSG_REFRESH_INVALID_QT, errorMessage)
                                            .sendToTarget();
                                } else {
                                    // Every other failure, including a body that does not parse,
                                    // goes to onRefreshError with the user-center type and the
                                    // server's errno.
                                    int errorcode = 0;
                                    if (info != null)
                                        errorcode = info.errno;
                                    String errormsg = (info != null && !TextUtils
                                            .isEmpty(info.errmsg)) ? info.errmsg
                                            : null;
                                    mHandler.obtainMessage(MSG_REFRESH_FAIL,
                                            ErrorCode.ERR_TYPE_USER_CENTER, errorcode, errormsg)
                                            .sendToTarget();
                                }
                            }
                        }

                        @Override
                        public void exceptionCaught(int code) {
                            // Transport failures use the network error type, with the wrapper's
                            // code as the second argument.
                            mHandler.obtainMessage(MSG_REFRESH_FAIL,
                                    ErrorCode.ERR_TYPE_NETWORK, code, null).sendToTarget();
                        }

                    };
                    userCenterUpdateWrapper.execute();
                }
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
            case MSG_REFRESH_SUCCESS:
                UserTokenInfo userInfo = (UserTokenInfo) msg.obj;
                mListener.onRefreshSuccess(userInfo);
                break;
            case MSG_REFRESH_FAIL:
                // Only the fail messages posted from dataArrival carry a String; the early
                // failures leave errorMsg null.
                String errorMsg = null;
                if (msg.obj != null && msg.obj instanceof String)
                    errorMsg = (String) msg.obj;
                mListener.onRefreshError(msg.arg1, msg.arg2, errorMsg);
                break;
            case MSG_REFRESH_INVALID_QT:
                mListener.onInvalidQT((String) msg.obj);
                break;
            }
            super.handleMessage(msg);
        }
    }
}
