/*
 * Sends a client/server authorization request for a given string and reports the parsed outcome to
 * an IAuthListener. authServer builds a UserCenterAuthCS helper and runs it through
 * RequestCSWrapper. That wrapper's dataArrival and exceptionCaught overrides each turn the reply
 * or a network failure into one listener callback. dataArrival parses the JSON reply into an
 * AuthInfo, and the data object into a list of CsAuthResult.
 */
package com.qihoo360.accounts.core.auth;

import android.content.Context;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;
import com.qihoo360.accounts.core.auth.p.UserCenterAuthCS;
import com.qihoo360.accounts.core.auth.p.model.AuthInfo;
import com.qihoo360.accounts.core.auth.p.model.CsAuthResult;
import com.qihoo360.accounts.core.http.IHttpPostHelper;
import com.qihoo360.accounts.core.http.p.AsyncStringPostRequestWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CSAuth {
    protected static final boolean DEBUG = false;
    private static final String TAG = "ACCOUNT.CSAuth";

    public interface IAuthListener {
        void onAuthSuccess(List<CsAuthResult> csAuthResults);
        void onAuthFailed(int errorType, int errorCode, String errMsg);
    }

    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    private final IAuthListener mListener;
    public CSAuth(Context context, ClientAuthKey authKey, IAuthListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mListener = listener;
    }

    public void authServer(String csStr) {
        UserCenterAuthCS httpHelper = new UserCenterAuthCS(mContext, mAuthKey, csStr);

        RequestCSWrapper authCS = new RequestCSWrapper(mContext, httpHelper);
        authCS.execute();
    }

    private class RequestCSWrapper extends AsyncStringPostRequestWrapper {
        public RequestCSWrapper(Context c, IHttpPostHelper httpPostHelper) {
            super(c, httpPostHelper);
        }

        @Override
        protected void dataArrival(String result) {
            // A null reply is treated like unparsable JSON: category ERR_TYPE_APP_ERROR, code
            // ERR_CODE_BAD_JSON_DATA, no message.
            if (result == null) {
                if (mListener != null) {
                    mListener.onAuthFailed(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_BAD_JSON_DATA, null);
                }
            } else {
                AuthInfo ri = parserData(result);
                // -1 is the value parserData starts with, so it means no usable errno was read and
                // is reported as bad JSON. Any other nonzero errno, e.g. 1020, goes out as
                // ERR_TYPE_USER_CENTER with code 1020 and the server's errmsg.
                if (ri.errno != 0) {
                    if (mListener != null) {
                        if (ri.errno == -1) {
                            mListener.onAuthFailed(ErrorCode.ERR_TYPE_APP_ERROR, ErrorCode.ERR_CODE_BAD_JSON_DATA, null);
                        } else {
                            mListener.onAuthFailed(ErrorCode.ERR_TYPE_USER_CENTER, ri.errno, ri.errmsg);
                        }
                    }
                } else {
                    // Success passes mAppList as parserData left it; when the reply had no data
                    // field it keeps AuthInfo's own default.
                    if (mListener != null) {
                        mListener.onAuthSuccess(ri.mAppList);
                    }
                }
            }
        }

        @Override
        public void exceptionCaught(int errorCode) {
            // Every listener call is guarded because the listener may be null; network failures
            // carry the wrapper's own code under ERR_TYPE_NETWORK.
            if (mListener != null) {
                mListener.onAuthFailed(ErrorCode.ERR_TYPE_NETWORK, errorCode, null);
            }
        }

        private AuthInfo parserData(String jsonData) {
            // Starting at -1 marks the reply as bad until a valid errno is read; a JSONException
            // ends parsing but keeps the fields read before it.
            AuthInfo ri = new AuthInfo(-1);
            try {
                JSONObject jObject = new JSONObject(jsonData);
                if (jObject.has("errno")) {
                    Object objErrno = jObject.get("errno");
                    if (objErrno instanceof String) {
                        try {
                            // Integer.decode also accepts hex and octal forms, e.g. "0x10" gives
                            // 16; text that is not a number leaves errno at -1.
                            ri.errno = Integer.decode((String)objErrno);
                        } catch (NumberFormatException nfe) {
                        }
                    } else if (objErrno instanceof Integer) {
                        // Only Integer values are taken, so an errno that the JSON parser returns
                        // as Long or Double keeps -1.
                        ri.errno = (Integer)objErrno;
                    }
                }
                if (jObject.has("errmsg")) {
                    ri.errmsg = jObject.getString("errmsg");
                }
                if (jObject.has("data")) {
                    JSONObject jsonObj = jObject.getJSONObject("data");
                    ri.mAppList = parserJsonData(jsonObj);
                }
            } catch (JSONException ex) {
            }
            return ri;
        }

        private List<CsAuthResult> parserJsonData(JSONObject jo) {
            List<CsAuthResult> list = null;
            if (jo != null){
                Object key;
                CsAuthResult reg;
                JSONObject jo2;
                Iterator<?> iter;
                list = new ArrayList<CsAuthResult>();
                iter = jo.keys();
                if(iter != null){
                    // Each key of data maps to at most one entry, and values that are not JSON
                    // objects are skipped, so {"a":{...},"b":5} yields a one-element list.
                    while(iter.hasNext()){
                        key = iter.next();
                        jo2 = jo.optJSONObject(key.toString());
                        if(jo2 != null){
                            reg = new CsAuthResult();
                            reg.from(jo2);
                            list.add(reg);
                        }
                    }
                }
            }

            return list;
        }

    }
}
