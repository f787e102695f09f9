/*
 * Runs the first-launch screens by swapping fragments in the welcome_fragment container: the
 * welcome page, a purchase web page or the user agreement. respace builds the fragment, sets the
 * title and back icon, and records mCurrent. onBack reads mCurrent to decide what back does. From
 * a sub-page, back returns to the welcome page; on the welcome page, two presses within two
 * seconds close the activity.
 */
package com.telterio.d3.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.jia.R;

public class WelcomeActivity extends FragmentActivity
{

	private ImageView mBack;
	private TextView mTvTitle;
	/**
	 * Page ids passed to respace and stored in mCurrent; WelcomeFragment reads AGREEMENT_FRAGMENT
	 * through its activity reference.
	 */
	public final int WELCOME_FRAGMENT = 1;
	public final int PURCHASE_FRAGMENT = 2;
	public final int AGREEMENT_FRAGMENT = 3;
	private int mCurrent = WELCOME_FRAGMENT;
	private long mExitAppTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		init();
	}

	private void init()
	{
		mBack = (ImageView) findViewById(R.id.btn_back);
		mBack.setVisibility(View.INVISIBLE);
		mTvTitle = (TextView) findViewById(R.id.common_title_text);
		mTvTitle.setText(R.string.welcome);
		getSupportFragmentManager().beginTransaction().replace(R.id.welcome_fragment, new WelcomeFragment()).commit();
	}

	public void respace(int id)
	{
		Fragment fragment = null;
		// Only a return to the welcome page slides in from the left; every other page uses the
		// right-in animation.
		boolean left = false;
		switch (id)
		{
		case WELCOME_FRAGMENT:
			mCurrent = WELCOME_FRAGMENT;
			left = true;
			mBack.setVisibility(View.INVISIBLE);
			mTvTitle.setText(R.string.welcome);
			fragment = new WelcomeFragment();
			break;
			
		case PURCHASE_FRAGMENT:
			mCurrent = PURCHASE_FRAGMENT;
			mBack.setVisibility(View.VISIBLE);
			mTvTitle.setText(R.string.purchase);
			String url = "http://m.jd.com/product/981285.html?resourceType=&resourceValue=";
			Bundle purchase = new Bundle();
			purchase.putString("url", url);
			fragment = new WebViewFragment();
			fragment.setArguments(purchase);
			break;
		case AGREEMENT_FRAGMENT:
			mCurrent = AGREEMENT_FRAGMENT;
			mBack.setVisibility(View.VISIBLE);
			mTvTitle.setText(R.string.user_agreement);
			fragment = new AgreementFragment();
			break;
		// Unknown ids show the welcome page but leave mCurrent unchanged.
		default:
			mTvTitle.setText(R.string.welcome);
			mBack.setVisibility(View.INVISIBLE);
			fragment = new WelcomeFragment();
			break;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (left)
			ft.setCustomAnimations(R.anim.left_in, R.anim.right_out);
		else
			ft.setCustomAnimations(R.anim.right_in, R.anim.left_out);
		// replace is not added to the back stack, so back is handled by onBack rather than the
		// fragment manager.
		ft.replace(R.id.welcome_fragment, fragment).commit();
	}
	
	public void onBack(View v)
	{
		switch (mCurrent)
		{
		case WELCOME_FRAGMENT:
			// For example, presses 1500 ms apart finish the activity, while presses 2500 ms apart
			// only show the hint again.
			if (System.currentTimeMillis() - mExitAppTime < 2000)
			{
				finish();
			}
			else
			{
				mExitAppTime = System.currentTimeMillis();
				Toast.makeText(this, getString(R.string.exit_welcome), Toast.LENGTH_SHORT).show();
			}

			break;
			
		case PURCHASE_FRAGMENT:
			respace(WELCOME_FRAGMENT);
			break;
			
		case AGREEMENT_FRAGMENT:
			respace(WELCOME_FRAGMENT);
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		onBack(null);
	}

}
