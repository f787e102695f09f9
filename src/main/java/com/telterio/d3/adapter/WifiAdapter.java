/*
 * Feeds the scanned Wi-Fi list to a ListView: setWifis swaps the list and refreshes, and each row
 * is a simple text item with the SSID and the signal icon the activity picks.
 */
package com.telterio.d3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telterio.d3.data.Group;
import com.telterio.d3.data.Wifi;
import com.telterio.d3.ui.CameraSettingsWifiActivity;

/**
 * 扫描到的 wifi 列表: 每行显示 SSID 和信号图标
 */
public class WifiAdapter extends BaseAdapter {

	private CameraSettingsWifiActivity mActivity;
	private Group<Wifi> mWifis;

	public WifiAdapter(Context context) {
		// Only a CameraSettingsWifiActivity works here; any other context fails this cast.
		mActivity = (CameraSettingsWifiActivity) context;
	}

	public void setWifis(Group<Wifi> wifis) {
		mWifis = wifis;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list never calls getItem before setWifis.
		return mWifis == null ? 0 : mWifis.size();
	}

	@Override
	public Wifi getItem(int position) {
		return mWifis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(mActivity)
				.inflate(android.R.layout.simple_list_item_1, parent, false));
		Wifi wifi = getItem(position);
		row.setText(wifi.getSSID());
		// The icon goes on the right; a 0 from getSignalRes shows no icon.
		row.setCompoundDrawablesWithIntrinsicBounds(0, 0, mActivity.getSignalRes(wifi), 0);
		return row;
	}
}
