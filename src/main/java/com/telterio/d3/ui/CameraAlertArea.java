/*
 * Lets the user view and edit three alert areas drawn over a camera's preview image, then saves
 * them to the server. onCreate needs a Camera extra; init wires up the layer buttons, the name row
 * and the on/off switch, then starts a background task that loads the preview bitmap and the saved
 * areas. Those results come back as handler messages 4369 and 4370, which doMessage applies to the
 * Crop_Canvas in that order. The canvas holds each layer's id, name, color, on/off value and
 * rectangle, and the buttons and switch only select a layer or change the selected one. Commit
 * switches into edit mode and, once editing, posts all three layers' locations for saving.
 */
package com.telterio.d3.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.SwitchSettingItem;
import com.telterio.d3.data.AlertArea;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.Head;
import com.telterio.d3.data.Preview;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.telterio.d3.widget.Crop_Canvas;
import com.qihoo.jia.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报警区域设置
 */
public class CameraAlertArea extends AppBaseActivity implements View.OnClickListener {

	// 编辑中
	private static final int EDIT_STATUS = 0;
	// 未开启编辑
	private static final int NOEDIT_STATUS = 1;
	/**
	 * Starts in view mode. Commit enters edit mode, and a saved edit returns to view mode.
	 */
	private int status = NOEDIT_STATUS;
	private Button btn_commit;
	/**
	 * These two rows are visible only in edit mode; initStatus switches them between VISIBLE and
	 * INVISIBLE.
	 */
	private View mAreaNameStatus;
	private View mAreaTab;
	private View mAreaName;
	/**
	 * The switch for the selected layer's on/off value. Its changeSetting writes only to the
	 * canvas, so nothing reaches the server until the next save.
	 */
	private SwitchSettingItem mAreaOnoff;
	private View mAreaOnoffView;

	private Button btn_alert_layer1;
	private Button btn_alert_layer2;
	private Button btn_alert_layer3;

	/**
	 * Every read and write on this screen goes through this view. It uses the layer picked by
	 * setLayer unless an index is passed.
	 */
	private Crop_Canvas img_alert_area;

	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// sn
		camera = (Camera) getIntent().getSerializableExtra("camera");
		// A missing extra finishes the activity before setContentView, so init never runs and none
		// of the view fields are set.
		if (camera == null) {
			Toast.makeText(CameraAlertArea.this, R.string.error_no_camera_sn,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			setContentView(R.layout.activity_alert_area);
			init();
		}
	}

	public void init() {
		((TextView) findViewById(R.id.common_title_text))
				.setText(R.string.camera_setting_alert_area);
		btn_commit = (Button) findViewById(R.id.btn_right);
		btn_commit.setText(getString(R.string.camera_setting_alert_edit));
		btn_commit.setVisibility(View.VISIBLE);
		img_alert_area = (Crop_Canvas) findViewById(R.id.img_alert_area);

		mAreaNameStatus = findViewById(R.id.area_name_status);
		mAreaTab = findViewById(R.id.area_tab);
		// 布防区域名称
		mAreaName = findViewById(R.id.area_name);
		((TextView) mAreaName.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_alert_name);
		mAreaName.setOnClickListener(this);
		// 布防区域状态
		mAreaOnoffView = findViewById(R.id.area_onoff);
		mAreaOnoff = new SwitchSettingItem(mAreaOnoffView,
				getString(R.string.camera_setting_alert_status)) {
			@Override
			public void changeSetting() {
				// The mapping is inverted: checked stores onoff 0 and unchecked stores 1.
				// initSwitchAndName reads it back the same way, so change both together.
				if (mAreaOnoff.isChecked()) {
					img_alert_area.setOnoff(0);
				} else {
					img_alert_area.setOnoff(1);
				}
			}
		};

		btn_alert_layer1 = (Button) findViewById(R.id.alert_layer1);
		btn_alert_layer2 = (Button) findViewById(R.id.alert_layer2);
		btn_alert_layer3 = (Button) findViewById(R.id.alert_layer3);
		btn_alert_layer1.setOnClickListener(this);
		btn_alert_layer2.setOnClickListener(this);
		btn_alert_layer3.setOnClickListener(this);
		// This placeholder stays up until message 4369 brings a non-null preview bitmap.
		img_alert_area.setImageDrawable(getResources().getDrawable(
				R.drawable.alert_area_loading));
		// initStatus runs only after every view field is assigned, because it touches
		// mAreaNameStatus, mAreaTab, btn_commit and the canvas.
		initStatus();
		// 获取图片
		TaskExecutor.Execute(new GetCameraPreviewTask());
	}

	public void initStatus() {
		// View mode hides the name and tab rows and labels the button edit; edit mode shows them
		// and labels it save. The canvas receives the same int values, EDIT_STATUS 0 and
		// NOEDIT_STATUS 1.
		if (status == NOEDIT_STATUS) {
			mAreaNameStatus.setVisibility(View.INVISIBLE);
			mAreaTab.setVisibility(View.INVISIBLE);
			btn_commit
					.setText(getString(R.string.camera_setting_alert_edit));
			img_alert_area.setStatus(NOEDIT_STATUS);
		} else {
			mAreaNameStatus.setVisibility(View.VISIBLE);
			mAreaTab.setVisibility(View.VISIBLE);
			btn_commit.setText(getString(R.string.prompt_sys_save));
			img_alert_area.setStatus(EDIT_STATUS);
		}
	}

	@Override
	protected void Commit(View v) {
		// Enters edit mode. Once editing, the button reads save and sends the three areas.
		if (status == NOEDIT_STATUS) {
			status = EDIT_STATUS;
			initStatus();
		} else {
			try {
				JSONArray areas = new JSONArray();
				// Exactly three layers, indexes 0 to 2, are always sent, however many areas the
				// server returned. status stays EDIT_STATUS until message 4372 reports success.
				for (int i = 0; i < 3; i++) {
					areas.put(img_alert_area.getAlertLocation(i).getjson());
				}
				TaskExecutor.Execute(new SaveAreasTask(new JSONObject().put("sn", camera.getSN()).put("areas", areas)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs off the UI thread. It sends 4371, then 4372 carrying the Head returned by
	 * dosetAlertArea, which doMessage checks before leaving edit mode.
	 */
	class SaveAreasTask implements Runnable {
		private JSONObject params;

		SaveAreasTask(JSONObject params) {
			this.params = params;
		}

		@Override
		public void run() {
			handler.obtainMessage(4371).sendToTarget();
			Message msg = handler.obtainMessage(4372);
			msg.obj = mHttpApi.dosetAlertArea(params);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.area_name:
			// 弹出编辑框，设置当前图层名字
			showAlertAreaNameDialog();
			break;
		case R.id.alert_layer1:
			btn_alert_layer1.setSelected(true);
			btn_alert_layer2.setSelected(false);
			btn_alert_layer3.setSelected(false);
			// Layers are indexed 0 to 2. setLayer must run before initSwitchAndName so the switch
			// and name are read from the newly selected layer.
			img_alert_area.setLayer(0);
			initSwitchAndName();
			break;
		case R.id.alert_layer2:
			btn_alert_layer1.setSelected(false);
			btn_alert_layer2.setSelected(true);
			btn_alert_layer3.setSelected(false);
			img_alert_area.setLayer(1);
			initSwitchAndName();
			break;
		case R.id.alert_layer3:
			btn_alert_layer1.setSelected(false);
			btn_alert_layer2.setSelected(false);
			btn_alert_layer3.setSelected(true);
			img_alert_area.setLayer(2);
			initSwitchAndName();
			break;
		default:
			break;
		}

	}

	/**
	 * An onoff of 0 means checked. This is called after a layer change, after a rename and after
	 * the saved areas load, so the switch and name always reflect the selected layer.
	 */
	void initSwitchAndName() {
		// 更新当前图层的开关状态
		if (img_alert_area.getOnoff() == 0) {
			mAreaOnoff.setChecked(true);
		} else {
			mAreaOnoff.setChecked(false);
		}
		// 更新当前图层的名称
		((TextView) mAreaName.findViewById(R.id.setting_desc))
				.setText(img_alert_area.getName());
	}

	/**
	 * Sends 4371 first, then either 4369 carrying the bitmap, which may be null, and 4370 carrying
	 * the saved areas, or 4373 if a JSONException is thrown.
	 */
	class GetCameraPreviewTask implements Runnable {
		@Override
		public void run() {
			handler.obtainMessage(4371).sendToTarget();
			try {
				Message msg = handler.obtainMessage();
				msg.what = 4369;
				msg.obj = getPreview(camera.getSN());
				handler.sendMessage(msg);
				handler.obtainMessage(4370, mHttpApi.dogetAlertArea(Utils.getThumbParams(camera.getSN()))).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				handler.obtainMessage(4373).sendToTarget();
			}
		}
	}

	// 获取预览图
	Bitmap getPreview(String sn) throws JSONException {
		// Checks a non-empty cached .bmp first, then a non-empty cached .jpeg, and only then asks
		// the server; a null Preview or a non-zero error code yields null. Example: a zero-length
		// .bmp next to a valid .jpeg decodes the .jpeg.
		Bitmap bitmap = null;
		File file = new File(Utils.getThumbPath(sn, this, ".jpeg"));
		File fileBmp = new File(Utils.getThumbPath(sn, this, ".bmp"));
		if (fileBmp.exists() && fileBmp.length() > 0) {
			bitmap = BitmapFactory.decodeFile(fileBmp.getAbsolutePath());
		} else if (file.exists() && file.length() > 0) {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else {
			Preview preview = mHttpApi.dogetPreview(Utils.getThumbParams(sn));
			if (preview != null && preview.getErrorCode() == 0) {
				bitmap = preview.getBitmapPreview();
			}
		}
		return bitmap;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doMessage(Message msg) {
		// Messages with a null obj are dropped, so a null preview bitmap in 4369 leaves the
		// loading placeholder on screen.
		if (msg.obj != null) {
			switch (msg.what) {
			case 4369:
				img_alert_area.setImageBitmap((Bitmap) msg.obj);
				break;
			case 4370:
				// The saved areas go on the image just set, which placed every layer at its default.
				Group<AlertArea> areas = (Group<AlertArea>) msg.obj;
				// An error code only shows a toast; the loop below still runs over whatever the
				// group holds.
				if (areas.getErrorCode() != 0) {
					showErrorToast(areas.getStatusCode(), areas.getErrorCode(), areas.getErrorMsg());
				}
				// At most three areas are applied, and anything past index 2 is ignored. Example:
				// if two areas come back, layers 0 and 1 are filled and layer 2 keeps what the
				// canvas already had.
				for (int i = 0; i < areas.size() && i < 3; i++) {
					AlertArea area = areas.get(i);
					img_alert_area.setId(i, area.getId());
					img_alert_area.setName(i, area.getName());
					img_alert_area.setFillcolor(i, area.getColor());
					img_alert_area.setOnoff(i, area.getOnoff());
					img_alert_area.setAlertLocation(i, area.getX(), area.getY(), area.getW(), area.getH());
				}
				// The switch and name are refreshed for the currently selected layer, then the
				// view is redrawn so the loaded rectangles appear.
				initSwitchAndName();
				img_alert_area.invalidate();
				break;
			case 4372:
				Head head = (Head) msg.obj;
				if (head.getErrorCode() == 0) {
					showToast(getString(R.string.camera_setting_alert_area) + getString(R.string.kc_change_success));
					// Only a successful save returns to view mode; on an error code the screen
					// stays editable and the areas can be saved again.
					status = NOEDIT_STATUS;
					initStatus();
				} else {
					showErrorToast(head.getStatusCode(), head.getErrorCode(), head.getErrorMsg());
				}
				break;
			default:
				break;

			}
		}

	}

	// 更改布防名称对话框
	void showAlertAreaNameDialog() {
		// The new name is only stored on the canvas for the selected layer; this dialog makes no
		// server call. An empty entry is stored as an empty name.
		LayoutInflater factory = LayoutInflater.from(this);
		View inputView = factory.inflate(R.layout.item_common_edittext, null);
		final EditText edittext = (EditText) inputView
				.findViewById(R.id.common_edittext);
		// The clear icon from the shared edit-text layout is hidden in this dialog.
		inputView.findViewById(R.id.common_edittext_delete).setVisibility(
				View.GONE);
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(getString(R.string.camera_setting_alert_name));
		builder.setView(inputView);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 获得当前输入名称
						String nameString = edittext.getText().toString()
								.trim();
						// 更新当前图层的名字属性
						img_alert_area.setName(nameString);
						// 更新当前图层名字
						initSwitchAndName();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

}
