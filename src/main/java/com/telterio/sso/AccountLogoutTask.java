/*
 * Sends a logout request off the UI thread and reports the outcome to a listener. doInBackground
 * puts q, t, qid and sid into a JSON object and hands it to TelterioHttpApi.doLogout, and
 * onPostExecute turns the returned Head into a success flag for LogoutListen. The first
 * constructor sets the four credential fields but no listener, so its outcome is never reported.
 * The second constructor sets a listener but leaves the credentials null.
 */
package com.telterio.sso;

import android.content.Context;
import android.os.AsyncTask;

import com.telterio.d3.data.Head;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.utils.ShowToastUtil;
import com.qihoo.jia.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLogoutTask extends AsyncTask<Void, Void, Head> {
    private String q;
    private String t;
    private String qid;
    private String sid;
    private Context context;
    /**
     * False until setIsShowError is called; while false, onPostExecute reports success whatever
     * the server returned, and no toast is shown.
     */
    private boolean isShowError;

    private LogoutListen listen;

    public void setIsShowError() {
        isShowError = true;
    }

    public AccountLogoutTask(Context context, String q, String t, String qid, String sid) {
        this.context = context;
        this.q = q;
        this.t = t;
        this.qid = qid;
        this.sid = sid;
    }

    public AccountLogoutTask(LogoutListen listen, Context context) {
        this.listen = listen;
        this.context = context;
        isShowError = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listen != null) {
            listen.onLogoutBefore();
        }
    }

    @Override
    protected Head doInBackground(Void... params) {
        // Stays null when building the JSON throws; onPostExecute treats that as a failure only in
        // show-error mode, and shows no toast for it.
        Head result = null;
        try {
            JSONObject paraJson = new JSONObject();
            paraJson.put("q", q);
            paraJson.put("t", t);
            paraJson.put("qid", qid);
            paraJson.put("sid", sid);
            result = new TelterioHttpApi(context).doLogout(paraJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Head result) {
        super.onPostExecute(result);
        if (listen != null) {
            boolean isSuccess = true;
            if (isShowError) {
                if (result == null) {
                    isSuccess = false;
                } else if (result.getErrorCode() == -4
                        || result.getStatusCode() == 404) {
                    ShowToastUtil.showToast(context, R.string.error_connect_to_server);
                    isSuccess = false;
                } else if (result.getErrorCode() != 0) {
                    ShowToastUtil.showToast(context, result.getErrorMsg());
                    isSuccess = false;
                }
            }

            listen.onLogoutAfter(isSuccess);
        }
    }

    public interface LogoutListen {
        void onLogoutBefore();

        void onLogoutAfter(boolean isSuccess);
    }

}
