/*
 * Holds one shared instance, created by init, whose handleEditable drops image spans that cover no
 * text.
 */
package com.android.shuguotalk.view;

import android.content.Context;
import android.text.Editable;
import android.text.style.DynamicDrawableSpan;

/**
 * 表情，键盘输入的统一处理：输入框每次改动后都交给这里，
 * 清除删除文字后残留的零长度表情图片样式。
 */
public class EditableHandler {
	private static EditableHandler instance;

	private EditableHandler() {
	}

	/**
	 * The context is not used; only the first call creates the instance.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new EditableHandler();
		}
	}

	/**
	 * Null until init has run.
	 */
	public static EditableHandler getInstance() {
		return instance;
	}

	public void handleEditable(Editable s) {
		if (s == null) {
			return;
		}
		for (DynamicDrawableSpan span : s.getSpans(0, s.length(), DynamicDrawableSpan.class)) {
			// A start equal to the end means the text the span covered is gone; for example, both
			// are 5 after an emoji at 5..6 is deleted.
			if (s.getSpanStart(span) == s.getSpanEnd(span)) {
				s.removeSpan(span);
			}
		}
	}
}
