/*
 * Collects an account name and sends a share invitation for one camera to the server, closing the
 * screen when the server accepts it. The camera serial number comes from the launching intent and
 * is stored once in onCreate. Commit starts a CommitTask with the typed text. The task runs the
 * request in the background and reports the outcome on the UI thread.
 */
package com.telterio.d3.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.BaseActivity;
import com.telterio.d3.BaseTask;
import com.telterio.d3.net.TelterioHttpApi;
import com.qihoo.jia.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewFamilyMembers extends BaseActivity{
	private TextView mTitleText;
	private Button btn_commit;
	private EditText et_camera_name;
	private ProgressDialog mProgressDialog;
	
	private String mCamSN;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The serial is read before the layout is built, and CommitTask later sends it as the "sn"
		// field.
		mCamSN = getIntent().getStringExtra("sn");
		if (mCamSN == null || mCamSN.length() == 0) {
			Toast.makeText(this, R.string.error_no_camera_sn, Toast.LENGTH_SHORT).show();
			finish();
		}
		
		setContentView(R.layout.activity_add_family_members);
		mTitleText = (TextView) findViewById(R.id.common_title_text);
		mTitleText.setText(getString(R.string.invite_new_member));
		btn_commit = (Button) findViewById(R.id.btn_right);
		btn_commit.setText(getString(R.string.ok));
		btn_commit.setVisibility(View.VISIBLE);
		et_camera_name = (EditText) findViewById(R.id.et_camera_name);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.waiting));
	}
	
	
	@Override
	protected void Commit(View v) {
		// The typed text is sent as-is with no local check, so an empty field still reaches the
		// server.
		new CommitTask(this).execute(et_camera_name.getText().toString());
	}
	
	/**
	 * The request body pairs the stored serial with the account passed to execute. Success closes
	 * the activity; failure shows BaseTask's errMsg.
	 */
	class CommitTask extends BaseTask {
		public CommitTask(AuthHandler authHandler) {
			super(authHandler);
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			JSONObject param = new JSONObject();
			try {
				// If put throws, the exception is only printed and the request still goes out with
				// whatever fields were set.
				param.put("sn", mCamSN).put("account", params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result(new TelterioHttpApi(AddNewFamilyMembers.this).doShareInvite(param));
		}

		@Override
		protected void onHandleResult(Integer result) {
			// The dialog is dismissed before the result is checked, so it closes on both success
			// and failure.
			mProgressDialog.dismiss();
			if (isSuccess(result)) {
				finish();
			} else {
				Toast.makeText(AddNewFamilyMembers.this, errMsg, Toast.LENGTH_SHORT).show();
			}
		}

	};

}
