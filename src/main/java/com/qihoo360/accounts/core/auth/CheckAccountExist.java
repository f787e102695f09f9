/*
 * Asks the user center whether an account name, such as an email or mobile number, is available.
 * check validates the input on the calling thread, then runs doCheck on a new thread. doCheck
 * posts through UserCenterCheckAccountExist and parses the reply into a GeneralInfo. Outcomes,
 * including early validation failures, are posted to LocalHandler on the supplied Looper, so the
 * listener runs on that Looper's thread with either onAccountAvailable or onCheckError(category,
 * code, message).
 */
package com.qihoo360.accounts.core.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.auth.i.ICheckAccountListener;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.UserCenterCheckAccountExist;
import com.qihoo360.accounts.core.auth.p.model.GeneralInfo;
import com.qihoo360.accounts.core.http.HttpRequestException;
import com.qihoo360.accounts.core.http.IHttpPostHelper;
import com.qihoo360.accounts.core.http.p.SyncStringPostRequestWrapper;
import com.qihoo360.accounts.core.util.NetCheckUtil;

import java.io.IOException;

import javax.net.ssl.SSLException;

// 检查账号是否可用接口
public class CheckAccountExist {
    private static final String TAG = "CheckAccountExist";

    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    private final Handler mHandler;
    private final ICheckAccountListener mListener;

    public CheckAccountExist(Context context, ClientAuthKey authKey, Looper looper, ICheckAccountListener listener) {
        mContext = context;
        mAuthKey = authKey;

        mHandler = new LocalHandler(looper);
        mListener = listener;
        // The listener is required because the handler calls it without a null check; a null
        // listener fails here instead of later on the Looper thread.
        if (mListener == null) {
            throw new NullPointerException("listener is Null!");
        }
    }

    public void checkEmail(final String email) {
        check(email, Type.EMAIL);
    }

    public void checkMobile(final String mobile) {
        check(mobile, Type.MOBILE);
    }

    public void check(final String account, final int type) {
        // A null account throws NullPointerException here, on the caller's thread and with no
        // callback. Whitespace-only input such as "  " trims to empty and is reported as
        // ERR_CODE_INVALID_PARAMETER.
        final String acc = account.trim();

        boolean connect = NetCheckUtil.isNetworkAvailable(mContext);
        // Network is checked first, so an empty account with no network reports
        // ERR_CODE_NETWORK_UNAVAILABLE, not the invalid-parameter code.
        if (!connect) {
            mHandler.obtainMessage(MSG_CHECK_FAIL, ErrorCode.ERR_TYPE_NETWORK,
                    ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE).sendToTarget();
        } else if (TextUtils.isEmpty(acc)) {
            mHandler.obtainMessage(MSG_CHECK_FAIL, ErrorCode.ERR_TYPE_APP_ERROR,
                    ErrorCode.ERR_CODE_INVALID_PARAMETER).sendToTarget();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        doCheck(acc, type);
                    } catch (Throwable e) {
                        // An HttpRequestException caused by SSLException gives
                        // ERR_CODE_SSL_EXCEPTION, and any other HttpRequestException gives its own
                        // code. Every other Throwable, IOException included, gives
                        // ERR_CODE_NETWORK_UNKNOWN. All three use ERR_TYPE_NETWORK.
                        if (e instanceof HttpRequestException) {
                            HttpRequestException he = (HttpRequestException) e;
                            int errorCode = he.getErrorCode();
                            Throwable cause = he.getCause();
                            if (cause instanceof SSLException) {
                                mHandler.obtainMessage(MSG_CHECK_FAIL, ErrorCode.ERR_TYPE_NETWORK,
                                        ErrorCode.ERR_CODE_SSL_EXCEPTION,
                                        cause.getMessage()).sendToTarget();
                            } else {
                                mHandler.obtainMessage(MSG_CHECK_FAIL, ErrorCode.ERR_TYPE_NETWORK,
                                        errorCode,
                                        cause != null ? cause.getMessage() : null).sendToTarget();
                            }
                        } else {
                            mHandler.obtainMessage(MSG_CHECK_FAIL, ErrorCode.ERR_TYPE_NETWORK,
                                    ErrorCode.ERR_CODE_NETWORK_UNKNOWN, e.getMessage()).sendToTarget();
                        }
                    }
                }
            }).start();
        }
    }

    private static final int MSG_CHECK_SUCCESS = 0;
    private static final int MSG_CHECK_FAIL = 1;

    private void doCheck(String acc, int type)
            throws IOException, HttpRequestException {
        IHttpPostHelper httpHelper = new UserCenterCheckAccountExist(mContext, mAuthKey, acc, type);

        SyncStringPostRequestWrapper httpClient = new SyncStringPostRequestWrapper(mContext, httpHelper);
        // doCheck is called only from the thread started in check, so this request never runs on
        // the caller's thread.
        String centerData = httpClient.requestString();

        // An empty reply and a reply GeneralInfo cannot parse both report ERR_CODE_BAD_JSON_DATA.
        // A parsed nonzero errno goes out as ERR_TYPE_USER_CENTER with the server's errno and
        // errmsg.
        if (TextUtils.isEmpty(centerData)) {
            mHandler.obtainMessage(MSG_CHECK_FAIL, ErrorCode.ERR_TYPE_APP_ERROR,
                    ErrorCode.ERR_CODE_BAD_JSON_DATA).sendToTarget();
        } else {
            GeneralInfo info = new GeneralInfo();
            if (!info.from(centerData)) {
                mHandler.obtainMessage(MSG_CHECK_FAIL, ErrorCode.ERR_TYPE_APP_ERROR,
                        ErrorCode.ERR_CODE_BAD_JSON_DATA).sendToTarget();
            } else if (info.errno != 0) {
                mHandler.obtainMessage(MSG_CHECK_FAIL, ErrorCode.ERR_TYPE_USER_CENTER,
                        info.errno, info.errmsg).sendToTarget();
            } else {
                mHandler.obtainMessage(MSG_CHECK_SUCCESS).sendToTarget();
            }
        }
    }


    private class LocalHandler extends Handler {
        LocalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_FAIL:
                    // arg1 holds the category, arg2 the code and obj the message, which is null
                    // for failures posted without one.
                    mListener.onCheckError(msg.arg1, msg.arg2, (String) msg.obj);
                    break;

                case MSG_CHECK_SUCCESS:
                    mListener.onAccountAvailable();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Type codes run 1 to 6 but are declared out of numeric order (ACCOUNT is 4, NICK_NAME is 5).
     * checkEmail and checkMobile use 1 and 2; the other codes are reachable only through check.
     */
    public class Type {
        // 邮箱
        public static final int EMAIL = 1;
        // 手机
        public static final int MOBILE = 2;
        // id
        public static final int ID = 3;
        // 昵称
        public static final int NICK_NAME = 5;
        // 账号
        public static final int ACCOUNT = 4;
        // 设备ID
        public static final int DEVICE_ID = 6;
    }
}
