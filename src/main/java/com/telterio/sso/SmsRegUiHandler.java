/*
 * Callbacks through which SmsRegUtil reports each registration outcome to the screen;
 * getApplicationContext supplies the context SmsRegUtil uses for its requests.
 */
package com.telterio.sso;

import android.content.Context;

import com.qihoo360.accounts.core.auth.model.UserTokenInfo;

public interface SmsRegUiHandler {
    void handleRegSuccess(UserTokenInfo info, String sessionId);

    void handleGetCaptchaError(int errorType, int errorCode, String errorMessage);
    
    void handleCommitError(int errorType, int errorCode, String errorMessage);

    void handleAuthError(int errorCode, String errorMessage);

    void handleSMSRequestSuccess(); 

    Context getApplicationContext();
}
