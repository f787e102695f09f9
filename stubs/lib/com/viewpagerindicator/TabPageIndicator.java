// Stand-in for ViewPagerIndicator's TabPageIndicator: a row of tabs bound to a ViewPager, with a new-message badge per tab.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Extends LinearLayout, so the tabs split the width and never scroll, unlike ViewPagerIndicator,
 * whose indicator is a HorizontalScrollView.
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mListener;
	private final SparseIntArray mMessages = new SparseIntArray();
	private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBadgePaint.setColor(Color.RED);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.setOnPageChangeListener(this);
		removeAllViews();
		// A pager without an adapter fails here with a NullPointerException, unlike the library,
		// which throws IllegalStateException.
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setText(adapter.getPageTitle(i));
			if (adapter instanceof IconPagerAdapter) {
				// The icon goes above the title here, whereas the library puts it to the left.
				tab.setCompoundDrawablesWithIntrinsicBounds(0, ((IconPagerAdapter) adapter).getIconResId(i), 0, 0);
			}
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(index);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		select(pager.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setCurrentItem(int item) {
		mPager.setCurrentItem(item);
		select(item);
	}

	/** A count above 0 shows a badge on the tab; 0 clears it. */
	public void showMessage(int tab, int count) {
		mMessages.put(tab, count);
		invalidate();
	}

	public boolean hasMessage(int tab) {
		return mMessages.get(tab) > 0;
	}

	private void select(int item) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == item);
			tab.setTextColor(i == item ? 0xFF1E88E5 : 0xFF616161);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (int i = 0; i < getChildCount(); i++) {
			if (hasMessage(i)) {
				View tab = getChildAt(i);
				float r = tab.getHeight() / 10f;
				canvas.drawCircle(tab.getRight() - tab.getWidth() / 4f, tab.getTop() + 2 * r, r, mBadgePaint);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		select(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
