/*
 * Builds its controls from the output mix's equalizer at runtime. Each band gets a label with its
 * centre frequency and a seek bar that maps 0..(max - min) onto the band's level range. A device
 * without the effect gets an empty screen, and the effect is released when the screen is
 * destroyed.
 */
package com.android.shuguotalk.activity;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;

/**
 * One seek bar per band of the output mix's equalizer; a bar sets that band's level at once.
 */
public class EqualizerActivity extends BaseActivity {
    private static final String TAG = "EqualizerActivity";
    private Equalizer equalizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_equalizer);
        LinearLayout bands = (LinearLayout) findViewById(R.id.choice_list);
        try {
            // Priority 0 on audio session 0 attaches the equalizer to the global output mix.
            equalizer = new Equalizer(0, 0);
            equalizer.setEnabled(true);
            addBands(bands);
        } catch (RuntimeException e) {
            MLog.e(TAG, "no equalizer: " + e.getMessage());
        }
    }

    private void addBands(LinearLayout bands) {
        // The level range is offset so that min becomes progress 0; for example, a range of
        // -1500..1500 gives a bar maximum of 3000, and level 0 shows as progress 1500.
        final short min = equalizer.getBandLevelRange()[0];
        short max = equalizer.getBandLevelRange()[1];
        for (short b = 0; b < equalizer.getNumberOfBands(); b++) {
            final short band = b;
            TextView label = new TextView(this);
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz; 1000000 mHz shows as
            // "1000 Hz".
            label.setText((equalizer.getCenterFreq(band) / 1000) + " Hz");
            bands.addView(label);
            SeekBar bar = new SeekBar(this);
            bar.setMax(max - min);
            bar.setProgress(equalizer.getBandLevel(band) - min);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are written back, so the initial setProgress does not set
                    // the band again.
                    if (fromUser) {
                        equalizer.setBandLevel(band, (short) (progress + min));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bands.addView(bar);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when construction threw; release frees the native effect.
        if (equalizer != null) {
            equalizer.release();
        }
        super.onDestroy();
    }
}
