/*
 * Builds a signed CommonAccount.checkMobileSmsReg request from a caller-given randCode plus this
 * device's id as mid. It is sent through ClientAuthKey's shared sign-and-encrypt path.
 */
package com.qihoo360.accounts.core.auth.p;

import android.content.Context;

import com.qihoo360.accounts.core.http.IHttpPostHelper;
import com.qihoo360.accounts.utils.DeviceUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserCenterCheckSmsReg implements IHttpPostHelper {
    private static final String TAG = "ACCOUNT.UserCenterCheckSmsReg";
    public static final String METHOD = "CommonAccount.checkMobileSmsReg";

    private final ClientAuthKey mAuthKey;
    private final Context mContext;
    private final ArrayList<NameValuePair> mParams;
    private final String mRandCode;

    public UserCenterCheckSmsReg(Context context, ClientAuthKey authKey, String code) {
        mContext = context;
        mAuthKey = authKey;
        mRandCode = code;
        mParams = new ArrayList<NameValuePair>();
        // randCode is stored and sent as given; null or empty values are not rejected here.
        mParams.add(new BasicNameValuePair("randCode", mRandCode));
        // mid comes from DeviceUtils for the supplied context and is read once, at construction.
        mParams.add(new BasicNameValuePair("mid", DeviceUtils.getDeviceId(mContext)));
        mAuthKey.buildCommonParams(mContext, METHOD, mParams);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        try {
            // On any exception the URI stays null.
            uri = mAuthKey.buildUri();
        } catch (Exception e) {
        }
        return uri;
    }

    @Override
    public String getCookie(Map<String, String> map) {
        return null;
    }

    @Override
    public List<NameValuePair> getCryptedParams() {
        // Re-encrypts the fixed list each time it is called.
        return mAuthKey.getCryptedParams(mParams);
    }
}
