/*
 * Callbacks LoginUtil uses to read the typed captcha and report captcha and login progress.
 * getApplicationContext supplies the context its requests run with.
 */
package com.telterio.sso;

import android.content.Context;
import android.graphics.Bitmap;

import com.qihoo360.accounts.core.auth.model.UserTokenInfo;

public interface LoginUiHandler {

  String getUserCaptcha();

  void showCaptchaView(Bitmap bitmap);

  void handleCaptchaSuccess();

  void handleCaptchaError(int errorCode);

  void onNeedCaptcha();

  void handleLoginSuccess(UserTokenInfo userinfo, String sessionId);

  void handleLoginError(int errorType, int errorCode, String errorMessage);
	
  Context getApplicationContext();
}
