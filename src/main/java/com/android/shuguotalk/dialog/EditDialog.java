/*
 * Wraps a single EditText in a BaseDialog for editing a string. The constructor inflates the
 * field, and showEdit or showEditWithTitle shows the dialog with the starting text. initViews
 * reads the trimmed result back, and addInputWatcher optionally limits length and lines.
 */
package com.android.shuguotalk.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.shuguotalk.R;

public class EditDialog extends BaseDialog {
	private EditText editText = null;
	private Context context = null;
	public EditDialog(Activity context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		// The field is created once here and placed into the content area only when the dialog is
		// shown.
		editText = (EditText) inflater.inflate(R.layout.view_edit_dialog_input, null);
	}
	
	/**
	 * @return trimmed input text
	 */
	public String initViews() {
		// Returns the trimmed current text without touching the layout, so it can be called after
		// the dialog closes.
		return editText.getText().toString().trim();
	}
	
	public void addInputWatcher(final int maxLength, int maxLines) {
		editText.addTextChangedListener(new TextWatcher() {
			private CharSequence beforeText;
			@Override
			public void afterTextChanged(Editable s) {
				int selectionStart = editText.getSelectionStart();
				int selectionEnd = editText.getSelectionEnd();
				// Once beforeText has reached maxLength and the text exceeds it, the text before the
				// cursor through the selection end is removed and a toast is shown. For example,
				// with maxLength 10 and the cursor at 11, index 10 is removed.
				if (beforeText.length() != 0 && beforeText.length() >= maxLength && s.length() > maxLength) {
					Toast.makeText(context, R.string.msg_stop_length,Toast.LENGTH_SHORT).show();
					s.delete(selectionStart - 1, selectionEnd);
					editText.setText(s);
					// The cursor goes back to where the removed text began.
					editText.setSelection(selectionStart - 1);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				beforeText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// A maxLines of 1 switches to single-line mode; any other value sets a line cap.
		if (maxLines != 1) {
			editText.setMaxLines(maxLines);
		} else {
			editText.setSingleLine(true);
		}
	}
	
	/**
	 * show edit dialog
	 */
	public void showEdit(String editStr) {
		showEditWithTitle(editStr, context.getString(R.string.str_edit));
	}
	
	public void showEditWithTitle(String editStr, String title) {
		super.showDialog(true);
		Resources res = context.getResources();
		
		setTitleText(true, title);	
		editText.setText(editStr);
		try {
			// Places the cursor after the starting text. A null editStr fails at length() and is
			// caught here.
			editText.setSelection(editStr.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Margins are applied left, right and bottom; the top is left at zero.
		int padding = res.getDimensionPixelSize(R.dimen.common_padding_15dp);
		params.setMargins(padding, 0, padding, padding);
		addCustomContent(editText,params);
		setButtonTexts(res.getString(R.string.menu_ok), res.getString(R.string.menu_cancel));
	}
}
