/*
 * Shows a callback-request dialog whose two buttons send preset texts and whose custom field sends
 * typed text, each as a CALLBACK command to the first stored target. Calling initViews shows the
 * dialog. It is a separate method from the private one in BaseDialog and reaches that one through
 * showDialog.
 */
package com.android.shuguotalk.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk_lib.message.Command;
import com.android.shuguotalk_lib.message.MessageController;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CallBackDialog extends BaseDialog {

	private Context context = null;
	private EditText ipabEdit;
	private Button sendButton;
	private List<String> targets;

	public CallBackDialog(Activity context, List<String> targets) {
		super(context);
		this.context = context;
		// The targets are copied, so later changes to the caller's list do not affect who is
		// messaged.
		this.targets = new ArrayList<String>();
	    this.targets.addAll(targets);
	
	}

	public void initViews() {
		super.showDialog(true);
		Resources res = context.getResources();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_ipab, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		int padding = res
				.getDimensionPixelSize(R.dimen.common_padding_30px);
		params.topMargin = padding;
		addCustomContent(view, params);
		ipabEdit = (EditText) view.findViewById(R.id.ipab_edit);
	
		// Typed input is capped at 15 characters.
		InputFilter[] filter = new InputFilter[] {new InputFilter.LengthFilter(15)} ;
		ipabEdit.setFilters(filter);
		sendButton = (Button) view.findViewById(R.id.send);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String ipabstring = ipabEdit.getText().toString().trim();
				// Blank or whitespace-only input does nothing and keeps the dialog open. Otherwise
				// the dialog closes before the message is sent.
				if(TextUtils.isEmpty(ipabstring)){
					return;
				}
				dismiss();
				sendMessage(ipabstring);
			}
		});
		

		// The title text is set but hidden.
		setTitleText(false, context.getString(R.string.backcall));
		setButtonTexts(context.getString(R.string.default_ipab1), context.getString(R.string.default_ipab2));
	    setPositiveTextColor(res.getColor(R.color.main_fg_color));
	    setNegativeTextColor(res.getColor(R.color.main_fg_color));
	    
	    setActionListener(new DialogListener() {
			
			@Override
			public void onDialogDismiss(boolean positiveClicked) {
			}
			
			@Override
			public boolean onPositiveClick() {
				// Each button sends the same string that setButtonTexts put on it, and returns
				// true so BaseDialog closes the dialog.
				sendMessage(context.getString(R.string.default_ipab1));
				return true;
			}
			
			@Override
			public boolean onNagitiveClick() {
				sendMessage(context.getString(R.string.default_ipab2));
				return true;
			}
		});
	}

	public void sendMessage(String message) {
		// Only the first target receives the message, so the constructor's list must not be empty
		// when a message is sent. The last argument is "yes" or "no" according to the app's work
		// mode at send time.
		MessageController.getInstance().sendTextWidthCmd(targets.get(0), message,Command.CALLBACK
				,AppUtil.isWorkMode(TalkApplication.getContext())?"yes":"no");
	}
}
