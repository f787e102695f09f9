/*
 * Reads a login reply: the common errno and errmsg, plus the user's ids and Q/T tokens from the
 * nested user object.
 */
package com.qihoo360.accounts.core.auth.p.model;

import org.json.JSONObject;

/** Reply to UserIntf.login; user is null when absent. */
public class LoginInfo extends GeneralInfo {
    public User user;

    public static class User {
        public String qid;
        public String username;
        public String loginemail;
        public String q;
        public String t;
    }

    @Override
    public boolean from(String json) {
        JSONObject o = parse(json);
        JSONObject u = o == null ? null : o.optJSONObject("user");
        if (u != null) {
            user = new User();
            user.qid = u.optString("qid", null);
            user.username = u.optString("username", null);
            user.loginemail = u.optString("loginemail", null);
            user.q = u.optString("q", null);
            user.t = u.optString("t", null);
        }
        // True for any JSON object, even an error reply with no user, so callers must check errno
        // and user themselves.
        return o != null;
    }
}
