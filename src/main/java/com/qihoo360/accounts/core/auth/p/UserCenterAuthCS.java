/*
 * Prepares a signed CommonAccount.checkMobileApp call for an IHttpPostHelper caller; its only own
 * field is authPkgs, which holds the given JSON string.
 */
package com.qihoo360.accounts.core.auth.p;

import android.content.Context;

import com.qihoo360.accounts.core.http.IHttpPostHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserCenterAuthCS implements IHttpPostHelper {
    private static final String TAG = "ACCOUNT.UserCenterAuthCS";
    public static final String METHOD = "CommonAccount.checkMobileApp";

    private final String mJsonString;
    private final ClientAuthKey mAuthKey;
    private final Context mContext;
    private final ArrayList<NameValuePair> mParams;

    public UserCenterAuthCS(Context context, ClientAuthKey authKey, String jsonString) {
        mContext = context;
        mAuthKey = authKey;
        mJsonString = jsonString;

        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair("authPkgs", mJsonString));
        // Signing happens once here, after authPkgs is in the list, so the fields are fixed for
        // the object's lifetime.
        mAuthKey.buildCommonParams(mContext, METHOD, mParams);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        try {
            // Returns the bare endpoint; any exception from building the URI is swallowed, and
            // getUri then yields null.
            uri = mAuthKey.buildUri();
        } catch (Exception e) {
        }
        return uri;
    }

    @Override
    public String getCookie(Map<String, String> map) {
        // No cookie is supplied for this call.
        return null;
    }

    @Override
    public List<NameValuePair> getCryptedParams() {
        // Re-encrypts the same list on every call.
        return mAuthKey.getCryptedParams(mParams);
    }
}
