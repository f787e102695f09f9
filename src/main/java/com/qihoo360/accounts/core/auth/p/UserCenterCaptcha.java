/*
 * Builds a UserIntf.getCaptcha request that carries only the common signed fields and no
 * request-specific parameters.
 */
package com.qihoo360.accounts.core.auth.p;

import android.content.Context;

import com.qihoo360.accounts.core.http.IHttpPostHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class UserCenterCaptcha implements IHttpPostHelper {
    private static final String TAG = "ACCOUNT.UserCenterCaptcha";
    public static final String METHOD = "UserIntf.getCaptcha";

    private final ClientAuthKey mAuthKey;
    private final Context mContext;
    private final ArrayList<NameValuePair> mParams;

    public UserCenterCaptcha(Context context, ClientAuthKey authKey) {
        mContext = context;
        mAuthKey = authKey;
        mParams = new ArrayList<NameValuePair>();
        // The list starts empty, so the signature input is just method, version, from and format.
        mAuthKey.buildCommonParams(mContext, METHOD, mParams);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        try {
            // A failure to build the URI is swallowed, leaving null for the caller to handle.
            uri = mAuthKey.buildUri();
        } catch (Exception e) {
        }
        return uri;
    }

    @Override
    public String getCookie(Map<String, String> map) {
        // Sends no cookie.
        return null;
    }

    @Override
    public List<NameValuePair> getCryptedParams() {
        // Encrypted afresh on each call from the same list.
        return mAuthKey.getCryptedParams(mParams);
    }
}
