/*
 * Builds a setting row by inflating a fixed layout into itself and then filling it through setItem
 * or initItem. Both entry points end in bindItem, which sets the title, attaches the trailing
 * view, shows or hides the divider and wires the click listener. The trailing view is kept in
 * endView, so later calls can read it or change its visibility.
 */
package com.android.shuguotalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.shuguotalk.R;

/**
 * Setting row with an icon, title, optional trailing view, divider and arrow. summaryText is built
 * in code and appears only once initItem adds it as the trailing view.
 */
public class SettingItemView2 extends LinearLayout {
	private ImageView rightArrow;
	private ImageView itemImage;
	private TextView titleText;
	private ScrollForeverTextView summaryText;
	private TextView introText;
	private View endView;
	private LinearLayout endContainer;
	private View grayLine;
	public SettingItemView2(Context context) {
		this(context, null);
	}

	public SettingItemView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The summary text view is created in code rather than found in the inflated layout, so it has
	 * no parent until initItem hands it to bindItem.
	 */
	public SettingItemView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutInflater.inflate(R.layout.inspect_choice_item, this);
		rightArrow = (ImageView) findViewById(R.id.right_arrow);
		itemImage = (ImageView) findViewById(R.id.setting_item_image);
		titleText = (TextView) findViewById(R.id.setting_item_title);
		endContainer = (LinearLayout) findViewById(R.id.setting_item_endView);
		grayLine = findViewById(R.id.gray_line);
		summaryText = new ScrollForeverTextView(context);
		summaryText.setTextAppearance(context, R.style.setting_item_summgery);
		
		introText = (TextView) findViewById(R.id.intro_tv);
	}

	/**
	 * A non-null endView is added to endContainer on every call and earlier children stay, so
	 * calling this twice with the same view would give it a second parent, which Android rejects.
	 */
	private void bindItem(String title, View endView, boolean invisibleLine,boolean hideArrow,
			OnClickListener cl) {
		titleText.setText(title);
		if (endView != null) {
			this.endView = endView;
			android.widget.LinearLayout.LayoutParams layoutParams = 
					new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			endContainer.addView(endView,layoutParams);
		}
		// GONE rather than INVISIBLE, so a hidden divider also gives up its space.
		grayLine.setVisibility(invisibleLine?View.GONE:View.VISIBLE);
		setOnClickListener(cl);
		// The pressed-state background is set only when there is a listener; a null listener
		// leaves the current background as it is.
		if (cl != null) {
			setBackgroundResource(R.drawable.setting_item_view_background);
		}
		rightArrow.setVisibility(hideArrow?View.VISIBLE:View.GONE);
	}


	public void setItem(int imgId, String title, View endView, boolean invisibleLine,boolean hideArrow,
			OnClickListener cl) {
		// Passing 0 hides the icon. A later non-zero id sets the image but does not make a hidden
		// icon visible again.
		if (imgId != 0) {
			itemImage.setImageResource(imgId);
		} else {
			itemImage.setVisibility(View.GONE);
		}
		bindItem(title, endView, invisibleLine,hideArrow, cl);
	}
	
	public void setIntro(String summgery){
		introText.setText(summgery);
	}
	

	/**
	 * Passes the scrolling summary view as the trailing view with no icon; for example
	 * initItem("Volume", "High", false, false, l) shows "High" at the end of the row and keeps the
	 * divider.
	 */
	public void initItem(String title, String summgery,boolean invisibleLine,boolean hideArrow,
			OnClickListener cl) {
		summaryText.setText(summgery);
		setItem(0, title, summaryText, invisibleLine,hideArrow, cl);
	}
	
	public View getEndView(){
		return endView;
	}
	
	/**
	 * Reads the built-in summary view even if initItem was never called, in which case the text is
	 * whatever it was created with.
	 */
	public String getSummary(){
		return summaryText.getText().toString();
	}
	
	public TextView getTitle(){
		return titleText;
	}
	
	/**
	 * Does nothing until a trailing view has been bound.
	 */
	public void setEndViewVisiblity(int visiblity){
		if(endView!=null){
			endView.setVisibility(visiblity);
		}
	}
	
	/**
	 * Swaps only the stored reference; later setItem calls write the title into the given view,
	 * not the inflated one.
	 */
	public void setTitle(TextView tv){
		titleText = tv;
	}
}
