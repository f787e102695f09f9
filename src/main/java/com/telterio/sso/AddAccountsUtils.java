/*
 * Static helpers for the account screens: input checks, soft-keyboard and focus helpers, browser
 * links, a tablet test and a show/hide toggle for password fields. The input checks show a
 * centered long toast and return false on bad input. The password, email and phone checks ask
 * InputChecker for a numeric result and pass it, with a table mapping codes to messages, to
 * checkValid, which looks the code up and toasts the matching string. The login account, login
 * password and captcha checks test only for blank input.
 */
package com.telterio.sso;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.telterio.d3.utils.ShowToastUtil;
import com.qihoo.jia.R;
import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.utils.InputChecker;
import com.qihoo360.accounts.utils.PmUtils;

public class AddAccountsUtils {

    private static final String TAG = "ACCOUNT.AddAccountsUtils";

    public static final String KEY_SHOW_VIEW_TYPE = "show_view_type";

    public static final int VALUE_SHOW_LOGIN_VIEW = 0;

    public static final int VALUE_SHOW_SCROLL_VIEW = 1;

    public static final int VALUE_SHOW_UP_SMS_VIEW = 2;

    public static final int VALUE_SHOW_DOWN_SMS_VIEW = 3;

    public static final int VALUE_SHOW_DOWN_SMS_CAPTCHA_VIEW = 4;

    public static final String KEY_ADD_ACCOUNTS_DIALOG_TYPE = "add_accounts_dialog_type";

    public static final int VALUE_DIALOG_LOGIN = 0x001;

    public static final int VALUE_DIALOG_REGISTER = 0x002;

    public static final int VALUE_DIALOG_COMMIT = 0x003;

    public static final int VALUE_DIALOG_SEND_AGAIN = 0x004;

    /**
     * Second-column value meaning a code needs no message; checkValid treats a row holding it as a
     * pass, which is why each error table starts with {0, 0}.
     */
    private static final int VALUE_VALID = 0;

    // ////////////////////////////////////////////////////////////////
    // start error message to String
    // ////////////////////////////////////////////////////////////////

    private static final int[][] DIALOG_ERROR_MESSAGE = {
            {
                    ErrorCode.ERR_CODE_BAD_JSON_DATA, R.string.qihoo_accounts_dialog_error_bad_data
            }, {
                    ErrorCode.ERR_CODE_BAD_SERVER_DATA, R.string.qihoo_accounts_dialog_error_bad_data
            }, {
                    ErrorCode.ERR_CODE_CANNOT_GET_CHPTCHA_FROM_DOWN_SMS, R.string.qihoo_accounts_dialog_error_no_captcha
            }, {
                    ErrorCode.ERR_CODE_LISTENING_DOWN_SMS_TIMEOUT, R.string.qihoo_accounts_dialog_error_no_captcha
            }, {
                    ErrorCode.ERR_CODE_CANNOT_SEND_SMS, R.string.qihoo_accounts_dialog_error_up_reg_cannot_send
            }, {
                    20012, R.string.qihoo_accounts_dialog_error_out_of_valid_time
            }, {
                    ErrorCode.ERR_CODE_EMPTY_CAPTCHA, R.string.qihoo_accounts_dialog_error_empty_captcha
            }, {
                    ErrorCode.ERR_CODE_SSL_EXCEPTION, R.string.qihoo_accounts_dialog_error_ssl_exception
            }, {
                    ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE, R.string.qihoo_accounts_dialog_error_no_network
            }, {
                    ErrorCode.ERR_CODE_CLIENT_PROTOCOL, R.string.qihoo_accounts_dialog_error_trans_data
            }, {
                    ErrorCode.ERR_CODE_TRANS_DATA, R.string.qihoo_accounts_dialog_error_trans_data
            }, {
                    ErrorCode.ERR_CODE_CONNECT_TIMEOUT, R.string.qihoo_accounts_dialog_error_connect_timeout
            }, {
                    ErrorCode.ERR_CODE_TRANS_TIMEOUT, R.string.qihoo_accounts_dialog_error_trans_timeout
            }, {
                    ErrorCode.ERR_CODE_HTTP_ERRCODE, R.string.qihoo_accounts_dialog_error_http_error
            }
    };

    // ////////////////////////////////////////////////////////////////
    // end error message to String
    // ////////////////////////////////////////////////////////////////

    // ----------------------------------------------------------------
    // start password
    private static final int[][] PASSWORD_ERRORS_MAP = {
            {
                    0, 0
            }, {
                    1, R.string.qihoo_accounts_valid_password_error_null
            }, {
                    2,
                    R.string.qihoo_accounts_valid_password_error_blankspace
            }, {
                    3,
                    R.string.qihoo_accounts_valid_password_error_length_short
            }, {
                    4,
                    R.string.qihoo_accounts_valid_password_error_length_long
            }, {
                    5,
                    R.string.qihoo_accounts_valid_password_error_chinese
            }, {
                    6,
                    R.string.qihoo_accounts_valid_password_error_samechars
            }, {
                    7,
                    R.string.qihoo_accounts_valid_password_error_continuous
            }, {
                    8, R.string.qihoo_accounts_valid_password_error_weak
            },
    };

    /**
     * Runs the full password rule check. The checker's code is matched in PASSWORD_ERRORS_MAP,
     * where 0 passes and each code from 1 to 8 toasts its own message.
     */
    public static boolean isPasswordValid(final Context context, final String password) {

        final int checkRet = InputChecker.isPasswordValid(password);
        // The null-password message is the fallback for any code the table lacks.
        return checkValid(
                context, checkRet, PASSWORD_ERRORS_MAP, R.string.qihoo_accounts_valid_password_error_null);
    }

    // ----------------------------------------------------------------

    public static boolean isLoginPasswordValid(final Context context, final String password) {
        // Login only requires some non-blank text, so rule checks such as length or weakness are
        // left to isPasswordValid. The password must not be null, since trim is called on it.
        boolean ret = !TextUtils.isEmpty(password.trim());
        if (ret) {
            return ret;
        }
        // blank-space error code of the password map
        final int checkRet = 2;
        // Code 2 is always in the map, so this reaches the blank-space row, toasts it and returns
        // false; the default id is never used here.
        return checkValid(
                context, checkRet, PASSWORD_ERRORS_MAP, R.string.qihoo_accounts_valid_password_error_blankspace);
    }

    /**
     * Rejects only an empty or all-whitespace account, for example "  ", with the empty-username
     * toast; any other text passes without a format check.
     */
    public static boolean isLoginAccountValid(final Context context, final String account) {
        if (TextUtils.isEmpty(account.trim())) {
            String message = context.getResources().getString(
                    R.string.qihoo_accounts_valid_login_error_empty_username);
            ShowToastUtil.showCenterToast(context, message, Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    // start email
    private static final int[][] EMAIL_ERRORS_MAP = {
            {
                    0, 0
            }, {
                    1, R.string.qihoo_accounts_valid_email_error_null
            }, {
                    2,
                    R.string.qihoo_accounts_valid_email_error_blankspace
            }, {
                    3,
                    R.string.qihoo_accounts_valid_email_error_no_email
            }
    };

    /**
     * Same lookup as for passwords: code 0 passes, codes 1 to 3 toast the null, blank-space or
     * not-an-email message, and any other code falls back to the null message.
     */
    public static boolean isEmailValid(final Context context, final String email) {
        final int checkRet = InputChecker.isEmailValid(email);
        return checkValid(context, checkRet, EMAIL_ERRORS_MAP, R.string.qihoo_accounts_valid_email_error_null);
    }

    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    // start phone number
    private static final int[][] PHONE_ERRORS_MAP = {
            {
                    0, 0
            }, {
                    1,
                    R.string.qihoo_accounts_valid_phone_error_null
            }, {
                    2,
                    R.string.qihoo_accounts_valid_phone_error_blankspace
            }, {
                    3,
                    R.string.qihoo_accounts_valid_phone_error_no_number
            }
    };

    /**
     * Codes 0 to 3 mean pass, null, blank space and not a number; unknown codes fall back to the
     * null message.
     */
    public static boolean isPhoneNumberValid(final Context context, final String phoneNumber) {
        final int checkRet = InputChecker.isPhoneNumberValid(phoneNumber);
        return checkValid(
                context, checkRet, PHONE_ERRORS_MAP, R.string.qihoo_accounts_valid_phone_error_null);
    }

    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    // utils
    private static boolean checkValid(final Context context, final int errorType,
            final int[][] errorsMap, int defRid) {
        // Scans the rows in order, and the first row whose first column equals errorType decides.
        // For example, with PASSWORD_ERRORS_MAP a result of 3 matches {3, length_short}, toasts
        // that string and returns false, while 0 matches {0, 0} and returns true without a toast.
        for (int i = 0; i < errorsMap.length; i++) {
            if (errorType == errorsMap[i][0]) {
                if (errorsMap[i][1] != VALUE_VALID) {
                    String message = context.getResources().getString(errorsMap[i][1]);
                    ShowToastUtil.showCenterToast(context, message, Toast.LENGTH_LONG);
                    return false;
                }
                return true;
            }
        }
        // No row matched, so an unknown code is still treated as invalid and toasts defRid; a code
        // of 9 from the password checker would end here.
        String message = context.getResources().getString(defRid);
        ShowToastUtil.showCenterToast(context, message, Toast.LENGTH_LONG);
        return false;
    }

    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    // captcha
    public static boolean isCaptchaValid(final Context context, final String captcha) {
        // Blank captcha input is rejected with its own toast, and no length or character check is
        // made. The captcha must be non-null because it is trimmed.
        if (TextUtils.isEmpty(captcha.trim())) {
            String message = context.getResources().getString(
                    R.string.qihoo_accounts_image_captcha_null);
            ShowToastUtil.showCenterToast(context, message, Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    // soft input
    public static void hideSoftInput(final Context context, final View view) {
        // If either argument is null, nothing happens.
        if (context == null || view == null) {
            return;
        }

        final InputMethodManager imm = (InputMethodManager)context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard by the view's window token, so the view only has to be attached to
        // the window that holds the keyboard.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void displaySoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager)context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 make a plain, explicit show request for the given view.
        imm.showSoftInput(view, 0);
    }

    /**
     * Opens the registration protocol page through openBrowser.
     */
    public static void openLicense(final Context context) {
        openBrowser(context, "http://i.360.cn/reg/protocol");
    }

    /**
     * Opens the password recovery page through openBrowser.
     */
    public static void forgetPsw(final Context context) {
        openBrowser(context, "http://i.360.cn/findpwdwap");
    }

    /**
     * Builds an ACTION_VIEW intent for the address and lets PmUtils steer it to a preferred
     * package before starting it with the caller's context.
     */
    private static void openBrowser(final Context context, final String strUri) {
        Uri u = Uri.parse(strUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, u);
        // prefer the 360 browser when it is installed
        PmUtils.updateIntentPriorityPackage(context, intent, true, true, "com.qihoo.browser");

        context.startActivity(intent);
    }

    // ----------------------------------------------------------------

    // focus
    public static void setViewFocus(final View view) {
        // Makes the view focusable in both key and touch mode before requesting focus, since
        // requestFocus does nothing on a view that cannot take focus; a null view is ignored.
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.requestFocusFromTouch();
        }
    }

    // a device without telephony is treated as a tablet
    public static boolean isTabletDevice(final Context context) {
        final TelephonyManager mTelephony = (TelephonyManager)context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final int phoneType = mTelephony.getPhoneType();
        // True only for PHONE_TYPE_NONE; GSM, CDMA and SIP phone types all count as phones.
        return phoneType == TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Flips between hidden and visible password text and swaps the eye icon to match. Example: a
     * hidden field of type TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (0x81) has the 0x80 bit
     * cleared, becomes 0x01 and shows the checked icon; a visible 0x01 gets the bit set back to
     * 0x81 and shows the default icon.
     */
    public static void togglePassword(EditText mInputText, ImageView mShowPassword) {
        int input_type = mInputText.getInputType();
        if ((input_type & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
            input_type &= (~InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mShowPassword.setImageResource(R.drawable.ic_show_password_checked);

        } else {
            input_type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            mShowPassword.setImageResource(R.drawable.ic_show_password_default);

        }
        mInputText.setInputType(input_type);
        // Puts the cursor after the last character once the input type has been changed.
        mInputText.setSelection(mInputText.getText().length());

    }

}
