/*
 * Base activity that every subclass screen gets its session and dialog behaviour from. onCreate
 * sets up the shared progress dialog, preferences, HTTP API and four broadcast receivers. Only the
 * clean-activity receiver is registered for the whole lifetime; the other three are registered in
 * onResume and unregistered in onPause. Credential failure and login from another device each show
 * a blocking dialog that sends the user to the login screen. A Handler maps message codes to
 * progress dialog show or dismiss and then hands every message to the doMessage hook. Subclasses
 * customise behaviour through the empty hooks Commit, doMessage, gameOver and cancelDialg.
 */
package com.telterio.d3.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.telterio.d3.CamApplication;
import com.telterio.d3.data.Camera;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.patternlock.PatternLockControl;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.FileUtil;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.UpgradeDialogUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.telterio.sso.LoginRegActivity;
import com.qihoo.jia.R;

import java.text.SimpleDateFormat;

@SuppressLint("HandlerLeak") 
public class AppBaseActivity extends FragmentActivity {
	
	protected CamApplication mCamApplication;
    protected SharedPreferences mPrefs;

    protected BroadcastReceiver credentialsReceiver = null;
    protected BroadcastReceiver completeFirmwareUpgradeReceiver = null;
    protected BroadcastReceiver againLoginReceiver = null;
    protected BroadcastReceiver cleanActivityReceiver = null;
    
    protected CamAlertDialog credentialsDialog;
    protected CamAlertDialog againLoginDialog;
    protected TelterioHttpApi mHttpApi;
    
    protected ProgressDialog mProgressDialog;
	protected Handler handler;
	/**
	 * This flag keeps onPause from unregistering receivers that onResume never registered, such as
	 * when onResume finished early for the login redirect. Unregistering a receiver that is not
	 * registered throws.
	 */
	private boolean mReceiversRegistered;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.waiting));
		
		mCamApplication=(CamApplication)this.getApplication();
		mPrefs=mCamApplication.getmPrefs();    
		mHttpApi = new TelterioHttpApi(AppBaseActivity.this);
		
		credentialsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				//若登出，还需要在此处将本地的TOKEN重置
                AccUtil.getInstance(AppBaseActivity.this).removeUserToken();
                // Skipped while the login-from-another-device dialog is up, so only one blocking
                // dialog shows and that one takes precedence.
                if (againLoginDialog == null || !againLoginDialog.isShowing()) {
                    showCredentialsFailedDialog(intent.getIntExtra("ErrorCode", 452));
                }
            }
        };
        
        // Finishes a firmware upgrade flow. It first calls the cancelDialg hook, then looks up the
        // camera by the broadcast serial and shows the completion result. If no camera matches the
        // serial, nothing is shown. errorCode defaults to 1 when the extra is absent.
        completeFirmwareUpgradeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cancelDialg();
				String sn = intent.getStringExtra("sn");
				int errorCode  = intent.getIntExtra("errorCode", 1);
				String errorMsg  = intent.getStringExtra("errorMsg");
				Camera cam = FileUtil.basedSNgetCamera(AppBaseActivity.this, sn);
				if(cam != null){
					UpgradeDialogUtil upgradeDialogUtil = new UpgradeDialogUtil(AppBaseActivity.this,cam);
					upgradeDialogUtil.upgradeComplete(errorCode,errorMsg);
				}				
			}
        };
        
		againLoginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The trigger is sticky, so it is removed here. Otherwise every later
				// registerReceiver in onResume would deliver it again and reopen the dialog.
				removeStickyBroadcast(intent);
				// A credential-failure dialog already showing is dismissed so the
				// login-from-another-device dialog replaces it.
				if (credentialsDialog != null && credentialsDialog.isShowing()) {
		    		credentialsDialog.dismiss();
		    	}
				if (againLoginDialog == null || !againLoginDialog.isShowing()) {
					AccUtil.getInstance(AppBaseActivity.this).removeUserToken();
		        	// The gameOver hook runs after the token is removed but before the dialog
		        	// appears, so subclasses can tear down their session state here.
		        	gameOver();
		        	long againLoginTime = intent.getLongExtra("againLoginTime", 0);
		    		String againLoginPhoneBrand = intent.getStringExtra("againLoginPhoneBrand");
		    		String againLoginPhoneModel = intent.getStringExtra("againLoginPhoneModel");
		    		showAppAgainLoginDialog(againLoginPhoneBrand,againLoginPhoneModel,againLoginTime);
		    	}
			}
		};
		
		// Registered in onCreate and removed in onDestroy, so this receiver can close the activity
		// even while it is paused.
		cleanActivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("finsh this");
				AppBaseActivity.this.finish();
			}
		};
		registerReceiver(cleanActivityReceiver, new IntentFilter("com.telterio.d3.TELTERIO_CLEAN_ACTIVITY"));
		
		// The handler is created on the UI thread in onCreate, so all its work runs there. Each
		// show or dismiss checks the dialog's current state and skips a finishing activity. Every
		// message, matched or not, is then passed to doMessage.
		handler=new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 4369:
				case 4370:
				case 4372:
					if(mProgressDialog.isShowing()&&!isFinishing())
					   mProgressDialog.dismiss();
					break;
				case 4371:
					if(!mProgressDialog.isShowing()&&!isFinishing())
					   mProgressDialog.show();
					break;
				case 4373:
					if(mProgressDialog.isShowing()&&!isFinishing())
					   mProgressDialog.dismiss();
					Toast.makeText(AppBaseActivity.this, getString(R.string.req_exception), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				doMessage(msg);
			};
		};
			 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the verify flag is set, the activity opens the login screen and finishes without
		// registering receivers. This is why mReceiversRegistered stays false in that case.
		if(AccUtil.getInstance(AppBaseActivity.this).getVerify()) {
            Intent intent = new Intent(AppBaseActivity.this, LoginRegActivity.class);
            startActivity(intent);
            finish();
		} else {
			// Once the application-wide exit flag is set, the activity closes on resume unless the
			// credential dialog is still showing. Receivers are registered either way.
			if (mCamApplication.isCamApplicationExit()) {
				if (credentialsDialog == null || !credentialsDialog.isShowing()) {
					finish();
				}
			}
			IntentFilter filterCredentials = new IntentFilter();
			filterCredentials.addAction("com.telterio.d3.TELTERIO_CREDENTIALS");
			registerReceiver(credentialsReceiver,filterCredentials);
			IntentFilter completeFirmwareUpgradeFilter = new IntentFilter();
			completeFirmwareUpgradeFilter.addAction("com.telterio.d3.TELTERIO_UPDATE_COMPLETE_FIRMWARE");
			registerReceiver(completeFirmwareUpgradeReceiver,completeFirmwareUpgradeFilter);
			//被顶
			IntentFilter  mAgainLoginFilter = new IntentFilter();
			mAgainLoginFilter.addAction("com.telterio.d3.TELTERIO_APP_AGAIN");
			registerReceiver(againLoginReceiver, mAgainLoginFilter);
			mReceiversRegistered = true;
	        
	        if (!mCamApplication.isCamApplicationExit()) {
				PatternLockControl patternLockControl=PatternLockControl.getInstance(this);
				if (patternLockControl.isTimeOut()) {
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mReceiversRegistered) {
			mReceiversRegistered = false;
			unregisterReceiver(credentialsReceiver);
			unregisterReceiver(completeFirmwareUpgradeReceiver);
			unregisterReceiver(againLoginReceiver);
		}
		PatternLockControl patternLockControl=PatternLockControl.getInstance(this);
		// The pause time is saved on every pause, even after an early finish, so the pattern lock
		// can measure time away.
		patternLockControl.saveLastTime(System.currentTimeMillis());
	}
	
	public void onBack(View v) {
        onBackPressed();
    }
	
	/**
	 * Layout click handlers call OnCommit, which forwards to the overridable Commit; the base
	 * version does nothing.
	 */
	public void OnCommit(View v) {
		Commit(v);
	}
	protected void Commit(View v) {
	}
	
	@Override
	public void onBackPressed() {
		// finish is called after the default handling, so the activity closes even when the
		// default handling would not close it.
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(cleanActivityReceiver);
	}
	protected void doMessage(Message msg) {
	}
	
	protected void gameOver(){
		
	}
	
	protected void cancelDialg(){
		
	}
	
	/**
	 * The message puts the code in brackets before the credential text, e.g. "[452] " then the
	 * localized message when the broadcast has no ErrorCode extra. The dialog cannot be cancelled,
	 * so it only closes through OK or Back. Both set the exit flag so other resumed activities
	 * close too.
	 */
	public void showCredentialsFailedDialog(int errorCode) {
    	CamAlertDialog.Builder builder = new CamAlertDialog.Builder(AppBaseActivity.this);
		builder.setIsError(true);
		builder.setCancelable(false);
		builder.setTitle(R.string.error_login_fail);
		builder.setMessage("["+ errorCode + "] "+ getString(R.string.credentials_failed));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCamApplication.setCamApplicationExit(true);
                        Intent i = new Intent(AppBaseActivity.this, LoginRegActivity.class);
                        // CLEAR_TOP removes activities above an existing login screen instead of
                        // stacking another copy.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						AppBaseActivity.this.finish();
					}
				});
		credentialsDialog=builder.show();
		credentialsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Reacting only on ACTION_UP keeps one Back press from firing the handler twice,
                // once on DOWN and once on UP.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (credentialsDialog != null && credentialsDialog.isShowing()) {
                        credentialsDialog.dismiss();
                    }
                    mCamApplication.setCamApplicationExit(true);
                    AppBaseActivity.this.finish();
                    return true;
                } else {
                    return false;
                }
            }
		});
	}
	
	/**
	 * The time is a millisecond value formatted as yyyy-MM-dd HH:mm:ss in the device time zone. A
	 * missing extra gives 0, which formats as the epoch start. Unlike the credential dialog, OK
	 * here starts the login screen but does not finish this activity itself; the Back key does
	 * finish it.
	 */
	@SuppressLint("SimpleDateFormat") public void showAppAgainLoginDialog(final String againLoginPhoneBrand, final String againLoginPhoneModel, long againLoginTime){
		SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(AppBaseActivity.this);
		builder.setIsError(true);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.mutex, sDate.format(againLoginTime), againLoginPhoneBrand, againLoginPhoneModel));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCamApplication.setCamApplicationExit(true);
                        Intent i = new Intent(AppBaseActivity.this, LoginRegActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
		});
		
		againLoginDialog = builder.show();
		againLoginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (againLoginDialog != null && againLoginDialog.isShowing()) {
                        againLoginDialog.dismiss();
                    }
                    mCamApplication.setCamApplicationExit(true);
                    AppBaseActivity.this.finish();
                    return true;
                } else {
                    return false;
                }
            }
		});
	}
	public void showToast(String msg){
		ShowToastUtil.showToast(AppBaseActivity.this, msg);
	}
	// Without a server message, error code -8 means an SSL handshake failure and -9 a WAP network
	public void showErrorToast(int StatusCode,int ErrorCode,String ErrorMsg) {
		if(ErrorMsg==null||ErrorMsg.equals("")){
            if (ErrorCode == -8) {
                Toast.makeText(this, getString(R.string.error_toast_SSL_hands), Toast.LENGTH_SHORT).show();
            } else if (ErrorCode == -9) {
                Toast.makeText(this, getString(R.string.error_toast_net_wap), Toast.LENGTH_SHORT).show();
            } else {
                if (Utils.isWapNetwork(this)) {
                    Toast.makeText(this, getString(R.string.error_toast_net_wap), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(
                            R.string.error_toast,
                            StatusCode, ErrorCode, getString(R.string.error_toast_no_net)),
                            Toast.LENGTH_SHORT).show();
                }
            }
		}else{
			Toast.makeText(this, getString(R.string.error_toast,									
					StatusCode, ErrorCode, ErrorMsg), Toast.LENGTH_SHORT).show();
		}
	}
}
