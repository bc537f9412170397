/*
 * Provides a shared AlertDialog frame with a title, a default text or custom content area and two
 * buttons, which subclasses fill in after calling showDialog. showDialog shows the window, swaps
 * in dialog_base_layout and looks up the views, so every setter here needs it to have run first or
 * its view field is still null. Button clicks record which button was pressed and ask the
 * DialogListener whether to close. The dismiss callback then passes that flag back to the same
 * listener.
 */
package com.android.shuguotalk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.shuguotalk.R;

public abstract class BaseDialog extends android.app.AlertDialog implements DialogInterface.OnDismissListener,View.OnFocusChangeListener{
    protected Button positiveButton = null;
	protected Button negativeButton = null;

	private RelativeLayout contentLayout =null;
	private TextView defaultContent = null;
	private TextView titleView = null;
	/**
	 * Holds the last button pressed. A dismissal before any button press reports false.
	 */
	private boolean positiveClicked = false;
	DialogListener actionListener = null;
	
	public interface DialogListener {
		/**
		 * onPositiveClick
		 * return true if need to close dialog,false if not 
		 * */
		public boolean onPositiveClick();
		
		/**
		 * onNagitiveClick
		 * return true if need to close dialog,false if not 
		 * */
		public boolean onNagitiveClick();
		
		public void onDialogDismiss(boolean positiveClicked);
	}
	
	public BaseDialog(Context context) {
		super(context);
	}
	
	private void initViews() {
		titleView = (TextView)findViewById(R.id.dialog_title_content);
		positiveButton = (Button)findViewById(R.id.dialog_positive_btn);
		negativeButton = (Button)findViewById(R.id.dialog_nagitive_btn);
		contentLayout = (RelativeLayout)findViewById(R.id.dialog_content_lay);
		defaultContent = (TextView)findViewById(R.id.dialog_default_content);
		
		positiveButton.setOnClickListener(new ButtonClickListener());
		negativeButton.setOnClickListener(new ButtonClickListener());
		
		// Clearing this flag lets the soft keyboard come up for input views added to the content
		// area.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	public void setPositiveTextColor(int color){
		positiveButton.setTextColor(color);
	}
	
	class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Buttons are matched by identity with the two looked-up views. The flag is set before
			// the listener runs, so it is already current if the listener dismisses the dialog
			// itself. A null listener, or one that returns true, closes the dialog; returning
			// false keeps it open.
			if(v == positiveButton) {
				positiveClicked = true;
				if(actionListener == null ||
						actionListener.onPositiveClick()) {
					dismiss();
				}
			} else if(v == negativeButton) {
				positiveClicked =false;
				if(actionListener == null ||
						actionListener.onNagitiveClick()) {
					dismiss();
				}
			}
		}
	}
	
	protected void addCustomContent(View view,RelativeLayout.LayoutParams params) {
		// The default text is hidden even when view is null, so a null view leaves the content
		// area empty.
		defaultContent.setVisibility(View.GONE);
		if(view != null) {
			contentLayout.addView(view,params);
		}
	}
	public void setActionListener(DialogListener actionListener) {
		this.actionListener = actionListener;
	}
	
	protected void setButtonTexts(String positiveTxt,String negativeText) {
		positiveButton.setText(positiveTxt);
		negativeButton.setText(negativeText);
	}
	/**
	 * show dialog,call it before setting texts or content views
	 * */
	protected void showDialog(boolean cancelable) {
		setCancelable(cancelable);
		setOnDismissListener(this);
		this.show();
		// The layout is set after show() so it replaces the content AlertDialog builds when first
		// shown. initViews must follow because its view lookups depend on this layout.
		setContentView(R.layout.dialog_base_layout);
		initViews();
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	protected void setTitleText(boolean visible,String title) {
		// The text is set even when the title is hidden.
		titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
		titleView.setText(title);
	}
	
	public void setNegativeTextColor(int color){
		negativeButton.setTextColor(color);
	}

	public void setTitleColor(int color){
		titleView.setTextColor(color);
	}

	public void setButtonColor(int color){
		positiveButton.setTextColor(color);
		negativeButton.setTextColor(color);
	}

	public void setCancelable(boolean cancelable, boolean canceledOnTouchOutside){
		setCancelable(cancelable);
		setCanceledOnTouchOutside(canceledOnTouchOutside);
	}
	
	protected void setContentText(boolean visible,String content) {
		defaultContent.setVisibility(visible ? View.VISIBLE : View.GONE);
		defaultContent.setText(content);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs for any dismissal, including a cancel by back key when the dialog is cancelable, so
		// the flag may come from an earlier button press.
		if(actionListener != null) {
			actionListener.onDialogDismiss(positiveClicked);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
}
