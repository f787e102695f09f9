/*
 * Shows the about screen: the installed version name on one label and three agreement links. A
 * click on any link opens ThreeLevelActivity in its agreement fragment and passes the agreement to
 * show as an extra. mActivity, captured in onAttach, is the context for that intent.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.jia.R;

public class AboutFragment extends Fragment implements View.OnClickListener {
	private Activity mActivity;
	private String TAG = AboutFragment.class.getSimpleName();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, null);
		init(view);
		return view;
	}

	private void init(View view) {
		TextView versionNameTv = (TextView) view.findViewById(R.id.tv_version);
		// The label is the version caption, a full-width colon, "V", the package version name,
		// then " Beta"; for example, version name 2.1 gives "…：V2.1 Beta".
		versionNameTv.setText(getString(R.string.kc_version) + "：V" + getVersionName() + " Beta");
		TextView tv_360cam_privacy = (TextView) view.findViewById(R.id.tv_360cam_privacy);
		tv_360cam_privacy.setOnClickListener(this);
		TextView tv_360cam_product = (TextView) view.findViewById(R.id.tv_360cam_product);
		tv_360cam_product.setOnClickListener(this);
		TextView tv_360cam_exemption = (TextView) view.findViewById(R.id.tv_360cam_exemption);
		tv_360cam_exemption.setOnClickListener(this);
	}
	private String getVersionName() {
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packageInfo=null;
		try {
			packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "获取版本号有误");
			// When the package cannot be looked up, the label falls back to "…：V Beta" with no
			// number.
			return "";
		}
		return packageInfo.versionName;
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(mActivity, ThreeLevelActivity.class);
		intent.putExtra("fragmentId", ThreeLevelActivity.AGREEMENT_FRAGMENT);
		// The three ids map one-to-one onto agreement constants; a click on any other view still
		// starts the activity, just without an Agreement extra.
		if(v.getId() == R.id.tv_360cam_privacy){
			intent.putExtra("Agreement", AgreementFragment.PRIVACY_AGREEMENT);         
		}else if(v.getId() == R.id.tv_360cam_product){
			intent.putExtra("Agreement", AgreementFragment.PRODUCT_AGREEMENT);   
		}else if(v.getId() == R.id.tv_360cam_exemption){
			intent.putExtra("Agreement", AgreementFragment.EXEMPTION_AGREEMENT);   
		}
		startActivity(intent);
	}
}
