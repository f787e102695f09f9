/*
 * Presents three share entries and sends a fixed app link outward. The WeChat buttons check the
 * installed client and start a MessageContentTask, whose onPostExecute builds a webpage message
 * with a 144x144 logo thumbnail and hands it to the WeChat API, either to a chat or to the
 * timeline. The Weibo branch of that task reuses a token saved in the app's shared preferences, or
 * asks AuthListener to authorize first, and then Share2SinaWeiBo posts the link and logo. onAttach
 * must run before any click, because it creates the WeChat handle, the Weibo auth object and the
 * progress dialog that each task shows and dismisses.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telterio.d3.CamApplication;
import com.telterio.d3.utils.ShowToastUtil;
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
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

public class ShareAppFragment extends Fragment{
	
	/**
	 * SHARE_APP_URL is both the page that every message points to and the redirect URL handed to
	 * WeiboAuth in onAttach.
	 */
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	private static final String SHARE_APP_URL = "http://share.example/wap/index.html";
	/**
	 * Comma-separated OAuth scopes requested when Weibo authorization runs.
	 */
	private static final String SINA_OAUTH_SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";

	// share targets handled by MessageContentTask
	private static final int MSG_TYPE_WEBPAGE = 5555;
	/**
	 * The target values only need to differ from one another, because onPostExecute switches on
	 * them.
	 */
	private static final int MSG_TYPE_CIRCLE = 5556;
	private static final int MSG_TYPE_SINA = 5557;

	/**
	 * SharedPreferences keys for the Weibo session. AuthListener writes all four after a valid
	 * login, but sharing reads back only the token and the expiry.
	 */
	private static final String App_Sina_ExpiresTime = "App_Sina_ExpiresTime";
	private static final String App_Sina_RefreshToken = "App_Sina_RefreshToken";
	private static final String App_Sina_Token = "App_Sina_Token";
	private static final String App_Sina_Uid = "App_Sina_Uid";

	private View shareWechatEntry;
	private View shareWechatCircleEntry;
	private View shareSinaEntry;
	private CamApplication mCamApplication;
	private SharedPreferences msharedPreferences;
	private Activity mActivity;
	/**
	 * WeChat handle created and registered in onAttach; the click handlers ask it about install
	 * state and version before anything is sent.
	 */
	private IWXAPI api;
	private WeiboAuth mWeiboAuth;
	/**
	 * Current Weibo session. It must be set before Share2SinaWeiBo runs, either from saved
	 * preferences or from AuthListener.
	 */
	private Oauth2AccessToken mAccessToken;
	/**
	 * One dialog reused by every MessageContentTask: onPreExecute shows it and onPostExecute
	 * dismisses it first; touching outside the dialog does not close it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Sets up every SDK object and the dialog once per attach, so they exist before onCreateView
	 * wires the click handlers that use them.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity=activity;
		mCamApplication=(CamApplication)activity.getApplication();
		msharedPreferences=mCamApplication.getmPrefs();
		api = WXAPIFactory.createWXAPI(activity, APP_ID);
		// Registering the app id with the WeChat client comes before any later sendReq call.
		api.registerApp(APP_ID);	
		mWeiboAuth =new WeiboAuth(activity,SINA_APP_KEY,SHARE_APP_URL,SINA_OAUTH_SCOPE);		
		mProgressDialog=new ProgressDialog(activity);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.waiting));
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_share, null);
		init(view);
		return view;
	}
	private void init(View view){
		// Cancel leaves through the activity's back handling rather than removing the fragment
		// directly.
		view.findViewById(R.id.sahre_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			}
		});
		shareWechatEntry=view.findViewById(R.id.share_wechat);
		shareWechatEntry.findViewById(R.id.dialog_share_wechat).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Two checks run before sharing: the WeChat client must be installed, and its
				// reported API value must be at least the hex constant. If either check fails, a
				// toast names which one and nothing is sent.
				if(api.isWXAppInstalled()){
					if(api.getWXAppSupportAPI()>=0x21020001){
						new MessageContentTask(MSG_TYPE_WEBPAGE).execute();
					}else {
						Toast.makeText(getActivity(), getString(R.string.wechat_version_low), Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(getActivity(), getString(R.string.wechat_not_install), Toast.LENGTH_SHORT).show();
				}
			}
		});
		shareWechatCircleEntry=view.findViewById(R.id.share_wechat_circle);
		shareWechatCircleEntry.findViewById(R.id.dialog_share_wechat_circle).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Same checks as the chat entry; only the task's target differs, and that target
				// selects the timeline scene.
				if(api.isWXAppInstalled()){
					if(api.getWXAppSupportAPI()>=0x21020001){
						
						new MessageContentTask(MSG_TYPE_CIRCLE).execute();
					}else {
						Toast.makeText(getActivity(), getString(R.string.wechat_version_low), Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(getActivity(), getString(R.string.wechat_not_install), Toast.LENGTH_SHORT).show();
				}
			}
		});
		shareSinaEntry=view.findViewById(R.id.share_sina);
		shareSinaEntry.findViewById(R.id.dialog_share_sina).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The Weibo entry shows a toast and starts no task.
				ShowToastUtil.showToast(getActivity(), getString(R.string.share_sina_debug), Toast.LENGTH_SHORT);
			}
		});
	}
	
	/**
	 * Builds a per-request WeChat transaction id from the type followed by the current
	 * milliseconds. For example, "webpage" at 1234 ms gives "webpage1234", and a null type gives
	 * just "1234".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	/**
	 * Carries the chosen target through AsyncTask so the dialog appears first. The background step
	 * only returns the target; all message building and sending happens in onPostExecute on the UI
	 * thread.
	 */
	class MessageContentTask extends AsyncTask<String, Void, Integer>{
		private int platform;
		public MessageContentTask(int platform) {
			this.platform=platform;
		}

		@Override
		protected Integer doInBackground(String... params) {
			return platform;
		}
		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}
		@Override
		protected void onPostExecute(Integer result) {		
			mProgressDialog.dismiss();
			switch (result) {
			case MSG_TYPE_WEBPAGE:
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = SHARE_APP_URL;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = getString(R.string.share_APP_title);
				msg.description = getString(R.string.share_APP_content);				
				// Thumbnail bytes come from a freshly decoded and scaled logo on each share.
				msg.thumbData=Util.bmpToByteArray(getLogoBitmap(), true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				// The session scene sends to a single chat; the circle case below differs only in
				// using the timeline scene.
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
				break;
			case MSG_TYPE_CIRCLE:
				WXWebpageObject circleWebpage = new WXWebpageObject();
				circleWebpage.webpageUrl = SHARE_APP_URL;
				WXMediaMessage circleMsg = new WXMediaMessage(circleWebpage);
				circleMsg.title = getString(R.string.share_APP_title);
				circleMsg.description =getString(R.string.share_APP_content);				
				circleMsg.thumbData=Util.bmpToByteArray(getLogoBitmap(), true);
				SendMessageToWX.Req circleReq = new SendMessageToWX.Req();
				circleReq.transaction = buildTransaction("webpage");
				circleReq.message = circleMsg;
				circleReq.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(circleReq);
				break;
			case MSG_TYPE_SINA:
				// A missing or empty saved token means there was no earlier login, so
				// authorization runs and its listener shares on success. Otherwise the saved token
				// is rebuilt and the share happens at once.
				if(msharedPreferences.getString(App_Sina_Token, "").equals("")){
					mWeiboAuth.authorize(new AuthListener(), 0);
				}else {
					// The code treats the stored expiry as absolute milliseconds, while the token
					// takes the remaining seconds as text. An expiry 5,000,000 ms after now gives
					// 5000000/1000 = "5000"; a missing expiry (0) gives a negative count.
					mAccessToken= new Oauth2AccessToken(msharedPreferences.getString(App_Sina_Token, ""),String.valueOf((msharedPreferences.getLong(App_Sina_ExpiresTime, 0)-System.currentTimeMillis())/1000));
					Share2SinaWeiBo();
				}	
				break;

			default:
				break;
			}
		}
		
	}
	
	
	/**
	 * Posts a status with the title, link text, app URL and logo image to the Weibo upload
	 * endpoint, using the current token, so callers must set mAccessToken first. The request runs
	 * asynchronously, and its outcome only shows a toast.
	 */
	public void Share2SinaWeiBo(){
		WeiboParameters params = new WeiboParameters();
		params.put("access_token", mAccessToken.getToken());
		// Status text is the title, then the link label, then the URL, joined with no separators.
		params.put("status", getString(R.string.share_APP_title)+getString(R.string.share_APP_url)+SHARE_APP_URL);
		params.put("visible", "0");
		params.put("list_id", "");
		params.put("pic", getLogoBitmap());
		params.put("lat", "0");
		params.put("long", "0");
		params.put("annotations", "");
         
		AsyncWeiboRunner.requestAsync("https://api.weibo.com/2/statuses/upload.json",params, "POST", new RequestListener() {
			
			@Override
			public void onWeiboException(WeiboException arg0) {
				Toast.makeText(getActivity(), getString(R.string.req_exception), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onComplete(String arg0) {
				// Completion and failure (above) each show a toast.
				Toast.makeText(getActivity(), getString(R.string.prompt_sys_commit, "",getString(R.string.share)), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	/**
	 * Decodes the logo resource and scales each axis on its own to 144 pixels, so the aspect ratio
	 * is not kept. A 288x72 logo gets factors 0.5 and 2.0 and becomes 144x144. Each call decodes
	 * the resource again.
	 */
	public Bitmap getLogoBitmap(){
		Bitmap logo=BitmapFactory.decodeResource(getResources(), R.drawable.qr_logo);
		int width=logo.getWidth();
		int height=logo.getHeight();
		Matrix matrix=new Matrix();
		float scaleWidght=((float)144/width);
        float scaleHeight=((float)144/height);
        matrix.setScale(scaleWidght,scaleHeight);
        return 	Bitmap.createBitmap(logo, 0,0,width, height, matrix, false);
	}
	
	/**
	 * Receives the Weibo login result. A valid session is saved under the four preference keys and
	 * the share goes ahead immediately, while an invalid one is only logged; cancel and failure
	 * each show a long toast.
	 */
	class AuthListener implements WeiboAuthListener{
		@Override
		public void onComplete(Bundle values) {
			mAccessToken=Oauth2AccessToken.parseAccessToken(values);
			if(mAccessToken.isSessionValid()){
				// commit() writes synchronously, so the saved token is already stored before
				// Share2SinaWeiBo runs.
				msharedPreferences.edit().putLong(App_Sina_ExpiresTime, mAccessToken.getExpiresTime())
						.putString(App_Sina_RefreshToken, mAccessToken.getRefreshToken())
						.putString(App_Sina_Token, mAccessToken.getToken())
						.putString(App_Sina_Uid, mAccessToken.getUid()).commit();
				Share2SinaWeiBo();
			}else {
				Log.e("ShareAppFragment", "应用程序签名不正确");
			}
		}
		@Override
		public void onCancel() {
			Toast.makeText(getActivity(), R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();		
		}
		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getActivity(), R.string.weibosdk_demo_toast_auth_failure, Toast.LENGTH_LONG).show();
		}		
	}
	
}
