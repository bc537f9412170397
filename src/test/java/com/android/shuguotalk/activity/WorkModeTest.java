/*
 * Puts the device into work mode by writing is_work_mode to system settings and announcing the
 * change. It then checks three things: the configuration switches priority to 1 and turns the
 * float window on; the settings screen refuses to toggle the float window (with a toast) and
 * disables the priority switch; and logout from the more menu only toasts and opens no dialog.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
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
 * Work mode (the device's managed setting is_work_mode): when the device enters it, the talk service
 * turns priority and the float window on, the settings it governs can't be changed and the user
 * can't log out.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkModeTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void managedSettingsAndNoLogout() throws Exception {
        MainActivity main = GroupTalk.login();
        Configuration config = Configuration.getInstance();
        // The float window is switched off first, so the later check proves that work mode turned
        // it on rather than a default.
        config.setFloatWindowVisible(false);
        assertEquals(0, config.getPocPriority());

        // the device enters work mode (the settings provider tells its observers)
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putString(resolver, "is_work_mode", "yes");
        // notifyChange on the setting's own URI announces the write to any observer registered for
        // is_work_mode.
        resolver.notifyChange(Settings.System.getUriFor("is_work_mode"), null);
        TalkStandIn.await(() -> config.getPocPriority() == 1 && config.getFloatWindowVisible());

        SettingActivity settings = SettingActivityTest.open(main);
        SettingSwitcherView floatView = settings.findViewById(R.id.float_view_setting);
        floatView.getTitleLay().performClick();
        // Idles the main looper so the toast posted by the click exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("工作模式下不可用", ShadowToast.getTextOfLatestToast());
        // The refused toggle leaves both the switch view and the stored configuration value
        // unchanged.
        assertTrue(floatView.isChecked());
        assertTrue(config.getFloatWindowVisible());
        // The priority switcher's second child is disabled outright, rather than accepting a click
        // and refusing it.
        assertFalse(((SettingSwitcherView) settings.findViewById(R.id.priority_setting)).getChildAt(1).isEnabled());

        // Clears the toast and dialog records so the checks below see only what the logout attempt
        // produced; a null latest dialog then means no confirmation opened.
        ShadowToast.reset();
        ShadowDialog.reset();
        TalkLists.menu(main, R.id.more_btn, R.id.popup_logout);
        assertEquals("工作模式下不可用", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
