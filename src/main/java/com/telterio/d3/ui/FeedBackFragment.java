/*
 * Collects feedback text and an optional contact string and posts them through TelterioHttpApi on
 * a background task, along with the app version, SDK level and device model. onAttach prepares the
 * wait dialog that the task uses. onFeedBack, called by the host, checks the input before starting
 * the task. One TextWatcher serves both fields and uses the tracked contact focus to decide
 * whether to update the contact clear button or the content character counter. The host must be an
 * AppBaseActivity for failures to be shown.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.CamApplication;
import com.telterio.d3.data.Head;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.sso.AddAccountsUtils;
import com.qihoo.jia.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackFragment extends Fragment implements OnClickListener{

	private EditText mContentEt;
	private EditText mContactEt;
	private TextView mContentSizeTv;
	private ImageView mDelImg;
	private CamApplication mCamApplication;
	private Activity mActivity;
	private ProgressDialog mWaitDialog;
	/**
	 * Starts true and is kept in step by changeListener; mTextWatcher reads it to pick which role
	 * to play.
	 */
	private boolean mContactFocus = true;
	private RelativeLayout mForumLayout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		mCamApplication = (CamApplication) mActivity.getApplication();
		mWaitDialog = new ProgressDialog(mActivity);
		mWaitDialog.setCanceledOnTouchOutside(false);
		mWaitDialog.setMessage(mActivity.getString(R.string.waiting));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feedback, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mContentSizeTv = (TextView) view.findViewById(R.id.fb_text_size);
		mContentEt = (EditText) view.findViewById(R.id.fb_content_et);
		mContentEt.addTextChangedListener(mTextWatcher);
		mContactEt = (EditText) view.findViewById(R.id.fb_contact_et);
		mContactEt.setSingleLine(true);
		mContactEt.setOnFocusChangeListener(changeListener);
		mContactEt.addTextChangedListener(mTextWatcher);
		mDelImg = (ImageView) view.findViewById(R.id.fb_contact_delete);
		mDelImg.setOnClickListener(this);
		mForumLayout = (RelativeLayout) view.findViewById(R.id.forum_layout);
		mForumLayout.setOnClickListener(this);
	}

	OnFocusChangeListener changeListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			mContactFocus = hasFocus;
			if (!hasFocus) {
				mDelImg.setVisibility(View.GONE);
			} else {
				if(!mContactEt.getText().toString().equals("")){
					mDelImg.setVisibility(View.VISIBLE);
				}
			}

		}
	};

	/**
	 * While the contact field has focus, the clear button follows the trimmed contact text. When
	 * it lacks focus, afterTextChanged rewrites the counter from the content length. Example: 12
	 * characters of content show "12/500", and empty content shows the placeholder string.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(mContactFocus){
				if(!mContactEt.getText().toString().trim().equals("")){
					mDelImg.setVisibility(View.VISIBLE);
				}else{
					mDelImg.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!mContactFocus) {
				String content = mContentEt.getText().toString();
				if(TextUtils.isEmpty(content)){
					mContentSizeTv.setText(R.string.fb_content_text_size);
				}else{
					mContentSizeTv.setText(content.length()+"/"+"500");
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.forum_layout) {
			Utils.startBrowser(mActivity, "http://bbs.example/forum-2145-1.html");

		}else if(v.getId() == R.id.fb_contact_delete){
			mContactEt.setText("");
		}
	}

	public String getFeedbackContent(){
		return mContentEt.getText().toString();
	}

	public String getFeedbackContact(){
		return mContactEt.getText().toString();
	}

	/**
	 * Checks stop at the first failure. The content must be non-empty and at least 8 untrimmed
	 * characters, and the contact must not pass Utils.isChineseChar. On success the keyboard is
	 * hidden before the task starts.
	 */
	public void onFeedBack() {
		if (getFeedbackContent().equals("")) {
			ShowToastUtil.showToast(mActivity, getString(R.string.fb_commit_failed_null));
		}else if(getFeedbackContent().length() < 8){
			ShowToastUtil.showToast(mActivity, getString(R.string.fb_commit_failed_too_short));
		}else if (Utils.isChineseChar(getFeedbackContact())) {
			ShowToastUtil.showToast(mActivity, getString(R.string.fb_commit_failed_not_chinese_char));
		}else{
			AddAccountsUtils.hideSoftInput(getActivity(), mContactEt);
			new FeedBack().execute();
		}
	}

	/**
	 * Runs the request off the main thread and keeps the response Head in h for onPostExecute.
	 */
	class FeedBack extends AsyncTask<Void, Void, Integer>{
		Head h;
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("content", getFeedbackContent());
				jsonObject.put("contact", getFeedbackContact());
				jsonObject.put("appversion", mCamApplication.getVersionString(mActivity));
				jsonObject.put("sysversion", Build.VERSION.SDK_INT);
				jsonObject.put("model", Build.MODEL);
				h = new TelterioHttpApi(mActivity).doFeedBack(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// With no Head, whether from a JSONException or a null response, 452 is returned.
			// Being non-zero, it sends onPostExecute to the failure branch, where h is null and no
			// toast appears.
			if(h != null){
				return h.getErrorCode();
			} else {
				return 452;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mWaitDialog.dismiss();
			// Zero comes only from a non-null h. The server's message is shown and the host is
			// backed out of only while this fragment is visible.
			if (result == 0) {
				if(isVisible()){
					Toast.makeText(mActivity, h.getErrorMsg(), Toast.LENGTH_SHORT).show();
					mActivity.onBackPressed();
				}
			}else{
				// Failures go to the host's error toast with the status code, error code and
				// message, so the host must be an AppBaseActivity.
				if(h != null){
				    ((AppBaseActivity)mActivity).showErrorToast(h.getStatusCode(), h.getErrorCode(), h.getErrorMsg());
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWaitDialog.show();
		}
	}
}
