/*
 * Fetches a captcha image from the user center and delivers it on a chosen Looper. getCaptcha
 * sends a bytes POST through UserCenterCaptcha and asks the wrapper to capture the "sc" value. The
 * reply bytes and that value become a CaptchaData. Success or failure is posted as a message to
 * LocalHandler, which calls the ICaptchaListener on the Looper's thread.
 */
package com.qihoo360.accounts.core.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.auth.i.ICaptchaListener;
import com.qihoo360.accounts.core.auth.model.CaptchaData;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.UserCenterCaptcha;
import com.qihoo360.accounts.core.http.p.AsyncBytesPostRequestWrapper;

import java.util.ArrayList;

// 获取验证码
public class Captcha {
    private static final String TAG = "ACCOUNT.Captcha";

    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    private final LocalHandler mHandler;
    private final ICaptchaListener mListener;

    private static final int MSG_CAPTCHA_SUCCESS = 0;
    private static final int MSG_CAPTCHA_FAIL = 1;

    public Captcha(Context context, ClientAuthKey authKey, Looper looper, ICaptchaListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mHandler = new LocalHandler(looper);
        mListener = listener;
    }

    public final void getCaptcha() {
        UserCenterCaptcha ucHelper = new UserCenterCaptcha(mContext, mAuthKey);
        ArrayList<String> cookieKeys = new ArrayList<String>();
        // dataArrival reads "sc" back from getResponseHeaders(), so this key list and that lookup
        // have to name the same value.
        cookieKeys.add("sc");

        AsyncBytesPostRequestWrapper httpClient = new AsyncBytesPostRequestWrapper(mContext, null, ucHelper, cookieKeys) {
            @Override
            protected void dataArrival(byte[] bytes) {
                CaptchaData data = new CaptchaData();
                data.bytes = bytes;
                data.sc = getResponseHeaders().get("sc");

                mHandler.obtainMessage(MSG_CAPTCHA_SUCCESS, data).sendToTarget();
            }

            @Override
            public void exceptionCaught(int errorCode) {
                // arg1 carries the category and arg2 the code; only arg2 reaches the listener.
                mHandler.obtainMessage(MSG_CAPTCHA_FAIL, ErrorCode.ERR_TYPE_USER_CENTER, errorCode).sendToTarget();
            }
        };
        httpClient.execute();
    }

    private class LocalHandler extends Handler {
        LocalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes 0 and 1 are the only ones handled; any other what value reaches no
            // listener method.
            switch (msg.what) {
                case MSG_CAPTCHA_FAIL:
                    mListener.onCaptchaError(msg.arg2);
                    break;

                case MSG_CAPTCHA_SUCCESS:
                    mListener.onCaptchaSuccess((CaptchaData) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
