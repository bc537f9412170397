package com.android.shuguotalk.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line text that keeps scrolling (marquee) even when it does not hold the focus.
 */
public class ScrollForeverTextView extends TextView {

	public ScrollForeverTextView(Context context) {
		this(context, null);
	}

	public ScrollForeverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without end.
		setMarqueeRepeatLimit(-1);
	}

	/**
	 * TextView runs a marquee only for a focused or selected view; reporting focus keeps it
	 * moving.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
