/*
 * Builds the row in the constructor: icon, title, marquee summary, a holder for an optional end
 * view, and an arrow, with a one-pixel line below. The set* methods and initItem then fill the
 * row. Each of them ends in bindItem, which sets the title, line, arrow and click; they differ
 * only in how they set the icon and summary.
 */
package com.android.shuguotalk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.shuguotalk.R;

/**
 * Setting row: icon, title, summary or trailing view, and arrow, with a divider below. Built in
 * code; like SettingItemView2, a true arrow flag shows the arrow and a true line flag hides the
 * divider.
 */
public class SettingItemView extends LinearLayout {
	private ImageView itemImage;
	private TextView titleText;
	private ScrollForeverTextView summaryText;
	private LinearLayout endContainer;
	private ImageView rightArrow;
	private View grayLine;

	public SettingItemView(Context context) {
		this(context, null);
	}

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int pad = getResources().getDimensionPixelSize(R.dimen.common_padding_10dp);
		row.setPadding(pad, pad, pad, pad);
		itemImage = new ImageView(context);
		titleText = new TextView(context);
		summaryText = new ScrollForeverTextView(context);
		summaryText.setTextAppearance(context, R.style.setting_item_summgery);
		summaryText.setGravity(Gravity.END);
		endContainer = new LinearLayout(context);
		endContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		rightArrow = new ImageView(context);
		rightArrow.setImageResource(R.drawable.contact_detail);
		row.addView(itemImage);
		row.addView(titleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 gives the summary whatever width the title, end view and arrow
		// leave. A longer text scrolls as a marquee.
		row.addView(summaryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		row.addView(endContainer);
		row.addView(rightArrow);
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		grayLine = new View(context);
		grayLine.setBackgroundColor(getResources().getColor(R.color.text_disable_color));
		// The line height of 1 is in pixels, not dp.
		addView(grayLine, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
	}

	private void bindItem(String title, View endView, boolean invisibleLine, boolean showArrow,
			OnClickListener cl) {
		titleText.setText(title);
		// A null endView keeps any view added by an earlier call, so a reused row still shows it.
		if (endView != null) {
			endContainer.removeAllViews();
			endContainer.addView(endView);
		}
		grayLine.setVisibility(invisibleLine ? View.GONE : View.VISIBLE);
		rightArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
		// Clickable follows the listener, but the pressed background is set only when a listener
		// is given. A later call with null does not remove that background.
		setOnClickListener(cl);
		setClickable(cl != null);
		if (cl != null) {
			setBackgroundResource(R.drawable.setting_item_view_background);
		}
	}

	private void setIcon(int imgId) {
		// Zero means no icon; the image view is then gone, so the title moves to the start of the
		// row.
		if (imgId != 0) {
			itemImage.setImageResource(imgId);
			itemImage.setVisibility(View.VISIBLE);
		} else {
			itemImage.setVisibility(View.GONE);
		}
	}

	public void setIconItem(int imgId, int titleRes, View endView, boolean invisibleLine,
			boolean showArrow, OnClickListener cl) {
		setIcon(imgId);
		bindItem(getContext().getString(titleRes), endView, invisibleLine, showArrow, cl);
	}

	public void setIconItem(int imgId, int titleRes, boolean showArrow, OnClickListener cl) {
		// Keeps the divider, passes no end view, and leaves the summary as it was.
		setIconItem(imgId, titleRes, null, false, showArrow, cl);
	}

	public void setIconTextItem(int titleRes, String summary, boolean invisibleLine,
			boolean showArrow, OnClickListener cl) {
		// Same as initItem with the title taken from a string resource, so the icon is hidden.
		initItem(getContext().getString(titleRes), summary, invisibleLine, showArrow, cl);
	}

	public void setDrawableTextItem(Drawable drawable, int titleRes, String summary,
			boolean invisibleLine, boolean showArrow, OnClickListener cl) {
		itemImage.setImageDrawable(drawable);
		// A null drawable hides the icon instead of showing an empty space.
		itemImage.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
		summaryText.setText(summary);
		bindItem(getContext().getString(titleRes), null, invisibleLine, showArrow, cl);
	}

	public void initItem(String title, String summary, boolean invisibleLine, boolean showArrow,
			OnClickListener cl) {
		setIcon(0);
		summaryText.setText(summary);
		bindItem(title, null, invisibleLine, showArrow, cl);
	}

	public void setSummary(String summary) {
		summaryText.setText(summary);
	}

	public String getSummary() {
		return summaryText.getText().toString();
	}

	public TextView getTitle() {
		return titleText;
	}
}
