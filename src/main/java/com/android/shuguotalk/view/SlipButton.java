package com.android.shuguotalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * On/off switch that reports a user toggle under the name it was registered with.
 */
public class SlipButton extends Switch {
	public interface OnChangedListener {
		void OnChanged(String name, boolean checkState);
	}

	private String name;
	private OnChangedListener listener;
	private boolean fromUser = true;

	public SlipButton(Context context) {
		this(context, null);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (fromUser && listener != null) {
					// The registration name is passed back so one listener can serve several
					// switches.
					listener.OnChanged(name, isChecked);
				}
			}
		});
	}

	public void setOnChangedListener(String name, OnChangedListener l) {
		this.name = name;
		this.listener = l;
	}

	/**
	 * Sets the state from code; the listener is not told.
	 */
	public void setCheckedQuietly(boolean checked) {
		// The change callback runs inside setChecked, so clearing the flag around it keeps this
		// change from the listener. No callback comes if the state is unchanged.
		fromUser = false;
		setChecked(checked);
		fromUser = true;
	}
}
