/*
 * Builds the sign-in screen inside LoginRegActivity in one of two modes. If AccUtil holds a stored
 * user token, verify mode locks the user name to the stored account and only checks the password;
 * otherwise login mode accepts any account. The login button validates the input, shows a progress
 * dialog, then either passes the credentials to LoginUtil or sends an MD5 of the password through
 * VerifyAccount. LoginUtil reports captchas, errors and success back through the LoginUiHandler
 * methods, and VerifyAccount reports through onResult. Successful logins store the user name as a
 * key in the "Users" preferences, and those keys feed the name field's autocomplete list.
 */
package com.telterio.sso;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.telterio.d3.Const;
import com.qihoo360.accounts.core.auth.p.model.GeneralInfo;
import com.qihoo360.accounts.utils.MD5Util;

public class LoginFragment extends Fragment implements LoginUiHandler, VerifyAccount.VerifyAccountListen {

  private final static String TAG = "SSO login";
  View mForgetPasswordBtn;
  LoginUtil mLoginUtil;
  AutoCompleteTextView mUserNameInput;
  View mUserNameDeleteBtn;
  EditText mPasswordInput;
  View mShowPasswordBtn;
  ImageView mCaptchaImage;
  EditText mCaptchaInput;
  View mCaptchaView;
  Button mLoginBtn;
  Button mRegisterBtn;
  private LoginRegActivity mActivity;
  private InputMethodManager imm;
  private SharedPreferences spUsers;
  /**
   * These mode values belong to this fragment only and are separate from LoginRegActivity's
   * MODE_LOGIN and MODE_REGISTER. mMode is chosen in onCreateView and set back to LOGIN_MODE by
   * the relogin link.
   */
  private final int LOGIN_MODE = 1;
  private final int VERIFY_MODE = 2;
  private int mMode = LOGIN_MODE;
  private AccUtil mAccUtil;
  private VerifyAccount mVerifyAccount;
  private Handler mHandler = new Handler();
  /**
   * Scrolls the scroller down by its own height, which reaches the bottom of the content. It is
   * posted 300 ms after a touch on the password or captcha field.
   */
  private Runnable mAdjustViewTask = new Runnable() {
    @Override public void run() {
      mInputScrollView.scrollTo(0, mInputScrollView.getHeight());
    }
  };
  ScrollView mInputScrollView;
  String mCurrentAccName;
  /**
   * The autocomplete adapter is built only once, on the first text change, so it lists the names
   * stored in spUsers at that moment. Because it reads spUsers, spUsers must be set before any
   * setText call on the name field.
   */
  TextWatcher mUserNameWatcher = new TextWatcher() {
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      setUserNameDeleteBtnVisible(s.length() > 0);
      if (mUserNameInput.getAdapter() == null) {
        String[] userNames = spUsers.getAll().keySet().toArray(new String[0]);
        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(mActivity, R.layout.item_login_dropdown, userNames);
        mUserNameInput.setAdapter(adapter);
      }
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override public void afterTextChanged(Editable s) {

    }
  };
  TextWatcher mPasswordWatcher = new TextWatcher() {
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void afterTextChanged(Editable s) {
    }
  };

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // This cast ties the fragment to LoginRegActivity; any other host throws ClassCastException
    // here. onCreateView depends on mActivity already being set.
    mActivity = (LoginRegActivity) activity;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_login, null);

    mInputScrollView = (ScrollView) root.findViewById(R.id.scroller);
    mAccUtil = AccUtil.getInstance(mActivity);
    // A stored token selects VERIFY_MODE; a null token selects LOGIN_MODE.
    mMode = mAccUtil.getUserToken() == null ? LOGIN_MODE : VERIFY_MODE;
    spUsers = mActivity.getSharedPreferences("Users", Activity.MODE_PRIVATE);

    imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    // The LoginUtil constructor calls this fragment's getApplicationContext, which reads
    // mActivity. That is why this line needs onAttach to have run first.
    mLoginUtil = new LoginUtil(this, mActivity.mAuthKey);
    mUserNameInput = (AutoCompleteTextView) root.findViewById(R.id.username_input);
    // The field stays disabled until initLoginMode enables it; verify mode leaves it disabled.
    mUserNameInput.setEnabled(false);
    mUserNameInput.setThreshold(1);
    mUserNameInput.addTextChangedListener(mUserNameWatcher);
    mPasswordInput = (EditText) root.findViewById(R.id.password_input);
    mPasswordInput.addTextChangedListener(mPasswordWatcher);
    mPasswordInput.setOnTouchListener(new View.OnTouchListener() {

      @Override public boolean onTouch(View v, MotionEvent event) {

        // mCaptchaView is assigned further down, but this listener reads it only when a touch
        // happens, after onCreateView has returned.
        if (mCaptchaView.getVisibility() != View.VISIBLE) {
          mHandler.postDelayed(mAdjustViewTask, 300);
        }
        return false;
      }
    });

    mLoginBtn = (Button) root.findViewById(R.id.login_btn);
    mLoginBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mCurrentAccName = mUserNameInput.getText().toString();
        String accPassword = mPasswordInput.getText().toString();
        if (!AddAccountsUtils.isLoginAccountValid(mActivity, mCurrentAccName)) {
          return;
        }
        if (!AddAccountsUtils.isLoginPasswordValid(mActivity, accPassword)) {
          return;
        }
        // A captcha is required only once a captcha has been shown; before that, an empty captcha
        // field is ignored.
        if (mCaptchaView.getVisibility() == View.VISIBLE) {
          if (getUserCaptcha().equals("")) {
            ShowToastUtil.showCenterToast(mActivity, R.string.qihoo_accounts_image_captcha_null,
                Toast.LENGTH_SHORT);
            return;
          }
        }
        // handleLoginError (or onResult in verify mode) hides this dialog. On success the main
        // activity is started instead.
        mActivity.showProgressDialog(mActivity.getString(R.string.login_waiting));
        if (mMode == VERIFY_MODE) {
          verifyAccount(accPassword);
        } else {
          mLoginUtil.doCommandLogin(mCurrentAccName, accPassword);
        }
      }
    });

    mCaptchaView = root.findViewById(R.id.captcha_view);
    mCaptchaInput = (EditText) root.findViewById(R.id.captcha_input);
    mCaptchaInput.setOnTouchListener(new View.OnTouchListener() {

      @Override public boolean onTouch(View v, MotionEvent event) {
        mHandler.postDelayed(mAdjustViewTask, 300);
        return false;
      }
    });
    mCaptchaImage = (ImageView) root.findViewById(R.id.captcha_img);
    mCaptchaImage.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        mLoginUtil.doCommandCaptcha();
      }
    });
    mForgetPasswordBtn = root.findViewById(R.id.forget_password_btn);
    mForgetPasswordBtn.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        Utils.startBrowser(mActivity, "http://accounts.example/findpwdwap");
      }
    });

    // initDeleteBtns must run before either init method, because setText fires mUserNameWatcher,
    // which uses mUserNameDeleteBtn, and initVerifyMode hides that button.
    initDeleteBtns(root);
    if (mMode == LOGIN_MODE) {
      initLoginMode(root);
    } else if (mMode == VERIFY_MODE) {
      initVerifyMode(root);
    }
    return root;
  }

  private void initLoginMode(View root) {
    mUserNameInput.setText("");
    // A threshold of 1 shows saved names after one typed character. Verify mode raises it to 100,
    // so typing never reaches it.
    mUserNameInput.setThreshold(1);
    mUserNameInput.setEnabled(true);
    mPasswordInput.setText("");
    mActivity.hideSwitchBtn(false);
    TextView tv_relogin = (TextView) root.findViewById(R.id.relogin);
    tv_relogin.setVisibility(View.GONE);
  }

  private void initVerifyMode(final View root) {
    mUserNameInput.setThreshold(100);
    mUserNameInput.setEnabled(false);
    mUserNameInput.setText(mAccUtil.getAccount());
    // The setText just above made the watcher show the delete button. Hiding it afterwards keeps
    // the locked account name from being cleared.
    mUserNameDeleteBtn.setVisibility(View.GONE);
    mActivity.hideSwitchBtn(true);
    TextView tv_relogin = (TextView) root.findViewById(R.id.relogin);
    tv_relogin.setVisibility(View.VISIBLE);
    tv_relogin.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        // Relogin ends the stored session with AccountLogoutTask using the stored Q, T, QID and
        // session id. It then drops the token and turns the same view into login mode in place,
        // which also hides this link again.
        new AccountLogoutTask(mActivity, mAccUtil.getQ(), mAccUtil.getT(), mAccUtil.getQID(),
            mAccUtil.getSessionId()).execute();
        mMode = LOGIN_MODE;
        mAccUtil.removeUserToken();
        initLoginMode(root);
      }
    });
  }

  private void verifyAccount(String password) {
    // Only the MD5 of the typed password is sent, together with the stored Q and T values; the
    // result comes back through onResult.
    mVerifyAccount = new VerifyAccount(mActivity,
        Const.PASSPORT_KEY, MD5Util.getMD5code(password),
        mAccUtil.getQ(), mAccUtil.getT(), this);
    mVerifyAccount.verifyAccount();
  }

  public void onBack(View v) {
    mActivity.onBackPressed();
  }

  @Override public String getUserCaptcha() {
    return mCaptchaInput.getText().toString();
  }

  @Override public void showCaptchaView(Bitmap bitmap) {
    Log.d(TAG, "showCaptchaView");

    mCaptchaView.setVisibility(View.VISIBLE);
    mCaptchaImage.setImageBitmap(bitmap);
  }

  @Override public void handleLoginSuccess(UserTokenInfo userinfo, String sessionId) {
    // The trimmed name is the preference key and the current time in milliseconds is its value. A
    // blank name is not stored.
    if (!mUserNameInput.getText().toString().trim().equals("")) {
      spUsers.edit()
          .putString(mUserNameInput.getText().toString().trim(),
              System.currentTimeMillis() + "").commit();
    }
    mActivity.startMainActivity(userinfo, sessionId);
  }

  @Override public void handleLoginError(int errorType, int errorCode, String errorMessage) {
    mActivity.hideProgressDialog();
    // An error code of 0 replaces whatever message arrived with the generic connection error text.
    if (errorCode == 0) {
      errorMessage = getString(R.string.error_connect_to_server);
    }
    // If a captcha is already on screen, a fresh one is requested. The old captcha's code was used
    // by the failed attempt.
    if (mCaptchaView.getVisibility() == View.VISIBLE) {
      mLoginUtil.doCommandCaptcha();
    }
    CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mActivity);
    builder.setIsError(true);
    builder.setTitle(R.string.error_login_fail);
    builder.setMessage(errorMessage);
    builder.setPositiveButton(R.string.ok, null);
    builder.show();
  }

  private void initDeleteBtns(View root) {
    mUserNameDeleteBtn = root.findViewById(R.id.username_delete_btn);
    mUserNameDeleteBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mUserNameInput.setText("");
      }
    });
    setUserNameDeleteBtnVisible(!TextUtils.isEmpty(mUserNameInput.getText()));
    mShowPasswordBtn = root.findViewById(R.id.show_password_btn);
    mShowPasswordBtn.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        AddAccountsUtils.togglePassword(mPasswordInput, (ImageView) mShowPasswordBtn);
      }
    });
  }

  private void setUserNameDeleteBtnVisible(boolean bVisible) {
    mUserNameDeleteBtn.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
  }

  @SuppressWarnings("unused") private void setPasswordDeleteBtnVisible(boolean bVisible) {
    mShowPasswordBtn.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
  }

  @Override public void handleCaptchaSuccess() {
    mActivity.hideProgressDialog();
    // Clears the typed text so old input is not sent with the new image.
    mCaptchaInput.setText("");
  }

  @Override public void handleCaptchaError(int errorCode) {
    mActivity.hideProgressDialog();
  }

  @Override public void onNeedCaptcha() {
    mActivity.showProgressDialog(getString(R.string.qihoo_accounts_login_getting_captcha));
  }

  /**
   * A null result means no reply and shows a connection error. errno 0 opens the main activity
   * with no token or session id. Any other errno shows VerifyAccount's message for that number.
   */
  @Override public void onResult(GeneralInfo result) {
    mActivity.hideProgressDialog();
    if (result == null) {
      ShowToastUtil.showCenterToast(mActivity, R.string.error_connect_to_server,
          Toast.LENGTH_SHORT);
      return;
    } else if (result.errno == 0) {
      mActivity.startMainActivity(null, null);
      return;
    } else {
      ShowToastUtil.showCenterToast(mActivity, mVerifyAccount.getErrorMsg(result.errno),
          Toast.LENGTH_SHORT);
    }
    return;
  }

	/**
	 * LoginUtil uses this for its SDK requests and toasts.
	 */
	@Override
	public Context getApplicationContext() {
		return mActivity.getApplicationContext();
	}
}
