/*
 * Drives the account sign-in screen in one of two modes picked at creation: a fresh login when
 * AccUtil holds no user token, or a re-verify mode that locks in the stored account name. The
 * login button checks the input and passes the name and password to LoginUtil, which reports back
 * through the LoginUiHandler callbacks here (captcha request, captcha result, success, error);
 * VerifyAccount reports through onResult. On success a non-blank name is saved in the "Users"
 * preferences, and those saved names later fill the username autocomplete. The mode field and
 * AccUtil's token are shared state: the relogin link logs out, removes the token and switches the
 * screen back to login mode.
 */
package com.telterio.sso;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.ui.LoginBeforeActivity;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.telterio.d3.Const;
import com.qihoo360.accounts.core.auth.p.model.GeneralInfo;
import com.qihoo360.accounts.utils.MD5Util;

public class SSOLoginActivity extends AddAccountsActivity implements
        LoginUiHandler, VerifyAccount.VerifyAccountListen {

    private static final String TAG = "SSO login";
    private final int LOGIN_MODE = 1;
    private final int VERIFY_MODE = 2;

    LoginUtil mLoginUtil;

    AutoCompleteTextView mUserNameInput;
    EditText mPasswordInput;
    EditText mCaptchaInput;

    String mCurrentAccName;

    Button mLoginBtn;
    Button mRegisterBtn;

    ImageView mCaptchaImage;
    View mCaptchaView;
    View mUserNameDeleteBtn;
    View mShowPasswordBtn;
    View mForgetPasswordBtn;

    private VerifyAccount mVerifyAccount;
    private SharedPreferences spUsers;
    private InputMethodManager imm;

    private AccUtil mAccUtil;
    /**
     * Only the first tap made while offline is stopped with a toast; the flag then stays false, so
     * later taps go on to validation whatever the network state.
     */
    private boolean hintConnectNetwork = true;

    private int mode = LOGIN_MODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_login);

        mAccUtil = AccUtil.getInstance(this);
        // A stored token means an account is already signed in, so the screen starts in verify
        // mode with that account instead of a blank login.
        mode = mAccUtil.getUserToken() == null ? LOGIN_MODE : VERIFY_MODE;

        spUsers = getSharedPreferences("Users", Context.MODE_PRIVATE);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // mAuthKey is not declared in this class, so it is inherited from AddAccountsActivity.
        mLoginUtil = new LoginUtil(this, mAuthKey);
        mUserNameInput = (AutoCompleteTextView) findViewById(R.id.username_input);
        // The field stays disabled unless initLoginMode enables it; verify mode keeps it disabled.
        mUserNameInput.setEnabled(false);
        mUserNameInput.setThreshold(1);
        mUserNameInput.addTextChangedListener(mUserNameWatcher);

        mPasswordInput = (EditText) findViewById(R.id.password_input);
        mPasswordInput.addTextChangedListener(mPasswordWatcher);

        mLoginBtn = (Button) findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if(hintConnectNetwork && !Utils.isNetworkAvailable(SSOLoginActivity.this)){
                    ShowToastUtil.showToast(SSOLoginActivity.this, SSOLoginActivity.this.getString(R.string.error_toast_no_net));
                    hintConnectNetwork = false;
                    return;
                }

                mCurrentAccName = mUserNameInput.getText().toString();
                String password = mPasswordInput.getText().toString();

                // Either failed check ends the tap here without starting a login; any message is
                // left to AddAccountsUtils.
                if (!AddAccountsUtils.isLoginAccountValid(SSOLoginActivity.this, mCurrentAccName)
                        || !AddAccountsUtils.isLoginPasswordValid(SSOLoginActivity.this, password)) {
                    return;
                }

                // A captcha answer is only required once the captcha view is shown, which happens
                // after showCaptchaView.
                if (mCaptchaView.getVisibility() == View.VISIBLE
                        && getUserCaptcha().equals("")) {
                    Toast.makeText(SSOLoginActivity.this,
                            R.string.qihoo_accounts_image_captcha_null,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog stays up until a callback hides it: handleLoginError hides it,
                    // while handleLoginSuccess moves on to startMainActivity instead.
                    showProgressDialog();
                    mLoginUtil.doCommandLogin(mCurrentAccName, password);
                }
            }
        });

        mCaptchaView = findViewById(R.id.captcha_view);
        mCaptchaInput = (EditText) findViewById(R.id.captcha_input);
        mCaptchaImage = (ImageView) findViewById(R.id.captcha_img);
        mCaptchaImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the image asks LoginUtil for a fresh captcha.
                mLoginUtil.doCommandCaptcha();
            }
        });

        mRegisterBtn = (Button) findViewById(R.id.goto_regist_btn);
        mRegisterBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SSOLoginActivity.this, SSOSmsRegActivity.class);
                startActivity(i);
            }
        });

        mForgetPasswordBtn = findViewById(R.id.forget_password_btn);
        mForgetPasswordBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SSOLoginActivity.this, LoginBeforeActivity.class);
                intent.putExtra("fragmentId", LoginBeforeActivity.FIND_PWD_FRAGMENT);
                startActivity(intent);
            }
        });

        // This must run before initVerifyMode, which hides mUserNameDeleteBtn; that view is only
        // looked up here, so the reverse order would dereference null.
        initDeleteBtns();

        if (mode == LOGIN_MODE) {
            initLoginMode();
        } else if (mode == VERIFY_MODE) {
            initVerifyMode();
        }
    }

    private void initLoginMode(){
        // Setting empty text fires mUserNameWatcher, which hides the delete button and attaches
        // the autocomplete adapter if none exists yet.
        mUserNameInput.setText("");
        mUserNameInput.setThreshold(1);
        mUserNameInput.setEnabled(true);
        findViewById(R.id.goto_regist_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.relogin).setVisibility(View.GONE);
    }

    private void initVerifyMode(){
        // With a threshold of 100, a dropdown would need 100 typed characters, so in practice no
        // suggestions show for the locked account name.
        mUserNameInput.setThreshold(100);
        mUserNameInput.setEnabled(false);
        // setText fires the watcher, which makes the delete button visible for the non-empty name;
        // the next line must come after it to hide the button again.
        mUserNameInput.setText(mAccUtil.getAccount());
        mUserNameDeleteBtn.setVisibility(View.GONE);
        findViewById(R.id.goto_regist_btn).setVisibility(View.GONE);
        TextView tv_relogin = (TextView)findViewById(R.id.relogin);
        tv_relogin.setVisibility(View.VISIBLE);
        tv_relogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Q, T, QID and the session id are read and handed to the logout task before
                    // the token is removed below.
                    new AccountLogoutTask(SSOLoginActivity.this, mAccUtil.getQ(), mAccUtil.getT(),mAccUtil.getQID(),mAccUtil.getSessionId()).execute();

                mode = LOGIN_MODE;
                mAccUtil.removeUserToken();
                initLoginMode();
            }
        });
    }

    /**
     * Builds a VerifyAccount request from the MD5 hash of the password and the stored Q and T; the
     * outcome is delivered to onResult through the listener passed as this.
     */
    private void verifyAccount(String pwd) {

            mVerifyAccount = new VerifyAccount(SSOLoginActivity.this,
                    Const.PASSPORT_KEY,
                    MD5Util.getMD5code(pwd),mAccUtil.getQ(),mAccUtil.getT(),
                    this);

            mVerifyAccount.verifyAccount();

    }

	public void onBack(View v) {
        onBackPressed();
	}

	@Override
	public String getUserCaptcha() {
		return mCaptchaInput.getText().toString();
	}

	@Override
	public void showCaptchaView(Bitmap bitmap) {
        Log.d(TAG, "showCaptchaView");
        mCaptchaView.setVisibility(View.VISIBLE);
        mCaptchaImage.setImageBitmap(bitmap);
	}

	@Override
	public void handleLoginSuccess(UserTokenInfo tokenInfo, String sessionId) {
        // The trimmed name is the key and the current time in milliseconds is the value, so
        // logging in again with the same name overwrites its timestamp rather than adding a second
        // entry; commit writes synchronously before the main screen starts.
        if (!mUserNameInput.getText().toString().trim().equals("")) {
            spUsers.edit().putString(mUserNameInput.getText().toString().trim(), System.currentTimeMillis() + "").commit();
        }
        startMainActivity(tokenInfo, sessionId);
	}

	@Override
	public void handleLoginError(int errCode, int webCode, String message) {
        hideProgressDialog();

        // A webCode of 0 replaces whatever message was passed with the generic connection-error
        // text.
        if (webCode == 0) {
            message = getString(R.string.error_connect_to_server);
        }
        // After a failed attempt with a captcha shown, a new image is requested so the next
        // attempt does not reuse the old one.
        if (mCaptchaView.getVisibility() == View.VISIBLE) {
            mLoginUtil.doCommandCaptcha();
        }
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setIsError(true);
        builder.setTitle(R.string.error_login_fail);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
	}

    private void initDeleteBtns() {
        mUserNameDeleteBtn = findViewById(R.id.username_delete_btn);
        mUserNameDeleteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mUserNameInput.setText("");
            }
        });
        // The delete button starts out matching whatever text the field already holds.
        setUserNameDeleteBtnVisible(!TextUtils.isEmpty(mUserNameInput.getText()));

        mShowPasswordBtn = findViewById(R.id.show_password_btn);
        mShowPasswordBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AddAccountsUtils.togglePassword(mPasswordInput, (ImageView) mShowPasswordBtn);
            }
        });
    }

    private TextWatcher mUserNameWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The adapter is built only once, on the first text change, so names saved by
            // handleLoginSuccess afterwards do not appear until the activity is created again.
            setUserNameDeleteBtnVisible(s.length() > 0);
            if (mUserNameInput.getAdapter() == null) {
                // The array is sized to the number of stored entries so toArray fills it in place;
                // with no saved users it is empty and the dropdown has nothing to show.
                String[] allUserNames = new String[spUsers.getAll().size()];
                allUserNames = spUsers.getAll().keySet().toArray(allUserNames);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        SSOLoginActivity.this, R.layout.item_login_dropdown, allUserNames);
                mUserNameInput.setAdapter(adapter);
            }
        }
    };

    private TextWatcher mPasswordWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };


    private void setUserNameDeleteBtnVisible(boolean b) {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the field does not
        // shift as text appears and disappears.
        mUserNameDeleteBtn.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    private void setPasswordDeleteBtnVisible(boolean b) {
        mShowPasswordBtn.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void handleCaptchaSuccess() {
        hideProgressDialog();
        // Clears the previous answer so it is not sent together with the new image.
        mCaptchaInput.setText("");
    }

    @Override
    public void handleCaptchaError(int err) {
        hideProgressDialog();
    }

    @Override
    public void onNeedCaptcha() {
        // This progress dialog is closed by handleCaptchaSuccess or handleCaptchaError, whichever
        // LoginUtil calls.
        showProgressDialog(getString(R.string.qihoo_accounts_login_getting_captcha));
    }

    @Override
    public void onResult(GeneralInfo generalInfo) {
        hideProgressDialog();
        // A null result is treated as no server response; errno 0 opens the main screen with no
        // token or session, and any other errno is turned into text by mVerifyAccount.
        if(generalInfo == null){
            ShowToastUtil.showToast(this, R.string.error_connect_to_server);
        } else if (generalInfo.errno == 0 ) {
            startMainActivity(null, null);
        } else {
            ShowToastUtil.showToast(this, mVerifyAccount.getErrorMsg(generalInfo.errno));
        }
    }

}
