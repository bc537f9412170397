/*
 * Opens the sound settings from the talk settings after logging in as 90001 and drives them as a
 * user would. Helpers find a preference's row by the preference object and pick a choice of the
 * latest dialog by its text. Another helper searches the view tree for the volume SeekBar. The
 * test sets the talk stream's volume through AudioManager, moves it with the bar and the
 * volume-down key, then changes the noise level and the audio channel. It checks both
 * Configuration and the preference summaries, and ends with the equalizer screen being started.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;

import org.fenvavia.poc.configuration.Configuration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sound settings, from the talk settings: the volume bar and the volume keys on the talk's
 * stream, the noise level, the audio channel the volume follows, and the equalizer.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingActivityTest {

    /**
     * The application context, used to reach the system AudioManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /** Taps the preference's row in the list. */
    private static void tap(SoundSettingActivity sound, String key) {
        // The list's adapter yields the Preference objects themselves, so rows are matched by
        // identity with the preference found by key.
        ListView list = sound.getListView();
        Preference pref = sound.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                // The row view is built through getView because the row need not be laid out on
                // screen, and performItemClick needs a view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Reached when no row holds that preference, for example a key with no matching
        // preference.
        throw new AssertionError("no row " + key);
    }

    /** Picks a choice of the dialog the last tap opened. */
    private static void choose(String text) {
        // Uses the newest dialog, so this must follow the tap that opened it.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            // The adapter's items are the choice strings; equals is called on text, so a null item
            // does not throw.
            if (text.equals(choices.getAdapter().getItem(i))) {
                choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
                // Runs the main looper so anything the click posted to the main thread has
                // finished before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /**
     * Depth-first search for the first SeekBar at or under the view, or null if there is none. The
     * loop condition checks for a ViewGroup on every pass, so a plain view skips the loop.
     */
    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar bar = seekBar(((ViewGroup) view).getChildAt(i));
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }

    @Test
    public void volumeNoiseChannelAndEqualizer() throws Exception {
        SettingActivity settings = SettingActivityTest.open(TalkStandIn.login("90001", "talk123"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The stream the talk plays on; its volume is set to 5 so the bar has a known starting
        // value.
        int stream = Configuration.getInstance().getAudioStreamType();
        audio.setStreamVolume(stream, 5, 0);
        settings.findViewById(R.id.sound_setting).performClick();
        SoundSettingActivity sound = TalkStandIn.next(SoundSettingActivity.class);
        // Lets work the new screen posted run, so the bar is set up before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // the bar shows the talk stream's volume and sets it; the volume keys move the bar
        SeekBar volume = seekBar(sound.getListView());
        // The bar's range matches the stream's own maximum, so one step of the bar is one volume
        // step.
        assertEquals(audio.getStreamMaxVolume(stream), volume.getMax());
        assertEquals(5, volume.getProgress());
        // A right key on the focused bar moves it one step, and the stream goes from 5 to 6, so
        // moving the bar writes the stream volume.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(6, audio.getStreamVolume(stream));
        // The screen's volume-down key lowers the same stream from 6 back to 5, and the bar
        // follows it.
        sound.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(stream));
        assertEquals(5, volume.getProgress());

        // the noise level
        tap(sound, "setting_volume_noise");
        // The choice "中" is saved as noise level 2 and shown as the preference's summary.
        choose("中");
        assertEquals(2, Configuration.getInstance().getAudioNoiseLevel());
        assertEquals("中", String.valueOf(sound.findPreference("setting_volume_noise").getSummary()));

        // the call channel: the bar now shows the call stream
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        // The call stream's volume was set to 2 first, so after choosing "通话" the bar shows that
        // stream's maximum and 2 instead of the talk stream's 5.
        tap(sound, "setting_audio_channel");
        choose("通话");
        assertEquals(AudioManager.STREAM_VOICE_CALL, Configuration.getInstance().getAudioStreamType());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), volume.getMax());
        assertEquals(2, volume.getProgress());
        assertEquals("通话", String.valueOf(sound.findPreference("setting_audio_channel").getSummary()));

        // the equalizer's screen (Robolectric's output mix has no equalizer whose bands it could show)
        tap(sound, "setting_equlizer");
        assertNotNull(TalkScreens.started(EqualizerActivity.class));
    }
}
