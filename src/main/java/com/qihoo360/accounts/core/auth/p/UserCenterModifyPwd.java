/*
 * Builds a signed CommonAccount.modifyAccountPwd request for an account, with the old and new
 * passwords as MD5 digests; it is sent encrypted and with no cookie.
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

public class UserCenterModifyPwd implements IHttpPostHelper {
    private static final String TAG = "ACCOUNT.UserCenterModifyPwd";
    public static final String METHOD = "CommonAccount.modifyAccountPwd";

    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    private final ArrayList<NameValuePair> mParams;
    private final String mAccount;
    private final String mOldMD5;
    private final String mNewMD5;

    public UserCenterModifyPwd(Context context, ClientAuthKey authKey, String account, String oldpwd,
            String newpwd) {
        mContext = context;
        mAuthKey = authKey;
        mAccount = account;
        // Both passwords are hashed at construction, so only digests are stored in fields and
        // sent.
        mOldMD5 = MD5Util.getMD5code(oldpwd);
        mNewMD5 = MD5Util.getMD5code(newpwd);
        mParams = new ArrayList<NameValuePair>();
        // Field order is account, oldpwd, newpwd, followed by the common fields and the signature.
        mParams.add(new BasicNameValuePair("account", mAccount));
        mParams.add(new BasicNameValuePair("oldpwd", mOldMD5));
        mParams.add(new BasicNameValuePair("newpwd", mNewMD5));
        // Signing here, after the three fields, makes them part of the signature input.
        mAuthKey.buildCommonParams(mContext, METHOD, mParams);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        try {
            // Any exception yields a null URI.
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
        // Each call re-encrypts the same signed list.
        return mAuthKey.getCryptedParams(mParams);
    }

}
