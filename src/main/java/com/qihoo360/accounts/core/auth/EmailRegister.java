/*
 * Registers an account by email and password, optionally with a graphical captcha, in one
 * asynchronous server request. register validates its input and either posts a failure at once or
 * sends the request; the reply handler turns the result into a success, need-captcha or failure
 * message. Every outcome, including early validation failures, is posted to a Handler on the
 * caller-supplied Looper. Listener callbacks therefore always run on that looper's thread and
 * never inside register itself.
 */
package com.qihoo360.accounts.core.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.CoreConstant;
import com.qihoo360.accounts.core.auth.i.IRegisterListener;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.core.auth.p.CaptchaInfo;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.UserCenterRegister;
import com.qihoo360.accounts.core.auth.p.model.RegisterInfo;
import com.qihoo360.accounts.core.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.core.util.DateCheckUtil;
import com.qihoo360.accounts.core.util.NetCheckUtil;

import java.util.Map;

public class EmailRegister {

    private static final String TAG = "ACCOUNT.EmailRegister";

    private final Context mContext;

    private final ClientAuthKey mAuthKey;

    /**
     * The only place the listener is called is this handler's handleMessage, running on the
     * supplied looper.
     */
    private final LocalHandler mHandler;

    private final IRegisterListener mListener;

    /**
     * Message codes read by LocalHandler; a failure carries the error type in arg1, the code in
     * arg2 and an optional message String in obj.
     */
    private static final int MSG_REGISTER_SUCCESS = 0;

    private static final int MSG_REGISTER_FAIL = 1;

    private static final int MSG_REGISTER_NEED_CAPTCHA = 11;

    public EmailRegister(final Context context, final ClientAuthKey authKey, final Looper looper,
            final IRegisterListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mHandler = new LocalHandler(looper);
        mListener = listener;
    }

    /**
     * @param captcha
     *            图形验证码
     * @param uc
     *            图形验证码识别代码
     * @param mailName
     *            用户名
     * @param password
     *            密码
     */
    public final void register(String mailName, String password, String captcha, String uc) {
        // The name is trimmed before any check, so a null mailName throws NullPointerException
        // instead of producing an invalid-parameter failure.
        final String user = mailName.trim();
        if (!NetCheckUtil.isNetworkAvailable(mContext)) {
            mHandler.obtainMessage(MSG_REGISTER_FAIL, ErrorCode.ERR_TYPE_NETWORK, ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE).sendToTarget();
            return;
        }
        if ((TextUtils.isEmpty(user)) || TextUtils.isEmpty(password)) {
            mHandler.obtainMessage(MSG_REGISTER_FAIL, ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_INVALID_PARAMETER).sendToTarget();
            return;
        }

        if (!DateCheckUtil.isInCertifacateValidTime()) {
            mHandler.obtainMessage(MSG_REGISTER_FAIL, 10002, 20012).sendToTarget();
            return;
        }

        CaptchaInfo cinfo = null;
        // A captcha is attached only when both its text and its code uc are non-empty; if either
        // is missing, the request goes out without one.
        if (!TextUtils.isEmpty(captcha) && !TextUtils.isEmpty(uc)) {
            cinfo = new CaptchaInfo(captcha, uc);
        }
        UserCenterRegister reg = new UserCenterRegister(mContext, mAuthKey, cinfo);
        reg.setEmail(user, password, "");
        new AsyncStringPostRequestWrapper(mContext, reg) {
            @Override
            protected void dataArrival(String data) {
                RegisterInfo userInfo = new RegisterInfo();
                if (!userInfo.from(data) || userInfo.errno != 0) {
                    // 若有错误码，使用用户中心的错误码来替代
                    if ((userInfo != null) && (userInfo.errno == CoreConstant.UC_ERROR_CODE_NEED_CAPTCH || userInfo.errno == CoreConstant.UC_ERROR_CODE_CAPTCH_ERROR)) {
                        // Both captcha-related errno values map to the same need-captcha message.
                        mHandler.obtainMessage(MSG_REGISTER_NEED_CAPTCHA).sendToTarget();
                    } else {
                        int ec = (userInfo != null) ? userInfo.errno : 0;
                        String s = ((userInfo != null) && (!TextUtils.isEmpty(userInfo.errmsg))) ? userInfo.errmsg : "";
                        mHandler.obtainMessage(MSG_REGISTER_FAIL, ErrorCode.ERR_TYPE_USER_CENTER, ec, s)
                                .sendToTarget();
                    }
                } else {
                    // Success needs both the Q and T cookies and a non-empty qid. The cookies are
                    // checked first, and a failure of either check reports
                    // ERR_CODE_BAD_SERVER_DATA.
                    Map<String, String> cookies = getCookie();
                    String q = cookies != null && cookies.containsKey("Q") ? cookies.get("Q") : "";
                    String t = cookies != null && cookies.containsKey("T") ? cookies.get("T") : "";

                    if ((TextUtils.isEmpty(q)) || (TextUtils.isEmpty(t))) {
                        mHandler.obtainMessage(
                                MSG_REGISTER_FAIL,
                                ErrorCode.ERR_TYPE_APP_ERROR,
                                ErrorCode.ERR_CODE_BAD_SERVER_DATA, null).sendToTarget();
                        return;
                    }

                    if (userInfo.data == null || TextUtils.isEmpty(userInfo.data.qid)) {
                        mHandler.obtainMessage(
                                MSG_REGISTER_FAIL,
                                ErrorCode.ERR_TYPE_APP_ERROR,
                                ErrorCode.ERR_CODE_BAD_SERVER_DATA, null).sendToTarget();
                        return;
                    }

                    final String qid = userInfo.data.qid;
                    UserTokenInfo u = new UserTokenInfo();
                    // u is the trimmed email as entered, while mUsername is the name returned by
                    // the server.
                    u.u = user;
                    u.mUsername = userInfo.data.username;
                    u.mLoginEmail = userInfo.data.loginemail;
                    u.qid = qid;
                    u.q = q;
                    u.t = t;
                    mHandler.obtainMessage(MSG_REGISTER_SUCCESS, u).sendToTarget();

                }
            }

            @Override
            public void exceptionCaught(int error) {
                mHandler.obtainMessage(MSG_REGISTER_FAIL, ErrorCode.ERR_TYPE_NETWORK, error, null)
                        .sendToTarget();
            }
        }.execute();

    }

    private class LocalHandler extends Handler {

        LocalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_REGISTER_SUCCESS: {
                mListener.onRegSuccess((UserTokenInfo) msg.obj);
                break;
            }
            case MSG_REGISTER_FAIL: {
                // obj becomes the message only when it is a String; early validation failures
                // carry no obj, so the listener receives null.
                mListener.onRegError(msg.arg1, msg.arg2, (msg.obj != null && (msg.obj instanceof String)) ? (String) msg.obj : null);
                break;
            }
            case MSG_REGISTER_NEED_CAPTCHA: {
                mListener.onRegNeedCaptcha();
                break;
            }
            default:
                break;
            }
            super.handleMessage(msg);
        }
    }
}
