/*
 * Shows a list of string choices in an AlertDialog in one of two modes. In single-choice mode a
 * tap picks one item and closes the dialog; in multi-choice mode taps toggle items and the buttons
 * confirm or cancel. Selections are kept as positions in the list passed to showChoices, which is
 * edited in place and handed back to the ChoiceListener on dismissal. showChoices must run first,
 * because it shows the dialog, installs the layout and looks up the views.
 */
package com.android.shuguotalk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;

import java.util.List;

public class  MultiChoiceDialog extends android.app.AlertDialog implements DialogInterface.OnDismissListener, View.OnFocusChangeListener{
	private ListView choiceList = null;
	protected Button positiveButton = null;
	protected Button negativeButton = null;
	private List<Integer> selectedItems = null;
	private TextView titleView = null;
	private boolean positiveClicked = false;
	private boolean singleChoice = true;
	private ChoiceListener callback = null;
	private Context context = null;
	private ChoiceAdapter adapter = null;
	/**
	 * Static, so each showChoices call sets the checked icon used by every instance of this
	 * dialog.
	 */
	private static int checkedIcon = R.drawable.group_type_checkbox_checked;
	private static int uncheckedIcon = R.drawable.group_type_checkbox_unchecked;
	
	public interface ChoiceListener {
		public void onDialogDismiss(List<Integer> selectedItem, boolean positiveClicked);
	}
	
	public MultiChoiceDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	private void initViews() {
		 choiceList = (ListView) findViewById(R.id.choice_list);
		 titleView = (TextView)findViewById(R.id.dialog_title_content);
		 positiveButton = (Button)findViewById(R.id.dialog_positive_btn);
		 negativeButton = (Button)findViewById(R.id.dialog_nagitive_btn);
		 negativeButton.setOnClickListener(new ChoiceClickListener());
		 positiveButton.setOnClickListener(new ChoiceClickListener());
		 choiceList.setBackgroundResource(singleChoice ? R.drawable.dialog_button_background : R.color.dialog_btn_bg);
	}
	
	class ChoiceClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v == positiveButton) {
				positiveClicked = true;
				dismiss();
			} else if(v == negativeButton) {
				positiveClicked = false;
				// Cancel empties the caller's selection list before reporting.
				selectedItems.clear();
				dismiss();
			}
		}
	}
	
	public void setCallback(ChoiceListener callback) {
		this.callback = callback;
	}
	
	public void showChoices(String title, String[] items, List<Integer> selectedItems, boolean cancelable) {
		showChoices(title, items, selectedItems, cancelable, true);
	}
	
	public void showChoices(String title, String[] items, List<Integer> selectedItems, boolean cancelable, boolean singleChoice) {
		// selectedItems is kept by reference. The caller's list therefore holds the live
		// selection, and its initial contents decide which rows start checked.
		this.selectedItems = selectedItems;
		setCancelable(cancelable);	
		this.singleChoice = singleChoice;
		MultiChoiceDialog.checkedIcon = !this.singleChoice ? 
				R.drawable.group_type_checkbox_checked_muti : R.drawable.group_type_checkbox_checked;
		setOnDismissListener(this);
		this.show();
		// setContentView comes after show() so this layout replaces the one AlertDialog installs
		// on first show. initViews depends on it.
		setContentView(R.layout.singal_choice_dialog_layout);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		initViews();
		// Single-choice mode hides both buttons, so tapping a row is the only way to pick.
		negativeButton.setVisibility(!singleChoice ? View.VISIBLE : View.GONE);
		positiveButton.setVisibility(singleChoice ? View.GONE : View.VISIBLE);
		adapter = new ChoiceAdapter(items);
		choiceList.setAdapter(adapter);
		titleView.setText(title);
		choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!MultiChoiceDialog.this.singleChoice) {
					ImageView boxView = (ImageView)view.findViewById(R.id.choice_box);
					// indexOf boxes position and finds it by value, while remove(int) removes by
					// index. With [2, 5] selected, tapping row 5 gives index 1 and leaves [2].
					// Tapping row 3 gives -1 and appends it, giving [2, 5, 3].
					int index = MultiChoiceDialog.this.selectedItems.indexOf(position);
					if(index > -1) {
						MultiChoiceDialog.this.selectedItems.remove(index);
						boxView.setImageResource(uncheckedIcon);
					} else {
						MultiChoiceDialog.this.selectedItems.add(position);
						// The tapped row's icon is set directly instead of rebinding the list.
						boxView.setImageResource(checkedIcon);
					}
				} else {
					MultiChoiceDialog.this.selectedItems.clear();
					MultiChoiceDialog.this.selectedItems.add(position);
					// positiveClicked stays false here, since both buttons are hidden in this
					// mode.
					dismiss();
				}
			}
		});
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// callback is called without a null check, so setCallback must be called before the dialog
		// can be dismissed.
		callback.onDialogDismiss(selectedItems, positiveClicked);
	}
	
	class ChoiceAdapter extends BaseAdapter {
		
	    String[] items;
	     
		class ChoiceItemHolder {
			public TextView label;
			public ImageView checkBox;
			public ChoiceItemHolder(View view) {
				label = (TextView) view.findViewById(R.id.choice_tv);
				checkBox = (ImageView) view.findViewById(R.id.choice_box);
			}
		}
		
		public ChoiceAdapter(String[] items) {
			this.items = items;
		}
		
		public String getItemText(int position) {
			if(items != null) {
				return items[position];
			}
			return null;
		}
		
		@Override
		public int getCount() {
			if(items != null) {
				return items.length;
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return getItemText(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ChoiceItemHolder holder = null;
			if(convertView != null) {
				view = convertView;
				holder = (ChoiceItemHolder) view.getTag();
			} else {
				view = LayoutInflater.from(context).inflate(R.layout.singal_choice_item,null);
				holder = new ChoiceItemHolder(view);
				view.setTag(holder);
			}
			// Icons are recomputed from selectedItems on every bind, so recycled rows show the
			// right state.
			holder.checkBox.setImageResource(selectedItems.contains(position) ? checkedIcon : uncheckedIcon);
			holder.label.setText(items[position]);
			return view;
		}
		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focused views get the focus background and others a transparent one.
		if(!hasFocus){
			v.setBackgroundResource(R.color.transparent);
		}else{
			v.setBackgroundResource(R.color.view_focus_bg);
		}
	}
}
