/*
 * Builds one RadioButton per option in a vertical RadioGroup, and each button's click reports its
 * key to the single listener. Refilling with setMapOptions or setArrayOptions drops the old
 * buttons first.
 */
package com.android.shuguotalk.view;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Map;

/**
 * Single-choice list of options. A pick reports its key: the map key, or the Integer index for
 * array options.
 */
public class ChoiceView extends RadioGroup {
	public interface ChoiceListener {
		void onCheckChanged(Object o);
	}

	private ChoiceListener listener;

	public ChoiceView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void setOnCheckChangeListener(ChoiceListener l) {
		listener = l;
	}

	private void addOption(final Object key, String text, boolean checked) {
		RadioButton button = new RadioButton(getContext());
		button.setText(text);
		addView(button);
		// The button is checked after addView, so the group's own tracking sees it and unchecks
		// any other.
		button.setChecked(checked);
		// A click reports the key even when the button was already checked. The listener is read
		// at click time, so one set later still applies.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				if (listener != null) {
					listener.onCheckChanged(key);
				}
			}
		});
	}

	public <K> void setMapOptions(Map<K, String> maps, K selectedKey) {
		removeAllViews();
		for (Map.Entry<K, String> e : maps.entrySet()) {
			// A null selectedKey matches no key and leaves every button unchecked; the buttons
			// follow the map's iteration order.
			addOption(e.getKey(), e.getValue(), e.getKey().equals(selectedKey));
		}
	}

	public void setArrayOptions(String[] options, int selectedValue) {
		removeAllViews();
		for (int i = 0; i < options.length; i++) {
			// The key is the boxed index. A selectedValue outside 0..length-1 checks no button.
			addOption(i, options[i], i == selectedValue);
		}
	}
}
