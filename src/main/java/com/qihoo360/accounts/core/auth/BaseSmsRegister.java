/*
 * Abstract base for SMS registration flows; it keeps the context, client auth key, phone number
 * and password that subclasses work with.
 */
package com.qihoo360.accounts.core.auth;

import android.content.Context;
import android.os.Handler;

import com.qihoo360.accounts.core.auth.p.ClientAuthKey;

abstract class BaseSmsRegister {
    protected static final boolean DEBUG = false;

    /**
     * new Handler() binds to the Looper of the thread that constructs the object, so construction
     * needs a thread that has a Looper.
     */
    protected Handler mHandler = new Handler();

    protected Context mContext;
    protected ClientAuthKey mAuthKey;

    /**
     * Both stay null until a setter runs.
     */
    protected String mPhoneNumber;
    protected String mPassword;


    public BaseSmsRegister(Context context, ClientAuthKey authKey) {
        mContext = context;
        mAuthKey = authKey;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setPhoneNumberAndPassword(String phoneNumber, String password) {
        mPhoneNumber = phoneNumber;
        mPassword = password;
    }

    public static final class ParameterNotSetException extends RuntimeException {

        private static final long serialVersionUID = 3393988522223117682L;

        public ParameterNotSetException() {
            super();
        }

        public ParameterNotSetException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Returns this fixed text whatever message was passed to the constructor.
         */
        @Override
        public String getMessage() {
            return "Parameter 'PhoneNumber' or 'Password' not set before call register";
        }
    }
}
