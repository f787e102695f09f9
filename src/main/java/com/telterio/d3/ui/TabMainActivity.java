/*
 * Hosts the main screen: a ViewPager of fragments from MainAdapter, with a tab indicator and a
 * title that follows the selected tab. mCurrentTab tracks the shown page. It decides which page
 * the adapter refreshes on page changes, new intents, the commit button and new-message
 * broadcasts. Tab 2 carries a message mark that the broadcast receiver sets and that selecting the
 * tab clears. The activity also starts MessageService, checks for app updates a second after
 * creation, and needs two back presses within two seconds to exit.
 */
package com.telterio.d3.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.ForceFWUpdateCallBack;
import com.telterio.d3.adapter.MainAdapter;
import com.telterio.d3.message.MessageService;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.updatev3.CheckAppUpdate;
import com.qihoo.jia.R;
import com.viewpagerindicator.TabPageIndicator;

public class TabMainActivity extends AppBaseActivity implements ViewPager.OnPageChangeListener, ForceFWUpdateCallBack
{
	private TabPageIndicator mIndicator;

	private ViewPager mPager;

	private MainAdapter mMainAdapter;

	private TextView mTitleText;

	private String[] mTabs;

	/**
	 * Index of the page on screen; kept in step with the pager by onPageSelected and reset to 0 in
	 * onNewIntent.
	 */
	private int mCurrentTab = 0;

	private ImageView btn_right;

	/**
	 * Time in ms of the last back press that did not exit; 0 means there has been none yet.
	 */
	private long mExitAppTime = 0;

	private CheckAppUpdate mCheckApp;

	private BroadcastReceiver messageReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Removes the sticky broadcast so it is not delivered again the next time the receiver
			// is registered in onResume.
			removeStickyBroadcast(intent);
			// Away from tab 2 the indicator marks tab 2 as having a message, which onPageSelected
			// later clears; on tab 2 the page is refreshed at once.
			if (mCurrentTab != 2)
			{
				mIndicator.showMessage(2, 10);
			}
			else
			{
				System.out.println("onReceive");
				mMainAdapter.refresh(mCurrentTab, false, true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		mTabs = getResources().getStringArray(R.array.Tabs);
		mTitleText = (TextView) findViewById(R.id.common_title_text);
		mTitleText.setText(mTabs[mCurrentTab]);
		btn_right = (ImageView) findViewById(R.id.btn_right);
		mPager = (ViewPager) findViewById(R.id.main_pager);
		mIndicator = (TabPageIndicator) findViewById(R.id.main_indicator);
		mMainAdapter = new MainAdapter(getSupportFragmentManager(), this);
		mPager.setAdapter(mMainAdapter);
		// Keeps every page but the current one alive off screen. For example, with 4 pages the
		// limit is 3, so switching tabs does not rebuild fragments.
		mPager.setOffscreenPageLimit(mMainAdapter.getCount() - 1);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(this);
		mIndicator.setCurrentItem(0);
		startService(new Intent(this, MessageService.class));
		detectionAppInfo();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter messageFilter = new IntentFilter();
		messageFilter.addAction("com.telterio.d3.TELTERIO_MESSAGE_HASNEW");
		registerReceiver(messageReceiver, messageFilter);
		// Warns when getAvailableSpare reports 10 or less; the same 10 is formatted into the
		// message text.
		if (mCamApplication.getAvailableSpare() <= 10)
		{
			showToast(getString(R.string.lack_available_spare, 10L));
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so new-message broadcasts are handled only
		// while this screen is in the foreground.
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		startService(new Intent(this, MessageService.class));
		// "Refresh" reloads tab 0 only while it is showing. "refreshActivity" first moves back to
		// tab 0 when another tab is selected, then reloads it.
		if (intent.getBooleanExtra("Refresh", false) == true && mCurrentTab == 0)
		{
			mMainAdapter.refresh(mCurrentTab, false, true);
		}
		else if (intent.getBooleanExtra("refreshActivity", false) == true)
		{
			if (mCurrentTab == 0)
			{
				mMainAdapter.refresh(mCurrentTab, false, true);
			}
			else
			{
				// mCurrentTab is set before setCurrentItem so the refresh below targets tab 0.
				mCurrentTab = 0;
				mIndicator.setCurrentItem(mCurrentTab);
				mMainAdapter.refresh(mCurrentTab, false, true);
			}
		}
	}

	@Override
	public void Commit(View v)
	{
		// The only call in this class that passes true as the second refresh flag.
		mMainAdapter.refresh(mCurrentTab, true, true);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		mCurrentTab = position;
		mTitleText.setText(mTabs[mCurrentTab]);
		// Tabs 0 to 2 show the right button and tab 3 hides it. Only tab 2 with a pending message
		// clears the mark with showMessage(2, 0) and passes true as the third refresh flag.
		switch (position)
		{
		case 0:
			btn_right.setVisibility(View.VISIBLE);
			mMainAdapter.refresh(mCurrentTab, false, false);
			break;

		case 1:
			btn_right.setVisibility(View.VISIBLE);
			mMainAdapter.refresh(mCurrentTab, false, false);
			break;

		case 2:
			btn_right.setVisibility(View.VISIBLE);
			if (mIndicator.hasMessage(2))
			{
				mIndicator.showMessage(2, 0);
				mMainAdapter.refresh(mCurrentTab, false, true);
			}
			else
			{
				mMainAdapter.refresh(mCurrentTab, false, false);
			}
			break;

		case 3:
			mMainAdapter.refresh(mCurrentTab, false, false);
			btn_right.setVisibility(View.INVISIBLE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onBack(View view)
	{
	}

	@Override
	public void onBackPressed()
	{
		// The first press records the time and shows a hint. A second press within 2000 ms calls
		// TaskExecutor.shutdownNow and then does the normal back. For example, presses at 5000 and
		// 6500 ms exit, while presses at 5000 and 7500 ms only show the hint again.
		if (System.currentTimeMillis() - mExitAppTime < 2000)
		{
			TaskExecutor.shutdownNow();
			super.onBackPressed();
		}
		else
		{
			mExitAppTime = System.currentTimeMillis();
			Toast.makeText(this, getString(R.string.kc_press_exit_app), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 检测App升级
	 */
	private void detectionAppInfo()
	{
		mCheckApp = CheckAppUpdate.getInstance(this, this);
		// Runs the update check 1000 ms later; this activity was passed as the callback, so
		// onCancelForceFWUpdate can be invoked on it.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				mCheckApp.Start(0);
			}
		}, 1000);
	}

	@Override
	public void onCancelForceFWUpdate()
	{
		// Shows the app upgrade dialog only when checkAppUpgrade is true and neither the
		// credentials dialog nor the re-login dialog is on screen.
		if (mCheckApp.checkAppUpgrade() && !(credentialsDialog != null && credentialsDialog.isShowing()) && !(againLoginDialog != null && againLoginDialog.isShowing()))
		{
			mCheckApp.showAppUpgradeDialog();
		}
	}

	@Override
	protected void cancelDialg()
	{
		mMainAdapter.cancelDialog();
	}
}
