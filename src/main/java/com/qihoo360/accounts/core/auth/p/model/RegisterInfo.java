/*
 * Reads a register or profile reply: errno and errmsg through GeneralInfo.parse, then the nested
 * data object with the account names, avatar, security email, security mobile and Q/T tokens.
 */
package com.qihoo360.accounts.core.auth.p.model;

import org.json.JSONObject;

/** Reply to CommonAccount.register and to the profile refresh; data is null when absent. */
public class RegisterInfo extends GeneralInfo {
    public Data data;

    public static class Data {
        public String qid;
        public String username;
        public String loginemail;
        public String nickname;
        public String headPic;
        public int headFlag;
        public String secemail;
        public SecMobile secmobile;
        public String q;
        public String t;
    }

    public static class SecMobile {
        public String zone;
        public String number;
    }

    @Override
    public boolean from(String json) {
        JSONObject o = parse(json);
        JSONObject d = o == null ? null : o.optJSONObject("data");
        // data is created only when the reply has a data object; otherwise it keeps its previous
        // value.
        if (d != null) {
            data = new Data();
            data.qid = d.optString("qid", null);
            data.username = d.optString("username", null);
            data.loginemail = d.optString("loginemail", null);
            data.nickname = d.optString("nickname", null);
            data.headPic = d.optString("headPic", null);
            // A missing or non-numeric headFlag reads as 0, unlike the string keys, which read as
            // null.
            data.headFlag = d.optInt("headFlag");
            data.secemail = d.optString("secemail", null);
            data.q = d.optString("q", null);
            data.t = d.optString("t", null);
            JSONObject m = d.optJSONObject("secmobile");
            // secmobile stays null unless data holds a secmobile object, so check it before
            // reading zone or number.
            if (m != null) {
                data.secmobile = new SecMobile();
                data.secmobile.zone = m.optString("zone", null);
                data.secmobile.number = m.optString("number", null);
            }
        }
        return o != null;
    }
}
