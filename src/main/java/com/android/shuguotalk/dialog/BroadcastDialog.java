/*
 * Transparent activity that announces a received broadcast item: it plays the default notification
 * sound, shows a summary in a ConfirmDialog2 and can open the item's detail screen. handleIntent
 * reads the parcelable broadcast extra and calls showBroadcast. onNewIntent feeds later intents
 * through the same path, so a running instance reuses its dialog and only updates the text.
 * Dismissing the dialog finishes the activity, and FLAG_DISMISS_KEYGUARD lets the prompt come up
 * over a non-secure lock screen.
 */
package com.android.shuguotalk.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.activity.BaseActivity;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.NotificationSoundManager;
import com.android.shuguotalk_lib.broadcast.BroadcastItem;

public class BroadcastDialog extends BaseActivity {

	private BroadcastItem broadcastItem;
	private ConfirmDialog2 dialog;
	
	private void handleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Overwrites the item from any previous intent; the listener reads this field, so the
			// detail button always opens the latest item.
			broadcastItem = bundle.getParcelable("broadcast");
			if (broadcastItem != null)
				showBroadcast();
		} else {
			MLog.i("FenceAlertDialog", "handleIntent bundle is null");
			finish();
		}
	}
	
	@SuppressLint("NewApi")
	private void showBroadcast() {
		// The ringtone and the NotificationSoundManager reminder both play on every call,
		// including updates through onNewIntent.
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
				notification);
		r.play();
		NotificationSoundManager.getInstance().remind();

		StringBuffer sb = new StringBuffer();
		String title = broadcastItem.getmTitle();
		// Titles longer than 15 characters are cut, so a 20-character title becomes its first 15
		// characters plus three dots.
		if (title.length() > 15) {
			title = title.substring(0, 15) + "...";
		}
		// The body is built from the shortened title, the creation time, fName, an empty line, and
		// then the content with its markup stripped.
		sb.append(title + "\n");
		sb.append(broadcastItem.getmCreatTime() + "\n").append(
				broadcastItem.getfName() + "\n");
		sb.append("\n" + htmlToText());
		
		// A dialog already on screen is updated in place, so a new broadcast replaces the text
		// instead of stacking a second dialog.
		if (dialog != null) {
			dialog.updateContent(sb.toString(), getString(R.string.str_setting_broadcast));
		} else {
			dialog = new ConfirmDialog2(this);
			String positiveStr = getString(R.string.str_show_detail);
			String nagitiveStr = getString(R.string.close);
			dialog.showContent(sb.toString(), getString(R.string.str_setting_broadcast), false);
			dialog.setButtonTexts(positiveStr, nagitiveStr);
			dialog.setButtonColor(getResources().getColor(R.color.btn_normal_color));
		}
		
		// Set after both branches so that a reused dialog also gets a listener bound to this
		// activity.
		dialog.setActionListener(new BaseDialog.DialogListener() {
			
			@Override
			public boolean onPositiveClick() {
				Navigator.startBroadcastDetail(BroadcastDialog.this,broadcastItem);
				return true;
			}
			
			@Override
			public boolean onNagitiveClick() {
				return true;
			}
			
			@Override
			public void onDialogDismiss(boolean positive) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		hideTitleLay();
		hideBackground(R.color.transparent);
		ImageView blankView = new ImageView(this);
		blankView.setBackgroundResource(android.R.color.transparent);
		setViewContent(blankView);
		handleIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
	}

	/**
	 * Flattens the HTML content to plain text by regex replacements applied in order. Spaces and
	 * line breaks are removed first, so '<p>Hi <b>all</b></p>' becomes 'Hiall'. Simple tags are
	 * then dropped, embed and img tags become the media and image labels, span tags vanish, and a
	 * link's text is kept between square brackets. The [\d\D...]*? classes match any characters
	 * lazily up to the first closing '>' or '/>'.
	 */
	private String htmlToText() {
		return broadcastItem.getmContent().replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "")
				.replaceAll("<p>", "").replaceAll("</p>", "")
				.replaceAll("<b>", "").replaceAll("</b>", "")
				.replaceAll("<strong>", "").replaceAll("</strong>", "")
				.replaceAll("<em>", "").replaceAll("</em>", "")
				.replaceAll("<u>", "").replaceAll("</u>", "")
				.replaceAll("<s>", "").replaceAll("</s>", "")
				.replaceAll("<hr/>", "").replaceAll("<br/>", "")
				.replaceAll("<embed[\\d\\D\\\" ]*?(/>)", getString(R.string.str_broadcast_type_media))
				.replaceAll("<span[\\d\\D\\\" ]*?>", "")
				.replaceAll("</span>", "").replaceAll("<a[\\d\\D\\\" ]*?>", "[")
				.replaceAll("</a>", "]")
				.replaceAll("<img[\\d\\D\\\" ]*?(/>)", getString(R.string.str_broadcast_type_image))
				;
	}
}
