/*
 * Runs a password login through the accounts SDK and reports each stage to a LoginUiHandler. A
 * successful Login triggers RefreshUser. A successful refresh goes to the inherited authorize, and
 * its onAuthSuccess or onAuthFailed callbacks end the chain at the UI handler. Every SDK object is
 * created on the context's main looper. mCaptcha keeps the last fetched captcha, whose sc is sent
 * with later logins. mCaptchaPending blocks a second captcha request while one is in flight.
 */
package com.telterio.sso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.qihoo.jia.R;
import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.auth.Captcha;
import com.qihoo360.accounts.core.auth.Login;
import com.qihoo360.accounts.core.auth.RefreshUser;
import com.qihoo360.accounts.core.auth.i.ICaptchaListener;
import com.qihoo360.accounts.core.auth.i.ILoginListener;
import com.qihoo360.accounts.core.auth.i.IRefreshListener;
import com.qihoo360.accounts.core.auth.model.CaptchaData;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;

public class LoginUtil extends AuthorizeUtil {

  private final ILoginListener mLoginListener;
  private final ICaptchaListener mCaptchaListener;
  private IRefreshListener mRefreshListener;
  /**
   * Once set, mCaptcha is never cleared. Every later login therefore sends its sc together with
   * the user's typed captcha text.
   */
  private CaptchaData mCaptcha = null;
  private boolean mCaptchaPending = false;
  private LoginUiHandler mUiHandler;
  private Context mContext;
  private ClientAuthKey mAuthKey;
  RefreshUser mRefreshUser;

  public LoginUtil(LoginUiHandler uiHandler, ClientAuthKey key) {
    // The listeners below read mUiHandler only when the SDK invokes them. Assigning it afterwards
    // in this constructor is enough.
    super(uiHandler.getApplicationContext());
    mLoginListener = new ILoginListener() {
      @Override public void onRegWrongCaptcha() {
        doCommandCaptcha();
        Toast.makeText(mUiHandler.getApplicationContext(), R.string.error_login_wrong_captcha,
            Toast.LENGTH_SHORT).show();
      }

      @Override public void onRegNeedCaptcha() {
        doCommandCaptcha();
      }

      @Override public void onLoginSuccess(UserTokenInfo userinfo) {
        // Login alone does not finish; its token values are refreshed first, and onRefreshSuccess
        // then starts authorization.
        mRefreshUser.refresh(userinfo.u, userinfo.q, userinfo.t, null, "m");
      }

      @Override public void onLoginError(int errorType, int errorCode, String errorMessage) {
        handleLoginError(errorType, errorCode, errorMessage);
      }
    };
    mCaptchaListener = new ICaptchaListener() {
      @Override public void onCaptchaSuccess(CaptchaData captcha) {
        mCaptchaPending = false;
        mCaptcha = captcha;
        byte[] bytes = mCaptcha.bytes;
        try {
          BitmapFactory.Options opt = new BitmapFactory.Options();
          opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
          opt.inSampleSize = 1;
          Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
          // Marks the decoded image as high density so it scales relative to the screen's density
          // when shown. A null or failed decode throws into the empty catch, and
          // handleCaptchaSuccess still runs, so the progress dialog is hidden.
          bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
          mUiHandler.showCaptchaView(bitmap);
        } catch (Throwable e) {
        }
        mUiHandler.handleCaptchaSuccess();
      }

      @Override public void onCaptchaError(int errorType) {
        // Both captcha callbacks clear the pending flag, so a new request can start after either
        // outcome.
        mCaptchaPending = false;
        Toast.makeText(mUiHandler.getApplicationContext(), R.string.error_get_captcha,
            Toast.LENGTH_LONG).show();
        mUiHandler.handleCaptchaError(errorType);
      }
    };
    mUiHandler = uiHandler;
    mContext = mUiHandler.getApplicationContext();
    mAuthKey = key;
    mRefreshListener = new IRefreshListener() {

      @Override public void onRefreshSuccess(UserTokenInfo userinfo) {
        authorize(userinfo);
      }

      @Override public void onRefreshError(int errorType, int errorCode, String errorMessage) {
        handleLoginError(errorType, errorCode, errorMessage);
      }

      @Override public void onInvalidQT(String errorMessage) {
        // An invalid Q/T report has no type or code, so -1 is passed for both.
        handleLoginError(-1, -1, errorMessage);
      }
    };
    mRefreshUser = new RefreshUser(mContext, key, mContext.getMainLooper(), mRefreshListener);
  }

  public void doCommandLogin(String username, String password) {
    // A new Login object is built for each attempt. Before any captcha has been fetched, both the
    // captcha code and the text are empty strings.
    Login login = new Login(mContext, mAuthKey, mContext.getMainLooper(), mLoginListener);
    final String text;
    if (mCaptcha == null) {
      text = "";
    } else {
      text = mUiHandler.getUserCaptcha();
    }
    login.login(username, password, mCaptcha == null ? "" : mCaptcha.sc, text);
  }

  public void doCommandCaptcha() {
    // The pending guard ignores repeat requests, including the ones from handleLoginError and
    // onRegWrongCaptcha, until the current fetch answers.
    if (!mCaptchaPending) {
      mUiHandler.onNeedCaptcha();
      mCaptchaPending = true;
      Captcha loginCaptcha = new Captcha(mContext, mAuthKey, mContext.getMainLooper(), mCaptchaListener);
      loginCaptcha.getCaptcha();
    }
  }

  private void handleLoginSuccess(UserTokenInfo userinfo, String sessionId) {
    mUiHandler.handleLoginSuccess(userinfo, sessionId);
  }

  private void handleLoginError(int errorType, int errorCode, String errorMessage) {
    // Unknown and network-unavailable errors map to the connection message, and timeouts map to
    // the timeout message. Any other code keeps the SDK's message unless it is null or empty, in
    // which case the connection message is used.
    if (errorCode == ErrorCode.ERR_CODE_UNKNOWN || errorCode == ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE) {
      errorMessage = mContext.getString(R.string.error_connect_to_server);
    } else if (errorCode == ErrorCode.ERR_CODE_CONNECT_TIMEOUT) {
      errorMessage = mContext.getString(R.string.error_connect_timeout);
    } else if (errorMessage == null || errorMessage.length() == 0) {
      errorMessage = mContext.getString(R.string.error_connect_to_server);
    }
    mUiHandler.handleLoginError(errorType, errorCode, errorMessage);
  }

  @Override void onAuthFailed(int errorCode, String errMsg) {
    // The auth failure code is passed as both the error type and the error code.
    handleLoginError(errorCode, errorCode, errMsg);
  }

  @Override void onAuthSuccess(UserTokenInfo userinfo, String sessionId) {
    handleLoginSuccess(userinfo, sessionId);
  }
}
