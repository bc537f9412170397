/*
 * Supplies a plain ListView and decides when it sits at its top or bottom edge, so that a pull may
 * start.
 */
package com.android.shuguotalk.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	public ListView getListView() {
		return refreshableView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView list = refreshableView;
		// The list is ready when it is empty, or when item 0 is shown and its top is not above the
		// top padding.
		return list.getChildCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView list = refreshableView;
		int count = list.getChildCount();
		// The list is ready when it is empty, or when the last adapter position is visible with
		// its bottom inside the bottom padding. For example, 20 items need last visible position
		// 19.
		return count == 0 || (list.getLastVisiblePosition() == list.getCount() - 1
				&& list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom());
	}
}
