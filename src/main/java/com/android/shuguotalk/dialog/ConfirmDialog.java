/*
 * Shows a delete confirmation built on BaseDialog: a delete title, the given message as text, and
 * a red-tinted delete button beside cancel. Button handling and closing come from BaseDialog and
 * any listener the caller sets.
 */
package com.android.shuguotalk.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.android.shuguotalk.R;

public class ConfirmDialog extends BaseDialog {
	private Context context = null;
	public ConfirmDialog(Activity context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * show a delete confirmation with the given message
	 */
	public void showDeleteConfirm(String msg) {
		super.showDialog(true);
		Resources res = context.getResources();
		
		setTitleText(true,res.getString(R.string.str_delete));	
		setContentText(true,msg);
		setPositiveTextColor(res.getColor(R.color.little_red));
		setButtonTexts(res.getString(R.string.str_delete), res.getString(R.string.menu_cancel));
	}
	
}
