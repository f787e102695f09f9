/*
 * Runs the phone-number sign-up screen: the user enters a phone number, a password and an SMS
 * code, and SmsRegUtil carries out the two server steps. When the phone field loses focus,
 * CheckAccountExist checks the number, and the result held in mAccountAvailable enables or
 * disables both buttons. Requesting a code calls doCommandGetCaptcha, and its success callback
 * sets mCaptchaGot and starts a 120-second countdown on a worker thread that updates the button
 * through mHandler. Registering submits the code with doCommandCommitCaptcha under a progress
 * dialog, and the SmsRegUiHandler callbacks then either open the main screen or show an error
 * dialog.
 */
package com.telterio.sso;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterio.d3.CamApplication;
import com.telterio.d3.ui.ThreeLevelActivity;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.qihoo.jia.R;
import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.auth.CheckAccountExist;
import com.qihoo360.accounts.core.auth.i.ICheckAccountListener;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;

/**
 *   手机快速注册
 */
public class SSOSmsRegActivity extends AddAccountsActivity implements SmsRegUiHandler {

    EditText mPhoneNumInput, mPasswordInput, mCaptchaInput;
    CheckBox mAgreeCheck;
    Button mGetCaptchaBtn;
    View mRegisterBtn, mBackBtn;
    TextView mAccountErrorText;
    View mUserNameDeleteBtn, mShowPasswordBtn;
    
    TelephonyManager mTelephonyManager;

    /**
     * Built in onCreate with this activity as its SmsRegUiHandler, so every result of the
     * registration steps comes back to the handle* methods below.
     */
    SmsRegUtil mRegUtil;
    /**
     * Length of the code-request countdown in seconds; the worker posts one tick per second.
     */
    private static final int SMS_COUNT_DOWN_TIME = 120;
    
    private boolean hintConnectNetwork = true;
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_sms_reg);
        
        ((TextView) findViewById(R.id.common_title_text)).setText(R.string.k_login_title_regist);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mTelephonyManager.getLine1Number();

        // mAuthKey comes from the superclass and is also given to each CheckAccountExist created
        // when the phone field loses focus.
        mRegUtil = new SmsRegUtil(this, mAuthKey);

        ((TextView) findViewById(R.id.common_title_text)).setText(R.string.device_account_register);
        mAccountErrorText = (TextView) findViewById(R.id.account_error);
        mAccountErrorText.setVisibility(View.INVISIBLE);

        mPhoneNumInput = (EditText) findViewById(R.id.phonenum_input);
        // mUserNameWatcher touches mUserNameDeleteBtn, which initDeleteBtns assigns only near the
        // end of this method, so the text must not change before then.
        mPhoneNumInput.addTextChangedListener(mUserNameWatcher);
        mPhoneNumInput.requestFocus();
        mPhoneNumInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus triggers a check, so a number typed without leaving the field
                // keeps both buttons disabled.
                if (!hasFocus) {
                    String phone = mPhoneNumInput.getText().toString();
                    if (phone != null && phone.length() != 0) {
                        // 验证手机号
                        CheckAccountExist checker = new CheckAccountExist(SSOSmsRegActivity.this, mAuthKey, getMainLooper(), mCheckListener);
                        // The result arrives in mCheckListener, which sets mAccountAvailable and
                        // refreshes both buttons.
                        checker.checkMobile(phone);
                    } else {
                        // An empty number shows the error but leaves mAccountAvailable as it was,
                        // so buttons enabled by an earlier good number stay enabled.
                        mAccountErrorText.setText(R.string.qihoo_accounts_valid_phone_error_null);
                        mAccountErrorText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mPasswordInput = (EditText) findViewById(R.id.password_input);
        mPasswordInput.addTextChangedListener(mPasswordWatcher);

        mCaptchaInput = (EditText) findViewById(R.id.captcha_input);

        mGetCaptchaBtn = (Button) findViewById(R.id.get_captcha_btn);
        mGetCaptchaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-network toast is shown only on the first offline tap. hintConnectNetwork
                // then stays false for the life of the activity, and later taps go straight to
                // validation.
                if (hintConnectNetwork && !Utils.isNetworkAvailable(SSOSmsRegActivity.this)) {
                    ShowToastUtil.showToast(SSOSmsRegActivity.this, getString(R.string.error_toast_no_net));
                    hintConnectNetwork = false;
                    return;
                }
                String phoneNumber = mPhoneNumInput.getText().toString();
                String password = mPasswordInput.getText().toString();
                if (AddAccountsUtils.isPhoneNumberValid(SSOSmsRegActivity.this, phoneNumber) && AddAccountsUtils.isPasswordValid(SSOSmsRegActivity.this, password)) {
                    // SmsRegUtil drops repeated taps while a request is pending. The button itself
                    // is disabled only once handleSMSRequestSuccess starts the countdown.
                    mRegUtil.doCommandGetCaptcha(phoneNumber, password);
                }
            }
        });

        mAgreeCheck = (CheckBox) findViewById(R.id.agree_license_check);

        mRegisterBtn = findViewById(R.id.register_btn);
        mRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = mPhoneNumInput.getText().toString();
                String password = mPasswordInput.getText().toString();
                // The checks run in this order: phone, password, code requested, code format,
                // license. The first one that fails stops the commit.
                if (AddAccountsUtils.isPhoneNumberValid(SSOSmsRegActivity.this, phoneNumber) && AddAccountsUtils.isPasswordValid(SSOSmsRegActivity.this, password)) {
                    // mCaptchaGot is set only in handleSMSRequestSuccess and is never cleared, so
                    // one successful request allows any later commit.
                    if (!mCaptchaGot) {
                        showErrorDialog(getString(R.string.error_get_captcha_first));
                        return;
                    }
                    String captcha = mCaptchaInput.getText().toString();
                    if (AddAccountsUtils.isCaptchaValid(SSOSmsRegActivity.this, captcha)) {
                        if (!mAgreeCheck.isChecked()) {
                            showErrorDialog(getString(R.string.error_must_agree_license));
                            return;
                        }
                        // The progress dialog is hidden in handleCommitError, while
                        // handleRegSuccess does not hide it.
                        mRegUtil.doCommandCommitCaptcha(captcha);
                        showProgressDialog();
                    }
                }
            }
        });

        initDeleteBtns();

        updateButtonState();
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The countdown loop sees this at its next check, within about a second. It then posts one
        // final reset message and exits.
        mCountDownRunning = false;
        super.onDestroy();
    }

    @Override
    public void handleRegSuccess(UserTokenInfo info, String sessionId) {
        startMainActivity(info, sessionId);
    }

    @Override
    public void handleGetCaptchaError(int errorType, int errorCode, String errorMessage) {
        showRegFailDialog(errorType, errorCode, errorMessage);
    }

    @Override
    public void handleCommitError(int errorType, int errorCode, String errorMessage) {
        hideProgressDialog();
        // An empty message from the register or refresh step is replaced by the connect-to-server
        // text. handleGetCaptchaError has no such fallback.
        if (errorMessage == null || errorMessage.length() == 0) {
            errorMessage = getString(R.string.error_connect_to_server);
        }
        showRegFailDialog(errorType, errorCode, errorMessage);
    }

    // 授权出错
    @Override
    public void handleAuthError(int errorCode, String errorMessage) {
        // The dialog is not cancelable and its only button finishes the activity, so once shown it
        // ends this screen. Any exception while building or showing it is caught and ignored.
        try {
            CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
            builder.setIsError(true);
            builder.setTitle(R.string.error_register_fail);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * onDestroy and the countdown worker write mCountDownRunning, and updateButtonState reads it.
     * Only handleSMSRequestSuccess sets mCaptchaGot.
     */
    boolean mCountDownRunning = false;
    boolean mCaptchaGot = false;

    /**
     * Only errorMessage reaches the dialog; errorType and errorCode do not change it. Any
     * exception while building or showing it is ignored.
     */
    private void showRegFailDialog(int errorType, int errorCode, String errorMessage) {
        try {
            CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
            builder.setIsError(true);
            builder.setTitle(R.string.error_register_fail);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(R.string.ok, null);
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {
        }
    }

    private void countDownSms() {
        // The button is disabled here at once. The worker thread only changes its text, and
        // message 0 re-enables it.
        mGetCaptchaBtn.setEnabled(false);
        new Thread(mCountDownTask).start();
    }

    /**
     * Created while the activity is constructed on the main thread, so messages posted by the
     * countdown worker are handled on the thread that may change views. what 0 restores the label
     * and enables the button. what 1 formats the remaining seconds from arg1 into the label.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mGetCaptchaBtn.setEnabled(true);
                    mGetCaptchaBtn.setText(R.string.get_captcha);
                    break;
                case 1:
                    int tick = msg.arg1;
                    String tip = String.format(getString(R.string.sms_count_down), tick);
                    mGetCaptchaBtn.setText(tip);
                    break;
            }
        }
    };

    Runnable mCountDownTask = new Runnable() {
        @Override
        public void run() {
            // If a countdown is already running, this run returns at once, so a second code
            // request does not start a second ticker.
            if (!mCountDownRunning) {
                mCountDownRunning = true;
                int time = SMS_COUNT_DOWN_TIME;
                // Posts 120, 119, ... down to 1, one second apart, so the last tick appears about
                // 119 seconds after the first. Clearing mCountDownRunning ends the loop early.
                while (mCountDownRunning && time > 0) {
                    Message msg = mHandler.obtainMessage(1);
                    msg.arg1 = time;
                    msg.sendToTarget();
                    --time;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Reached both when the time runs out and when onDestroy stops the loop, so the
                // reset message is always posted before the flag clears.
                mHandler.obtainMessage(0).sendToTarget();
                mCountDownRunning = false;
            }
        }
    };

    TextWatcher mUserNameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button is visible only while the phone field has text.
            setUserNameDeleteBtnVisible(s.length() > 0);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing hides an earlier check error, but emptying the field does not bring it back.
            if (s.length() > 0) {
                mAccountErrorText.setVisibility(View.INVISIBLE);
            }
        }
    };

    TextWatcher mPasswordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public void openLicense(View v) {
        ((CamApplication) getApplication()).setCamApplicationExit(false);
        Intent intent = new Intent(this, ThreeLevelActivity.class);
        intent.putExtra("fragmentId", ThreeLevelActivity.AGREEMENT_FRAGMENT);
        startActivity(intent);
    }

    private void initDeleteBtns() {
        mUserNameDeleteBtn = findViewById(R.id.phone_delete_btn);
        mUserNameDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires mUserNameWatcher, which hides this button again.
                mPhoneNumInput.setText("");
            }
        });
        // Syncs the button with any text already in the field, because the watcher reacts only to
        // later changes.
        setUserNameDeleteBtnVisible(!TextUtils.isEmpty(mPhoneNumInput.getText()));

         mShowPasswordBtn = findViewById(R.id.show_password_btn);
        mShowPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // togglePassword receives the button cast to ImageView, so show_password_btn must
                // be an ImageView in the layout.
                AddAccountsUtils.togglePassword(mPasswordInput, (ImageView) mShowPasswordBtn);
            }
        });
    }

    private void setUserNameDeleteBtnVisible(boolean visible) {
        mUserNameDeleteBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setPasswordDeleteBtnVisible(boolean visible) {
        mShowPasswordBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Unlike the registration dialogs it has no title. It is used for the local checks before a
     * commit.
     */
    public void showErrorDialog(String msg) {
        try {
            CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
            builder.setIsError(true);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, null);
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {

        }
    }

    @Override
    public void handleSMSRequestSuccess() {
        // This unlocks the commit step in the register handler and starts the 120-second lockout
        // of the get-code button.
        countDownSms();
        mCaptchaGot = true;
    }

    private void updateButtonState() {
        // Both buttons follow the result of the last account check; get-code also waits for the
        // countdown.
        mGetCaptchaBtn.setEnabled(mAccountAvailable && !mCountDownRunning);
        mRegisterBtn.setEnabled(mAccountAvailable);
    }

    boolean mAccountAvailable = false;

    ICheckAccountListener mCheckListener = new ICheckAccountListener() {
        @Override
        public void onCheckError(int errorType, int errorCode, String errorMsg) {
            // Only these two network codes get local text. Every other network code and every
            // other error type keeps the server's errorMsg.
            if (errorType == ErrorCode.ERR_TYPE_NETWORK) {
                switch (errorCode) {
                    case ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE:
                        errorMsg = getString(R.string.error_connect_to_server);
                        break;
                    case ErrorCode.ERR_CODE_CONNECT_TIMEOUT:
                        errorMsg = getString(R.string.error_connect_timeout);
                        break;
                    default:
                        break;
                }
            }
            mAccountErrorText.setText(errorMsg);
            mAccountErrorText.setVisibility(View.VISIBLE);
            // A failed check disables both buttons until a later check succeeds.
            mAccountAvailable = false;
            updateButtonState();
        }

        @Override
        public void onAccountAvailable() {
            // Enables register, while get-code stays disabled if a countdown is still running.
            mAccountErrorText.setVisibility(View.INVISIBLE);
            mAccountAvailable = true;
            updateButtonState();
        }
    };
}
