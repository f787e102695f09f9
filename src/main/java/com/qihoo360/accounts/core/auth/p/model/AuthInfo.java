/*
 * Plain holder: only errno is set at construction, and errmsg and mAppList stay null until
 * assigned.
 */
package com.qihoo360.accounts.core.auth.p.model;

import java.util.List;

/** Reply to CommonAccount.checkMobileApp, filled by CSAuth. */
public class AuthInfo {
    public int errno;
    public String errmsg;
    public List<CsAuthResult> mAppList;

    public AuthInfo(int errno) {
        this.errno = errno;
    }
}
