/*
 * Slides a row's front view sideways with translationX. handleSwipe runs from both
 * onInterceptTouchEvent and onTouchEvent: a down picks the row's front and swipe mode, a mostly
 * horizontal move past the touch slop claims the gesture and drags within the open limits, and the
 * up snaps open or closed. open and close animate the front and notify the listener. mOpenedPos
 * and mOpenedRight record the open row, so layoutChildren can restore it on recycled views, while
 * scrolling, data changes or a new adapter clear it.
 */
package com.telterio.d3.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qihoo.jia.R;

/**
 * Item 可横向滑开的 ListView: 行布局里 id 为 swipelist_backview 的是背面(操作按钮),
 * id 为 swipelist_frontview 的是盖在背面上的正面, 滑动时只移动正面. 同一时间最多一行是打开的.
 */
public class SwipeListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * SWIPE_MODE_DEFAULT is only a listener answer meaning "use mSwipeMode"; RIGHT allows only
	 * positive translation and LEFT only negative.
	 */
	public static final int SWIPE_MODE_DEFAULT = -1;
	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;

	private SwipeListViewListener mListener;
	private int mSwipeMode = SWIPE_MODE_BOTH;
	private int mActionLeft, mActionRight;
	private float mOffsetLeft, mOffsetRight;
	private long mAnimationTime;
	private boolean mOpenOnLongPress;

	/**
	 * Position of the open row or INVALID_POSITION; mOpenedRight tells which side it opened to.
	 */
	private int mOpenedPos = INVALID_POSITION;
	private boolean mOpenedRight;

	private final int mTouchSlop;
	/**
	 * Front under the current gesture, null when the down missed a front or its mode is NONE;
	 * layoutChildren leaves its translation alone.
	 */
	private View mTouchFront;
	private int mTouchPos, mTouchMode;
	private float mDownX, mDownY, mStartX;
	private boolean mSwiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOnScrollListener(this);
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		mListener = listener;
	}

	public void setSwipeMode(int swipeMode) {
		mSwipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int action) {
		mActionLeft = action;
	}

	public void setSwipeActionRight(int action) {
		mActionRight = action;
	}

	/** 向左打开后正面仍露出的宽度 */
	public void setOffsetLeft(float offsetLeft) {
		mOffsetLeft = offsetLeft;
	}

	/** 向右打开后正面仍露出的宽度 */
	public void setOffsetRight(float offsetRight) {
		mOffsetRight = offsetRight;
	}

	/** 0 为系统默认时长 */
	public void setAnimationTime(long animationTime) {
		mAnimationTime = animationTime;
	}

	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
		mOpenOnLongPress = openOnLongPress;
	}

	public void closeOpenedItems() {
		// If the open row has scrolled off screen there is no view to animate, so the record is
		// dropped without close callbacks.
		if (mOpenedPos == INVALID_POSITION) {
			return;
		}
		View front = frontAt(mOpenedPos);
		if (front != null) {
			close(mOpenedPos, front);
		} else {
			mOpenedPos = INVALID_POSITION;
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mOpenedPos = INVALID_POSITION;
		if (adapter != null) {
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					// 行位置可能已变, 打开状态作废
					mOpenedPos = INVALID_POSITION;
					if (mListener != null) {
						mListener.onListChanged();
					}
				}
			});
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = row.findViewById(R.id.swipelist_frontview);
			if (front == null) {
				continue;
			}
			front.setOnClickListener(mClickListener);
			if (mOpenOnLongPress) {
				front.setOnLongClickListener(mLongClickListener);
			}
			View back = row.findViewById(R.id.swipelist_backview);
			if (back != null) {
				back.setOnClickListener(mClickListener);
			}
			// Recycled row views can carry an old offset, so each visible front is reset: the open
			// offset at the open position and zero elsewhere.
			if (front != mTouchFront) {
				int pos = getFirstVisiblePosition() + i;
				front.setTranslationX(pos == mOpenedPos ? openX(front, mOpenedRight) : 0);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleSwipe(ev) || super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a finger-driven scroll closes the open row; fling and idle states do not.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			closeOpenedItems();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private boolean handleSwipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mSwiping = false;
			mTouchFront = null;
			int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
			View front = frontAt(pos);
			if (front == null) {
				return false;
			}
			int mode = mListener == null ? SWIPE_MODE_DEFAULT : mListener.onChangeSwipeMode(pos);
			mTouchMode = mode == SWIPE_MODE_DEFAULT ? mSwipeMode : mode;
			if (mTouchMode != SWIPE_MODE_NONE) {
				mTouchFront = front;
				mTouchPos = pos;
				mDownX = ev.getRawX();
				mDownY = ev.getRawY();
				mStartX = front.getTranslationX();
			}
			// Down is never consumed, so taps and list scrolling still start normally.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mTouchFront == null) {
				return false;
			}
			float dx = ev.getRawX() - mDownX;
			if (!mSwiping) {
				// A swipe starts only when horizontal travel exceeds the slop and also beats
				// vertical travel; a move 20 px right and 30 px down stays a list scroll.
				if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getRawY() - mDownY)) {
					return false;
				}
				mSwiping = true;
				// From here the parent may not take the gesture, and the list's own pressed or
				// scroll handling is cancelled.
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				if (mOpenedPos != INVALID_POSITION && mOpenedPos != mTouchPos) {
					closeOpenedItems();
				}
			}
			// Translation is clamped between the left and right open offsets; for a 400 px front
			// with mOffsetLeft 100, min is -300.
			float min = mTouchMode == SWIPE_MODE_RIGHT ? 0 : openX(mTouchFront, false);
			float max = mTouchMode == SWIPE_MODE_LEFT ? 0 : openX(mTouchFront, true);
			// mStartX lets a row that was already open move from its open offset rather than from
			// zero.
			float x = Math.max(min, Math.min(max, mStartX + dx));
			mTouchFront.setTranslationX(x);
			if (mListener != null) {
				mListener.onMove(mTouchPos, x);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			View touched = mTouchFront;
			mTouchFront = null;
			// A gesture that never passed the slop returns false, so the list still handles it as
			// a tap.
			if (!mSwiping) {
				return false;
			}
			mSwiping = false;
			float tx = touched.getTranslationX();
			// Snaps open past half the open offset: with a -300 left offset, -160 opens and -120
			// closes.
			if (tx < 0 && tx < openX(touched, false) / 2) {
				open(mTouchPos, touched, false);
			} else if (tx > 0 && tx > openX(touched, true) / 2) {
				open(mTouchPos, touched, true);
			} else {
				close(mTouchPos, touched);
			}
			return true;
		}
		return false;
	}

	private View frontAt(int position) {
		// Positions off screen give a null child, so the result is null too.
		View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		return row == null ? null : row.findViewById(R.id.swipelist_frontview);
	}

	private float openX(View front, boolean right) {
		// The whole front width minus the part left showing, never crossing zero, so an offset
		// wider than the row gives 0.
		return right ? Math.max(0, front.getWidth() - mOffsetRight)
				: Math.min(0, mOffsetLeft - front.getWidth());
	}

	private void open(final int position, View front, final boolean right) {
		if (mOpenedPos != INVALID_POSITION && mOpenedPos != position) {
			closeOpenedItems();
		}
		if (mListener != null) {
			mListener.onStartOpen(position, right ? mActionRight : mActionLeft, right);
		}
		// State is set before the animation, so a layout during the slide already restores the
		// open offset.
		mOpenedPos = position;
		mOpenedRight = right;
		animate(front, openX(front, right), new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onOpened(position, right);
				}
			}
		});
	}

	private void close(final int position, View front) {
		// Direction is read before the offset animates to zero.
		final boolean fromRight = front.getTranslationX() > 0;
		if (mListener != null) {
			mListener.onStartClose(position, fromRight);
		}
		if (mOpenedPos == position) {
			mOpenedPos = INVALID_POSITION;
		}
		animate(front, 0, new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onClosed(position, fromRight);
				}
			}
		});
	}

	private void animate(View front, float x, Runnable endAction) {
		// Zero or a negative value falls back to the platform's short animation duration.
		long time = mAnimationTime > 0 ? mAnimationTime
				: getResources().getInteger(android.R.integer.config_shortAnimTime);
		// The end action runs after the slide, so onOpened and onClosed arrive after onStartOpen
		// and onStartClose.
		front.animate().translationX(x).setDuration(time).withEndAction(endAction);
	}

	private final OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = getPositionForView(v);
			if (mListener == null || pos == INVALID_POSITION) {
				return;
			}
			if (v.getId() == R.id.swipelist_frontview) {
				mListener.onClickFrontView(pos);
			} else {
				mListener.onClickBackView(pos);
			}
		}
	};

	private final OnLongClickListener mLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int pos = getPositionForView(v);
			// Long press skips the open row and mode NONE; it opens to the right only in mode
			// RIGHT, using the list-wide mode rather than the listener's per-row one.
			if (pos == INVALID_POSITION || pos == mOpenedPos || mSwipeMode == SWIPE_MODE_NONE) {
				return false;
			}
			open(pos, v, mSwipeMode == SWIPE_MODE_RIGHT);
			return true;
		}
	};
}
