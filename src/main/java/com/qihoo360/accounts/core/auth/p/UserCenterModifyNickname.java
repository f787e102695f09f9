/*
 * Builds a signed UserIntf.modifyNickName request whose only field is the new nickname. The q and
 * t values are not parameters; they are sent as a cookie.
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

public class UserCenterModifyNickname implements IHttpPostHelper {
    private static final String TAG = "ACCOUNT.UserCenterModifyNickname";
    public static final String METHOD = "UserIntf.modifyNickName";

    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    private final ArrayList<NameValuePair> mParams;
    private final String mQ;
    private final String mT;
    private final String mNickname;

    public UserCenterModifyNickname(Context context, ClientAuthKey authKey, String q, String t, String nickname) {
        mContext = context;
        mAuthKey = authKey;
        mQ = q;
        mT = t;
        mNickname = nickname;
        mParams = new ArrayList<NameValuePair>();
        // q and t are kept for getCookie and never enter the signed list.
        mParams.add(new BasicNameValuePair("nickname", mNickname));
        mAuthKey.buildCommonParams(mContext, METHOD, mParams);
    }

    @Override
    public URI getUri() {
        URI uri = null;
        try {
            // Returns null if building the URI throws.
            uri = mAuthKey.buildUri();
        } catch (Exception e) {
        }
        return uri;
    }

    @Override
    public String getCookie(Map<String, String> map) {
        // Ignores the map argument and formats the value as Q=<q>; T=<t>. For example, q "a" and t
        // "b" give "Q=a; T=b", and a null value appears as the text null.
        return "Q=" + mQ + "; T=" + mT;
    }

    @Override
    public List<NameValuePair> getCryptedParams() {
        return mAuthKey.getCryptedParams(mParams);
    }

}
