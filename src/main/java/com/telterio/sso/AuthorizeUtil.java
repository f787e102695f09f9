/*
 * Turns a token from the account SDK into an app session. authorize starts AuthorizeTask, whose
 * background step posts qid, q, t, the client-from constant and device info to
 * TelterioHttpApi.doLogin. Its UI-thread step then calls onAuthSuccess with the returned session
 * id, or onAuthFailed with an error code and a message. Subclasses supply both callbacks, and
 * mContext must be able to reach the telephony service and the string resources.
 */
package com.telterio.sso;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.telterio.d3.Const;
import com.telterio.d3.data.Head;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthorizeUtil {
    protected Context mContext;

    public AuthorizeUtil(Context context) {
        mContext = context;
    }

    protected void authorize(UserTokenInfo userTokenInfo) {
        new AuthorizeTask(userTokenInfo).execute();

    }

    abstract void onAuthSuccess(UserTokenInfo userToken, String sessionId);

    abstract void onAuthFailed(int errorCode, String msg);

    class AuthorizeTask extends AsyncTask<Void, Void, Integer> {
        UserTokenInfo userToken;
        String sessionId;
        /**
         * Written in doInBackground and read in onPostExecute, so the session id and the server
         * message reach the UI thread; it stays null when the request returns no Head.
         */
        Head head;

        public AuthorizeTask(UserTokenInfo userToken) {
            this.userToken = userToken;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String qid = userToken.qid;
            String q = userToken.q;
            String t = userToken.t;
            JSONObject json = new JSONObject();

            try {
                json.put("qid", qid);
                json.put("q", q);
                json.put("t", t);
                json.put("from", Const.CLIENT_FROM);
                json.put("clientInfo", getClientInfo());
            } catch (JSONException e) {
                // A failure here still sends the request, carrying only the fields put before the
                // exception.
                e.printStackTrace();
            }

            TelterioHttpApi api = new TelterioHttpApi(mContext);
            head = api.doLogin(json);
            if (head != null) {
                return head.getErrorCode();

            } else {
                // A missing Head becomes 452, which falls through to the generic branch below with
                // head still null.
                return 452;
            }
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            // Only code 0 counts as success. Codes -8 and -9 get fixed messages; any other code
            // uses the server's message if it is non-empty, and otherwise a WAP or
            // connect-to-server message chosen by network type.
            if (errorCode == 0) {
                onAuthSuccess(userToken, head.getSessionId());

            } else if (errorCode == -8) {
                onAuthFailed(errorCode, mContext.getString(R.string.error_dialog_SSL_hands));

            } else if (errorCode == -9) {
                onAuthFailed(errorCode, mContext.getString(R.string.error_toast_net_wap));

            } else {
                if (head != null && head.getErrorMsg() != null && !head.getErrorMsg().equals("")) {
                    onAuthFailed(errorCode, head.getErrorMsg());

                } else {
                    if (Utils.isWapNetwork(mContext)) {
                        onAuthFailed(errorCode,
                                mContext.getString(R.string.error_toast_net_wap));
                    } else {
                        onAuthFailed(errorCode, mContext
                                .getString(R.string.error_connect_to_server));
                    }
                }
            }

        }
    }

    private JSONObject getClientInfo() throws JSONException {
        JSONObject clientInfo = new JSONObject();
        clientInfo.put("model", android.os.Build.MODEL);
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        clientInfo.put("imei", tm.getDeviceId());
        clientInfo.put("brand", Build.BRAND);

        return clientInfo;
    }
}
