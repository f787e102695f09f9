/*
 * Edits a camera's title and description and saves them to the server. init reads the Camera
 * extra, fills the two fields from it, caps the name at 16 characters and keeps a live character
 * count for the description. Pressing Done in the description field calls OnCommit. OnCommit
 * rejects an empty trimmed name; otherwise it writes both values onto the Camera and starts
 * ModifyDeviceInfoTask, which posts sn, title and description and returns the Head as message
 * 4369. On success the updated Camera is handed back to the caller as the RESULT_OK data.
 */
package com.telterio.d3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Head;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.utils.ShowToastUtil;
import com.qihoo.jia.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像头详情
 */
public class CameraDetailsSettingsActivity extends AppBaseActivity {
	private EditText et_camera_details;
	private Button btn_commit;
	private Camera camera;
	/**
	 * 名称输入框
	 */
	private EditText et_camera_name;
	/**
	 * 清空名称按钮
	 */
	private ImageView ivDelete;
	/**
	 * 描述字数
	 */
	private TextView tv_text_size;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_details);
		init();
	}

	private void init() {
		camera = (Camera) getIntent().getSerializableExtra("camera");
		// A missing extra finishes the screen after setContentView but before any view lookup, so
		// the view fields stay null.
		if (camera == null) {
			Toast.makeText(CameraDetailsSettingsActivity.this,
					R.string.error_no_camera_sn, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.common_title_text))
					.setText(R.string.kc_camera_details);
			btn_commit = (Button) findViewById(R.id.btn_right);
			btn_commit.setText(getString(R.string.ok));
			btn_commit.setVisibility(View.VISIBLE);
			et_camera_details = (EditText) findViewById(R.id.et_camera_details);
			et_camera_name = (EditText) findViewById(R.id.common_edittext);
			et_camera_name.setSingleLine(true);
			ivDelete = (ImageView) findViewById(R.id.common_edittext_delete);
			// The framework's LengthFilter caps the name at 16 characters; anything typed past
			// that is dropped without a message.
			et_camera_name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
			et_camera_details.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Shows the current length over a fixed 50, for example "12/50". The watcher
					// only displays the count and does not limit input.
					tv_text_size.setText(et_camera_details.getText().toString()
							.length()
							+ "/50");
				}
			});

			et_camera_details
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							switch (actionId) {
							case EditorInfo.IME_ACTION_DONE:
								OnCommit(v);
								break;
							default:
								break;
							}
							// Returning false leaves the keyboard's default Done handling in place
							// after the commit starts.
							return false;
						}
					});

			// This is assigned before the description is filled in below, because setText fires
			// afterTextChanged, which writes to this view.
			tv_text_size = (TextView) findViewById(R.id.tv_text_size);
			ivDelete.setOnClickListener(clickListener);
			// 设置名称的判断
			if (camera.getTitle() != null && !camera.getTitle().equals("")) {
				et_camera_name.setText(camera.getTitle());
				et_camera_name.setSelection(et_camera_name.getText().toString()
						.length());
			}
			// 描述信息的判断
			if (camera.getDescription() != null
					&& !camera.getDescription().equals("")) {
				et_camera_details.setText(camera.getDescription());
				et_camera_details.setSelection(et_camera_details.getText()
						.toString().length());
			}
		}
	}

	@Override
	public void OnCommit(View view) {
		String name = et_camera_name.getText().toString().trim();
		String details = et_camera_details.getText().toString().trim();

		if (name.equals("")) {
			ShowToastUtil.showToast(CameraDetailsSettingsActivity.this,
					getString(R.string.kc_camera_name_not_null), Toast.LENGTH_SHORT);

		} else {
			// The task reads title and description back from this Camera, so both values are set
			// on it before the request starts, whatever the server later returns.
			camera.setTitle(name);
			camera.setDescription(details);
			TaskExecutor.Execute(new ModifyDeviceInfoTask());
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears only the name field; the description is left as it is.
			et_camera_name.setText("");
		}
	};
	/*
	 * 限制EditText字符长度为16
	 */
	InputFilter inputFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// The whole insertion is rejected, with a toast, when the inserted text plus the
			// existing text exceed 16 characters. Example: 10 existing characters plus 7 typed is
			// 17, so nothing is inserted.
			if (source.toString().length() + dest.toString().length() > 16) {
				ShowToastUtil.showToast(CameraDetailsSettingsActivity.this
						.getApplicationContext(), R.string.text_size_limit,
						Toast.LENGTH_SHORT);
				source = "";
			}
			return source;
		}
	};

	@Override
	protected void doMessage(Message msg) {
		super.doMessage(msg);
		if (msg.obj != null) {
			Head head = (Head) msg.obj;
			if (head.getErrorCode() == 0) {
				showToast(getString(R.string.kc_camera_details)
						+ getString(R.string.kc_change_success));
				// 返回属性参数
				Intent i = new Intent();
				// The edited Camera goes back under the same "camera" key it arrived with.
				i.putExtra("camera", camera);
				CameraDetailsSettingsActivity.this.setResult(RESULT_OK, i);
				finish();
			} else {
				showErrorToast(head.getStatusCode(), head.getErrorCode(),
						head.getErrorMsg());
			}
		}
	}

	class ModifyDeviceInfoTask implements Runnable {
		@Override
		public void run() {
			// 4371 is sent before the request starts; then comes 4369 with the Head, or 4373 if
			// building the params throws.
			handler.obtainMessage(4371).sendToTarget();
			try {
				Message msg = handler.obtainMessage();
				msg.what = 4369;
				JSONObject params = new JSONObject();
				params.put("sn", camera.getSN());
				params.put("title", camera.getTitle());
				params.put("description", camera.getDescription());
				msg.obj = mHttpApi.doModifyDeviceInfo(params);
				handler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.obtainMessage(4373).sendToTarget();
			}

		}
	}
}
