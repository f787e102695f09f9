/*
 * Keeps one entry as its raw JSON object; from stores even a null and returns false only then.
 */
package com.qihoo360.accounts.core.auth.p.model;

import org.json.JSONObject;

/** One app's entry in a CommonAccount.checkMobileApp reply. */
public class CsAuthResult {
    public JSONObject data;

    public boolean from(JSONObject json) {
        data = json;
        return json != null;
    }
}
