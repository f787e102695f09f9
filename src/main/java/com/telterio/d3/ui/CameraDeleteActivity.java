/*
 * Unbinds a camera once the user has ticked a confirmation box. deleteCamera starts UnbindDevTask
 * only when the box is checked. The task posts the camera's sn and its getInt32InternalIp value,
 * under key Goto, to doUnbindDev and returns the Head as message 4369. doMessage first passes
 * every message to the base class; then, for a non-null result, it either clears the device's
 * local cache and goes back to TabMainActivity asking for a refresh, or shows the server error.
 */
package com.telterio.d3.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Head;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.utils.FileUtil;
import com.qihoo.jia.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解除绑定
 */
public class CameraDeleteActivity extends AppBaseActivity {
	private CheckBox cbReadText;
	private Camera camera;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_delete);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.waiting));
		camera = (Camera) getIntent().getSerializableExtra("camera");
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.common_title_text)).setText(R.string.camera_setting_unbind);
		cbReadText = (CheckBox) findViewById(R.id.cb_read_text);
	}
	
	public void check(View v){
		// Flips the checkbox on each call.
		cbReadText.setChecked(!cbReadText.isChecked());
	}
	

	public void deleteCamera(View view) {
		if (cbReadText.isChecked()) {
			TaskExecutor.Execute(new UnbindDevTask());
		} else {
			// Nothing is sent: focus moves to the box and a toast asks the user to read the
			// notice.
			cbReadText.requestFocus();
			Toast.makeText(this, R.string.camera_setting_warn_read_info,
					Toast.LENGTH_SHORT).show();
		}
	}
	

	@Override
	protected void doMessage(Message msg) {
		super.doMessage(msg);
		if (msg.obj != null) {
			// Any non-null obj is treated as a Head, whatever msg.what is.
			Head head = (Head) msg.obj;
			if (head.getErrorCode() == 0) {
				showToast(getString(R.string.del_camera_success));
				// The local cache is deleted only after the server confirms, so a failed unbind
				// keeps it.
				FileUtil.DevicesCacheDelete(this, camera.getSN());
				
				Intent intent = new Intent(CameraDeleteActivity.this, TabMainActivity.class);
				//清空顶层之上所有Activity
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				//通知设备列表刷新
				intent.putExtra("Refresh", true);
				// This activity does not call finish. FLAG_ACTIVITY_CLEAR_TOP removes it when a
				// TabMainActivity is already below it in the task.
				startActivity(intent);
				
			} else {
				showErrorToast(head.getStatusCode(),head.getErrorCode(), head.getErrorMsg());
				
			}
		}
	}
	
	class UnbindDevTask implements Runnable {

		@Override
		public void run() {
			handler.obtainMessage(4371).sendToTarget();
			try {
				Message msg = handler.obtainMessage();
				msg.what = 4369;
				JSONObject params = new JSONObject();
				params.put("sn", camera.getSN());
				params.put("Goto", camera.getInt32InternalIp());
				msg.obj = mHttpApi.doUnbindDev(params);
				handler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
				// On a JSONException, 4373 with no obj is sent in place of 4369, so doMessage has
				// no Head to show.
				handler.obtainMessage(4373).sendToTarget();
			}

		}
	}
}
