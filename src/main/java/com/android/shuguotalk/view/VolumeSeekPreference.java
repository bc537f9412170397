/*
 * Builds its row view in onCreateView. max and volume are kept in fields, so values set before the
 * view exists are applied when it is made. A user drag stores the new progress and calls
 * callChangeListener. setVolume calls the listener too when notify is true.
 */
package com.android.shuguotalk.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Volume row with a seek bar. A move by the user goes to the change listener as an Integer;
 * setVolume/updateVolume only move the bar.
 */
public class VolumeSeekPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * The range is 0..15 until setMax is called.
	 */
	private int max = 15;
	private int volume;
	private SeekBar seekBar;

	public VolumeSeekPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMax(int max) {
		this.max = max;
		// The bar exists only after onCreateView; before that, only the field keeps the value.
		if (seekBar != null) {
			seekBar.setMax(max);
		}
	}

	public void setVolume(int volume, boolean notify) {
		this.volume = volume;
		if (seekBar != null) {
			seekBar.setProgress(volume);
		}
		if (notify) {
			// The listener's return value is not looked at, so the volume is stored whatever the
			// listener answers.
			callChangeListener(volume);
		}
	}

	public void updateVolume(int volume) {
		setVolume(volume, false);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout lay = new LinearLayout(getContext());
		lay.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(getContext());
		// The standard title id lets Preference fill in its title when it binds the view.
		title.setId(android.R.id.title);
		lay.addView(title);
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		seekBar.setProgress(volume);
		seekBar.setOnSeekBarChangeListener(this);
		lay.addView(seekBar);
		return lay;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// setProgress from code arrives with fromUser false, so setVolume and updateVolume do not
		// reach the listener through this path.
		if (fromUser) {
			volume = progress;
			callChangeListener(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}
}
