/*
 * Describes one signed profile request: the constructor builds the form params once, getUri and
 * getCryptedParams hand them to the shared ClientAuthKey, and getCookie sends the Q and T tokens
 * that identify whose profile comes back.
 */
package com.qihoo360.accounts.core.auth.p;

import android.content.Context;

import com.qihoo360.accounts.core.http.IHttpPostHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fetches the profile of the user that Q/T belong to; the reply is a RegisterInfo. Every caller
 * passes fields=null, and the whole profile comes back.
 */
public class UserCenterUpdate implements IHttpPostHelper {
    private static final String TAG = "ACCOUNT.UserCenterUpdate";
    public static final String METHOD = "UserIntf.getUserInfo";

    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    private final ArrayList<NameValuePair> mParams;
    private final String mQ;
    private final String mT;

    public UserCenterUpdate(Context context, ClientAuthKey authKey, String q, String t, Set<String> fields,
            String avatorSize) {
        mContext = context;
        mAuthKey = authKey;
        mQ = q;
        mT = t;
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair("head_type", avatorSize));
        mAuthKey.buildCommonParams(mContext, METHOD, mParams);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        // Any failure building the URI is swallowed and null is returned;
        // SyncStringPostRequestWrapper then fails while opening the connection and reports
        // ERR_CODE_CLIENT_PROTOCOL.
        try {
            uri = mAuthKey.buildUri();
        } catch (Exception e) {
        }
        return uri;
    }

    @Override
    public String getCookie(Map<String, String> map) {
        // A null token is written as the text null, e.g. "Q=null; T=abc".
        return "Q=" + mQ + "; T=" + mT;
    }

    @Override
    public List<NameValuePair> getCryptedParams() {
        return mAuthKey.getCryptedParams(mParams);
    }
}
