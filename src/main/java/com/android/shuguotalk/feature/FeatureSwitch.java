package com.android.shuguotalk.feature;

import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.TalkApplication;

/**
 * Switches for features that the device's management may lock.
 */
public class FeatureSwitch {

	/**
	 * The camera settings (resolution, camera switch) are locked while the device is in work mode.
	 */
	public static boolean isCameraSettingLocked() {
		// Read on every call, so a change of mode counts at the next check.
		return AppUtil.isWorkMode(TalkApplication.getContext());
	}
}
