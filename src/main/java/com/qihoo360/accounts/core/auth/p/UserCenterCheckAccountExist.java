/*
 * Builds a signed CommonAccount.checkAccountExist request about one account string under an
 * integer type; it is sent as encrypted parameters with no cookie.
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

public class UserCenterCheckAccountExist implements IHttpPostHelper {
    private static final String TAG = "CommonAccount.checkAccountExist";
    private static final String METHOD = "CommonAccount.checkAccountExist";

    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    private final ArrayList<NameValuePair> mParams;

    public UserCenterCheckAccountExist(Context context, ClientAuthKey authKey,
            String account, int type) {
        mContext = context;
        mAuthKey = authKey;
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair("account", account));
        // The int type becomes its decimal string; for example, 2 becomes "2". Any value is
        // accepted without a range check.
        mParams.add(new BasicNameValuePair("type", "" + type));
        // Called last so the signature input includes account and type.
        mAuthKey.buildCommonParams(mContext, METHOD, mParams);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        try {
            // Exceptions are swallowed; a null URI means the endpoint could not be formed.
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
        // Wraps the signed list into the parad and from pair.
        return mAuthKey.getCryptedParams(mParams);
    }
}
