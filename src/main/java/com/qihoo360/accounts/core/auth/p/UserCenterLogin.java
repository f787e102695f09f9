/*
 * Builds a signed UserIntf.login request from the username, the MD5 digest of the password and a
 * keep-alive flag. An ignore-captcha flag and a captcha pair are optional. All fields are fixed in
 * the constructor and encrypted on demand.
 */
package com.qihoo360.accounts.core.auth.p;

import android.content.Context;

import com.qihoo360.accounts.core.http.IHttpPostHelper;
import com.qihoo360.accounts.utils.MD5Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserCenterLogin implements IHttpPostHelper {
    private static final String TAG = "ACCOUNT.UserCenterLogin";
    public static final String METHOD = "UserIntf.login";

    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    private final ArrayList<NameValuePair> mParams;
    private final CaptchaInfo mCaptcha;
    private final String mUser;
    private final String mPasswd;

    public UserCenterLogin(Context context, ClientAuthKey authKey, CaptchaInfo cinfo,
            String user, String passwd, boolean ignoreCaptcha) {
        mContext = context;
        mAuthKey = authKey;
        mCaptcha = cinfo;

        mUser = user;
        mPasswd = passwd;

        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair("username", mUser));
        // Only the digest from MD5Util goes into the list; the plain password remains in mPasswd.
        mParams.add(new BasicNameValuePair("password", MD5Util.getMD5code(mPasswd)));
        mParams.add(new BasicNameValuePair("is_keep_alive", "1"));
        // ignore_captcha is added only when requested; false leaves the field out rather than
        // sending 0.
        if (ignoreCaptcha) {
            mParams.add(new BasicNameValuePair("ignore_captcha", "1"));
        }
        // A null CaptchaInfo omits sc and uc; a non-null one always has both values non-empty, as
        // its constructor enforces.
        if (mCaptcha != null) {
            mParams.add(new BasicNameValuePair("sc", mCaptcha.sc));
            mParams.add(new BasicNameValuePair("uc", mCaptcha.uc));
        }

        // Must stay last so the signature input includes every login field added above.
        mAuthKey.buildCommonParams(mContext, METHOD, mParams);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        try {
            // A swallowed exception leaves null.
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
        return mAuthKey.getCryptedParams(mParams);
    }
}
