/*
 * Builds the settings screen of the talk client. Each switch and item shows a value held in the
 * shared Configuration singleton and writes it back as soon as it changes. setupView loads the
 * stored values into the views and registers this activity as both slip-change and click listener.
 * Every toggle then reaches either OnChanged, when a switch is slid and identified by its string
 * key, or onClick, when a title row or item is tapped. The ISB and auto-answer settings are never
 * left on together, and several toggles are refused or disabled while AppUtil reports work mode,
 * which is checked again on each resume. The heartbeat interval is chosen from a single-choice
 * dialog that maps array indexes to seconds.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.dialog.MultiChoiceDialog;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.TalkNotificationManager;
import com.android.shuguotalk.view.SettingItemView;
import com.android.shuguotalk.view.SettingSwitcherView;
import com.android.shuguotalk.view.SlipButton;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.fenvavia.poc.configuration.Configuration;

/**
 * Both callbacks dispatch by comparing against the view fields below, so setupView must assign
 * those fields before any callback can fire.
 */
public class SettingActivity extends BaseActivity implements
		SlipButton.OnChangedListener, View.OnClickListener {
	private static final String TAG = "SettingActivity";
	/**
	 * Every setting on this screen is read from and written straight to this store, with no
	 * separate save step.
	 */
	private Configuration mConfiguration = null;
	private TalkEnvironment talkEnvironment;

	private SettingItemView heartbeatItem = null;

	private SettingSwitcherView float_view_setting = null;
	private SettingSwitcherView autoAnswerSetting = null;
	private SettingSwitcherView talkTypeClickSetting = null;
	private SettingSwitcherView prioritySetting;
	private SettingSwitcherView isbSetting = null;
	private SettingSwitcherView keyguard_setting;

	private SettingItemView soundSetting = null;

	private SettingItemView triffic_info_item = null;

	private SettingItemView company_struct = null;

	private SettingItemView storage_info = null;
	SettingSwitcherView weakup_light_setting;
	private SettingSwitcherView invite_all_setting;

    /**
     * Used only to list the groups and the current user id when group login statuses are reset.
     */
    private API api = null;

	/**
	 * Keys handed to setOnChangedListener. OnChanged receives the same string as its first
	 * argument and matches it with equals to tell which switch moved, so each key must stay
	 * unique.
	 */
	private static final String SLIP_AUTO_ANSWER = "auto_answer";
	private static final String SLIP_FLOAT_VIEW = "float_view";
	private static final String SLIP_ISB_NAME = "isbSetting";
	private static final String SLIP_PRORITY = "priority";
	private static final String SLIP_KEYGUARD = "keyguard_setting";
	private static final String SLIP_WEAKUP_LIGHT = "weakup_light_setting";
	private static final String SLIP_INVITE_ALL = "invite_all";
	private static final String SLIP_TALKTYPE_CLICK = "click_talk";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setViewContent(R.layout.activity_setting_layout);
		talkEnvironment = TalkEnvironment.getInstance();
		// api and mConfiguration are assigned before setupView runs, because setupView and the
		// listeners it registers read both.
		api = talkEnvironment.getApi();
		mConfiguration = Configuration.getInstance();
		hideNoDate();
		setTitleStr(getString(R.string.menu_settings));
		setupView();
	}

	// Maps a heartbeat interval in seconds to its index in heart_beat_snd_time.
	private int getIdBySeconds (int seconds) {
		// Any interval not listed falls through to index 0, including 40. For example, a stored 40
		// or 60 both show as index 0, which getSecondsById reads as 40.
		int id = 0;
		switch(seconds) {
		case 0:
			id = 4;
			break;
		case 80:
			id = 1;
			break;
		case 120:
			id = 2;
			break;
		case 180:
			id = 3;
			break;
		}

		return id;
	}

	// Maps an index in heart_beat_snd_time back to the heartbeat interval in seconds.
	private int getSecondsById (int id) {
		// Unknown ids keep the 120-second default. Ids 0 to 4 invert getIdBySeconds, with id 4
		// meaning an interval of 0.
		int seconds = 120;
		switch(id) {
		case 0:
			seconds = 40;
			break;
		case 1:
			seconds = 80;
			break;
		case 2:
			seconds = 120;
			break;
		case 3:
			seconds = 180;
			break;
		case 4:
			seconds = 0;
			break;
		}
		return seconds;
	}

	private String getStringIdById (int id) {
		// The array is indexed directly, so id must be a valid index for heart_beat_snd_time. Ids
		// coming from getIdBySeconds range from 0 to 4.
		String[] strAry = getResources().getStringArray(R.array.heart_beat_snd_time);
		MLog.d(TAG, "getStringIdById, sec=" + strAry[id]);

		return strAry[id];

	}

	private void resetGroupLoginStatus() {
		// Runs when invite-all is switched off and sets the stored login status of every known
		// group to 0 for the current user. An empty collection skips the work entirely.
		Collection<SGGroup> groups = api.getGroups();
		if (groups.size() > 0) {
			Iterator<SGGroup> iterator = groups.iterator();
			// The uid is read once and applied to every group in the loop.
			String uid = api.getCurrentUid();
			while (iterator.hasNext()) {
				SGGroup group = iterator.next();
				mConfiguration.setGroupLoginStatus(uid, group.getGroupId(), 0);
			}
		}
	}

	private void setupView() {

		// Each switch follows the same steps: title-row clicks go to onClick, the stored value
		// sets the initial state, and slides go to OnChanged under the switch's key.
		invite_all_setting = (SettingSwitcherView) findViewById(R.id.invite_all_setting);
		invite_all_setting.setOnTitleClickListener(this);
		invite_all_setting.setChecked(mConfiguration.getInviteAllGroupWhenLogin(AppConfig.DEFAULT_INVITE_ALL));
		invite_all_setting.setOnChangedListener(SLIP_INVITE_ALL, this);

		float_view_setting = (SettingSwitcherView) findViewById(R.id.float_view_setting);
		float_view_setting.setOnTitleClickListener(this);
		float_view_setting.setChecked(mConfiguration.getFloatWindowVisible());
		float_view_setting.setOnChangedListener(SLIP_FLOAT_VIEW, this);

		keyguard_setting = (SettingSwitcherView) findViewById(R.id.keyguard_setting);
		keyguard_setting.setOnTitleClickListener(this);
		keyguard_setting.setChecked(mConfiguration.getKeyguardSetting(false));
		keyguard_setting.setOnChangedListener(SLIP_KEYGUARD, this);

		autoAnswerSetting = (SettingSwitcherView) findViewById(R.id.auto_answer_setting);
		autoAnswerSetting.setOnTitleClickListener(this);
		autoAnswerSetting.setChecked(mConfiguration.getAutoAnswer(false));
		autoAnswerSetting.setOnChangedListener(SLIP_AUTO_ANSWER, this);

		talkTypeClickSetting = (SettingSwitcherView) findViewById(R.id.talk_type_setting);
		talkTypeClickSetting.setOnTitleClickListener(this);
		talkTypeClickSetting.setChecked(mConfiguration.getClickTalkAttr());
		talkTypeClickSetting.setOnChangedListener(SLIP_TALKTYPE_CLICK, this);

		prioritySetting = (SettingSwitcherView) findViewById(R.id.priority_setting);
		prioritySetting.setOnTitleClickListener(this);
		prioritySetting.setOnChangedListener(SLIP_PRORITY, this);
		// Priority is stored as an int and only 1 shows as on. OnChanged and onClick write back 1
		// for on and 0 for off.
		int used = mConfiguration.getPocPriority();
		prioritySetting.setChecked(used == 1);

		weakup_light_setting = (SettingSwitcherView) findViewById(R.id.weakup_light_setting);
		weakup_light_setting.setOnTitleClickListener(this);
		weakup_light_setting.setOnChangedListener(SLIP_WEAKUP_LIGHT, this);
		weakup_light_setting.setChecked(mConfiguration.getWeakLight());

		heartbeatItem = (SettingItemView) findViewById(R.id.setting_heartbeat);

		heartbeatItem.setIconItem(R.drawable.talk_state_talk, R.string.str_setting_heart_beat, true, this);
		// The title shows the label, a colon and the array entry for the stored interval. For
		// example, a stored 120 gives index 2, so the third entry of heart_beat_snd_time is shown.
		final int selId = getIdBySeconds(Configuration.getInstance().getHBInterval());
		String str = getString(R.string.str_setting_heart_beat) + ":" + getStringIdById(selId);
		heartbeatItem.getTitle().setText(str);
		heartbeatItem.setOnClickListener(this);

		soundSetting = (SettingItemView) findViewById(R.id.sound_setting);
		soundSetting.setIconItem(R.drawable.img_talk_setting, R.string.str_setting_ring, true, this);
		isbSetting = (SettingSwitcherView) findViewById(R.id.isb_setting);
		isbSetting.setOnTitleClickListener(this);
		isbSetting.setChecked(mConfiguration.getISB());
		isbSetting.setOnChangedListener(SLIP_ISB_NAME, this);

		triffic_info_item = (SettingItemView) findViewById(R.id.triffic_info);
		triffic_info_item.setIconItem(R.drawable.trifficstatic, R.string.title_activity_traffic, null, true, true, this);
		triffic_info_item.setOnClickListener(this);

		company_struct = (SettingItemView) findViewById(R.id.company_struct);
		company_struct.setIconItem(R.drawable.img_company_struct, R.string.str_company_struct, true, this);
		company_struct.setOnClickListener(this);

		storage_info = (SettingItemView) findViewById(R.id.storage_info);
		storage_info.setIconItem(R.drawable.img_storage, R.string.str_storage_info, true, this);
		storage_info.setOnClickListener(this);
	}

    private void showHBSelectDialog(String hb, String[] hbs) {
        // The current index is captured when the dialog opens, and the callback compares against
        // this snapshot rather than re-reading the configuration at dismiss time.
        final int selId = getIdBySeconds(Configuration.getInstance().getHBInterval());
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setCallback(new MultiChoiceDialog.ChoiceListener() {

            @Override
            public void onDialogDismiss(List<Integer> selections, boolean cancel) {
                // Only the first selection is used, so the list passed back must hold at least one
                // entry. Picking the index already in use returns without writing anything.
                int id = selections.get(0);
                if (selId == id) {
                    return;
                }

                // Converts the index back to seconds, persists it, and rebuilds the title the same
                // way setupView does; for example, index 3 stores 180.
                int seconds = getSecondsById(id);
                Configuration.getInstance().setHBInterval(seconds);
                String str = getString(R.string.str_setting_heart_beat) + ":" + getStringIdById(id);
                heartbeatItem.getTitle().setText(str);
            }

        });
        // Preselecting the current index makes the dialog open on the active interval.
        List<Integer> selections = new ArrayList<Integer>();
        selections.add(selId);
        dialog.showChoices(hb, hbs, selections, true);
    }

    @Override
    public void OnChanged(String arg0, boolean checkState) {
        // ISB and auto-answer exclude each other. A change to either one, in either direction,
        // switches the other off with an animation and a toast and persists that, if the other was
        // on.
        if (SLIP_ISB_NAME.equals(arg0)) {
            MLog.i(TAG, "OnChanged: ibs" + mConfiguration.getIbs());
            // Every ISB change is stored and then refreshes the notification through
            // TalkNotificationManager.
            if (mConfiguration.getIbs() || mConfiguration.getISB()) {
                mConfiguration.setISB(checkState);
                TalkNotificationManager.getInstance(this).updateNotification();
            } else {
                mConfiguration.setISB(checkState);
                TalkNotificationManager.getInstance(this).updateNotification();
            }
            if (autoAnswerSetting.isChecked()) {
                Toast.makeText(this, R.string.tip_close_auto_answer_when_isb_on, Toast.LENGTH_SHORT).show();
                autoAnswerSetting.setCheckedByAnim(false);
                mConfiguration.setAutoAnswer(false);
            }
        } else if (SLIP_AUTO_ANSWER.equals(arg0)) {
            // Auto-answer is stored first, then ISB is cleared if it is showing as on.
            mConfiguration.setAutoAnswer(checkState);
            if (isbSetting.isChecked()) {
                Toast.makeText(this, R.string.tip_close_isb_when_auto_answer_on, Toast.LENGTH_SHORT).show();
                isbSetting.setCheckedByAnim(false);
                mConfiguration.setISB(false);
            }
        } else if (SLIP_FLOAT_VIEW.equals(arg0)) {
            mConfiguration.setFloatWindowVisible(checkState);
        } else if (SLIP_KEYGUARD.equals(arg0)) {
            // This branch stores the switch's own isChecked rather than the checkState argument.
            mConfiguration.setKeyguardSetting(keyguard_setting.isChecked());
        } else if (SLIP_PRORITY.equals(arg0)) {
        	mConfiguration.setPocPriority(checkState ? 1 : 0);
        } else if (SLIP_WEAKUP_LIGHT.equals(arg0)) {
        	mConfiguration.setWeakLight(checkState);
        } else if (SLIP_INVITE_ALL.equals(arg0)) {
        	mConfiguration.setInviteAllGroupWhenLogin(checkState);

        	// Turning invite-all off also clears the stored group login statuses; turning it on
        	// leaves them unchanged.
        	if(!checkState) {
        		resetGroupLoginStatus();
        	}

        } else if (SLIP_TALKTYPE_CLICK.equals(arg0)) {
        	mConfiguration.setClickTalkAttr(checkState);
        }
    }

    @Override
    public void onClick(View v) {
    	// Title-row taps repeat what a slide does. They flip the switch with animation, then
    	// persist by reading isChecked back, so the stored value matches what is shown.
    	if (v == heartbeatItem) {
    		showHBSelectDialog(getString(R.string.str_setting_heart_beat), getResources().getStringArray(R.array.heart_beat_snd_time));
    	} else if (v == soundSetting) {
            Intent intent = new Intent();
            intent.setClass(this, SoundSettingActivity.class);
            startActivity(intent);
        } else if (v == autoAnswerSetting.getTitleLay()) {
            // The same ISB exclusion as in OnChanged, applied whichever way auto-answer was
            // flipped.
            autoAnswerSetting.setCheckedByAnim(!autoAnswerSetting.isChecked());
            mConfiguration.setAutoAnswer(autoAnswerSetting.isChecked());
            if (isbSetting.isChecked()) {
                Toast.makeText(this, R.string.tip_close_isb_when_auto_answer_on, Toast.LENGTH_SHORT).show();
                isbSetting.setCheckedByAnim(false);
                mConfiguration.setISB(false);
            }
        } else if (v == isbSetting.getTitleLay()) {
        	MLog.i(TAG, "onClick: ibs  click" + mConfiguration.getISB());
        	// The ISB row mirrors the auto-answer row: flip, store, refresh the notification, then
        	// clear auto-answer if it is on.
        	if (mConfiguration.getIbs() || mConfiguration.getISB()) {
        		isbSetting.setCheckedByAnim(!isbSetting.isChecked());
        		mConfiguration.setISB(isbSetting.isChecked());
        		TalkNotificationManager.getInstance(this).updateNotification();
        	} else {
        		isbSetting.setCheckedByAnim(!isbSetting.isChecked());
        		mConfiguration.setISB(isbSetting.isChecked());
        		TalkNotificationManager.getInstance(this).updateNotification();
        	}
        	if (autoAnswerSetting.isChecked()) {
        		Toast.makeText(this, R.string.tip_close_auto_answer_when_isb_on, Toast.LENGTH_SHORT).show();
        		autoAnswerSetting.setCheckedByAnim(false);
        		mConfiguration.setAutoAnswer(false);
        	}
        } else if (v == float_view_setting.getTitleLay()) {

        	// In work mode the tap only shows a toast and nothing changes. The same guard wraps
        	// the priority, wake-light and invite-all rows.
        	if (!AppUtil.isWorkMode(this)) {


        	float_view_setting.setCheckedByAnim(!float_view_setting.isChecked());
        	mConfiguration.setFloatWindowVisible(float_view_setting.isChecked());
        	} else {

        		showToast(getString(R.string.work_mode_disable));
        	}
        } else if (v == keyguard_setting.getTitleLay()) {
            // The keyguard row has no work-mode guard and toggles at any time.
            keyguard_setting.setCheckedByAnim(!keyguard_setting.isChecked());
            mConfiguration.setKeyguardSetting(keyguard_setting.isChecked());
        } else if (v == triffic_info_item) {
        	Navigator.startActivityOfClass(this, TrafficActivity.class);
        } else if (v == prioritySetting.getTitleLay()) {

        	if (!AppUtil.isWorkMode(this)) {

        	prioritySetting.setCheckedByAnim(!prioritySetting.isChecked());
        	mConfiguration.setPocPriority(prioritySetting.isChecked() ? 1 : 0);
        	} else {

        		showToast(getString(R.string.work_mode_disable));
        	}
        } else if (v == weakup_light_setting.getTitleLay()) {

        	if (!AppUtil.isWorkMode(this)) {

        	weakup_light_setting.setCheckedByAnim(!weakup_light_setting.isChecked());
        	mConfiguration.setWeakLight(weakup_light_setting.isChecked());
        	} else {

        		showToast(getString(R.string.work_mode_disable));
        	}
		} else if (v == invite_all_setting.getTitleLay()) {
			if (!AppUtil.isWorkMode(this)) {

				invite_all_setting.setCheckedByAnim(!invite_all_setting.isChecked());
				mConfiguration.setInviteAllGroupWhenLogin(invite_all_setting.isChecked());

				// The new state is read after the flip, and group statuses are cleared only when
				// the switch ended up off.
				if (!invite_all_setting.isChecked()) {
					resetGroupLoginStatus();
				}
			} else {
				showToast(getString(R.string.work_mode_disable));
			}

		} else if (v == talkTypeClickSetting.getTitleLay()) {

				// Click-talk likewise toggles without a work-mode guard, unlike its neighbouring
				// rows.
				talkTypeClickSetting.setCheckedByAnim(!talkTypeClickSetting.isChecked());
				mConfiguration.setClickTalkAttr(talkTypeClickSetting.isChecked());
	    } else if (v == company_struct) {

            Navigator.startActivityOfClass(this, CompanyStructActivity.class);
        } else if (v == storage_info) {
            Navigator.startActivityOfClass(this, StorageActivity.class);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so a change to work mode made while away takes effect here.
		// Only these three switches are disabled; the float view switch is not, and only its title
		// tap is refused in onClick.
		boolean workMode = AppUtil.isWorkMode(this);
		invite_all_setting.setCheckEnable(!workMode);
		weakup_light_setting.setCheckEnable(!workMode);
		prioritySetting.setCheckEnable(!workMode);
	}
}
