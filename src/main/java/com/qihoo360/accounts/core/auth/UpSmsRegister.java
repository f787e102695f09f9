/*
 * Registers an account by sending an SMS from the device and then polling the server until the
 * registration result is known. register() derives a random code, builds the message from the
 * hashed password, that code and mAuthKey.mFrom, and sends it; SMSSendResultReceiver learns
 * whether the send succeeded and, if so, starts polling. Each poll runs mCheckResult on the
 * inherited mHandler, which posts UserCenterCheckSmsReg with the same code. CheckRegResultWrapper
 * then either calls the listener or schedules another poll until the timeout. destroy()
 * unregisters the receiver and cancels a waiting poll.
 */
package com.qihoo360.accounts.core.auth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.auth.i.IRegisterListener;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.UserCenterCheckSmsReg;
import com.qihoo360.accounts.core.auth.p.model.UpSmsRegResultInfo;
import com.qihoo360.accounts.core.http.IHttpPostHelper;
import com.qihoo360.accounts.core.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.core.util.DateCheckUtil;
import com.qihoo360.accounts.core.util.NetCheckUtil;
import com.qihoo360.accounts.utils.MD5Util;
import com.qihoo360.accounts.utils.MultiSimUtil;

import java.security.SecureRandom;

/**
 * 上行注册。
 */
public class UpSmsRegister extends BaseSmsRegister {
    private static final String TAG = "ACCOUNT.UpSmsRegister";

    private final IRegisterListener mListener;

    // 检测结果时间间隔
    private static final int CHECK_INTERVAL_TIME = 5000;
    // 检测结果超时时间
    private static final int CHECK_RESULT_TIMEOUT = 5000 * 7;

    // 上行短信接收地址
    private static final String UP_SMS_RECEIVER = "10690000000";

    /**
     * Non-null only from sendSMS until the send-result broadcast arrives, the send throws, or
     * destroy() runs.
     */
    private SMSSendResultReceiver mReceiver = null;

    /**
     * Built lazily by mCheckResult and reused for every poll of the same random code.
     */
    private UserCenterCheckSmsReg mCheckResultHttpHelper = null;

    /**
     * Links the sent SMS to the later result checks; the server looks the registration up by this
     * value.
     */
    private String mRandCode = null;

    /**
     * Set when the SMS is confirmed sent, so the polling timeout counts from the send, not from
     * register().
     */
    private long mCheckStartTime = 0;

    private boolean mIsMultiSimCard = false;

    /**
     * Filled from any parsed result that has data, including a failed registration, and cleared by
     * destroy().
     */
    private UserTokenInfo mUserInfo = null;

    public UpSmsRegister(Context context, ClientAuthKey authInfo, IRegisterListener listener) {
        super(context, authInfo);
        mListener = listener;
        MultiSimUtil.init(context);
        mIsMultiSimCard = MultiSimUtil.isMultiSimCard(context);
    }

    public void register(String password) {
        if (password == null) {
            // This overload passes a null simNo, so the SMS goes through the default SmsManager.
            throw new ParameterNotSetException("Parameter 'Password' not set before call register");
        }
        register(password, null);
    }

    public void register(String password, MultiSimUtil.SimNo simNo) {
        if (TextUtils.isEmpty(password)) {
            throw new ParameterNotSetException("password is empty");
        }
        boolean connect = NetCheckUtil.isNetworkAvailable(mContext);
        if (!connect) {
            // Early failures here call the listener directly, on the caller's thread, before
            // register() returns.
            if (mListener != null)
                mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE, null);
        } else {
            if (!DateCheckUtil.isInCertifacateValidTime()) {
                if (mListener != null)
                    mListener.onRegError(10002, 20012, null);
            } else {
                mPassword = password;
                String devid = "";
                try {
                    // Reading the device ID can fail for lack of permission or service; any
                    // Throwable is swallowed and devid stays empty, so the code then rests only on
                    // the two random longs.
                    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                            Context.TELEPHONY_SERVICE);
                    devid = tm.getDeviceId();
                } catch (Throwable e) {
                }
                SecureRandom random = new SecureRandom();
                // Two SecureRandom longs and the device ID are concatenated and hashed with
                // MD5Util to form the code.
                mRandCode = MD5Util.getMD5code(Long.toString(random.nextLong())
                        + Long.toString(random.nextLong()) + devid);
                // The check helper carries the code, so a new code needs a new helper.
                mCheckResultHttpHelper = null;

                String content = generateNormalSmsContent(mPassword, mRandCode);

                sendSMS(UP_SMS_RECEIVER, content, simNo);

            }
        }

    }

    public void destroy() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Only a poll still waiting on the handler is removed; a check request already executing
        // still delivers its callback.
        mHandler.removeCallbacks(mCheckResult);
        mUserInfo = null;
    }

    /**
     * 获取是否是双卡手机。
     * 
     * @return 是否是双卡手机
     */
    public boolean isMultiSimCard() {
        return mIsMultiSimCard;
    }

    /**
     * 判断指定卡是否存在。
     * 
     * @param simNo 指定的sim卡
     * @return 该卡是否存在
     */
    public boolean isSimCardExist(MultiSimUtil.SimNo simNo) {
        return MultiSimUtil.isSimCardExist(mContext, simNo);
    }

    public UserTokenInfo getUserInfo() {
        return mUserInfo;
    }

    private String generateNormalSmsContent(String password, String randCode) {
        // Fields are joined with "##": for password "abc" the text is the MD5 of "abc", "##", the
        // random code, "##", mAuthKey.mFrom, "##", then "no".
        StringBuffer sb = new StringBuffer();
        if (password != null && !"".equals(password))
            sb.append(MD5Util.getMD5code(password));
        else
            sb.append("auto");
        sb.append("##");
        sb.append(randCode);
        sb.append("##");
        sb.append(mAuthKey.mFrom);
        sb.append("##");
        sb.append("no");
        return sb.toString();
    }

    private class CheckRegResultWrapper extends AsyncStringPostRequestWrapper {

        /**
         * Server errno meaning the registration outcome is not decided yet, so polling continues
         * instead of failing.
         */
        private static final int ERROR_CODE_RESULT_UNKNOWN = 1020302;

        public CheckRegResultWrapper(Context context, IHttpPostHelper httpHelper) {
            super(context, httpHelper);
        }

        @Override
        protected void dataArrival(String data) {
            UpSmsRegResultInfo checkRegResultInfo = new UpSmsRegResultInfo();

            boolean parseResult = checkRegResultInfo.from(data);
            // A body that does not parse, or has no data, is taken as not ready and polled again
            // within the timeout.
            if (!parseResult || checkRegResultInfo.data == null) {
                // result not ready, continue query
                tryCheckResult();
            } else {
                mUserInfo = new UserTokenInfo();
                if (checkRegResultInfo.data != null) {
                    mUserInfo.u = checkRegResultInfo.data.mobile;
                    mUserInfo.qid = checkRegResultInfo.data.qid;
                    mUserInfo.q = checkRegResultInfo.data.q;
                    mUserInfo.t = checkRegResultInfo.data.t;
                    mUserInfo.mSecPhoneNumber = checkRegResultInfo.data.mobile;
                }
                // Only the exact value "yes" counts as success; any other value is judged by errno
                // below.
                if ("yes".equals(checkRegResultInfo.data.isregsucc)) {
                    if (mListener != null)
                        mListener.onRegSuccess(mUserInfo);
                } else {
                    if (ERROR_CODE_RESULT_UNKNOWN == checkRegResultInfo.data.errno) {
                        // result unknown yet, continue query
                        tryCheckResult();
                    } else {
                        // Any errno other than the not-decided code ends polling and reports the
                        // server's code and message.
                        int errCode = checkRegResultInfo.data.errno;
                        mListener.onRegError(ErrorCode.ERR_TYPE_USER_CENTER, errCode,
                                checkRegResultInfo.data.errmsg);
                    }
                }
            }
        }

        @Override
        public void exceptionCaught(int code) {
            mListener.onRegError(ErrorCode.ERR_TYPE_NETWORK, code, null);
        }

        private void tryCheckResult() {
            // Worked example, ignoring request time: the send is confirmed at 0 s, checks run at
            // 5, 10, …, 35 s; after the 30 s check, 30 < 35 schedules one more, and after the 35 s
            // check the timeout error is reported, giving at most seven checks.
            if (System.currentTimeMillis() - mCheckStartTime < CHECK_RESULT_TIMEOUT) {
                mHandler.postDelayed(mCheckResult, CHECK_INTERVAL_TIME);
            } else {
                mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_CHECK_UP_SMS_REG_TIMEOUT, null);
            }
        }
    }

    private class SMSSendResultReceiver extends BroadcastReceiver {

        public static final String ACTION_SEND_SMS = "SENT_SMS_ACTION";

        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter(ACTION_SEND_SMS);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code comes from the sent PendingIntent built in sendSMS; only RESULT_OK
            // starts the clock and schedules the first check one interval later.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    mCheckStartTime = System.currentTimeMillis();
                    mHandler.postDelayed(mCheckResult, CHECK_INTERVAL_TIME);
                    break;
                default:
                    if (mListener != null) {
                        mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_CANNOT_SEND_SMS, null);
                    }
                    break;
            }
            // The receiver removes itself after the first broadcast whatever the outcome, so the
            // next register() registers a fresh one.
            if (mReceiver != null) {
                context.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }
    }

    private final Runnable mCheckResult = new Runnable() {
        @Override
        public void run() {
            if (mCheckResultHttpHelper == null) {
                mCheckResultHttpHelper = new UserCenterCheckSmsReg(mContext, mAuthKey, mRandCode);
            }
            CheckRegResultWrapper regResultWrapper = new CheckRegResultWrapper(mContext,
                    mCheckResultHttpHelper);
            regResultWrapper.execute();
        }
    };

    /**
     * 发送上行短信。如果指定了simNo则用指定的sim卡发送，否则使用系统默认方式发送。
     * 
     * @param receiverNumber 接收方得手机号
     * @param msg 要发送的信息
     * @param simNo 指定哪个sim卡发送
     */
    private void sendSMS(String receiverNumber, String msg, MultiSimUtil.SimNo simNo) {
        // Registered before sending so that the sent broadcast cannot arrive with no receiver
        // listening.
        if (mReceiver == null) {
            mReceiver = new SMSSendResultReceiver();
            mContext.registerReceiver(mReceiver, mReceiver.getFilter());
        }

        Intent sentIntent = new Intent(SMSSendResultReceiver.ACTION_SEND_SMS);
        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sentIntent, 0);

        // With no simNo the default SmsManager sends; if it throws, no sent broadcast will come,
        // so the receiver is removed here and the failure is reported at once.
        if (simNo == null) {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(receiverNumber, null, msg, sentPI, null);
            } catch (Exception e) {
                if (mReceiver != null) {
                    mContext.unregisterReceiver(mReceiver);
                    mReceiver = null;
                }
                if (mListener != null) {
                    mListener.onRegError(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_CANNOT_SEND_SMS, null);
                }
            }
        } else {
            // With a chosen SIM card, sending goes through MultiSimUtil with the same sent
            // PendingIntent, so the same receiver reports the result.
            MultiSimUtil.sendSms(mContext, receiverNumber, msg, sentPI, simNo);
        }
    }
}
