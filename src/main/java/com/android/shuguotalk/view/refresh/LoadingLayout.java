package com.android.shuguotalk.view.refresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Header/footer of a pull-to-refresh view: one text line that shows the pull, release or
 * refreshing label, followed by the last-updated time once set.
 */
public class LoadingLayout extends TextView {
	private String pullLabel = "";
	private String releaseLabel = "";
	private String lastUpdated = "";

	public LoadingLayout(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		// Gone until a pull, so it takes no space.
		setVisibility(GONE);
	}

	public void setReleaseLabel(String label) {
		releaseLabel = label;
	}

	void setLastUpdatedLabel(String label) {
		lastUpdated = label;
	}

	void showPulling(boolean pastThreshold) {
		setVisibility(VISIBLE);
		// Shows the release label once past the threshold, and the last-updated time on a second
		// line when one is set.
		setText((pastThreshold ? releaseLabel : pullLabel) + (lastUpdated.isEmpty() ? "" : "\n" + lastUpdated));
	}

	void showRefreshing() {
		setVisibility(VISIBLE);
		setText("...");
	}

	void hide() {
		setVisibility(GONE);
	}
}
