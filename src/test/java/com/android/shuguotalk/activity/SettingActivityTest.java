package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.view.SettingItemView;
import com.android.shuguotalk.view.SettingSwitcherView;

import org.fenvavia.poc.configuration.Configuration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The talk settings from the "more" menu: the switches and their rule that auto answer and "do not
 * disturb" (ISB) exclude each other, the heartbeat interval, and the items that open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /** Opens the talk settings from the "more" menu of the main screen. */
    static SettingActivity open(MainActivity main) throws Exception {
        TalkLists.menu(main, R.id.more_btn, R.id.popup_poc_setting);
        return TalkStandIn.next(SettingActivity.class);
    }

    @Test
    public void switchesHeartbeatAndItems() throws Exception {
        SettingActivity settings = open(TalkStandIn.login("90001", "talk123"));
        Configuration config = Configuration.getInstance();
        SettingSwitcherView autoAnswer = settings.findViewById(R.id.auto_answer_setting);
        SettingSwitcherView isb = settings.findViewById(R.id.isb_setting);
        // Auto answer's title is checked against the Chinese label the screen shows.
        assertNotNull(TalkScreens.withText(autoAnswer, "自动接听"));

        // auto answer by its title; then "do not disturb" by its switch turns auto answer off
        autoAnswer.getTitleLay().performClick();
        assertTrue(autoAnswer.isChecked());
        assertTrue(config.getAutoAnswer(false));
        // Child 1 is the switch; the title is child 0. This tap checks that the switch works on
        // its own too.
        isb.getChildAt(1).performClick(); // the switch beside the title
        assertTrue(config.getISB());
        // Turning ISB on forces auto answer off in both the view and the stored configuration, and
        // a toast says why.
        assertFalse(autoAnswer.isChecked());
        assertFalse(config.getAutoAnswer(true));
        assertEquals(app.getString(R.string.tip_close_auto_answer_when_isb_on), ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // ISB on posts a notification whose ticker reads "忙碌".
        assertEquals("忙碌", String.valueOf(shadowOf(nm).getNotification(4097).tickerText));
        // and auto answer back on turns "do not disturb" off
        autoAnswer.getTitleLay().performClick();
        // The rule holds both ways: auto answer back on clears ISB.
        assertFalse(isb.isChecked());
        assertFalse(config.getISB());

        // the heartbeat interval, shown in the item's title
        SettingItemView heartbeat = settings.findViewById(R.id.setting_heartbeat);
        // 120 seconds is the interval before any change.
        assertEquals("心跳间隔:120秒", heartbeat.getTitle().getText().toString());
        heartbeat.performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
        // Row 1 of the choice dialog is 80 seconds.
        View row = choices.getAdapter().getView(1, null, choices);
        assertEquals("80秒", ((TextView) row.findViewById(R.id.choice_tv)).getText().toString());
        choices.performItemClick(row, 1, 1);
        // The choice is applied through the main looper, so the stored value and title are checked
        // only after it has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, config.getHBInterval());
        assertEquals("心跳间隔:80秒", heartbeat.getTitle().getText().toString());

        // the items open their screens
        settings.findViewById(R.id.sound_setting).performClick();
        assertNotNull(TalkScreens.started(SoundSettingActivity.class));
        settings.findViewById(R.id.triffic_info).performClick();
        assertNotNull(TalkScreens.started(TrafficActivity.class));
        settings.findViewById(R.id.storage_info).performClick();
        assertNotNull(TalkScreens.started(StorageActivity.class));
    }
}
