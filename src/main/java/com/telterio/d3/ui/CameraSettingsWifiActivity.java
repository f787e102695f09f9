/*
 * Lets the user choose a Wi-Fi network and password, then hands them to a camera-adding screen. On
 * resume it registers a scan-results receiver and prefills the connected network from the saved
 * configurations. ShowWiFiList opens a dialog whose GetWifiListTask enables Wi-Fi, starts a scan
 * and waits up to 30 seconds, while WifiReceiver turns the results into a de-duplicated list for
 * the dialog's adapter. The task and the receiver share isrefresh and runCount: accepted results
 * cancel the waiting task, otherwise the task's timeout reports failure. GenerateQR checks the
 * selection and the password length by auth type before SendPassword starts the next activity with
 * the chosen Wifi.
 */
package com.telterio.d3.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.adapter.WifiAdapter;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.Wifi;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.utils.WifiAdmin;
import com.telterio.d3.widget.CamAlertDialog;
import com.qihoo.jia.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CameraSettingsWifiActivity extends AppBaseActivity implements
		View.OnClickListener {
	private ImageView img_wifi_signal, img_password;// wifi信号强度图标,是否明文显示密码
	private TextView tv_wifi_ssid;// 输入并接收提交给设备的wifi名
	private EditText password_input;
	private LinearLayout layout_password;// 输入Wifi密码布局
	/**
	 * wifilist, mEmptyView, img_refresh, pb_wifi_ap and tv_wifi_ap are bound again each time
	 * ShowWiFiList inflates a new dialog, so the task and the receiver update the most recent
	 * dialog; they stay null until the first ShowWiFiList call.
	 */
	private ListView wifilist;
	private WifiAdmin mWifiAdmin;
	private WifiAdapter adapter;
	private Group<Wifi> wifis;
	private WifiManager wifiManager;
	private CamAlertDialog wifiDialog;
	private LayoutInflater inflater;
	private WifiReceiver receiverWifi;
	private IntentFilter mFilter;
	/**
	 * The selected network, set by initWiFi or by a list click and null when nothing usable is
	 * chosen; GenerateQR writes the password into it before it is passed on.
	 */
	private Wifi wifi;
	/**
	 * Set when a GetWifiListTask starts in the background and cleared when results are accepted,
	 * the task times out or the dialog is cancelled; while it is set, the refresh button only
	 * shows a toast.
	 */
	public boolean isrefresh = false;
	private AsyncTask<String, Void, Integer> wifiListTask;
	private View mEmptyView, mInstructionsHelp;
	private TextView mTitleText;
	private Button btn_commit;
	private ProgressBar pb_wifi_ap;
	private TextView tv_wifi_ap;
	ScrollView mInputScrollView;
	private ImageView img_refresh;
	private AccUtil mAccUtil;
	private WindowManager wm;

	// 记录当前连接的路由器SSID
	public String mSSID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_camera_wifi);
		inflater = getLayoutInflater();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mTitleText = (TextView) findViewById(R.id.common_title_text);
		mTitleText.setText(getString(R.string.select_wifi));
		btn_commit = (Button) findViewById(R.id.btn_right);
		btn_commit.setText(getString(R.string.wifi_instructions));
		btn_commit.setOnClickListener(this);
		btn_commit.setVisibility(View.VISIBLE);
		mInputScrollView = (ScrollView) findViewById(R.id.scroller);
		wm=getWindowManager();
		wifis = new Group<Wifi>();
		mAccUtil = AccUtil.getInstance(CameraSettingsWifiActivity.this);
		receiverWifi = new WifiReceiver();
		tv_wifi_ssid = (TextView) findViewById(R.id.tv_wifi_ssid);
		img_wifi_signal = (ImageView) findViewById(R.id.img_wifi_signal);
		layout_password = (LinearLayout) findViewById(R.id.layout_password);
		password_input = (EditText) findViewById(R.id.password_input);
		img_password = (ImageView) findViewById(R.id.img_password);
		// The selected state tracks plain-text mode, and it starts selected because the
		// transformation method is cleared further down.
		img_password.setSelected(true);
		password_input.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Scrolls after a 300 ms delay; returning false lets the EditText still handle the
				// touch as usual.
				handler.postDelayed(mAdjustViewTask, 300);
				return false;
			}
		});
		password_input
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// 单击事件
							GenerateQR(v);
						}
						// Returning false keeps the default IME action handling after GenerateQR
						// has run.
						return false;
					}

				});
		// 明文显示密码
		password_input.setTransformationMethod(null);
		img_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 隐藏密码
				if (password_input.getTransformationMethod() == null) {
					img_password.setSelected(false);
					password_input
							.setTransformationMethod(new PasswordTransformationMethod());
					// Changing the transformation method resets the cursor, so it is moved back to
					// the end of the text; the else branch does the same.
					password_input.setSelection(password_input.getText()
							.toString().length());
				} else {
					// 明文显示密码
					img_password.setSelected(true);
					password_input.setTransformationMethod(null);
					password_input.setSelection(password_input.getText()
							.toString().length());
				}
			}
		});
	}

	private Runnable mAdjustViewTask = new Runnable() {
		@Override
		public void run() {
			// ScrollView clamps the position, so scrolling by its own height goes as far down as
			// the content allows.
			mInputScrollView.scrollTo(0, mInputScrollView.getHeight());
		}
	};

	@Override
	protected void onResume() {
		super.onResume();// 从后台返回执行此函数
		mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Registered here and unregistered in onPause, so scan broadcasts are handled only while
		// the activity is in the foreground; initWiFi runs again on every resume.
		registerReceiver(receiverWifi, mFilter);

		initWiFi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(receiverWifi);// 注销广播
	}

	/**
	 * Counts GetWifiListTask runs since the dialog was opened. ShowWiFiList resets it, but the
	 * refresh button does not.
	 */
	private int runCount = 0;// 刷新次数

	/**
	 * 选择wifi列表显示函数
	 */
	public void ShowWiFiList(View view) {
		
			runCount = 0;
			CamAlertDialog.Builder mBuilder = new CamAlertDialog.Builder(this);
			View wifi_view = inflater.inflate(R.layout.dialog_wifi_list, null);
			wifilist = (ListView) wifi_view.findViewById(R.id.wifi_list);
			mEmptyView = wifi_view.findViewById(R.id.mEmptyView);
			img_refresh = (ImageView) wifi_view.findViewById(R.id.img_refresh);
			img_refresh.setOnClickListener(this);
			pb_wifi_ap = (ProgressBar) wifi_view.findViewById(R.id.pb_wifi_ap);
			tv_wifi_ap = (TextView) wifi_view.findViewById(R.id.tv_wifi_ap);

			adapter = new WifiAdapter(this);
			wifilist.setAdapter(adapter);
			wifilist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parentView, View arg1,
						int position, long arg3) {
					wifi = (Wifi) parentView.getItemAtPosition(position);
					// Type 0 needs no password, so the row is hidden. Type 4 still stores the
					// entry in wifi but leaves the shown SSID unchanged and opens the unsupported
					// dialog; GenerateQR then rejects it.
					if (wifi.getAUTHTYPE() == 0) {
						layout_password.setVisibility(View.GONE);
					} else {
						layout_password.setVisibility(View.VISIBLE);
					}

					if (wifi.getAUTHTYPE() != 4) {

						tv_wifi_ssid.setText(wifi.getSSID());
						tv_wifi_ssid.setTextColor(getResources().getColor(
								R.color.k_common_text_pressed));
						img_wifi_signal.setImageResource(getSignalRes(wifi));
						// The password is cleared because a different network may have been
						// picked.
						password_input.setText("");
						password_input.requestFocus();
						if (wifiDialog.isShowing()) {
							wifiDialog.dismiss();
						}
					} else {

						if (wifiDialog.isShowing()) {
							wifiDialog.dismiss();
						}
						// 如果是不支持的类型
						showUnSupportDialog();
					}
				}
			});
			mBuilder.setTitle(getString(R.string.set_wifi));
			mBuilder.setIsError(false);
			mBuilder.replaceContentView(wifi_view);
			mBuilder.setCancelable(true);
			mBuilder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancels only while a scan is pending; clearing isrefresh lets a
							// later dialog or refresh start a new task.
							if (wifiListTask != null && isrefresh) {
								wifiListTask.cancel(true);
								isrefresh = false;
							}
						}
					});
			// wifiDialog must be assigned before the task starts, because item clicks and
			// onPostExecute check it.
			wifiDialog = mBuilder.show();
			wifiListTask = new GetWifiListTask();
			wifiListTask.execute();
		
	}

	/**
	 * 校验所选wifi及密码，通过后跳转到添加设备页面
	 * 
	 * @param view
	 */
	public void GenerateQR(View view) {
		String wifi_ssid = tv_wifi_ssid.getText().toString().trim();
		// Both values are trimmed, so leading and trailing spaces don't count toward the minimum
		// lengths.
		String router_pwd = password_input.getText().toString().trim();
		// The hint text in tv_wifi_ssid means nothing was chosen; a null wifi, an empty SSID and
		// type 4 are rejected in the same way.
		if (wifi_ssid == null
				|| wifi_ssid.equals(getString(R.string.wifi_ssid_hint))
				|| wifi == null || wifi.getSSID() == null
				|| wifi.getSSID().equals("") || wifi.getAUTHTYPE() == 4) {
			showToast(getString(R.string.choose_wifi));
		} else {
			wifi.setPASSWORD(router_pwd);
			if (wifi.getAUTHTYPE() == 0) {
				SendPassword();
			} else {
				// For example, type 2 with "abc1234" (7 characters) shows the eight-character
				// toast and returns without sending. Type 1 needs at least 5, and other non-zero
				// types skip the length check.
				if (wifi.getAUTHTYPE() == 1) {
					// WEP
					if (router_pwd.length() < 5) {
						Toast.makeText(this,
								getString(R.string.wifi_password_less_than_five),
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else if (wifi.getAUTHTYPE() == 2
						|| wifi.getAUTHTYPE() == 3) {
					// wpa
					if (router_pwd.length() < 8) {
						Toast.makeText(
								this,
								getString(R.string.wifi_password_less_than_eight),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				SendPassword();
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_refresh) {
			// A second task is not started while one is pending.
			if (!isrefresh) {
				wifiListTask = new GetWifiListTask();
				wifiListTask.execute();
			} else {
				showToast(getString(R.string.refreshing));
			}
		}else if(v.getId()== R.id.btn_right){
			showHelp();	
		}else if(v.getId()== R.id.btn_closed){
			// The isShown check avoids removing an overlay that was never added or has already
			// been removed.
			if(mInstructionsHelp!=null&&mInstructionsHelp.isShown()){
				wm.removeView(mInstructionsHelp);
			}
		}

	}

	@Override
	public void OnCommit(View v) {
	}

	@Override
	public void onBack(View view) {
		this.finish();
	}

	/**
	 * 获取wifi函数，供线程调用
	 */
	public int getWifiList() {
		// Blocks the background thread for 30 seconds as a timeout while the results arrive
		// through WifiReceiver, which cancels this task; cancel(true) interrupts the sleep and
		// ends it early. Returns 0 on every path.
		try {
			wifiManager.setWifiEnabled(true);
			wifiManager.startScan();
			Thread.sleep(30000);
		} catch (InterruptedException e) {
		}
		return 0;
	}

	/***
	 * wifi过滤函数，同名wifi只保留信号最强的一个
	 */
	public void filterWifiList() {

		// Keyed by SSID. A later entry replaces the stored one only if its level is strictly
		// higher, so on a tie the first one is kept. Example: "Home" at level 1 followed by "Home"
		// at level 3 leaves a single "Home" at level 3.
		HashMap<String, Wifi> map = new HashMap<String, Wifi>();
		for (int i = 0; i < wifis.size(); i++) {
			Wifi wifi = wifis.get(i);
			if (!map.containsKey(wifi.getSSID())) {
				map.put(wifi.getSSID(), wifi);
			} else {
				Wifi wifio = map.get(wifi.getSSID());
				if (wifi.getLevel() <= wifio.getLevel())
					continue;
				map.put(wifi.getSSID(), wifi);
			}
		}
		Iterator<String> iterator = map.keySet().iterator();
		Group<Wifi> filterwifis = new Group<Wifi>();
		while (iterator.hasNext()) {
			filterwifis.add(map.get(iterator.next()));
		}
		// The field is replaced by the filtered list and sorted by Wifi's natural ordering before
		// the receiver hands it to the adapter.
		wifis = filterwifis;
		Collections.sort(wifis);
	}

	/**
	 * 接收WiFi广播 获取WiFi列表 当接收到的自定义类型为第三者扫描的广播消息时则解析出WiFi列表的内容
	 */
	class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				List<ScanResult> scanResults = wifiManager.getScanResults();
				// Cancelling stops the 30-second wait; a cancelled AsyncTask does not call
				// onPostExecute, so no failure is reported for this run.
				if (wifiListTask != null && isrefresh)
					wifiListTask.cancel(true);
				if (scanResults.size() > 0 && isrefresh) {
					// A single result triggers a new scan while runCount is below 2. Trace: the
					// dialog's first task sets runCount to 1, a one-result broadcast starts a
					// second task (runCount 2), and a second one-result broadcast is accepted as
					// the list.
					if (scanResults.size() == 1 && runCount < 2) {
						wifiListTask = new GetWifiListTask();
						wifiListTask.execute();
					} else {
						isrefresh = false;
						wifis.clear();
						// Entries with a null or empty SSID are skipped. Level is mapped to 0..3
						// by calculateSignalLevel with 4 levels, and "[ESS]" is removed from the
						// capabilities before Utils.getAuth derives the type.
						for (ScanResult scanResult : scanResults) {
							if (scanResult.SSID == null
									|| scanResult.SSID.equals(""))
								continue;
							Wifi wifi = new Wifi();
							wifi.setSSID(scanResult.SSID);
							wifi.setBSSID(scanResult.BSSID);
							wifi.setLevel(WifiManager.calculateSignalLevel(
									scanResult.level, 4));
							wifi.setAUTH(scanResult.capabilities.replace(
									"[ESS]", ""));
							wifi.setAUTHTYPE(Utils.getAuth(wifi));
							wifi.setTIMESTAMP(System.currentTimeMillis());
							wifi.setQID(mAccUtil.getQID());
							wifis.add(wifi);
						}
						filterWifiList();
						// Shows the list and hides the waiting view that onPreExecute revealed.
						adapter.setWifis(wifis);
						wifilist.setVisibility(View.VISIBLE);
						mEmptyView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * 获取wifi任务，AsycnTask 线程阻塞，不允许有多个线程同时运行
	 */
	class GetWifiListTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// Set at the start of the background run, before the wait; runCount goes up by one for
			// each run.
			isrefresh = true;
			runCount++;
			return getWifiList();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Reaching here means no accepted broadcast cancelled the task within the wait. The UI
			// is updated only if the dialog is still showing and the activity is not finishing.
			if (isrefresh && result == 0) {
				if (wifiDialog != null && wifiDialog.isShowing() && !isFinishing()) {
					isrefresh = false;
					mEmptyView.setVisibility(View.VISIBLE);
					pb_wifi_ap.setVisibility(View.GONE);
					tv_wifi_ap
							.setText(getString(R.string.camera_setting_no_wifi_ap));
					Toast.makeText(CameraSettingsWifiActivity.this,getString(R.string.wifiscan_failure),Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Hides the list and shows the progress and waiting text, including on rescans that
			// the receiver starts.
			wifilist.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			pb_wifi_ap.setVisibility(View.VISIBLE);
			tv_wifi_ap.setText(getString(R.string.waiting));
		}
	}

	public int getSignalRes(Wifi wifi) {
		// Levels 0..3 map to icons with 1..4 bars, using the lock variants when Utils.getAuth is
		// non-zero. Example: level 2 on a secured network gives ic_wifi_lock_signal_3_light.
		boolean isSecure = Utils.getAuth(wifi) != 0;
		int level = wifi.getLevel();
		if (level >= 3) {
			return isSecure ? R.drawable.ic_wifi_lock_signal_4_light
					: R.drawable.ic_wifi_signal_4_light;
		} else if (level == 2) {
			return isSecure ? R.drawable.ic_wifi_lock_signal_3_light
					: R.drawable.ic_wifi_signal_3_light;
		} else if (level == 1) {
			return isSecure ? R.drawable.ic_wifi_lock_signal_2_light
					: R.drawable.ic_wifi_signal_2_light;
		} else {
			return isSecure ? R.drawable.ic_wifi_lock_signal_1_light
					: R.drawable.ic_wifi_signal_1_light;
		}
	}

    private void showUnSupportDialog() {
        CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.wifi_connect_description));
        dialog.setMessage(getString(R.string.wifi_un_support));
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // 表示图片为错误图片
        dialog.setIsError(true);
        dialog.show();
    }

	/**
	 * 跳转到添加设备页面函数
	 */
	public void SendPassword() {
		// A missing "mode" extra counts as sound mode and opens AddCameraSoundActivity; any other value
		// opens AddCameraQRActivity.
		if(getIntent().getIntExtra("mode", AddCameraWaitActivity.SEND_WIFI_SOUND_MODE)==AddCameraWaitActivity.SEND_WIFI_SOUND_MODE){
			Intent intent = new Intent(CameraSettingsWifiActivity.this,
					AddCameraSoundActivity.class);
			// The Wifi carries the password that GenerateQR wrote into it, even for type 0
			// networks.
			intent.putExtra("Wifi", wifi);
			startActivity(intent);
		}else{
			Intent intent = new Intent(CameraSettingsWifiActivity.this,
					AddCameraQRActivity.class);
			intent.putExtra("Wifi", wifi);
			startActivity(intent);
		}
    }

	/**
	 * 初始化wifi列表，每次打开wifi界面时自动加载当前系统中已连接的wifi名称，
	 * 等待用户输入密码并提交
	 */
	public void initWiFi() {
		// Reset so an earlier selection is not kept across resumes.
		wifi = null;
		mWifiAdmin = new WifiAdmin(this);

		// The literal "NULL" from WifiAdmin is treated the same as no SSID.
		if (mWifiAdmin.getSSID() == null
				|| mWifiAdmin.getSSID().equals("NULL")) {
			tv_wifi_ssid.setText(R.string.wifi_ssid_hint);
			tv_wifi_ssid.setTextColor(getResources().getColor(
					R.color.text_hint));
			password_input.setText("");
		} else {
			// Quotes are stripped because configured SSIDs are stored quoted: "\"Home\"" becomes
			// Home. Each configuration's SSID is stripped the same way before the comparison.
			mSSID = mWifiAdmin.getSSID().trim().replace("\"","");
			List<WifiConfiguration> infos = wifiManager.getConfiguredNetworks();
			if (infos == null) {
				tv_wifi_ssid.setText(R.string.wifi_ssid_hint);
				tv_wifi_ssid.setTextColor(getResources().getColor(
						R.color.text_hint));
				password_input.setText("");
			} else {
				for (int i = 0; i < infos.size(); i++) {
					WifiConfiguration config = infos.get(i);
					if (config == null || config.SSID == null
							|| config.SSID.equals(""))
						continue;
					String ssid = config.SSID.trim().replace("\"", "");
					// A match needs both the SSID and the network id; if several configurations
					// match, the last one wins.
					if (mSSID.equals(ssid)
							&& config.networkId == mWifiAdmin.getNetID()) {
						wifi = new Wifi();
						wifi.setSSID(config.SSID.trim().replace("\"", ""));
						wifi.setBSSID(config.BSSID);
						wifi.setLevel(WifiManager.calculateSignalLevel(
								mWifiAdmin.getmWifiInfo().getRssi(), 4));
						// Here AUTH holds the allowedAuthAlgorithms bit-set text rather than the
						// scan capabilities string, and the type comes from the Utils.getAuth
						// overload that takes the configuration.
						wifi.setAUTH(config.allowedAuthAlgorithms.toString());
						wifi.setAUTHTYPE(Utils.getAuth(config));
						wifi.setTIMESTAMP(System.currentTimeMillis());
						wifi.setQID(mAccUtil.getQID());
					}
				}
				if (wifi == null || wifi.getAUTHTYPE() == 4) {
					tv_wifi_ssid.setText(R.string.wifi_ssid_hint);
					tv_wifi_ssid.setTextColor(getResources().getColor(
							R.color.text_hint));
					password_input.setText("");
				}

				if (wifi != null) {
					if (wifi.getAUTHTYPE() == 0) {
						layout_password.setVisibility(View.GONE);
					} else {
						layout_password.setVisibility(View.VISIBLE);
					}
					if (wifi.getAUTHTYPE() != 4) {
						// Compared before setText, so a typed password is kept when resuming with
						// the same SSID already shown, and cleared otherwise.
						if (!tv_wifi_ssid.getText().toString().trim()
								.equals(mSSID)) {
							password_input.setText("");
						}
						tv_wifi_ssid.setText(wifi.getSSID());
						tv_wifi_ssid.setTextColor(getResources().getColor(
								R.color.k_common_text_pressed));
						img_wifi_signal.setImageResource(getSignalRes(wifi));
					}
				} else {
					tv_wifi_ssid.setText(R.string.wifi_ssid_hint);
					tv_wifi_ssid.setTextColor(getResources().getColor(
							R.color.text_hint));
					password_input.setText("");
				}

			}
		}
	}
	
	public void showHelp(){
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();  
		// Added straight to the WindowManager as a non-focusable overlay rather than as part of
		// the activity layout, so it has to be removed by hand. btn_closed, onBackPressed and
		// onDestroy do this.
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;  
        wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mInstructionsHelp = LayoutInflater.from(this).inflate(R.layout.dialog_wifi_instructions, null);
		// The close button goes through onClick, which removes this overlay.
		mInstructionsHelp.findViewById(R.id.btn_closed).setOnClickListener(this);
		wm.addView(mInstructionsHelp, wmParams);
	}
	
	@Override
	public void onBackPressed(){
		// The first back press closes the help overlay; the next one leaves the activity.
		if(mInstructionsHelp!=null&&mInstructionsHelp.isShown()){
			wm.removeView(mInstructionsHelp);
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The overlay was added straight to the WindowManager, so it is removed here before the
		// activity is torn down.
		if(mInstructionsHelp!=null&&mInstructionsHelp.isShown()){
			wm.removeView(mInstructionsHelp);
		}
		super.onDestroy();
	}

}
