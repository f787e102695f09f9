/*
 * Hosts LoginFragment and RegisterFragment in main_frame and switches between them with the title
 * bar's right button. The intent's "mode" extra picks the first fragment and defaults to
 * MODE_LOGIN. The "init" extra shows the back button only when it is true. Both fragment instances
 * are created once in onCreate and reused on every switch. toggleMode flips mCurrentMode and calls
 * setMode, which replaces the fragment and relabels the title bar.
 */
package com.telterio.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telterio.d3.CamApplication;
import com.telterio.d3.ui.ThreeLevelActivity;
import com.qihoo.jia.R;

public class LoginRegActivity extends AddAccountsActivity implements ModeSwitcher {

  public static final String KEY_MODE = "mode";
  public static final String KEY_INIT = "init";
  public static final int MODE_LOGIN = 0;
  public static final int MODE_REGISTER = 1;
  private int mCurrentMode;
  private LoginFragment mLoginFragment;
  private RegisterFragment mRegisterFragment;
  private CommonTitleBar mTitleBar;
  private boolean mIsInit;
  private FragmentManager mFragManager;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mCurrentMode = getIntent().getIntExtra(KEY_MODE, MODE_LOGIN);
    mIsInit = getIntent().getBooleanExtra(KEY_INIT, false);
    mFragManager = getSupportFragmentManager();
    setContentView(R.layout.activity_login_reg);
    mLoginFragment = new LoginFragment();
    mRegisterFragment = new RegisterFragment();
    // This must follow setContentView, because CommonTitleBar looks up its views in the activity
    // layout.
    mTitleBar = new CommonTitleBar(this, this);
    mTitleBar.hideBackButton(!mIsInit);
    setMode(mCurrentMode);
  }

  public void onBack(View v) {
    finish();
  }

  public void hideSwitchBtn(boolean bHide) {
    mTitleBar.hideRightBtn(bHide);
  }

  /**
   * setMode does not change mCurrentMode, so getMode reports only what toggleMode last set. A
   * value other than 0 or 1 commits an empty transaction and leaves the title unchanged.
   */
  @Override public void setMode(int mode) {
    FragmentTransaction trans = mFragManager.beginTransaction();
    switch (mode) {
      case MODE_LOGIN:
        trans.replace(R.id.main_frame, mLoginFragment);
        break;
      case MODE_REGISTER:
        trans.replace(R.id.main_frame, mRegisterFragment);
        break;
    }
    trans.commit();
    mTitleBar.setMode(mode);
  }

  @Override public int getMode() {
    return mCurrentMode;
  }

  @Override public void toggleMode() {
    // Example: starting in MODE_LOGIN (0), one toggle gives MODE_REGISTER (1), which shows
    // RegisterFragment and labels the right button for login.
    mCurrentMode = (mCurrentMode == MODE_LOGIN) ? MODE_REGISTER : MODE_LOGIN;
    setMode(mCurrentMode);
  }

  class CommonTitleBar {

    TextView mTitleText;
    View mBackBtn;
    Button mRightBtn;
    Activity mActivity;
    ModeSwitcher mModeSwitcher;

    public CommonTitleBar(Activity activity, ModeSwitcher modeSwitcher) {
      this.mActivity = activity;
      this.mModeSwitcher = modeSwitcher;
      mBackBtn = activity.findViewById(R.id.btn_back);
      mTitleText = (TextView) activity.findViewById(R.id.common_title_text);
      mRightBtn = (Button) activity.findViewById(R.id.btn_right);
      mRightBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          mModeSwitcher.toggleMode();
          setMode(mModeSwitcher.getMode());
        }
      });
      mRightBtn.setVisibility(View.VISIBLE);
    }

    public void hideRightBtn(boolean bHide) {
      mRightBtn.setVisibility(bHide ? View.INVISIBLE : View.VISIBLE);
    }

    public void hideBackButton(boolean bHide) {
      mBackBtn.setVisibility(bHide ? View.INVISIBLE : View.VISIBLE);
    }

    public void setTitle(String title) {
      mTitleText.setText(title);
    }

    public void setMode(int mode) {
      switch (mode) {
        case MODE_LOGIN:
          setTitle(mActivity.getString(R.string.k_login_title));
          mRightBtn.setText(mActivity.getString(R.string.k_login_btn_regist));
          break;
        case MODE_REGISTER:
          setTitle(mActivity.getString(R.string.k_login_title_regist));
          mRightBtn.setText(mActivity.getString(R.string.k_login_btn_login));
          break;
      }
    }
  }
  /**
   * Public and taking a View, which is the signature an XML onClick attribute needs. The extras
   * ask ThreeLevelActivity to show its agreement fragment.
   */
  public void openLicense(View view) {
   //根据fragment的id模拟startFragment
   ((CamApplication) getApplication()).setCamApplicationExit(false);
   Intent intent = new Intent(this, ThreeLevelActivity.class);
   intent.putExtra("fragmentId", ThreeLevelActivity.AGREEMENT_FRAGMENT);
   startActivity(intent);
 }
}
