/*
 * Logs in with an account and password, optionally with a captcha, by running a blocking request
 * on a new thread. Results are reported through the listener on the looper given to the
 * constructor. login validates on the calling thread; doLogin then makes the request, parses
 * LoginInfo, gives each of the two captcha errno values its own message, and takes Q and T from
 * the cookies or the response body before handleLoginResult builds the token. Every result,
 * including exceptions thrown on the worker thread, becomes a Message for LocalHandler, the only
 * place listener methods are called.
 */
package com.qihoo360.accounts.core.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.CoreConstant;
import com.qihoo360.accounts.core.auth.i.ILoginListener;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.core.auth.p.CaptchaInfo;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.UserCenterLogin;
import com.qihoo360.accounts.core.auth.p.model.LoginInfo;
import com.qihoo360.accounts.core.http.HttpRequestException;
import com.qihoo360.accounts.core.http.IHttpPostHelper;
import com.qihoo360.accounts.core.http.p.SyncStringPostRequestWrapper;
import com.qihoo360.accounts.core.util.DateCheckUtil;
import com.qihoo360.accounts.core.util.NetCheckUtil;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLException;

public class Login {

    private static final String TAG = "ACCOUNT.Login";

    private final Context mContext;

    private final ClientAuthKey mAuthKey;

    private final LocalHandler mHandler;

    private final ILoginListener mListener;

    private static final int MSG_LOGIN_SUCCESS = 0;

    private static final int MSG_LOGIN_FAIL = 1;

    private static final int MSG_LOGIN_NEED_CAPTCHA = 11;

    private static final int MSG_LOGIN_WRONG_CAPTCHA = 12;

    public Login(final Context context, final ClientAuthKey authKey, final Looper looper,
            final ILoginListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mHandler = new LocalHandler(looper);
        mListener = listener;

        // The check runs after assignment, so a null listener makes the constructor throw; later
        // code calls mListener without checking it.
        if (mListener == null) {
            throw new NullPointerException("listener is Null!");
        }
    }

    /**
     * 登录用户中心
     * @param account 手机号/用户名/邮箱
     * @param passwd 密码
     * @param sc 服务端生成安全码
     * @param uc 安全码识别代码
     */
    public final void login(final String account, final String passwd, final String sc, final String uc) {
        login(account, passwd, sc, uc, false);
    }

    public final void login(final String account, final String passwd, final String sc, final String uc,
            final boolean ignoreCaptcha) {
        // Trimming comes before any check, so a null account throws NullPointerException on the
        // calling thread.
        final String user = account.trim();

        if (!NetCheckUtil.isNetworkAvailable(mContext)) {
            mHandler.obtainMessage(MSG_LOGIN_FAIL, ErrorCode.ERR_TYPE_NETWORK, ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE).sendToTarget();
            return;
        }

        if ((TextUtils.isEmpty(user)) || TextUtils.isEmpty(passwd)) {
            mHandler.obtainMessage(MSG_LOGIN_FAIL, ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_INVALID_PARAMETER).sendToTarget();
            return;
        }
        // A uc without sc is rejected with 10002 as the first argument and 20016 as the second. An
        // sc without uc passes here, and doLogin then drops the captcha.
        if ("".equals(sc) || sc == null) {
            if (!"".equals(uc) && null != uc) {
                mHandler.obtainMessage(MSG_LOGIN_FAIL, ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_EMPTY_CAPTCHA).sendToTarget();
                return;
            }
        }
        if (!DateCheckUtil.isInCertifacateValidTime()) {
            if (mListener != null) {
                mHandler.obtainMessage(MSG_LOGIN_FAIL, 10002, 20012).sendToTarget();
            }
            return;
        }

        // Each call starts its own thread; overlapping calls are not serialized, so their results
        // can arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    doLogin(user, passwd, sc, uc, ignoreCaptcha);
                } catch (Throwable e) {

                    // An HttpRequestException caused by SSLException reports
                    // ERR_CODE_SSL_EXCEPTION with the cause's message. Other HttpRequestExceptions
                    // report their own error code. Anything else, IOException or runtime errors
                    // included, reports ERR_CODE_NETWORK_UNKNOWN. All of these use
                    // ERR_TYPE_NETWORK.
                    if (e instanceof HttpRequestException) {
                        HttpRequestException hre = (HttpRequestException) e;
                        final int errorCode = hre.getErrorCode();
                        Throwable cause = hre.getCause();
                        if (cause instanceof SSLException) {
                            mHandler.obtainMessage(MSG_LOGIN_FAIL,
                                    ErrorCode.ERR_TYPE_NETWORK,
                                    ErrorCode.ERR_CODE_SSL_EXCEPTION, cause.getMessage())
                                            .sendToTarget();
                        } else {
                            mHandler.obtainMessage(MSG_LOGIN_FAIL,
                                    ErrorCode.ERR_TYPE_NETWORK, errorCode,
                                    cause != null ? cause.getMessage() : null).sendToTarget();
                        }
                    } else {
                        mHandler.obtainMessage(MSG_LOGIN_FAIL,
                                ErrorCode.ERR_TYPE_NETWORK,
                                ErrorCode.ERR_CODE_NETWORK_UNKNOWN, e.getMessage())
                                .sendToTarget();
                    }
                }
            }
        }).start();
    }

    private void doLogin(String username, String secret, String sc, String uc, boolean ignoreCaptcha) throws IOException, HttpRequestException {

        CaptchaInfo cinfo = null;
        if ((!TextUtils.isEmpty(sc)) && (!TextUtils.isEmpty(uc))) {
            cinfo = new CaptchaInfo(sc, uc);
        }
        IHttpPostHelper helper = new UserCenterLogin(mContext, mAuthKey, cinfo, username, secret, ignoreCaptcha);
        // 请求用户中心数据
        SyncStringPostRequestWrapper request = new SyncStringPostRequestWrapper(mContext, helper);
        // requestString blocks this worker thread; a null or empty body is reported as
        // ERR_CODE_BAD_JSON_DATA.
        String centerData = request.requestString();
        if (TextUtils.isEmpty(centerData)) {
            mHandler.obtainMessage(MSG_LOGIN_FAIL, ErrorCode.ERR_TYPE_APP_ERROR,
                    ErrorCode.ERR_CODE_BAD_JSON_DATA, null).sendToTarget();
            return;
        }

        LoginInfo user = new LoginInfo();
        if (!user.from(centerData)) {
            mHandler.obtainMessage(MSG_LOGIN_FAIL, ErrorCode.ERR_TYPE_APP_ERROR,
                    ErrorCode.ERR_CODE_BAD_JSON_DATA, null).sendToTarget();
            return;
        }

        // The order matters: need-captcha and wrong-captcha are tested before the general non-zero
        // check, so they reach their own callbacks instead of onLoginError.
        if (user.errno == CoreConstant.UC_ERROR_CODE_NEED_CAPTCH) {
            mHandler.obtainMessage(MSG_LOGIN_NEED_CAPTCHA).sendToTarget();
            return;
        }
        if (user.errno == CoreConstant.UC_ERROR_CODE_CAPTCH_ERROR) {
            mHandler.obtainMessage(MSG_LOGIN_WRONG_CAPTCHA).sendToTarget();
            return;
        }
        if (user.errno != 0) {
            mHandler.obtainMessage(MSG_LOGIN_FAIL, ErrorCode.ERR_TYPE_USER_CENTER, user.errno,
                    user.errmsg).sendToTarget();
            return;
        }

        // errno 0 without a user block counts as malformed JSON.
        if (user.user == null) {
            mHandler.obtainMessage(MSG_LOGIN_FAIL, ErrorCode.ERR_TYPE_APP_ERROR,
                    ErrorCode.ERR_CODE_BAD_JSON_DATA, null).sendToTarget();
            return;
        }

        //判断cookie
        Map<String, String> cookies = request.getCookie();
        // A null cookie map fails here, before the body's q and t are consulted.
        if (cookies == null) {
            mHandler.obtainMessage(MSG_LOGIN_FAIL, ErrorCode.ERR_TYPE_APP_ERROR,
                    ErrorCode.ERR_CODE_BAD_SERVER_DATA, null).sendToTarget();
            return;
        }

        // Cookies win when both are non-empty. If either is empty, both values are taken from the
        // user block as a pair: with cookie Q present and T missing, the cookie Q is discarded
        // too.
        String q = cookies != null && cookies.containsKey("Q") ? cookies.get("Q") : "";
        String t = cookies != null && cookies.containsKey("T") ? cookies.get("T") : "";
        if ((TextUtils.isEmpty(q)) || (TextUtils.isEmpty(t))) {
            q = user.user.q;
            t = user.user.t;

            if ((TextUtils.isEmpty(q)) || (TextUtils.isEmpty(t))) {
                mHandler.obtainMessage(MSG_LOGIN_FAIL, ErrorCode.ERR_TYPE_APP_ERROR,
                        ErrorCode.ERR_CODE_BAD_SERVER_DATA, null).sendToTarget();
                return;
            }
        }

        // handleLoginResult takes q and t from the user block, so the values chosen above go there.
        user.user.q = q;
        user.user.t = t;
        handleLoginResult(username, user);
    }

    /**
     * u is the trimmed account as typed; every other field comes from the user block, whose q and
     * t doLogin has already set.
     */
    private final void handleLoginResult(String username, LoginInfo loginInfo) {

        UserTokenInfo user = new UserTokenInfo();

        user.u = username;
        user.qid = loginInfo.user.qid;
        user.mUsername = loginInfo.user.username;
        user.mLoginEmail = loginInfo.user.loginemail;
        user.q = loginInfo.user.q;
        user.t = loginInfo.user.t;
        mHandler.obtainMessage(MSG_LOGIN_SUCCESS, user).sendToTarget();
    }
    
    @SuppressLint("HandlerLeak")
    private class LocalHandler extends Handler {

        LocalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
            case MSG_LOGIN_SUCCESS: {
                mListener.onLoginSuccess((UserTokenInfo) msg.obj);
                break;
            }
            case MSG_LOGIN_FAIL: {
                // The cast holds because every MSG_LOGIN_FAIL posted in this class carries either
                // a String or null in obj.
                mListener.onLoginError(msg.arg1, msg.arg2, (String) msg.obj);
                break;
            }
            // Both captcha outcomes go to the listener's register-named captcha callbacks.
            case MSG_LOGIN_NEED_CAPTCHA: {
                mListener.onRegNeedCaptcha();
                break;
            }
            case MSG_LOGIN_WRONG_CAPTCHA: {
                mListener.onRegWrongCaptcha();
                break;
            }
            default:
                break;
            }
            super.handleMessage(msg);
        }
    }

}
