package com.android.shuguotalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Focus marker over the camera preview; clearBackground removes the marker once focus is done.
 */
public class AutoFocusCrossHair extends View {

	public AutoFocusCrossHair(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clearBackground() {
		// The marker is the background drawable, so this leaves an empty view.
		setBackground(null);
	}
}
