/*
 * Extends the registration callbacks with SMS request success and an SMS-wait timeout.
 */
package com.qihoo360.accounts.core.auth.i;

public interface IDownSmsRegListener extends IRegisterListener {
    public void onSMSRequestSuccess(boolean waitFlag);
    public void onRegWaitSmsTimeout();
}
