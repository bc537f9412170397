/*
 * Stacks the header, the refreshable view and the footer vertically. onInterceptTouchEvent records
 * where a touch starts, and it takes the gesture from the child once the touch moves in a
 * direction the subclass reports as ready. onTouchEvent then shows the pull or release label. On
 * release it either starts a refresh and tells the listener, or hides the labels again. While a
 * refresh runs, touches go to the child until a *Complete call clears the flag.
 */
package com.android.shuguotalk.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A refreshable view between a header and a footer. Pulling down while the view is at its top
 * (and pull refresh is enabled) calls onPullDownToRefresh; pulling up at its bottom (with pull load
 * enabled) calls onPullUpToRefresh. The caller ends the refresh with one of the *Complete methods.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final LoadingLayout header;
	private final LoadingLayout footer;
	protected final T refreshableView;
	private OnRefreshListener<T> listener;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled = false;
	private boolean refreshing = false;
	private float downY = -1;
	private final int threshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The threshold is six touch slops; with a slop of 8 px, a pull must pass 48 px to count.
		threshold = ViewConfiguration.get(context).getScaledTouchSlop() * 6;
		header = new LoadingLayout(context);
		footer = new LoadingLayout(context);
		// This is called from this constructor, before a subclass's own fields are set, so an
		// override must not rely on them.
		refreshableView = createRefreshableView(context, attrs);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the child all the height left by the header and footer,
		// which stay gone until a pull shows them.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public void setOnRefreshListener(OnRefreshListener<T> l) {
		listener = l;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		pullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		pullLoadEnabled = enabled;
	}

	public void setLastUpdatedLabel(String label) {
		header.setLastUpdatedLabel(label);
		footer.setLastUpdatedLabel(label);
	}

	public LoadingLayout getHeaderLoadingLayout() {
		return header;
	}

	public LoadingLayout getFooterLoadingLayout() {
		return footer;
	}

	public void onPullDownRefreshComplete() {
		refreshing = false;
		header.hide();
	}

	public void onPullUpRefreshComplete() {
		refreshing = false;
		footer.hide();
	}

	public void onRefreshComplete() {
		onPullDownRefreshComplete();
		onPullUpRefreshComplete();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing) {
			// While a refresh runs, the child keeps every touch.
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// downY is the origin for both this method and onTouchEvent.
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// dy > 0 is a downward pull. The gesture is taken only when that direction is enabled
			// and the child is at the matching edge.
			return (dy > 0 && pullRefreshEnabled && isReadyForPullDown())
					|| (dy < 0 && pullLoadEnabled && isReadyForPullUp());
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - downY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (dy > 0) {
				// A pull past the threshold switches the header to the release label.
				header.showPulling(dy > threshold);
			} else if (pullLoadEnabled && isReadyForPullUp()) {
				footer.showPulling(-dy > threshold);
			}
			return true;
		case MotionEvent.ACTION_UP:
			// For example, down at 100 and up at 160 with threshold 48 gives dy 60, which starts a
			// pull-down refresh.
			if (dy > threshold && listener != null) {
				refreshing = true;
				header.showRefreshing();
				listener.onPullDownToRefresh(this);
			} else if (-dy > threshold && pullLoadEnabled && isReadyForPullUp() && listener != null) {
				refreshing = true;
				footer.showRefreshing();
				listener.onPullUpToRefresh(this);
			} else {
				// A pull released short of the threshold hides both labels again.
				onRefreshComplete();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture is handled like a short pull.
			onRefreshComplete();
			return true;
		default:
			return true;
		}
	}
}
