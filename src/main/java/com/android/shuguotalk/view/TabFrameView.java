/*
 * Shows up to four tabs as radio buttons and reports the chosen tab as an index from 0 to 3.
 * setTabName must run first, because setupTabs is what looks up the buttons, sets their labels and
 * hides unused ones. Tab changes from the user go through groupListener, and programmatic ones
 * through setChecked; both reach selectTab, which stores the index and notifies the listener.
 * colorListener recolours each button as it is checked or unchecked.
 */
package com.android.shuguotalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.android.logger.MLog;
import com.android.shuguotalk.R;

import java.util.ArrayList;
import java.util.List;

public class TabFrameView extends RelativeLayout {
	private Context context;
	private LayoutInflater inflater;

	private List<RadioButton> radioButtons;
	private RadioGroup radioGroup;
	private RadioButton radioBtn1;
	private RadioButton radioBtn2;
	private RadioButton radioBtn3;
	private RadioButton radioBtn4;

	private OnTabChangedListener changeListener;
	/**
	 * Index of the last tab passed to selectTab, not a view id.
	 */
	private int selectedId = 0;
	private int tabCount;
	int titleColor;
	int mainTextColor;

	public TabFrameView(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	public TabFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	public TabFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView(context);
	}
	private void selectTab(int id){
		this.selectedId = id;
		if(changeListener!=null){
			changeListener.onChanged(id);
		}
	}
	/**
	 * Only inflates and caches the two colours; the buttons stay unresolved until setTabName.
	 */
	private void initView(Context context) {
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_main_tab_frame, this, true);
		titleColor = context.getResources().getColor(R.color.title_color);
		mainTextColor = context.getResources().getColor(R.color.main_text_color);
	}
	
	/**
	 * Every method that touches the buttons, including setTabText, setChecked and setEnabled,
	 * depends on these lookups. Called before this, they dereference null fields.
	 */
	private void setupTabs(String[] names){
		radioButtons = new ArrayList<RadioButton>();
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		radioBtn1 = (RadioButton) findViewById(R.id.radio_btn1);
		radioBtn2 = (RadioButton) findViewById(R.id.radio_btn2);
		radioBtn3 = (RadioButton) findViewById(R.id.radio_btn3);
		radioBtn4 = (RadioButton) findViewById(R.id.radio_btn4);
		radioBtn1.setOnCheckedChangeListener(colorListener);
		radioBtn2.setOnCheckedChangeListener(colorListener);
		radioBtn3.setOnCheckedChangeListener(colorListener);
		radioBtn4.setOnCheckedChangeListener(colorListener);
		// Gives the first tab its selected colour directly, whether or not checking it below fires
		// colorListener.
		radioBtn1.setTextColor(titleColor);
		// A count outside 1 to 4 matches no case, so all four buttons stay visible with their
		// layout text. Names past the fourth are ignored.
		switch (tabCount) {
		case 1:
			radioBtn1.setText(names[0]);
			radioBtn2.setVisibility(View.GONE);
			radioBtn3.setVisibility(View.GONE);
			radioBtn4.setVisibility(View.GONE);
			break;
		case 2:
			radioBtn1.setText(names[0]);
			radioBtn2.setText(names[1]);
			radioBtn3.setVisibility(View.GONE);
			radioBtn4.setVisibility(View.GONE);
			break;
		case 3:
			radioBtn1.setText(names[0]);
			radioBtn2.setText(names[1]);
			radioBtn3.setText(names[2]);
			radioBtn4.setVisibility(View.GONE);
			break;
		case 4:
			radioBtn1.setText(names[0]);
			radioBtn2.setText(names[1]);
			radioBtn3.setText(names[2]);
			radioBtn4.setText(names[3]);
			break;
		}
		// Set before the first button is checked, so that check reports tab 0 through selectTab
		// whenever it changes the group's selection. For example, setTabName({"A","B"}) hides
		// buttons 3 and 4, labels the others, and then notifies index 0.
		radioGroup.setOnCheckedChangeListener(groupListener);
		radioBtn1.setChecked(true); 
	}

	public void setTabText(int id, String name) {
		MLog.i("updateTabName", "updateTabName:"+id+"---"+name);
		switch (id) {
		case 0:
			radioBtn1.setText(name);
			break;
		case 1:
			radioBtn2.setText(name);
			break;
		case 2:
			radioBtn3.setText(name);
			break;
		case 3:
			radioBtn4.setText(name);
			break;
		}
	}
	 
	public int getCurrentSelectedId(){
		return selectedId;
	}
	 
	public int getTabCount(){
		return tabCount;
	}
	 
	/**
	 * If the target button is already checked, the group raises no change event, so selectTab is
	 * called directly and the listener still hears the request. Indexes outside 0 to 3 do nothing.
	 */
	public void setChecked(int id){
		switch (id) {
		case 0:
			if(!radioBtn1.isChecked()){
				radioBtn1.setChecked(true);
			}else{
				selectTab(0);
			}
			break;
		case 1:
			if(!radioBtn2.isChecked()){
				radioBtn2.setChecked(true);
			}else{
				selectTab(1);
			}
			break;
		case 2:
			if(!radioBtn3.isChecked()){
				radioBtn3.setChecked(true);
			}else{
				selectTab(2);
			}
			break;
		case 3:
			if(!radioBtn4.isChecked()){
				radioBtn4.setChecked(true);
			}else{
				selectTab(3);
			}
			break;
		}
	}
	
	/**
	 * Each button recolours only itself, so the unchecked button and the newly checked one each
	 * get their own call.
	 */
	CompoundButton.OnCheckedChangeListener colorListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			buttonView.setTextColor(isChecked?titleColor:mainTextColor);
		}
	};
	
	/**
	 * Does not call super, so the frame's own enabled state is unchanged; only the group and the
	 * four buttons are toggled, along with their focusability.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		radioGroup.setEnabled(enabled);
		radioBtn1.setEnabled(enabled);
		radioBtn2.setEnabled(enabled);
		radioBtn3.setEnabled(enabled);
		radioBtn4.setEnabled(enabled);

		radioGroup.setFocusable(enabled);
		radioBtn1.setFocusable(enabled);
		radioBtn2.setFocusable(enabled);
		radioBtn3.setFocusable(enabled);
		radioBtn4.setFocusable(enabled);
	}

	/**
	 * Maps the checked button id to a tab index; any other id, such as the -1 a cleared group
	 * reports, is ignored.
	 */
	private final RadioGroup.OnCheckedChangeListener groupListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radio_btn1:
				selectTab(0);
				break;
			case R.id.radio_btn2:
				selectTab(1);
				break;
			case R.id.radio_btn3:
				selectTab(2);
				break;
			case R.id.radio_btn4:
				selectTab(3);
				break;
			}
		}
	};

	/**
	 * Register before setTabName to receive the initial selection of tab 0.
	 */
	public void setOnCheckedListener(OnTabChangedListener listener) {
		this.changeListener = listener;
	}

	public interface OnTabChangedListener {
		void onChanged(int selectedId);
	}

	/**
	 * The tab count is taken from the array length, so a null array throws before any setup.
	 */
	public void setTabName(String[] names) {
		tabCount = names.length;
		setupTabs(names);
	}

}
