/*
 * Shows the welcome page with an agree button, a consent check box and a link to the agreement.
 * Tapping agree without the box checked only shows a hint. With the box checked, the first-run
 * flag is saved, the login screen opens and the hosting WelcomeActivity finishes.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.CamApplication;
import com.telterio.sso.LoginRegActivity;
import com.qihoo.jia.R;

public class WelcomeFragment extends Fragment implements View.OnClickListener
{
	private WelcomeActivity mActivity;
	private CheckBox welcomeBox;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// This cast means the fragment works only inside WelcomeActivity; any other host throws
		// here.
		mActivity = (WelcomeActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_welcome, null);
		init(view);
		return view;
	}

	private void init(View view)
	{
		((Button) view.findViewById(R.id.welcome_agree)).setOnClickListener(this);
		welcomeBox = (CheckBox) view.findViewById(R.id.welcome_cb);
		((TextView) view.findViewById(R.id.welcome_protocol)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// With the box checked, "first" is stored as true so SplashActivity skips this welcome
		// flow on later launches; commit writes it synchronously before the activity finishes.
		if (v.getId() == R.id.welcome_agree)
		{
			if (!welcomeBox.isChecked())
				Toast.makeText(getActivity(), getString(R.string.kc_read_compact), Toast.LENGTH_LONG).show();
			else
			{
				((CamApplication) getActivity().getApplication()).getmPrefs().edit().putBoolean("first", true).commit();
				Intent intent = new Intent(mActivity, LoginRegActivity.class);
				mActivity.startActivityForResult(intent, 200);
				mActivity.finish();
			}
		}
		else if (v.getId() == R.id.welcome_protocol)
		{
			// Switches the host to the agreement page; back from there returns to the welcome page
			// through respace.
			mActivity.respace(mActivity.AGREEMENT_FRAGMENT);
		}
	}

}
