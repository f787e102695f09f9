/*
 * Runs a phone-number sign-up screen: the user enters a number and password, asks for an SMS code,
 * then submits that code to register. When the number field loses focus, an account check runs,
 * and its listener sets mAccountAvailable and refreshes both buttons through updateButtonState.
 * Code requests and commits go through SmsRegUtil, which reports back through the SmsRegUiHandler
 * callbacks implemented here; these callbacks hide the activity's progress dialog before acting. A
 * successful SMS request starts a background count-down thread that posts ticks to mHandler, which
 * rewrites the code button's text. Registering is refused until mCaptchaGot is true.
 */
package com.telterio.sso;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.qihoo.jia.R;
import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.auth.CheckAccountExist;
import com.qihoo360.accounts.core.auth.i.ICheckAccountListener;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;

public class RegisterFragment extends Fragment implements SmsRegUiHandler {
    /**
     * Length of the count-down in seconds: the count-down thread sends one tick and then sleeps
     * 1000 ms, for 120 ticks in total.
     */
    private static final int SMS_COUNT_DOWN_TIME = 120;

    /**
     * The no-network toast appears once: the first offline click only shows it and clears this
     * flag, and later clicks go on to the request even while offline.
     */
    private boolean hintConnectNetwork = true;
    /**
     * Set in onAttach by a cast, so hosting this fragment in any other activity type throws
     * ClassCastException there.
     */
    private LoginRegActivity mActivity;
    /**
     * A new instance is made on every onCreateView, so a recreated view starts with no pending
     * code request.
     */
    SmsRegUtil mRegUtil;

    ScrollView mInputScrollView;
    TextView mAccountErrorText;

    EditText mPhoneNumInput;
    EditText mPasswordInput;
    EditText mCaptchaInput;
    Button mGetCaptchaBtn;

    CheckBox mAgreeCheck;
    View mRegisterBtn;
    
    View mBackBtn;
    View mUserNameDeleteBtn;
    View mShowPasswordBtn;
    
    /**
     * Set by the count-down thread while it loops and cleared when it ends or when the view is
     * destroyed; it also stops the handler from showing ticks.
     */
    boolean mCountDownRunning = false;
    /**
     * Becomes true only in handleSMSRequestSuccess; the register click checks it before committing
     * a code.
     */
    boolean mCaptchaGot = false;
    /**
     * Only mCheckListener changes this flag, and it decides whether either button is enabled.
     */
    boolean mAccountAvailable = false;
    
    ICheckAccountListener mCheckListener = new ICheckAccountListener() {
        @Override
        public void onCheckError(
                int errorType, int errorCode,
                String errorMessage) {
            // Network-type errors get a local message for three known codes; other error types,
            // and other network codes, keep the server's message.
            if (errorType == ErrorCode.ERR_TYPE_NETWORK) {
                switch (errorCode) {
                case ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE:
                    errorMessage = getString(R.string.error_connect_to_server);
                    break;
                case ErrorCode.ERR_CODE_CONNECT_TIMEOUT:
                    errorMessage = getString(R.string.error_connect_timeout);
                    break;
                case ErrorCode.ERR_CODE_UNKNOWN:
                    errorMessage = getString(R.string.error_connect_to_server);
                    break;
                }
            }
            
            mAccountErrorText.setText(errorMessage);
            mAccountErrorText.setVisibility(View.VISIBLE);
            // A failed check disables both buttons until a later check succeeds.
            mAccountAvailable = false;
            updateButtonState();
        }
        
        @Override
        public void onAccountAvailable() {
            mAccountErrorText.setVisibility(View.INVISIBLE);
            mAccountAvailable = true;
            updateButtonState();
        }
    };
    
    /**
     * Scrolls the form down by the scroll view's own height; ScrollView clamps this to the bottom,
     * so the fields below the code input come into view.
     */
    private Runnable mAdjustViewTask = new Runnable() {
        
        @Override
        public void run() {
            mInputScrollView.scrollTo(0, mInputScrollView.getHeight());
        }
    };
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (LoginRegActivity) activity;
    }
    
    @Override
    public void onDestroyView() {
        // Ends the count-down loop at its next check and stops the handler from applying further
        // tick text.
        mCountDownRunning = false;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's XML layout params are not resolved against
        // a container.
        View root = inflater.inflate(R.layout.fragment_sms_reg, null);
        
        mRegUtil = new SmsRegUtil(this, mActivity.mAuthKey);
        // The new SmsRegUtil has asked for no code yet.
        mCaptchaGot = false;

        mInputScrollView = (ScrollView) root.findViewById(R.id.scroller);
        
        mAccountErrorText = (TextView) root.findViewById(R.id.account_error);
        mAccountErrorText.setVisibility(View.INVISIBLE);
        
        mPhoneNumInput = (EditText) root.findViewById(R.id.phonenum_input);
        mPhoneNumInput.addTextChangedListener(mUserNameWatcher);
        mPhoneNumInput.requestFocus();
        mPhoneNumInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(
                    View v, boolean hasFocus) {
                // The check runs only when focus leaves the field; an empty number shows an error
                // locally and makes no network call.
                if (hasFocus) {
                    return;
                } else {
                    String account = mPhoneNumInput.getText().toString();
                    if (null == account || account.length() == 0) {
                        mAccountErrorText.setText(R.string.qihoo_accounts_valid_phone_error_null);
                        mAccountErrorText.setVisibility(View.VISIBLE);
                        
                    } else {
                        // The checker is given the main looper, so mCheckListener's callbacks can
                        // touch the views directly.
                        CheckAccountExist checker = new CheckAccountExist(
                        		mActivity, 
                                mActivity.mAuthKey, 
                                mActivity.getMainLooper(), 
                                mCheckListener);
                        checker.checkMobile(account);
                    }
                }
            }
        });
        
        mPasswordInput = (EditText) root.findViewById(R.id.password_input);
        mPasswordInput.addTextChangedListener(mPasswordWatcher);
        // This filter replaces any earlier filters on the password field, so it is the only input
        // filter applied.
        mPasswordInput.setFilters(new InputFilter[]{inputFilter});

        mCaptchaInput = (EditText) root.findViewById(R.id.captcha_input);
        mCaptchaInput.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch normally (focus,
                // cursor); only the delayed scroll is added.
                mHandler.postDelayed(mAdjustViewTask, 300);
                return false;
            }
        });
        mGetCaptchaBtn = (Button) root.findViewById(R.id.get_captcha_btn);
        mGetCaptchaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (hintConnectNetwork
			    	 && !Utils.isNetworkAvailable(mActivity)) {
			    	ShowToastUtil.showCenterToast(mActivity, R.string.error_toast_no_net, Toast.LENGTH_SHORT);
			    	hintConnectNetwork = false;
			    } else{
			    	String phoneNumber = mPhoneNumInput.getText().toString();
		            String password = mPasswordInput.getText().toString();
		
		            // Both checks must pass before a code is requested; the progress dialog stays
		            // up until a SmsRegUiHandler callback hides it.
		            if (AddAccountsUtils.isPhoneNumberValid(mActivity, phoneNumber)
		                && AddAccountsUtils.isPasswordValid(mActivity, password)) {
		                mRegUtil.doCommandGetCaptcha(phoneNumber, password);
		                mActivity.showProgressDialog(mActivity.getString(R.string.captcha_waiting));
		            }
			    }
            }
        });

        mAgreeCheck = (CheckBox) root.findViewById(R.id.agree_license_check);
        mRegisterBtn = root.findViewById(R.id.register_btn);
        mRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = mPhoneNumInput.getText().toString();
                String password = mPasswordInput.getText().toString();

                if (AddAccountsUtils.isPhoneNumberValid(mActivity, phoneNumber)
                        && AddAccountsUtils.isPasswordValid(mActivity, password)) {
                    // Checks run in a fixed order: number and password, then whether a code was
                    // requested, then the code's format, then the licence box; only if all pass is
                    // the code committed.
                    if (!mCaptchaGot){
                        showErrorDialog(getString(R.string.error_get_captcha_first));
                    } else{
                        String captcha = mCaptchaInput.getText().toString();
                        if (AddAccountsUtils.isCaptchaValid(mActivity, captcha)) {
                            if (!mAgreeCheck.isChecked()) {
                                showErrorDialog(getString(R.string.error_must_agree_license));
                            } else {
                                mRegUtil.doCommandCommitCaptcha(captcha);
                                mActivity.showProgressDialog(mActivity.getString(R.string.register_waiting));
                            }
                        }
                    }
                }
            }
        });
        
        initDeleteBtns(root);
        updateButtonState();

        return root;
    }

    @Override
    public void handleRegSuccess(UserTokenInfo info, String sessionId) {
        mActivity.hideProgressDialog();
        mActivity.startMainActivity(info, sessionId);
    }

    @Override
    public void handleGetCaptchaError(int errorType, int errorCode, String errorMessage) {
        mActivity.hideProgressDialog();
        showRegFailDialog(errorType, errorCode, errorMessage);
    }

    @Override
    public void handleCommitError(int errorType, int errorCode, String errorMessage) {
        mActivity.hideProgressDialog();
        final String errmsg;
        // An empty or null server message becomes the generic connection error, so the dialog
        // never shows a blank message.
        if ((null == errorMessage) || (errorMessage.length() == 0)) {
        	errmsg = getString(R.string.error_connect_to_server);
		} else {
			errmsg = errorMessage;
		}
        showRegFailDialog(errorType, errorCode, errmsg);
    }

    @Override
    public void handleAuthError(int errorCode, String errorMessage) {
        // Any exception while building or showing the dialog is ignored, so the user then sees no
        // dialog and the activity stays open.
        try {
	        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mActivity);
	        builder.setIsError(true);
	        builder.setTitle(R.string.error_register_fail);
	        builder.setMessage(errorMessage);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                // Auth errors end the whole activity once acknowledged; the dialog cannot be
	                // cancelled, so OK is the only way out.
	                mActivity.finish();
	            }
	        });
	        builder.setCancelable(false);
	        builder.show();
        } catch (Exception e) {

        }
    }

    private void showRegFailDialog(int errorType, int errorCode, String errorMessage) {
    	final String errmsg;
        // ERR_CODE_UNKNOWN always shows the generic connection message, even when the server sent
        // text.
        if ((null == errorMessage) || (errorMessage.length() == 0) || (errorCode == ErrorCode.ERR_CODE_UNKNOWN)) {
        	errmsg = getString(R.string.error_connect_to_server);
		} else {
			errmsg = errorMessage;
		}
        try {
	        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mActivity);
	        builder.setIsError(true);
	        builder.setTitle(R.string.error_register_fail);
	        builder.setMessage(errmsg);
	        builder.setPositiveButton(R.string.ok, null);
	        builder.setCancelable(false);
	        builder.show();
        } catch (Exception e) {

        }
    }
    
    /**
     * The button is disabled before the thread starts and is re-enabled only by message 0, which
     * the thread sends when it finishes.
     */
    private void countDownSms() {
        mGetCaptchaBtn.setEnabled(false);
        new Thread(mCountDownTask).start();
    }

    private void initDeleteBtns(View root) {
        mUserNameDeleteBtn = root.findViewById(R.id.phone_delete_btn);
        mUserNameDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhoneNumInput.setText("");
            }
        });
        // Sets the starting visibility from the current text, because the watcher only reacts to
        // later edits.
        setUserNameDeleteBtnVisible(!TextUtils.isEmpty(mPhoneNumInput.getText()));
        
        mShowPasswordBtn = root.findViewById(R.id.show_password_btn);
        mShowPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddAccountsUtils.togglePassword(mPasswordInput, (ImageView)mShowPasswordBtn);
            }
        });
    }

    private void setUserNameDeleteBtnVisible(boolean visible) {
        if (visible) {
            mUserNameDeleteBtn.setVisibility(View.VISIBLE);
        } else {
            mUserNameDeleteBtn.setVisibility(View.INVISIBLE);
        }
    }

    private void setPasswordDeleteBtnVisible(boolean visible) {
        if (visible) {
            mShowPasswordBtn.setVisibility(View.VISIBLE);
        } else {
            mShowPasswordBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Message 0 restores the button's label and enables it; message 1 shows the seconds left in
     * arg1, for example 120 on the first tick, down to 1.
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
                // Ticks still queued after the view is destroyed are dropped, because
                // onDestroyView has already cleared the flag.
                if (mCountDownRunning) {
                    int tick = msg.arg1;
                    String tip = String.format(mActivity.getString(R.string.sms_count_down), tick);
                    mGetCaptchaBtn.setText(tip);
                }
                break;
            }
        }
    };
    
    public void showErrorDialog(String msg) {
    	try{
    		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mActivity);
          builder.setIsError(true);
          builder.setMessage(msg);
          builder.setPositiveButton(R.string.ok, null);
          builder.setCancelable(false);
          builder.show();
    	}catch(Exception e){}
    }

    Runnable mCountDownTask = new Runnable() {
        @Override
        public void run() {
            // A second start while a count-down is running returns at once, so two threads never
            // count at the same time.
            if (!mCountDownRunning) {
                mCountDownRunning = true;
                int tick = SMS_COUNT_DOWN_TIME;
                while (mCountDownRunning && tick > 0) {
                    Message msg = mHandler.obtainMessage(1);
                    // Post-decrement sends 120, 119, … 1 and then leaves the loop at 0, so the
                    // button never shows 0 before message 0 resets it.
                    msg.arg1 = tick--;
                    msg.sendToTarget();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.obtainMessage(0).sendToTarget();
                // Cleared only after message 0 is queued, so a new count-down cannot begin until
                // this one has asked for the button to be restored.
                mCountDownRunning = false;
            }
        }
    };

    @Override
    public void handleSMSRequestSuccess() {
        mActivity.hideProgressDialog();
        countDownSms();
        // Set after the count-down starts; from now on a register click moves on to checking the
        // code.
        mCaptchaGot = true;
    }
    
    private void updateButtonState() {
        // Example: an available account while a count-down is running leaves the code button
        // disabled but the register button enabled.
        mGetCaptchaBtn.setEnabled(mAccountAvailable && !mCountDownRunning);
        mRegisterBtn.setEnabled(mAccountAvailable);
    }
    
    TextWatcher mUserNameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(
                CharSequence s, int start,
                int before, int count) {
            // The clear button shows only while the number field has text.
            setUserNameDeleteBtnVisible(s.length() > 0);
        }
        
        @Override
        public void beforeTextChanged(
                CharSequence s, int start,
                int count, int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Typing any character hides an earlier account error; clearing the field leaves the
            // error as it was.
            if (s.length()>0) {
                mAccountErrorText.setVisibility(View.INVISIBLE);
            }
        }
    };
    
    TextWatcher mPasswordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(
                CharSequence s, int start,
                int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(
                CharSequence s, int start,
                int count, int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Rejects input with Chinese characters or that would push the password past 20 characters.
     * Example: 18 characters already in the field plus a 3-character paste gives 21 > 20, so a
     * toast appears and nothing is inserted.
     */
    InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(
                CharSequence source, int start,
                int end, Spanned dest, int dstart,
                int dend) {
            if(Utils.isChineseChar(source.toString())){
                ShowToastUtil.showToast(getActivity(), R.string.pwd_not_include_chinese_char);
                // Returning an empty sequence drops the whole insertion; returning source
                // unchanged accepts it as typed.
                source = "";
            }else if(source.toString().length() + dest.toString().length() > 20){
                ShowToastUtil.showToast(getActivity(), R.string.pwd_lenght_20);
                source = "";
            }
            return source;
        }
    };

    @Override
    public Context getApplicationContext() {
        return mActivity.getApplicationContext();
    }
}
