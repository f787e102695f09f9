/*
 * Reads an SMS-registration poll reply: the outer errno of the request, and inside data the
 * registration's own errno, message, mobile, qid and Q/T tokens.
 */
package com.qihoo360.accounts.core.auth.p.model;

import org.json.JSONObject;

/** Reply to CommonAccount.checkMobileSmsReg; data is null while the result is not ready. */
public class UpSmsRegResultInfo extends GeneralInfo {
    public Data data;

    public static class Data {
        public String isregsucc;
        public int errno;
        public String errmsg;
        public String mobile;
        public String qid;
        public String q;
        public String t;
    }

    @Override
    public boolean from(String json) {
        JSONObject o = parse(json);
        JSONObject d = o == null ? null : o.optJSONObject("data");
        if (d != null) {
            data = new Data();
            data.isregsucc = d.optString("isregsucc", null);
            // This inner errno is separate from the outer one and is -1 when data has no errno, so
            // a reply can carry outer 0 with inner -1.
            data.errno = d.optInt("errno", -1);
            data.errmsg = d.optString("errmsg", null);
            data.mobile = d.optString("mobile", null);
            data.qid = d.optString("qid", null);
            data.q = d.optString("q", null);
            data.t = d.optString("t", null);
        }
        return o != null;
    }
}
