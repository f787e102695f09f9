/*
 * Refresh callbacks: new token info, a typed error, or onInvalidQT carrying the affected qid.
 */
package com.qihoo360.accounts.core.auth.i;

import com.qihoo360.accounts.core.auth.model.UserTokenInfo;

public interface IRefreshListener {
    public void onRefreshSuccess(UserTokenInfo info);

    public void onRefreshError(int type, int errorCode, String errorMsg);

    public void onInvalidQT(String qid);
}
