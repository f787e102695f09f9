/*
 * Holds the client's from identifier, signing key and encryption key, and turns a request's
 * parameter list into what is sent. A request adds its own fields first, then calls
 * buildCommonParams to append method, version, from, format and a signature. getCryptedParams then
 * form-encodes and encrypts the whole list into one parad field, sent beside a plain from.
 * buildUri supplies the endpoint, with or without that encrypted query.
 */
package com.qihoo360.accounts.core.auth.p;

import android.content.Context;
import android.os.Build;

import com.qihoo360.accounts.core.http.HttpHelperUtils;
import com.qihoo360.accounts.utils.DesUtil;
import com.qihoo360.accounts.utils.DeviceUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ClientAuthKey {
    private static final String TAG = "ACCOUNT.ClientAuthKey";
    public final String mFrom;
    public final String mSigKey;
    public final String mCryptKey;

    private static final String JSON = "json";
    private static final String PARAM_FROM = "from";
    private static final String PARAM_FORMAT = "format";
    private static final String PARAM_SIG = "sig";
    private static final String PARAM_VERSION = "v";
    private static final String PARAM_METHOD = "method";
    private static final String SERVER_PATH = "/api.php";

    private static String sServerHttpsScheme = "https";
    private static String sServerHttpScheme = "http";
    private static String sServerHost = "passport.example";

    /**
     * @param from Passport 服务端分配给客户端的标识符
     * @param sigKey Passport 服务端分配给客户端的签名 key
     * @param cryptKey Passport 服务端分配给客户端的身份认证加密key
     */
    public ClientAuthKey(String from, String sigKey, String cryptKey) {
        // Only a leading mpc_ triggers the rewrite, but replace swaps every mpc in the string; for
        // example, mpc_abc becomes mpl_abc. A null from throws NullPointerException here.
        if (from.startsWith("mpc_")) {
            mFrom = from.replace("mpc", "mpl");
        } else {
            mFrom = from;
        }
        mSigKey = sigKey;
        mCryptKey = cryptKey;
    }

    /**
     * 组装公用的参数，如：签名信息等
     * 
     * @param context
     */
    public final void buildCommonParams(Context context, String method, ArrayList<NameValuePair> params) {
        params.add(new BasicNameValuePair(PARAM_METHOD, method));
        params.add(new BasicNameValuePair(PARAM_VERSION, DeviceUtils.getAppVersion(context)));
        params.add(new BasicNameValuePair(PARAM_FROM, mFrom));
        params.add(new BasicNameValuePair(PARAM_FORMAT, JSON));
        // getSign receives the list before sig is added, so its input is the caller's fields plus
        // the four above. Anything appended after this call is not part of that input.
        params.add(new BasicNameValuePair(PARAM_SIG, HttpHelperUtils.getSign(params, mSigKey)));
    }

    public final List<NameValuePair> getCryptedParams(ArrayList<NameValuePair> params) {
        // The full list, signature included, becomes one UTF-8 form-encoded query string before
        // encryption.
        final String query = URLEncodedUtils.format(params, "UTF-8");
        final String cryptedQueryRaw = DesUtil.qucDesEncryptStr(query, mCryptKey);
        ArrayList<NameValuePair> cryptedParams = new ArrayList<NameValuePair>();
        cryptedParams.add(new BasicNameValuePair("parad", cryptedQueryRaw));
        // from is sent again in clear beside the encrypted value.
        cryptedParams.add(new BasicNameValuePair(PARAM_FROM, mFrom));
        return cryptedParams;
    }

    public final URI buildUri() throws URISyntaxException {
        final String scheme;
        // API level 8 (FROYO) and above use https; older devices fall back to http.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            scheme = sServerHttpsScheme;
        } else {
            scheme = sServerHttpScheme;
        }
        // Port -1 leaves the port out, and no query or fragment is set, so this URI carries no
        // parameters.
        return URIUtils.createURI(scheme, sServerHost, -1, SERVER_PATH, null, null);
    }

    public final URI buildUri(ArrayList<NameValuePair> params) throws URISyntaxException {
        // Same endpoint as buildUri(), but with the parad and from pair form-encoded as the query
        // string.
        final String cryptedQuery = URLEncodedUtils.format(getCryptedParams(params), "UTF-8");
        final String scheme;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            scheme = sServerHttpsScheme;
        } else {
            scheme = sServerHttpScheme;
        }
        return URIUtils.createURI(scheme, sServerHost, -1, SERVER_PATH, cryptedQuery, null);
    }
}
