/*
 * Keeps a header as the first, non-selectable row and hides it with a negative top padding equal
 * to its measured height. onTouchEvent turns a downward drag at the top into that padding and
 * steps through DONE, PULL, RELEASE and REFRESHING via setState. A refresh holds the header open
 * until the caller calls onRefreshComplete. onScroll and dispatchDraw share isListEmpty, which
 * ignores header and footer rows.
 */
package com.telterio.d3.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.d3.utils.Utils;

/**
 * 下拉刷新的 ListView: 在顶部下拉超过表头高度后松手调用 onRefresh; 用户滑到底部且 hasMore 时调用
 * OnBottom; 列表为空时居中显示 setEmptyText 的文字.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnBottomListener {
		void OnBottom();
	}

	/**
	 * DONE hides the header, PULL and RELEASE follow the finger, and REFRESHING keeps it open with
	 * the spinner until onRefreshComplete.
	 */
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private OnRefreshListener mRefreshListener;
	private OnBottomListener mBottomListener;
	private LinearLayout mHeader;
	private ProgressBar mProgress;
	private TextView mStateText, mLastUpdatedText;
	private int mHeaderHeight;
	private int mState = DONE;
	private float mDownY = -1;

	private boolean mHasMore = true;
	private int mScrollState = SCROLL_STATE_IDLE;
	/**
	 * List length at which OnBottom last fired; -1 means it has not fired since the last reset.
	 */
	private int mBottomCount = -1;

	private String mEmptyText;
	private final Paint mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.VERTICAL);
		mHeader.setGravity(Gravity.CENTER);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mStateText = new TextView(context);
		mLastUpdatedText = new TextView(context);
		mHeader.addView(mProgress);
		mHeader.addView(mStateText);
		mHeader.addView(mLastUpdatedText);
		mHeader.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		int pad = Utils.convertDpToPixel(context, 10);
		mHeader.setPadding(0, pad, 0, pad);
		mProgress.setVisibility(View.GONE);
		// Measured unconstrained before it is attached, so its height is already known when
		// setState(DONE) hides it.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		addHeaderView(mHeader, null, false);
		setState(DONE);

		mEmptyPaint.setColor(Color.GRAY);
		mEmptyPaint.setTextAlign(Paint.Align.CENTER);
		mEmptyPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics()));
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnBottomListener(OnBottomListener listener) {
		mBottomListener = listener;
	}

	/**
	 * 刷新结束: 收起表头, 重新允许加载下一页
	 */
	public void onRefreshComplete(String lastUpdated) {
		// A null or empty text keeps the previous update label.
		if (lastUpdated != null && lastUpdated.length() > 0) {
			mLastUpdatedText.setText(lastUpdated);
		}
		setState(DONE);
		// Resetting mBottomCount lets OnBottom fire again even when the refreshed list has the
		// same length as before.
		mHasMore = true;
		mBottomCount = -1;
	}

	public void setlastUpdatedTextView(int visibility) {
		mLastUpdatedText.setVisibility(visibility);
	}

	public void setEmptyText(String text) {
		mEmptyText = text;
		invalidate();
	}

	public void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
	}

	public boolean isHasMore() {
		return mHasMore;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a refresh listener, or while a refresh runs, touches go straight to the list.
		if (mRefreshListener == null || mState == REFRESHING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A down away from the top leaves -1; the move case records the start once the list
			// has scrolled back to the top.
			mDownY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY < 0 && atTop()) {
				mDownY = ev.getY();
			}
			// Half the finger distance becomes header movement: a 200 px drag with a 60 px header
			// gives pull 100, past the height, so the state is RELEASE and the top padding is 40.
			int pull = mDownY < 0 ? 0 : (int) ((ev.getY() - mDownY) / 2);
			if (pull > 0) {
				if (mState == DONE) {
					// 交给下拉后列表不再滚动, 也不把松手当成点击
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				setState(pull > mHeaderHeight ? RELEASE : PULL);
				mHeader.setPadding(0, pull - mHeaderHeight, 0, mHeader.getPaddingBottom());
				return true;
			} else if (mState != DONE) {
				setState(DONE);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			// Only a release past the header height starts a refresh; a shorter pull just hides
			// the header.
			if (mState == RELEASE) {
				setState(REFRESHING);
				mRefreshListener.onRefresh();
				return true;
			} else if (mState == PULL) {
				setState(DONE);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 只在用户滑动时触发, 同一列表长度只触发一次
		if (mScrollState != SCROLL_STATE_IDLE && mHasMore && mBottomListener != null && !isListEmpty()
				&& firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != mBottomCount) {
			// firstVisibleItem + visibleItemCount >= totalItemCount means the last row is on
			// screen; the length is recorded before the callback runs.
			mBottomCount = totalItemCount;
			mBottomListener.OnBottom();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mEmptyText != null && isListEmpty()) {
			canvas.drawText(mEmptyText, getWidth() / 2f, getHeight() / 2f, mEmptyPaint);
		}
	}

	private boolean isListEmpty() {
		ListAdapter adapter = getAdapter();
		// The header is itself an adapter row, so with one header and no footer a count of 1 is
		// empty.
		return adapter == null || adapter.getCount() <= getHeaderViewsCount() + getFooterViewsCount();
	}

	private boolean atTop() {
		// The first row is on screen and its top edge has not scrolled above the list's top
		// padding; a list with no children also counts.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private void setState(int state) {
		mState = state;
		mProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == DONE) {
			mHeader.setPadding(0, -mHeaderHeight, 0, mHeader.getPaddingBottom());
		} else if (state == REFRESHING) {
			// While refreshing, the header sits fully visible with the same 10 dp top padding the
			// constructor gave it.
			mHeader.setPadding(0, Utils.convertDpToPixel(getContext(), 10), 0, mHeader.getPaddingBottom());
		}
		mStateText.setText(state == REFRESHING ? R.string.refreshing
				: state == RELEASE ? R.string.ptr_release : R.string.ptr_pull);
	}
}
