/*
 * Builds a signed CommonAccount.sendSmsCode request from an account number, a condition flag and
 * the device id, and rejects unknown conditions at construction.
 */
package com.qihoo360.accounts.core.auth.p;

import android.content.Context;

import com.qihoo360.accounts.core.http.IHttpPostHelper;
import com.qihoo360.accounts.utils.DeviceUtils;

import java.net.URI;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserCenterDownSms implements IHttpPostHelper {

    private static final String TAG = "ACCOUNT.UserCenterCaptcha";
    public static final String METHOD = "CommonAccount.sendSmsCode";

    private final ClientAuthKey mAuthKey;
    private final Context mContext;
    private final ArrayList<NameValuePair> mParams;
    private final String mNumber;
    private final String mCond;

    public UserCenterDownSms(Context context, ClientAuthKey authKey, String number, int cond) {
        mContext = context;
        mAuthKey = authKey;
        mNumber = number;

        // Only 1 and 2 are accepted, mapped to the strings "1" and "2". For example, cond 3 throws
        // InvalidParameterException before any field is built.
        if (cond == 1) {
            mCond = "1";
        } else if (cond == 2) {
            mCond = "2";
        } else {
            throw new InvalidParameterException("invalid parameter cond");
        }

        mParams = new ArrayList<NameValuePair>();

        // Field order is account, condition, mid, then the common fields appended by
        // buildCommonParams.
        mParams.add(new BasicNameValuePair("account", mNumber));
        mParams.add(new BasicNameValuePair("condition", mCond));
        // The device id is read once here, so the request keeps the value from construction time.
        mParams.add(new BasicNameValuePair("mid", DeviceUtils.getDeviceId(mContext)));

        mAuthKey.buildCommonParams(mContext, METHOD, mParams);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        try {
            // Failures are swallowed and reported as a null URI.
            uri = mAuthKey.buildUri();
        } catch (Exception e) {
        }
        return uri;
    }

    @Override
    public String getCookie(Map<String, String> map) {
        // No cookie is sent.
        return null;
    }

    @Override
    public List<NameValuePair> getCryptedParams() {
        return mAuthKey.getCryptedParams(mParams);
    }
}
