/*
 * Parses the errno and errmsg that every passport reply carries; subclasses call parse and then
 * read their own keys from the returned object.
 */
package com.qihoo360.accounts.core.auth.p.model;

import org.json.JSONException;
import org.json.JSONObject;

/** A passport reply: errno (0 is success; -1 until a reply parses) and errmsg. */
public class GeneralInfo {
    public int errno = -1;
    public String errmsg;

    public boolean from(String json) {
        return parse(json) != null;
    }

    /** Reads errno and errmsg; returns the object, or null when the text is no JSON object. */
    JSONObject parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            // A missing or non-numeric errno also gives -1, and text that fails to parse leaves
            // both fields unchanged.
            errno = o.optInt("errno", -1);
            errmsg = o.optString("errmsg", null);
            return o;
        } catch (JSONException e) {
            return null;
        }
    }
}
