/*
 * Builds a share menu for the camera passed in the "camera" intent extra, with rows for SMS,
 * WeChat chat, WeChat moments, Sina Weibo and public share. Each row, after any checks it needs,
 * starts CreatePublicCameraTask with a channel code from 5554 to 5558. That task makes the camera
 * public on the server and reads back its share token. MessageContentTask then builds the share
 * text and sends it through the chosen channel. Weibo sharing also needs an access token, which
 * comes from shared preferences or from AuthListener, before Share2SinaWeiBo posts. A statement
 * dialog controlled by the "isnext_no_hint" preference may appear on entry, and the title's right
 * button opens CameraShareManageActivity for the same camera.
 */
package com.telterio.d3.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.CamApplication;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Head;
import com.telterio.d3.data.Share;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.widget.CamAlertDialog;
import com.qihoo.jia.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing the ways to share a camera, given in the "camera" intent extra. Each way makes the
 * camera public first, then sends the share text through its channel.
 */
public class CameraShareActivity extends AppBaseActivity{

	private View mshare_sms;
	private View mshare_wechat;
	private View mshare_friend_scircle;
	private View mshare_sina;
	private View mshare_public;
	private Button btn_manage;
	private CamApplication mCamApplication;
	private Camera camera;
	private SharedPreferences msharedPreferences;
	private ProgressDialog mProgressDialog;
	/**
	 * Share text written by MessageContentTask on its background thread and read in its
	 * onPostExecute; each run overwrites the value left by the previous one.
	 */
	private String message;
	private AccUtil mAccUtil;
	// 微信分享
	private IWXAPI api;
	/**
	 * Weibo token used by Share2SinaWeiBo; it is set either from the values saved in preferences
	 * or by AuthListener after a new authorization.
	 */
	private Oauth2AccessToken mAccessToken;
	private WeiboAuth mWeiboAuth; // 执行第三方的认证

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_share);
		mAccUtil = AccUtil.getInstance(this);
		// Serializable camera handed over by the caller; its serial number is the only data the
		// tasks send, and the same object is passed on to the manage screen.
		camera = (Camera) getIntent().getSerializableExtra("camera");
		// One dialog spans both tasks: CreatePublicCameraTask shows it, and it is dismissed either
		// on failure there or in MessageContentTask.onPostExecute.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside (false);
		mProgressDialog.setMessage(getString(R.string.waiting));
		// The same app id is used to create the WeChat API object and to register it, so later
		// isWXAppInstalled, getWXAppSupportAPI and sendReq calls all go through this registered
		// instance.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		// Built with the app key, redirect URL and scope list; authorize() later reports its
		// result to AuthListener.
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://share.example/wap/index.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");// 实例化WeiboAuth 用于接收返回值
		// init() runs after the fields above are set, and it sets msharedPreferences itself before
		// the rows and the dialog need it.
		init();
	}

	private void init() {
		/*标题*/
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.common_title_text))
				.setText(R.string.share_camera);
		/*按钮*/
		btn_manage = (Button) this.findViewById(R.id.btn_right);
		btn_manage.setText(getString(R.string.share_manage));
		btn_manage.setVisibility(View.VISIBLE);
		mCamApplication = (CamApplication) getApplication();
		// The same preferences hold the statement hint flag and the saved Weibo token, expiry,
		// refresh token and uid.
		msharedPreferences = mCamApplication.getmPrefs();
		// Each share_* method binds one included row through the shared setting_name and
		// setting_icon ids.
		share_sms();
		share_wechat();
		share_friend_scircle();
		share_sina();
		share_public();
		
		//第一次进入公共分享才显示
		if(msharedPreferences.getBoolean("isnext_no_hint", true)){
			showShareStatementDialog();
		}
	}
	
	private void share_sms() {
		mshare_sms = this.findViewById(R.id.share_sms);
		/*标题内容*/
		TextView text = ((TextView)mshare_sms.findViewById(R.id.setting_name));
		text.setText(R.string.share_sms);
		ImageView mIcon = (ImageView) mshare_sms.findViewById(R.id.setting_icon);
		mIcon.setBackgroundResource(R.drawable.me_sharelisticon_sms);
		mIcon.setVisibility(View.VISIBLE);
		/*监听*/
		mshare_sms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 5554 selects the SMS branch in MessageContentTask.
				new CreatePublicCameraTask(5554).execute();
			}
		});
	}
	
	private void share_wechat() {
		mshare_wechat = this.findViewById(R.id.share_wechat);
		/*标题内容*/
		TextView text = ((TextView)mshare_wechat.findViewById(R.id.setting_name));
		text.setText(R.string.share_wechat);
		ImageView mIcon =
				(ImageView) mshare_wechat.findViewById(R.id.setting_icon);
		mIcon.setBackgroundResource(R.drawable.me_sharelisticon_micromessage);
        mIcon.setVisibility(View.VISIBLE);
		/*监听*/
		mshare_wechat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If WeChat is missing or reports a support level below 0x21020001, a toast is
				// shown and the camera is not made public.
				if (api.isWXAppInstalled()) {
					if (api.getWXAppSupportAPI() < 0x21020001) {
						Toast.makeText(CameraShareActivity.this,
								getString(R.string.wechat_version_low), Toast.LENGTH_SHORT).show();
					} else {
						new CreatePublicCameraTask(5555).execute();
					}
				} else {
					Toast.makeText(CameraShareActivity.this,
							getString(R.string.wechat_not_install), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void share_friend_scircle() {
		mshare_friend_scircle =
				this.findViewById(R.id.share_friend_scircle);
		/*标题内容*/
		TextView text =
				((TextView)mshare_friend_scircle.findViewById(R.id.setting_name));
		text.setText(R.string.share_friend_scircle);
		ImageView mIcon =
				(ImageView) mshare_friend_scircle.findViewById(R.id.setting_icon);
		mIcon.setBackgroundResource(R.drawable.me_sharelisticon_frends);
        mIcon.setVisibility(View.VISIBLE);
		/*监听*/
        mshare_friend_scircle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (api.isWXAppInstalled()) {
					// This is the same check as for chat, but success opens a confirmation dialog,
					// and only its OK button starts channel 5556.
					if (api.getWXAppSupportAPI() >= 0x21020001) {
						showFriendScircleDialog();
					} else {
						Toast.makeText(CameraShareActivity.this,
								getString(R.string.wechat_version_low), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(CameraShareActivity.this,
							getString(R.string.wechat_not_install), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void share_sina() {
		mshare_sina = this.findViewById(R.id.share_sina);
		/*标题内容*/
		TextView text = ((TextView)mshare_sina.findViewById(R.id.setting_name));
		text.setText(R.string.share_sina);
		ImageView mIcon = (ImageView) mshare_sina.findViewById(R.id.setting_icon);
		mIcon.setBackgroundResource(R.drawable.me_sharelisticon_sina);
        mIcon.setVisibility(View.VISIBLE);
		/*监听*/
		mshare_sina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 5557 is Weibo; authorization, if needed, happens only after the camera has been
				// made public.
				new CreatePublicCameraTask(5557).execute();
			}
		});
	}
	
	private void share_public() {
		mshare_public = this.findViewById(R.id.share_public);
		/*标题内容*/
		TextView text =
				((TextView)mshare_public.findViewById(R.id.setting_name));
		text.setText(R.string.share_public);
		ImageView mIcon = 
				(ImageView) mshare_public.findViewById(R.id.setting_icon);
		mIcon.setBackgroundResource(R.drawable.me_sharelisticon_360);
        mIcon.setVisibility(View.VISIBLE);
		/*监听*/
		mshare_public.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 5558 does nothing after the server call except show a toast.
				new CreatePublicCameraTask(5558).execute();
			}
		});
	}

	/**
	 * Makes the camera public and reads its share back, then hands the share token to
	 * MessageContentTask for the channel code it was given (5554 to 5558).
	 */
	private class CreatePublicCameraTask extends AsyncTask<String, Void, Integer> {
		private int channel;
		/**
		 * This is set only when the create call succeeds, so it is non-null exactly when
		 * doInBackground returns the channel.
		 */
		private Share share=null;
		private Head head;

		public CreatePublicCameraTask(int channel) {
			this.channel = channel;
		}
		
		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				JSONObject data = new JSONObject();
				data.put("sn", camera.getSN());
				// The create call must return error code 0 before the share state is read; head is
				// then replaced by the Share, so its own error code decides the result.
				head = mHttpApi.doCommonCreate(data);
				if (head != null && head.getErrorCode() == 0) {
					head = share = mHttpApi.doCommonShareState(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 452 when no response was received
			return head == null ? 452 : head.getErrorCode() == 0 ? channel : head.getErrorCode();
		}
		
		@Override
		protected void onPostExecute(Integer errcode) {
			// On success the progress dialog stays up, and MessageContentTask closes it.
			if (errcode == channel) {
				new MessageContentTask(channel).execute(share.getToken());
			} else {
				mProgressDialog.dismiss();
				// A 452 result has no head, so the dialog just closes with no message.
				if (head != null) {
					showErrorToast(head.getStatusCode(), head.getErrorCode(), head.getErrorMsg());
				}
			}
		}
	}

	/**
	 * Builds the share text from the user's nickname, or else the email, or else the account name,
	 * plus the share token, then sends it through the channel.
	 */
	class MessageContentTask extends AsyncTask<String, Void, Integer> {
		private int channel;

		public MessageContentTask(int channel) {
			this.channel = channel;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// This unformatted string is kept only when nickname, email and account are all null.
			message = CameraShareActivity.this.getString(R.string.share_content);
			if (mAccUtil.getNickName() != null) {
				// params[0] is the share token passed in by CreatePublicCameraTask.
				message = getString(R.string.share_content, mAccUtil.getNickName(),params[0]);
			} else if (mAccUtil.getEmail() != null) {
				message = getString(R.string.share_content, mAccUtil.getEmail(),params[0]);
			} else if (mAccUtil.getAccount() != null) {
				message = getString(R.string.share_content, mAccUtil.getAccount(),params[0]);
			}
			// The channel is returned unchanged so onPostExecute can switch on it on the UI
			// thread.
			return channel;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			switch (result) {
				case 5554: // SMS
					// "smsto:" with no recipient opens the SMS composer, and the sms_body extra
					// fills in the text.
					Uri smsToUri = Uri.parse("smsto:");
					Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					mIntent.putExtra("sms_body", message);
					startActivity(mIntent);
					break;
				case 5555: // WeChat chat
					WXTextObject textObj = new WXTextObject();
					textObj.text = message;
	
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = textObj;
					msg.description = message;

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The transaction is "text" followed by the current milliseconds, so each
					// request gets its own id.
					req.transaction = buildTransaction("text");
					req.message = msg;
					// WXSceneSession sends to a chat, while the 5556 branch uses WXSceneTimeline
					// for moments.
					req.scene = SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
					break;
				case 5556: // WeChat moments
					if (api.getWXAppSupportAPI() >= 0x21020001) {
						WXTextObject textObjF = new WXTextObject();
						textObjF.text = message;
						WXMediaMessage msgF = new WXMediaMessage();
						msgF.mediaObject = textObjF;
						msgF.description = message;
						SendMessageToWX.Req reqF = new SendMessageToWX.Req();
						reqF.transaction = buildTransaction("text");
						reqF.message = msgF;
						reqF.scene = SendMessageToWX.Req.WXSceneTimeline;
						api.sendReq(reqF);
					} else {
						Toast.makeText(CameraShareActivity.this,
								getString(R.string.wechat_version_low),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 5557: // Sina Weibo
					// An empty saved token means no earlier authorization, so authorize() runs and
					// AuthListener posts after saving the new token.
					if (msharedPreferences.getString("App_Sina_Token", "")
							.equals("")) {
						mWeiboAuth.authorize(new AuthListener(),
												0);
					} else {
						// The expiry is passed as seconds remaining, which is the stored absolute
						// milliseconds minus now, divided by 1000; an expiry 3,600,000 ms ahead
						// gives "3600".
						mAccessToken = new Oauth2AccessToken(
								msharedPreferences.getString("App_Sina_Token","") ,
								String.valueOf((msharedPreferences.getLong("App_Sina_ExpiresTime", 0)
										- System.currentTimeMillis()) / 1000)
								);
						Share2SinaWeiBo();
					}
					break;
				// The camera is already public on the server at this point, so only a toast is
				// shown.
				case 5558: // public share
					Toast.makeText(getApplicationContext(),
							getString(R.string.kc_public_dispark),
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Handles the Weibo authorization result; on a valid session it saves the expiry, refresh
	 * token, token and uid, so the 5557 branch reuses them next time, and then posts.
	 */
	class AuthListener implements WeiboAuthListener {

		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				// 保存 Token 到 SharedPreferences
				msharedPreferences.edit().putLong("App_Sina_ExpiresTime",
						mAccessToken.getExpiresTime())
						.putString("App_Sina_RefreshToken", mAccessToken.getRefreshToken())
						.putString("App_Sina_Token", mAccessToken.getToken())
						.putString("App_Sina_Uid", mAccessToken.getUid()).commit();
				Share2SinaWeiBo();

			} else {
				// An invalid session is only logged; nothing is posted and the user sees no
				// message.
				Log.e("ShareAppFragment", "应用程序签名不正确");
			}

		}

		public void onCancel() {
			Toast.makeText(CameraShareActivity.this, 
					R.string.weibosdk_demo_toast_auth_canceled,
					Toast.LENGTH_LONG).show();
		}

		public void onWeiboException(WeiboException e) {
			Toast.makeText(CameraShareActivity.this, 
					R.string.weibosdk_demo_toast_auth_failure
					, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null type gives the milliseconds alone; otherwise the type is prefixed, as with "text" in
	 * the WeChat branches.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Posts the share_APP_title string and the logo picture to the status upload endpoint
	 * asynchronously; mAccessToken must already be set, and the outcome is shown only as a toast.
	 */
	public void Share2SinaWeiBo() {
		String weibo_api = "https://api.weibo.com/2/statuses/upload.json";

		WeiboParameters params = new WeiboParameters();
		params.put("access_token", mAccessToken.getToken());
		params.put("status", getString(R.string.share_APP_title));
		params.put("visible", "0");    //微博的可见性，0：所有人能看，1：仅自己可见，2：密友可见，3：指定分组可见
	    params.put("list_id", "");     //微博的保护投递指定分组ID，只有当visible参数为3时生效且必选
		// The picture is the 144 by 144 logo from getLogoBitmap.
		params.put("pic", getLogoBitmap());
		// The coordinates are sent as "0", and annotations as an empty string.
		params.put("lat", "0");
		params.put("long", "0");
		params.put("annotations", "");

		AsyncWeiboRunner.requestAsync(weibo_api, params, "POST",
				new RequestListener() {

					@Override
					public void onComplete(String response) {
						// prompt_sys_commit is formatted with an empty first argument and the
						// "share" string.
						Toast.makeText(
								CameraShareActivity.this,
								getString(R.string.prompt_sys_commit,"",getString(R.string.share)),Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onWeiboException(WeiboException exception) {
						Toast.makeText(CameraShareActivity.this,
								getString(R.string.req_exception), Toast.LENGTH_SHORT).show();
					}
	
				});
	}

	@Override
	public void onBack(View view) {
		finish();
	}
	
	@Override
	public void OnCommit(View view) {
		Intent intent = new Intent(CameraShareActivity.this,
				CameraShareManageActivity.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}
	
	/**
	 * Agreeing stores the inverse of the checkbox: ticked stores false and hides the dialog for
	 * good, while unticked stores true so it shows on the next visit. Both the negative button and
	 * the back key leave the screen.
	 */
	void showShareStatementDialog() {
		final View view = LayoutInflater.from(this).inflate(R.layout.dialog_public_share_statement, null);
		final CheckBox cb_next_no_hint = (CheckBox)view.findViewById(R.id.cb_next_no_hint);
		CamAlertDialog.Builder mBuilder = new CamAlertDialog.Builder(CameraShareActivity.this);
		mBuilder.setTitle(getString(R.string.public_share_statement));
		mBuilder.setView(view);
		mBuilder.setPositiveButton(R.string.share_agree,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								SharedPreferences.Editor edit = msharedPreferences.edit();
								edit.putBoolean("isnext_no_hint", !cb_next_no_hint.isChecked());
								edit.commit();
							}
						});
		mBuilder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 退出
				onBackPressed();
			}
		});
		CamAlertDialog mDialog = mBuilder.show();
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Reacting only to ACTION_UP finishes once per key press, and returning true
				// consumes it so the dialog's default back handling does not run.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					finish();
					return true;
				}
				return false;
			}
		});
	}
	
	private void showFriendScircleDialog() {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(R.string.kc_share_wechat_circle_share);
		// The message is formatted with the user's QID.
		builder.setMessage(getString(R.string.kc_share_message,mAccUtil.getQID()));
		builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// Moments sharing joins the common flow with channel 5556 only
								// after OK; cancel does nothing.
								new CreatePublicCameraTask(5556).execute();
							}
						});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.show();
	}
	
	/**
	 * Scales the logo with separate x and y factors to exactly 144 by 144; a 288 by 192 source
	 * gives factors 0.5 and 0.75. Filtering is off.
	 */
	public Bitmap getLogoBitmap() {
		Bitmap logo = BitmapFactory.decodeResource(this.getResources(),R.drawable.qr_logo);
		int width = logo.getWidth();
		int height = logo.getHeight();
		int newWidth = 144;
		int newHeight = 144;
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.setScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(logo, 0, 0, width, height, matrix, false);
	}

}
