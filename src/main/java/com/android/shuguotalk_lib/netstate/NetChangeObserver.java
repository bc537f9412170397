package com.android.shuguotalk_lib.netstate;

/**
 * Told by NetworkStateReceiver when the device gains a network (with its ConnectivityManager type)
 * or loses it.
 */
public class NetChangeObserver {

    /**
     * type is a ConnectivityManager TYPE_ value, taken from NetworkInfo.getType.
     */
    public void onConnect(int type) {
    }

    public void onDisConnect() {
    }
}
