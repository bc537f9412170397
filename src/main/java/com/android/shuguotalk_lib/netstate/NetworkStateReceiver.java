/*
 * A process-wide receiver for CONNECTIVITY_ACTION broadcasts that passes each change on to
 * NetChangeObservers. registerNetworkStateReceiver must run before broadcasts arrive, and it
 * records the context that the static getNetworkInfo queries. Observers can be added before or
 * after registration.
 */
package com.android.shuguotalk_lib.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.fenvavia.ngn.NgnEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for connectivity changes and tells its observers; also answers whether a network is
 * available now.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Created lazily; getReceiver is synchronized so only one instance is made.
     */
    private static NetworkStateReceiver receiver;
    /**
     * Static, so getNetworkInfo can use it without an instance; it stays null until
     * registerNetworkStateReceiver runs.
     */
    private static Context appContext;
    private final List<NetChangeObserver> observers = new ArrayList<>();
    private boolean registered;

    public static synchronized NetworkStateReceiver getReceiver() {
        if (receiver == null) {
            receiver = new NetworkStateReceiver();
        }
        return receiver;
    }

    public synchronized void registerNetworkStateReceiver(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Later calls only refresh appContext, so the receiver is never registered twice.
        if (!registered) {
            appContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public void registerObserver(NetChangeObserver observer) {
        synchronized (observers) {
            // Duplicate observers are ignored.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeRegisterObserver(NetChangeObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /** Answers before the receiver is registered too (the upgrade at the start screen asks before the login). */
    public static NetworkInfo getNetworkInfo() {
        Context context = appContext != null ? appContext : NgnEngine.getContext();
        if (context == null) {
            // Returns null when neither context is set yet.
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // State is read from the ConnectivityManager rather than the intent, so every observer
        // sees the same snapshot.
        NetworkInfo info = getNetworkInfo();
        List<NetChangeObserver> copy;
        synchronized (observers) {
            // The list is copied so observers can register or remove themselves during callbacks.
            copy = new ArrayList<>(observers);
        }
        for (NetChangeObserver observer : copy) {
            if (info != null && info.isConnected()) {
                observer.onConnect(info.getType());
            } else {
                // Having no active network also counts as disconnected.
                observer.onDisConnect();
            }
        }
    }
}
