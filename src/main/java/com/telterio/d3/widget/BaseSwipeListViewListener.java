/*
 * Implements every SwipeListViewListener callback as a no-op, so a subclass overrides only the
 * events it cares about. SwipeListView calls several of these from its touch, click and animation
 * handling.
 */
package com.telterio.d3.widget;

/**
 * SwipeListViewListener 的空实现, 按需覆盖
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {

	@Override
	public void onClickFrontView(int position) {
	}

	@Override
	public void onClickBackView(int position) {
	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {
	}

	@Override
	public void onStartClose(int position, boolean right) {
	}

	@Override
	public void onClosed(int position, boolean fromRight) {
	}

	@Override
	public void onOpened(int position, boolean toRight) {
	}

	@Override
	public int onChangeSwipeMode(int position) {
		// -1 equals SwipeListView.SWIPE_MODE_DEFAULT, so by default each row uses the list-wide
		// mode set through setSwipeMode.
		return -1;
	}

	@Override
	public void onMove(int position, float offset) {
	}

	@Override
	public void onLastListItem() {
	}

	@Override
	public void onFirstListItem() {
	}

	@Override
	public void onListChanged() {
	}

	@Override
	public void onDismiss(int[] reverseSortedPositions) {
	}

	@Override
	public void onChoiceStarted() {
	}

	@Override
	public void onChoiceEnded() {
	}

	@Override
	public void onChoiceChanged(int position, boolean selected) {
	}
}
