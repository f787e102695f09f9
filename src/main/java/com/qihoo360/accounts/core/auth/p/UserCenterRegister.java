/*
 * Builds a signed CommonAccount.register request in two stages. The constructor stores the
 * context, keys and an optional captcha; then setEmail, setMobile or setUserName picks the account
 * type and fills the fields. Parameters are assembled, hashed and signed only when
 * getCryptedParams runs, so a setter must be called before it.
 */
package com.qihoo360.accounts.core.auth.p;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.core.http.IHttpPostHelper;
import com.qihoo360.accounts.utils.DeviceUtils;
import com.qihoo360.accounts.utils.MD5Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserCenterRegister implements IHttpPostHelper {

    public final static String METHOD = "CommonAccount.register";
    private final static String TAG = "ACCOUNT.UserCenterRegister";

    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    private final CaptchaInfo mCaptcha;
    
    /**
     * Not final, because getCryptedParams rebuilds it on every call.
     */
    private ArrayList<NameValuePair> mParams;
    private String mType;
    private String mAccount;
    private String mPassword;
    private String mUserName;
    private String mSmsCode;

    public UserCenterRegister(Context context, ClientAuthKey authKey, CaptchaInfo cinfo) {
        mContext = context;
        mAuthKey = authKey;
        mCaptcha = cinfo;
    }
    
    /**
     * Set Register By Email
     * 
     * @param email
     * @param password
     * @param username
     */
    public final void setEmail(String email, String password, String username) {
        mAccount = email;
        // Type code "1" marks email registration; setMobile uses "2" and setUserName "4".
        mType = "1";
        mPassword = password;
        mUserName = username;
    }

    /**
     * Set Register By MobileNumber
     * 
     * @param number
     * @param password
     * @param smscode
     * @param username
     */
    public final void setMobile(String number, String password, String smscode, String username) {
        mAccount = number;
        mType = "2";
        mPassword = password;
        mUserName = username;
        // Only this setter assigns mSmsCode, and nothing clears it, so a later setEmail or
        // setUserName call still sends the SMS code.
        mSmsCode = smscode;
    }

    /**
     * Set Register by UserName
     * 
     * @param username
     * @param password
     */
    public final void setUserName(String username, String password) {
        // The username becomes the account, and mUserName is not touched. No separate userName
        // field is sent unless an earlier setter filled it.
        mAccount = username;
        mType = "4";
        mPassword = password;
    }

    private final void initParams() {
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair("account", mAccount));
        mParams.add(new BasicNameValuePair("type", mType));
        // The password is sent as an MD5 digest, with pwdmethod 1 alongside.
        mParams.add(new BasicNameValuePair("password", MD5Util.getMD5code(mPassword)));
        mParams.add(new BasicNameValuePair("pwdmethod", "1"));
        mParams.add(new BasicNameValuePair("is_keep_alive", "1"));
        // userName and smscode are sent only when non-null and non-empty.
        if (!TextUtils.isEmpty(mUserName)) {
            mParams.add(new BasicNameValuePair("userName", mUserName));
        }
        if (!TextUtils.isEmpty(mSmsCode)) {
            mParams.add(new BasicNameValuePair("smscode", mSmsCode));
        }
        mParams.add(new BasicNameValuePair("mid", DeviceUtils.getDeviceId(mContext)));
        if(mCaptcha != null) {
          mParams.add(new BasicNameValuePair("sc", mCaptcha.sc));
          mParams.add(new BasicNameValuePair("uc", mCaptcha.uc));
        }
        // Signing comes last so that every field above is in the signature input.
        mAuthKey.buildCommonParams(mContext, METHOD, mParams);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        try {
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
        // Because each call starts from a new list, repeated calls do not duplicate fields, and
        // setter changes made since the last call are picked up.
        initParams();
        return mAuthKey.getCryptedParams(mParams);
    }

}
