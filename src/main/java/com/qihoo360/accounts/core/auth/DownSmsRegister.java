/*
 * Registers a phone account in two stages. register(phone, password) validates the input and asks
 * the server to send a verification SMS. register(captcha) then submits the phone, password and
 * code to create the account. When the SMS request succeeds and requestSmsOnly is false, an SMS
 * receiver is registered and a 30-second timeout is posted on the inherited handler; the first
 * six-digit run in a message from the expected sender stops listening and is passed straight to
 * register(captcha). The phone and password stored by the first stage are shared with the second,
 * and destroy() releases the receiver and the timeout.
 */
package com.qihoo360.accounts.core.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.CoreConstant;
import com.qihoo360.accounts.core.auth.i.IDownSmsRegListener;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.UserCenterDownSms;
import com.qihoo360.accounts.core.auth.p.UserCenterRegister;
import com.qihoo360.accounts.core.auth.p.model.DownSmsResultInfo;
import com.qihoo360.accounts.core.auth.p.model.RegisterInfo;
import com.qihoo360.accounts.core.http.IHttpPostHelper;
import com.qihoo360.accounts.core.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.core.util.DateCheckUtil;
import com.qihoo360.accounts.core.util.NetCheckUtil;
import com.qihoo360.accounts.utils.QihooTextUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownSmsRegister extends BaseSmsRegister {

    private static final String TAG = "ACCOUNT.DownSmsRegister";

    /**
     * Passed as the condition type of every SMS request made here.
     */
    private static final int CONDITION_TYPE_REG_AND_BIND = 2;

    /**
     * Milliseconds the receiver waits for the code SMS; each successful request restarts this
     * window rather than adding to it.
     */
    private static final int LISTENING_TIME_OUT = 30000;

    private static final boolean CONFIG_ABORT_BROADCAST = false;

    /**
     * Only messages whose originating address equals this string exactly are scanned for a code;
     * messages from other senders are ignored without any callback.
     */
    private static final String SMS_SENDER = "10690000000";

    /**
     * Non-null exactly while a receiver is registered with mContext; every unregister path sets it
     * back to null so the same receiver is never unregistered twice.
     */
    private SMSBroadcastReceiver mSMSBroadcastReceiver = null;

    private IDownSmsRegListener mListener;

    /**
     * Copied from the latest three-argument register call; it is reported back in
     * onSMSRequestSuccess and, when true, keeps startListenSMS from listening at all.
     */
    private boolean mRequestSmsOnly = false;

    /**
     * Fires when no code arrived within LISTENING_TIME_OUT: it drops the receiver, then tells the
     * listener. onCaptchaSMSReceived and destroy remove it, and startListenSMS removes it before
     * posting again, so it fires at most once per listening window.
     */
    private final Runnable mCheckTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSMSBroadcastReceiver != null) {
                mContext.unregisterReceiver(mSMSBroadcastReceiver);
                mSMSBroadcastReceiver = null;
            }
            if (mListener != null) {
                mListener.onRegWaitSmsTimeout();
            }
        }
    };

    public DownSmsRegister(final Context context, final ClientAuthKey authKey, final IDownSmsRegListener listener) {
        super(context, authKey);
        mListener = listener;
    }

    /**
     * All later callbacks, including those from requests already in flight and from the receiver,
     * read this field when they fire, so they reach the new listener.
     */
    public void setRegisterListener(IDownSmsRegListener listener) {
        mListener = listener;
    }

    public void register(String phoneNumber, final String password) {
        register(phoneNumber, password, false);
    }

    /**
     * Checks run in the order network, non-empty phone and password, then the certificate time
     * check; the first failure is reported and nothing is stored. Only after all of them pass are
     * the trimmed phone, the password and the flag saved for the second stage.
     */
    public void register(String phoneNumber, final String password, boolean requestSmsOnly) {
        if (!NetCheckUtil.isNetworkAvailable(mContext)) {
            if (mListener != null) {
                mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE, null);
            }
        } else if (QihooTextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(password)) {
            if (mListener != null) {
                mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_INVALID_PARAMETER, null);
            }
        } else {
            if (!DateCheckUtil.isInCertifacateValidTime()) {
                if (mListener != null) {
                    mListener.onRegError(10002, 20012, null);
                }
                return;
            }
            // -----------------------------------------------------
            // 校对通过
            mPhoneNumber = phoneNumber.trim();
            mPassword = password;
            mRequestSmsOnly = requestSmsOnly;

            // The request uses the stored trimmed number; its reply is handled asynchronously in
            // RequestSmsWrapper.
            UserCenterDownSms httpHelper = new UserCenterDownSms(mContext, mAuthKey, mPhoneNumber,
                    CONDITION_TYPE_REG_AND_BIND);
            RequestSmsWrapper wrapper = new RequestSmsWrapper(mContext, httpHelper);
            wrapper.execute();
        }
    }

    /**
     * Second stage, called either by the app with a typed code or by onCaptchaSMSReceived with the
     * code from the SMS. It throws ParameterNotSetException, before any network check, unless a
     * first-stage call has passed validation and stored the phone and password.
     */
    public void register(String captcha) {
        if (mPhoneNumber == null || mPassword == null) {
            throw new ParameterNotSetException();
        }

        if (!NetCheckUtil.isNetworkAvailable(mContext)) {
            if (mListener != null) {
                mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE, null);
            }
        } else if (QihooTextUtils.isEmpty(captcha)) {
            if (mListener != null) {
                mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_INVALID_PARAMETER, null);
            }
        } else {
            // No CaptchaInfo is given to the constructor; the SMS code travels in setMobile
            // instead.
            UserCenterRegister reg = new UserCenterRegister(mContext, mAuthKey, null);
            reg.setMobile(mPhoneNumber, mPassword, captcha, null);
            RegisterWrapper wrapper = new RegisterWrapper(mContext, reg);
            wrapper.execute();
        }
    }

    /**
     * Can be called more than once: the null check skips a receiver that is already gone, and
     * removing a callback that is not pending has no effect.
     */
    public void destroy() {
        if (mSMSBroadcastReceiver != null) {
            mContext.unregisterReceiver(mSMSBroadcastReceiver);
            mSMSBroadcastReceiver = null;
        }

        mHandler.removeCallbacks(mCheckTimeOutRunnable);
    }

    private class SMSBroadcastReceiver extends BroadcastReceiver {
        private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
        /**
         * Captures the first run of six digits. In "code 482913, valid 5 min", find() returns
         * "482913"; a longer run such as "1234567" yields its first six digits, "123456".
         */
        private final Pattern pattern = Pattern.compile("(\\d{6})");

        public IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter(ACTION);
            // Priority 10000 places this receiver ahead of lower-priority receivers of the same
            // ordered broadcast.
            filter.setPriority(10000);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            return filter;
        }

        @Override
        public void onReceive(Context paramContext, Intent intent) {
            String action = intent.getAction();
            if (!ACTION.equals(action)) {
                return;
            }

            Bundle bundle = intent.getExtras();

            if (bundle == null) {
                return;
            }

            // "pdus" holds one raw PDU per message part; each is rebuilt into an SmsMessage so its
            // body and sender can be read.
            Object messages[] = (Object[]) bundle.get("pdus");
            SmsMessage smsMessage[] = new SmsMessage[messages.length];
            for (int i = 0; i < smsMessage.length; i++) {
                byte[] pdu = (byte[]) messages[i];
                smsMessage[i] = SmsMessage.createFromPdu(pdu);
            }

            String content;
            String sender;
            // Each part is checked on its own, so a code split across two parts is not joined. A
            // part from the sender that holds no six-digit run reports
            // ERR_CODE_CANNOT_GET_CHPTCHA_FROM_DOWN_SMS.
            for (SmsMessage message : smsMessage) {
                content = message.getMessageBody();
                sender = message.getOriginatingAddress();
                if (SMS_SENDER.equals(sender)) {
                    // get verify code
                    String value = null;
                    Matcher matcher = pattern.matcher(content);
                    if (matcher.find()) {
                        value = matcher.group();
                        if (value != null) {
                            onCaptchaSMSReceived(value);
                        }
                    } else if (mListener != null) {
                        mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_CANNOT_GET_CHPTCHA_FROM_DOWN_SMS, null);
                    }
                }
            }
        }
    }

    private class RequestSmsWrapper extends AsyncStringPostRequestWrapper {

        public RequestSmsWrapper(Context context, IHttpPostHelper httpHelper) {
            super(context, httpHelper);
        }

        @Override
        protected void dataArrival(String data) {
            DownSmsResultInfo resultInfo = new DownSmsResultInfo();
            // A reply that does not parse is reported as ERR_CODE_BAD_JSON_DATA, and no listening
            // starts.
            if (!resultInfo.from(data)) {
                if (mListener != null) {
                    mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_BAD_JSON_DATA, null);
                }
                return;
            }

            // errno 0 means the SMS was sent: the listener hears it first, then listening starts.
            // Any other errno is forwarded, with the server's message, as a user-center error.
            if (resultInfo.errno == 0) {
                if (mListener != null) {
                    mListener.onSMSRequestSuccess(mRequestSmsOnly);
                }
                startListenSMS();
            } else {
                if (mListener != null) {
                    mListener.onRegError(ErrorCode.ERR_TYPE_USER_CENTER, resultInfo.errno,
                            resultInfo.errmsg);
                }
            }
        }

        @Override
        public void exceptionCaught(int error) {
            if (mListener != null) {
                mListener.onRegError(ErrorCode.ERR_TYPE_NETWORK, error, null);
            }
        }
    }

    private class RegisterWrapper extends AsyncStringPostRequestWrapper {

        public RegisterWrapper(Context context, IHttpPostHelper httpHelper) {
            super(context, httpHelper);
        }

        @Override
        protected void dataArrival(String data) {
            RegisterInfo registerInfo = new RegisterInfo();
            // Parse failure and non-zero errno share this branch. Either of the two captcha errno
            // values asks for a captcha; any other value is forwarded with an empty string in
            // place of a missing message.
            if ((!registerInfo.from(data)) || (registerInfo.errno != 0)) {
                // 若有错误码，使用用户中心的错误码来替代
                if ((registerInfo != null) && (registerInfo.errno == CoreConstant.UC_ERROR_CODE_NEED_CAPTCH || registerInfo.errno == CoreConstant.UC_ERROR_CODE_CAPTCH_ERROR)) {
                    if (mListener != null) {
                        mListener.onRegNeedCaptcha();
                    }
                } else {

                    int ec = (registerInfo != null) ? registerInfo.errno : 0;
                    String s = ((registerInfo != null) && (!TextUtils.isEmpty(registerInfo.errmsg))) ? registerInfo.errmsg
                            : "";
                    if (mListener != null) {
                        mListener.onRegError(ErrorCode.ERR_TYPE_USER_CENTER, ec, s);
                    }
                }
            } else if (registerInfo.data == null) {
                // A success reply without a data block is reported as bad server data.
                if (mListener != null) {
                    mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_BAD_SERVER_DATA, null);
                }
            } else {
                // u is the stored phone number, and the identity fields come from data. Q and T
                // are read from the response cookies, and a missing cookie becomes an empty string
                // instead of failing the registration.
                UserTokenInfo u = new UserTokenInfo();
                u.u = mPhoneNumber;
                u.qid = registerInfo.data.qid;
                u.mUsername = registerInfo.data.username;
                u.mLoginEmail = registerInfo.data.loginemail;
                Map<String, String> cookies = this.getCookie();
                String q = cookies != null && cookies.containsKey("Q") ? cookies.get("Q") : "";
                String t = cookies != null && cookies.containsKey("T") ? cookies.get("T") : "";
                u.q = q;
                u.t = t;
                if (mListener != null) {
                    mListener.onRegSuccess(u);
                }
            }
        }

        @Override
        public void exceptionCaught(int error) {
            if (mListener != null) {
                mListener.onRegError(ErrorCode.ERR_TYPE_NETWORK, error, null);
            }
        }
    }

    /**
     * Runs only after the SMS request succeeded, and not for request-only calls. The timeout is
     * posted together with the registration so the receiver is dropped after 30 s if no code
     * arrives. A repeat request keeps the receiver already registered and restarts the timeout.
     */
    private void startListenSMS() {
        if (mRequestSmsOnly) {
            return;
        }
        if (mSMSBroadcastReceiver == null) {
            mSMSBroadcastReceiver = new SMSBroadcastReceiver();
            mContext.registerReceiver(mSMSBroadcastReceiver, mSMSBroadcastReceiver.getIntentFilter());
        }
        mHandler.removeCallbacks(mCheckTimeOutRunnable);
        mHandler.postDelayed(mCheckTimeOutRunnable, LISTENING_TIME_OUT);
    }

    /**
     * Listening stops and the timeout is cancelled before submitting, so onRegWaitSmsTimeout
     * cannot follow a received code.
     */
    private void onCaptchaSMSReceived(String captcha) {
        if (mSMSBroadcastReceiver != null) {
            mContext.unregisterReceiver(mSMSBroadcastReceiver);
            mSMSBroadcastReceiver = null;
        }
        mHandler.removeCallbacks(mCheckTimeOutRunnable);
        // register(captcha) repeats the network and empty-code checks, so an SMS code is handled
        // exactly like a typed one.
        register(captcha);
    }

}
