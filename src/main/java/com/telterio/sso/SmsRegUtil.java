/*
 * Drives phone sign-up in two steps over one DownSmsRegister: doCommandGetCaptcha sends the phone
 * number and password, and doCommandCommitCaptcha later submits the SMS code. Before each step the
 * register's listener is switched between mGetCaptchaListener and mCommitCaptchaListener, so
 * callbacks reach the right handler. A registration success on either path refreshes the user with
 * RefreshUser. A refresh success hands the token to authorize, whose outcome comes back through
 * onAuthSuccess or onAuthFailed. Every result goes to the SmsRegUiHandler, and two pending flags
 * drop repeated calls while a step is in flight.
 */
package com.telterio.sso;

import android.content.Context;

import com.qihoo360.accounts.core.auth.DownSmsRegister;
import com.qihoo360.accounts.core.auth.RefreshUser;
import com.qihoo360.accounts.core.auth.i.IDownSmsRegListener;
import com.qihoo360.accounts.core.auth.i.IRefreshListener;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;

/**
 * @说明： 使用短信验证码注册下行
 */
public class SmsRegUtil extends AuthorizeUtil {

    private Context mContext;
    private ClientAuthKey mClientAuthKey;
    SmsRegUiHandler mUiHandler;

    public SmsRegUtil(SmsRegUiHandler uiHandler, ClientAuthKey authKey) {
        super(uiHandler.getApplicationContext());
        mUiHandler = uiHandler;
        mClientAuthKey = authKey;
        mContext = mUiHandler.getApplicationContext();
        // Built once with the main looper of the application context. mRefreshListener receives
        // the results of refreshes started from both register listeners.
        mRefreshUser = new RefreshUser(mContext, authKey, mContext.getMainLooper(), mRefreshListener);
    }

    /**
     * Set while step one is in flight; every callback of mGetCaptchaListener clears it.
     */
    private boolean mRegPending = false;

    /**
     * Set while step two is in flight. After a registration success it stays set until
     * mRefreshListener reports how the refresh ended.
     */
    private boolean mCommitCaptchaPending = false;

    DownSmsRegister mRegister;

    public void doCommandGetCaptcha(String phoneNumber, String password) {
        if (mRegPending) {
            return;
        }
        mRegPending = true;
        // The register is created on the first request and then reused, so step two talks to the
        // same object that sent the SMS.
        if (mRegister == null) {
            mRegister = new DownSmsRegister(mContext, mClientAuthKey, mGetCaptchaListener);
        }
        // Needed on reuse, because a commit leaves mCommitCaptchaListener installed.
        mRegister.setRegisterListener(mGetCaptchaListener);
        mRegister.register(phoneNumber, password);
    }

    RefreshUser mRefreshUser;

    private final IDownSmsRegListener mCommitCaptchaListener = new IDownSmsRegListener() {
        @Override
        public void onRegSuccess(UserTokenInfo rs) {
            mRefreshUser.refresh(rs.u, rs.q, rs.t, null, "m");
        }

        @Override
        public void onRegError(int errorType, int errorCode, String errorMessage) {
            mCommitCaptchaPending = false;
            mUiHandler.handleCommitError(errorType, errorCode, errorMessage);
        }

        @Override
        public void onRegNeedCaptcha() {
            // Need-captcha and SMS-timeout outcomes only clear the flag, and the UI is not told.
            mCommitCaptchaPending = false;
        }

        @Override
        public void onRegWaitSmsTimeout() {
            mCommitCaptchaPending = false;
        }

        @Override
        public void onSMSRequestSuccess(boolean isRequestSmsOnly) {
        }

    };

    public void doCommandCommitCaptcha(String captcha) {
        if (mCommitCaptchaPending) {
            return;
        }
        // Without an earlier code request mRegister is null and the call does nothing.
        if (mRegister != null) {
            mCommitCaptchaPending = true;
            mRegister.setRegisterListener(mCommitCaptchaListener);
            mRegister.register(captcha);
        }
    }

    private IRefreshListener mRefreshListener = new IRefreshListener() {
        @Override
        public void onInvalidQT(String errorMsg) {
            mCommitCaptchaPending = false;
            // No error type or code is available here, so -1 is passed for both.
            mUiHandler.handleCommitError(-1, -1, errorMsg);
        }

        @Override
        public void onRefreshError(int errorType, int errorCode, String errorMessage) {
            mCommitCaptchaPending = false;
            mUiHandler.handleCommitError(errorType, errorCode, errorMessage);
        }

        @Override
        public void onRefreshSuccess(UserTokenInfo rs) {
            mCommitCaptchaPending = false;
            authorize(rs);
        }
    };

    private final IDownSmsRegListener mGetCaptchaListener = new IDownSmsRegListener() {
        @Override
        public void onRegSuccess(UserTokenInfo rs) {
            mRegPending = false;
            // The code read from the incoming SMS registered the account: sign in as step two does.
            mRefreshUser.refresh(rs.u, rs.q, rs.t, null, "m");
        }

        @Override
        public void onRegError(int errorType, int errorCode, String errorMessage) {
            mRegPending = false;
            mUiHandler.handleGetCaptchaError(errorType, errorCode, errorMessage);
        }

        @Override
        public void onRegNeedCaptcha() {
            mRegPending = false;
        }

        @Override
        public void onRegWaitSmsTimeout() {
            mRegPending = false;
        }

        @Override
        public void onSMSRequestSuccess(boolean isRequestSmsOnly) {
            mRegPending = false;
            mUiHandler.handleSMSRequestSuccess();
        }
    };

    @Override
    void onAuthFailed(int errorCode, String errorMsg) {
        mUiHandler.handleAuthError(errorCode, errorMsg);
    }

    @Override
    void onAuthSuccess(UserTokenInfo userTokenInfo, String sessionId) {
        mUiHandler.handleRegSuccess(userTokenInfo, sessionId);
    }
}
