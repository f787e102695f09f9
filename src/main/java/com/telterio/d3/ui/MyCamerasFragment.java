/*
 * Shows the user's cameras in a pull-to-refresh list with two footer rows for adding a device or a
 * shared camera, and serves as the CameraHandler that MyCameraAdapter calls back. MyCamTask
 * fetches the list on an executor thread, posting a start message and then the fetched Group to
 * the main-thread handler. The handler installs and saves a successful list, or shows an error
 * toast and falls back to locally stored cameras. Two broadcast receivers, registered in
 * onCreateView and unregistered in onDestroy, either reload from local storage or start a new
 * fetch.
 */
package com.telterio.d3.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telterio.d3.CamApplication;
import com.telterio.d3.CameraHandler;
import com.telterio.d3.Const;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Group;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.utils.FileUtil;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.widget.CamAlertDialog;
import com.telterio.d3.widget.PullToRefreshListView;
import com.telterio.updatev3.CheckAppUpdate;
import com.qihoo.jia.R;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class MyCamerasFragment extends Fragment implements CameraHandler,PullToRefreshListView.OnRefreshListener {
	private PullToRefreshListView mCamerasView;
	private MyCameraAdapter mCameraAdapter;
	private View mWaitingView;
	/**
	 * True for fetches started by updateCameras and false for pull-to-refresh; it decides whether
	 * the start message swaps the list for the waiting view.
	 */
	public boolean isOverallRefresh = true;
	private CamAlertDialog mDialog;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 4369:
					mCamerasView.setVisibility(View.VISIBLE);
					
					// The list and waiting view are restored before the activity and result
					// checks, so the UI leaves its loading state even when the result is dropped.
					mCamerasView.onRefreshComplete("");
					
					mWaitingView.setVisibility(View.GONE);
					if (getActivity() == null || getActivity().isFinishing()
							|| msg.obj == null)
						return;
					Group<Camera> camList = (Group<Camera>) msg.obj;
					// On success the refresh time is stored in prefs, where refreshListReceive
					// compares against it, then the list is shown and saved locally.
					if (camList.getErrorCode() == 0) { //同步list数据 更新界面
						((CamApplication)getActivity().getApplicationContext()).getmPrefs()
						.edit().putLong("refresh_list_time", System.currentTimeMillis()).commit();
						
						mCameraAdapter.setCameras(camList);
						FileUtil.saveCameras(camList, getActivity());
					} else {
						((AppBaseActivity) getActivity())
								.showErrorToast(camList.getStatusCode(),
										camList.getErrorCode(),
										camList.getErrorMsg());
						
						// On error the list comes from FileUtil.loadNativeCameras, so earlier data
						// stays visible.
						mCameraAdapter.setCameras(FileUtil.loadNativeCameras(getActivity(), true));
					}
				break;
			case 4371: // 线程在运行，显示加载动画（界面适配）
					// A pull-to-refresh keeps the list visible, since the list widget shows its
					// own progress.
					if(isOverallRefresh){
						mCamerasView.setVisibility(View.GONE);
						mWaitingView.setVisibility(View.VISIBLE);
					}
				break;
			default:
				break;
			}
		}
	};
	BroadcastReceiver ChangeStateReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Sticky broadcasts are removed so they are not delivered again on the next
			// registration.
			context.removeStickyBroadcast(intent);
			mCameraAdapter.setCameras(FileUtil.loadNativeCameras(context, false));
			
		}
	};
	BroadcastReceiver refreshListReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			context.removeStickyBroadcast(intent);
			// ts defaults to now, and a fetch runs only when the last successful refresh is at or
			// before ts. Example: last refresh 1000, ts 2000 refetches; ts 500 does nothing.
			long ts = intent.getLongExtra("ts", System.currentTimeMillis());
			if(((CamApplication)getActivity().getApplication()).getmPrefs()
					.getLong("refresh_list_time", 0) <= ts)
					updateCameras(false,true);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.fragment_mycameras, null);
		mWaitingView = root.findViewById(R.id.waiting_view);
		View footer = inflater.inflate(R.layout.item_add_camera, null);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewDevice();
			}
		});
		mCamerasView = (PullToRefreshListView) root
				.findViewById(R.id.my_camera_list);
		mCameraAdapter = new MyCameraAdapter(this);

		mCamerasView.addFooterView(footer);
		TextView shared = (TextView) inflater.inflate(R.layout.item_add_camera, null);
		shared.setText(R.string.add_shared_camera);
		shared.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AddSharedCameraActivity.class));
			}
		});
		mCamerasView.addFooterView(shared);
		mCamerasView.setlastUpdatedTextView(View.GONE);
		
				
		mCamerasView.setAdapter(mCameraAdapter);
		mCamerasView.setOnRefreshListener(this);
		getActivity().registerReceiver(
				ChangeStateReceive,
				new IntentFilter(
						"com.telterio.d3.TELTERIO_CAMERA_STATE_CHANGE"));
		getActivity().registerReceiver(
				refreshListReceive,
				new IntentFilter(
						"com.telterio.d3.TELTERIO_CAMERA_REFRESH_LIST"));
		// The adapter was created just above with no list, so this fetch runs on every view
		// creation.
		if(mCameraAdapter.getCount()==0)updateCameras(false,true);
		
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinding on resume reloads previews that may have changed while the fragment was
		// hidden.
		if(mCameraAdapter!=null)mCameraAdapter.RefreshPreview();
	}

	@Override
	public void onDestroy() {
		if (ChangeStateReceive != null)
			getActivity().unregisterReceiver(ChangeStateReceive);
		if (refreshListReceive != null)
			getActivity().unregisterReceiver(refreshListReceive);
		super.onDestroy();
		
	}

	private void addNewDevice() {
		Intent i = new Intent(getActivity(), SetupGuideActivity.class);
		startActivity(i);
	}

	

	/**
	 * The visible waiting view serves as the in-progress flag: while it shows, no new fetch starts
	 * and an optional toast is shown. Otherwise a fetch starts when compel is set or the list is
	 * empty.
	 */
	public void updateCameras(boolean isShowToast,boolean compel) {
		if (mWaitingView.getVisibility() != View.VISIBLE) {
			if(compel||mCameraAdapter.getCount()==0) {
				isOverallRefresh = true;
				TaskExecutor.Execute(new MyCamTask());
			}
		} else if (isShowToast) {
			((TabMainActivity) getActivity())
					.showToast(getString(R.string.refreshing));
		}
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	@Override
	public boolean isPublic() {
		return false;
	}

	/**
	 * 播放视频
	 */
	@Override
	public void onStartVideo(Camera camera) {
		// Playback proceeds only when checkAppUpgrade returns false for the app version the
		// camera's firmware reports; firmware status 2 shows a wait dialog instead.
		if (!CheckAppUpdate.getInstance(getContext(), null).checkAppUpgrade(
				camera.getFirmware().getAppVersion())) {
			if (camera.getFirmware().getStatus() == 2) {// 升级时
				showFirmwareUpgradeWaitDialog();// 固件升级时弹窗
			} else {
				Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
				i.putExtra("public", false);
				i.putExtra("camera", camera);
				getActivity().startActivity(i);
			}
		}
	}

	//设置中心
	@Override
	public void onSetting(Camera camera) {
		if (!CheckAppUpdate.getInstance(getContext(), null).checkAppUpgrade(
				camera.getFirmware().getAppVersion())) {
			Intent i = new Intent(getActivity(), CameraSettingsActivity.class);
			i.putExtra("camera", camera);
			getActivity().startActivity(i);
		}
	}

	@Override
	public void onShare(Camera camera) {
		// Sharing opens only when Const.DEBUG is set; otherwise a toast is shown.
		if (Const.DEBUG) {
			Intent intent = new Intent(getActivity(), CameraShareActivity.class);
			intent.putExtra("camera", camera);
			getActivity().startActivity(intent);
		} else {
			ShowToastUtil.showToast(getActivity(),
					"内部正在施工，敬请期待");

		}
	}

	@Override
	public void onCollect(Camera camera, int collectType) {

	}
	
	@Override
	public void onUnfold(boolean unfold, int position) {
		// Scrolls to the row whose options panel changed, guarded against positions past the
		// camera count.
		if (position < mCameraAdapter.getCount()) {
			mCamerasView.setSelection(position);
		}
	}

	@Override
	public ArrayList<Camera> getCameraList() {
		return null;
	}


	@Override
	public void onHistoricalEvents(Camera mCamera) {
		Intent intent = new Intent(getActivity(), CameraHistoryActivity.class);
		intent.putExtra("camera", mCamera);
		getActivity().startActivity(intent);
	}
	
	
	@Override
	public void onRefresh() {
		// Pull-to-refresh skips the in-progress check of updateCameras and leaves the list
		// visible.
		isOverallRefresh = false;
		TaskExecutor.Execute(new MyCamTask());
	}

	class MyCamTask implements Runnable {

		@Override
		public void run() {
			// The start message goes first so the waiting view can appear before the blocking
			// network call; the result follows in a second message.
			handler.obtainMessage(4371).sendToTarget();
			Message msg = handler.obtainMessage();
			msg.what = 4369;
			TelterioHttpApi api = new TelterioHttpApi(getActivity());
			msg.obj = api.dogetDevices();
			handler.sendMessage(msg);

		}

	}

	 private void showFirmwareUpgradeWaitDialog() {
		 
		 CamAlertDialog.Builder builder = new CamAlertDialog.Builder(getActivity());
		 builder.setMessage(R.string.update_camer_firmware_please_wait);
		 builder.setPositiveButton(R.string.know, null);
		 // The dialog is kept so cancelDialog can close it later.
		 mDialog = builder.show();
	}

	 public void cancelDialog() {
		 if(mDialog != null && mDialog.isShowing())
			 mDialog.cancel();
	}
}
