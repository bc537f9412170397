package org.fenvavia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.fenvavia.ngn.NgnEngine;

/**
 * Device helpers over the engine's context.
 */
public class utils {
	public static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) NgnEngine.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * The device id sent as DevID. Apps may no longer read the IMEI (Android 10+), so this is the
	 * ANDROID_ID, stable per device and app signer.
	 */
	public static String getDeviceIMEI() {
		final String id = Settings.Secure.getString(NgnEngine.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}
}
