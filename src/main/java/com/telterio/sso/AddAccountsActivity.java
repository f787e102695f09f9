/*
 * Base activity for the account screens. It prepares a cancelable wait dialog, and once login
 * succeeds startMainActivity stores the token and clears the verify flag and the pattern-lock
 * setting. When pattern-lock setup should be shown, it then finishes and broadcasts
 * ACTION_LOGIN_DONE. Every instance registers for that broadcast in onCreate and finishes on it,
 * so one completed login closes all open account screens. Subclasses call showProgressDialog
 * before starting work and startMainActivity when the work completes.
 */
package com.telterio.sso;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telterio.d3.Const;
import com.telterio.d3.CamApplication;
import com.telterio.d3.patternlock.PatternLockControl;
import com.telterio.d3.utils.AccUtil;
import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;

public abstract class AddAccountsActivity extends FragmentActivity {

    private static final String TAG = "account";

    protected ClientAuthKey mAuthKey;

    private ProgressDialog mProgressDialog;

    public static final String ACTION_LOGIN_DONE = "com.telterio.sso.ACTION_LOGIN_DONE";

    /**
     * Set when the user cancels the wait dialog and cleared by each showProgressDialog call. While
     * it is set, startMainActivity returns at once, so a login the user gave up on stores nothing
     * and changes no state.
     */
    private boolean mTaskCancelled = false;

    private boolean mIsTablet = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsTablet = AddAccountsUtils.isTabletDevice(this);

        mAuthKey = Const.PASSPORT_KEY;

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.waiting));
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mTaskCancelled = true;
            }
        });
        IntentFilter intent = new IntentFilter();
        intent.addAction(ACTION_LOGIN_DONE);
        // Paired with the unregister in onDestroy; without that pairing the receiver would outlive
        // the activity.
        registerReceiver(mReceiver, intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    protected void showProgressDialog(String msg) {
        mTaskCancelled = false;
        mProgressDialog.setMessage(msg);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void showProgressDialog() {
        showProgressDialog(getString(R.string.waiting));
    }

    protected void hideProgressDialog() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected void startMainActivity(UserTokenInfo userTokenInfo, String sessionId) {
        if (mTaskCancelled) {
            return;
        }

        // The token is stored only when both the token and the session id are present; the steps
        // after it run either way.
        if (userTokenInfo != null && sessionId != null) {
            AccUtil.getInstance(this).setUserToken(userTokenInfo, sessionId);
        }
        AccUtil.getInstance(this).setVerify(false);
        hideProgressDialog();

        ((CamApplication) this.getApplication()).setCamApplicationExit(false);
        PatternLockControl mLockUtil = PatternLockControl.getInstance(this);
        mLockUtil.saveOpenPatternLock(false);
        // Only when pattern-lock setup should be shown does this screen finish and broadcast, and
        // the broadcast also finishes every other registered instance.
        if (mLockUtil.isShowSettingPatternLock()) {
            this.finish();
            sendBroadcast(new Intent(ACTION_LOGIN_DONE));
        }
    }

    /**
     * Finishes this activity on any ACTION_LOGIN_DONE, including the one this instance sends
     * itself.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AddAccountsActivity.this.finish();
        }
    };

}
