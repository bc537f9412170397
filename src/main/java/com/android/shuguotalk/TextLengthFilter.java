package com.android.shuguotalk;

import android.text.InputFilter;

/**
 * Caps a description at 50 characters, the limit the upload screen's watcher announces.
 */
public class TextLengthFilter extends InputFilter.LengthFilter {
	/**
	 * Typed or pasted text beyond this many chars is cut off.
	 */
	public static final int MAX_LENGTH = 50;

	public TextLengthFilter() {
		super(MAX_LENGTH);
	}
}
