/*
 * Lays out a title area with weight and a SlipButton in one padded row. The title comes from
 * android:text in the layout. Clicks on the title area and toggles of the switch go to separate
 * listeners. The switch methods pass straight to the SlipButton.
 */
package com.android.shuguotalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.shuguotalk.R;

/**
 * Setting row with a title area (the layout's android:text) and a SlipButton. Setting the state from code (setChecked,
 * setCheckedByAnim) does not call the listener; only a toggle by the user does.
 */
public class SettingSwitcherView extends LinearLayout {
	private LinearLayout titleLay;
	private TextView titleText;
	private SlipButton slipButton;

	public SettingSwitcherView(Context context) {
		this(context, null);
	}

	public SettingSwitcherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = getResources().getDimensionPixelSize(R.dimen.common_padding_10dp);
		setPadding(pad, pad, pad, pad);
		titleLay = new LinearLayout(context);
		titleText = new TextView(context);
		// Only android:text is read. From the one-argument constructor attrs is null, and the
		// title stays empty.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		titleText.setText(a.getText(0));
		// The TypedArray has to be recycled once its value is read.
		a.recycle();
		titleLay.addView(titleText);
		// Width 0 with weight 1 gives the title all the width the switch leaves, which keeps the
		// switch at the end of the row.
		addView(titleLay, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		slipButton = new SlipButton(context);
		addView(slipButton);
	}

	public boolean isChecked() {
		return slipButton.isChecked();
	}

	public void setChecked(boolean checked) {
		slipButton.setCheckedQuietly(checked);
	}

	public void setCheckedByAnim(boolean checked) {
		// Uses the same quiet setter as setChecked, so this method takes no separate animation
		// step.
		slipButton.setCheckedQuietly(checked);
	}

	public void setCheckEnable(boolean enable) {
		slipButton.setEnabled(enable);
	}

	public void setOnChangedListener(String name, SlipButton.OnChangedListener l) {
		// The name comes back in every OnChanged call, so one listener can serve several rows.
		slipButton.setOnChangedListener(name, l);
	}

	public void setOnTitleClickListener(View.OnClickListener l) {
		// Covers only the title area; touches on the switch stay with the switch.
		titleLay.setOnClickListener(l);
	}

	public View getTitleLay() {
		return titleLay;
	}
}
