/*
 * A text field that turns off the default editing and cursor movement, while a shared watcher
 * passes every text change to the EditableHandler instance.
 */
package com.android.shuguotalk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.widget.EditText;

public class UnPressableEditText extends EditText {
    public UnPressableEditText(Context context) {
        this(context, null);
    }
 
    public UnPressableEditText(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
 
    public UnPressableEditText(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        this.addTextChangedListener(textWatcher);
    }
 
    /**
     * With no default movement method, arrow keys and touch do not move a cursor or scroll unless
     * one is set explicitly.
     */
    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return null;
    }
 
    /**
     * Reports the text as non-editable by default, so typing does not change it; setText still
     * does.
     */
    @Override
    protected boolean getDefaultEditable() {
        return false;
    }

	/**
	 * Static, so one watcher serves every instance. The handler is fetched once, when this object
	 * is created, and a null handler turns the callback into a no-op.
	 */
	private static TextWatcher textWatcher = new TextWatcher() {
		EditableHandler handler = EditableHandler.getInstance();
		@Override
		public void afterTextChanged(Editable s) {
			if (handler != null) {
				handler.handleEditable(s);
			} 
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}
	};

}
