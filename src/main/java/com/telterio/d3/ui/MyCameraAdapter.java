/*
 * Binds a sorted list of cameras to list rows on behalf of a CameraHandler. Each row shows the
 * camera's title, serial, state icon, a colored state-and-firmware line and a preview image loaded
 * through ImageDownloader, with a local thumbnail as the fallback. getView reuses rows through a
 * ViewHolder, and adaptiveView rebinds every field and attaches fresh click listeners that carry
 * the row position. Those listeners look the camera up again by position when clicked and forward
 * it to the handler, so a click acts on whatever list setCameras last installed.
 */
package com.telterio.d3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterio.d3.CameraHandler;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Camera.State;
import com.telterio.d3.utils.ImageDownloader;
import com.telterio.d3.utils.ImageUtil;
import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MyCameraAdapter extends BaseAdapter {
	private CameraHandler mCameraHandler;
	private ArrayList<Camera> mCameraList;
	private ImageDownloader mImgDownloader;
	private Context mContext;

	/**
	 * The context is read once here from the handler, so the handler must already return a usable
	 * context when the adapter is built; it is reused for inflation, resources and the downloader.
	 */
	public MyCameraAdapter(CameraHandler mCameraHandler) {
		super();
		this.mCameraHandler = mCameraHandler;
		mContext = mCameraHandler.getContext();
		mImgDownloader = new ImageDownloader(mContext);
	}

	/**
	 * Sorting happens in place, so the caller's list is reordered by Camera's natural ordering; a
	 * null list leaves the adapter with zero rows.
	 */
	public void setCameras(ArrayList<Camera> cameraList) {
		mCameraList = cameraList;
		if (mCameraList != null)
			Collections.sort(mCameraList);
		notifyDataSetChanged();
		
	}

	/**
	 * Only notifies, which makes every visible row rebind and reload its preview, for example
	 * after thumbnails changed on disk.
	 */
	public void RefreshPreview() {
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mCameraList != null ? mCameraList.size() : 0;
	}

	@Override
	public Camera getItem(int position) {
		// Out-of-range positions yield a fresh empty Camera instead of throwing; with no list
		// every position does.
		return position < getCount() ? mCameraList.get(position) : new Camera();
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not follow a camera across setCameras.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when none is recycled; its child views are cached in a ViewHolder
		// stored as the row's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_my_camera, null);
			holder.iv_icon = (ImageView) convertView
					.findViewById(R.id.camera_icon);
			holder.v_descPanel = convertView.findViewById(R.id.camera_desc_panel);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.camera_name);
			holder.iv_statusIcon = (ImageView) convertView
					.findViewById(R.id.camera_status_ic);
			holder.tv_firmwareState = (TextView) convertView
					.findViewById(R.id.firmware_state);
			holder.tv_sn = (TextView) convertView.findViewById(R.id.camera_sn);
			holder.iv_optionsBtn = (ImageView) convertView
					.findViewById(R.id.camera_options_btn);
			holder.v_optionsPanel = convertView
					.findViewById(R.id.options_panel);
			holder.v_settingsIcon = convertView.findViewById(R.id.settings_icon);
			holder.v_shareIcon = convertView.findViewById(R.id.share_icon);
			holder.v_hiseventsicon = convertView.findViewById(R.id.his_events_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row may still show the up arrow from OptionUnfoldListener; it is reset
			// here to match the panel that adaptiveView collapses.
			holder.iv_optionsBtn.setImageDrawable(mContext.getResources().
					getDrawable(R.drawable.btn_down));
		}
		adaptiveView(holder,position);
		return convertView;
	}

	private void adaptiveView(ViewHolder holder, int position) {
		Camera mCamera = getItem(position);
		// Listeners are recreated on each bind so they capture this row's position and replace
		// those left from the row's previous use.
		StartVideoListener startVideoListener = new StartVideoListener(position);
		holder.v_descPanel.setOnClickListener(startVideoListener);
		holder.tv_name.setText(mCamera.getTitle());
		holder.iv_statusIcon.setImageResource(getStatusIconId(mCamera));
		// The options panel always starts collapsed, so an expansion never carries over to a
		// recycled row.
		holder.v_optionsPanel.setVisibility(View.GONE);
		holder.tv_sn.setText(mCamera.getSN());
		holder.iv_optionsBtn.setVisibility(View.VISIBLE);
		holder.tv_firmwareState.setText(getStateColorText(
				getCompleStatusText(mCamera), mCamera.getState()));
		OnSettingListener settingListener = new OnSettingListener(position);
		OnShareListener shareListener = new OnShareListener(position);
		onHistoricalEventsListener hisEnentsListener = new onHistoricalEventsListener(position);
		holder.v_settingsIcon.setOnClickListener(settingListener);
		holder.v_shareIcon.setOnClickListener(shareListener);
		holder.v_hiseventsicon.setOnClickListener(hisEnentsListener);
		holder.iv_optionsBtn.setOnClickListener(new OptionUnfoldListener(holder,
				position));
		// The fallback bitmap from getPreview is decoded from disk on every bind, before download
		// is called.
		mImgDownloader.download(mCamera.getSN(), holder.iv_icon,
				getPreview(mCamera.getSN()));
	}

	/**
	 * Any state other than OFFLINE gets the online text.
	 */
	String getCameraStateText(Camera.State state) {
		return state == State.OFFLINE ? mContext.getString(R.string.offline)
				: mContext.getString(R.string.online);
	}

	/**
	 * Firmware status 1 appends the need-upgrade text when compel is 1 and the have-update text
	 * otherwise; status 2 appends the upgrading text; other statuses show the state text alone.
	 * Example: online, status 1, compel 0 gives the online text followed by the have-update text
	 * in parentheses.
	 */
	String getCompleStatusText(Camera cam) {
		return (cam.getFirmware().getStatus() == 1 ? (cam.getFirmware()
				.getCompel() == 1 ? getCameraStateText(cam.getState()) + " ("
				+ mContext.getString(R.string.firmware_need_updrade) + ")"
				: getCameraStateText(cam.getState()) + " ("
						+ mContext.getString(R.string.firmware_have) + ")")
				: cam.getFirmware().getStatus() == 2 ? getCameraStateText(cam
						.getState())
						+ " ("
						+ mContext.getString(R.string.firmware_upgrade) + ")"
						: getCameraStateText(cam.getState()));
	}

	/**
	 * Only ONLINE gets the online icon.
	 */
	int getStatusIconId(Camera camera) {
		return camera.getState() == State.ONLINE ? R.drawable.ic_camera_online
				: R.drawable.ic_camera_offline;
	}

	/**
	 * The color span covers characters 0 up to 2, so only the first two characters are tinted by
	 * state and the rest keep the default color.
	 */
	SpannableString getStateColorText(String text, State cameraState) {
		SpannableString sp = new SpannableString(text);
		sp.setSpan(
				new ForegroundColorSpan(mContext.getResources().getColor(
						cameraState == State.ONLINE ? R.color.state_onLine_color
								: R.color.state_offLine_color)), 0,
				2,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sp;
	}

	class ViewHolder {
		ImageView iv_icon;
		ImageView iv_statusIcon;
		TextView tv_name;
		TextView tv_sn;
		TextView tv_firmwareState;
		ImageView iv_optionsBtn;
		View v_optionsPanel;
		View v_descPanel;
		View v_shareIcon;
		View v_settingsIcon;
		View v_hiseventsicon;
	}

	/**
	 * Holds the position captured at bind time; subclasses resolve it to a camera only when
	 * clicked.
	 */
	abstract class CameraHandlerListener implements View.OnClickListener {
		protected int position;

		public CameraHandlerListener(int position) {
			this.position = position;
		}
	}

	class OptionUnfoldListener extends CameraHandlerListener {
		ViewHolder holder;

		public OptionUnfoldListener(ViewHolder holder, int position) {
			super(position);
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			// Panel visibility and arrow image are flipped together, and the new state plus
			// position are reported to the handler.
			if (holder.v_optionsPanel.getVisibility() == View.VISIBLE) {
				holder.v_optionsPanel.setVisibility(View.GONE);
				holder.iv_optionsBtn.setImageDrawable(mContext.getResources().
						getDrawable(R.drawable.btn_down));
				mCameraHandler.onUnfold(false, position);
			} else {
				holder.v_optionsPanel.setVisibility(View.VISIBLE);
				holder.iv_optionsBtn.setImageDrawable(mContext.getResources().
						getDrawable(R.drawable.btn_up));
				mCameraHandler.onUnfold(true, position);
			}
		}

	}

	class OnSettingListener extends CameraHandlerListener {

		public OnSettingListener(int position) {
			super(position);
		}

		@Override
		public void onClick(View v) {
			// The camera is resolved at click time, so if the list was replaced after binding,
			// this may be a different camera at the same position.
			Camera camera = getItem(position);
			if (camera != null)
				mCameraHandler.onSetting(camera);
		}

	}

	class OnShareListener extends CameraHandlerListener {

		public OnShareListener(int position) {
			super(position);
		}

		@Override
		public void onClick(View v) {
			Camera camera = getItem(position);
			if (camera != null)
				mCameraHandler.onShare(camera);
		}

	}

	class onHistoricalEventsListener extends CameraHandlerListener {

		public onHistoricalEventsListener(int position) {
			super(position);
		}

		@Override
		public void onClick(View v) {
			Camera camera = getItem(position);
			if (camera != null)
				mCameraHandler.onHistoricalEvents(camera);
		}

	}

	class StartVideoListener extends CameraHandlerListener {
		public StartVideoListener(int position) {
			super(position);
		}

		@Override
		public void onClick(View v) {
			Camera camera = getItem(position);
			if (camera != null)
				mCameraHandler.onStartVideo(camera);
		}
	}

	/**
	 * The pixel budget is icon width times height in pixels, e.g. 80 by 60 gives 4800. A non-empty
	 * .bmp thumbnail is preferred, then a non-empty .jpeg, else the default drawable.
	 */
	Bitmap getPreview(String sn) {
		int maxNumOfPixels = (mContext.getResources()
				.getDimensionPixelOffset(R.dimen.camera_icon_width))
				* (mContext.getResources()
						.getDimensionPixelOffset(R.dimen.camera_icon_height));
		File thumb = new File(Utils.getThumbPath(sn, mContext, ".jpeg"));
		File thumbbmp = new File(Utils.getThumbPath(sn, mContext, ".bmp"));
		return thumbbmp.exists() && thumbbmp.length() > 0 ? ImageUtil
				.getCompressedImage(thumbbmp.getAbsolutePath(),
						maxNumOfPixels) : thumb.exists() && thumb.length() > 0 ? ImageUtil
				.getCompressedImage(thumb.getAbsolutePath(), maxNumOfPixels)
				: BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.my_camera_default);
	}
}
