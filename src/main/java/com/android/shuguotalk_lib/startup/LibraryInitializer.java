package com.android.shuguotalk_lib.startup;

import android.content.Context;

import com.android.logger.MLog;

import org.fenvavia.ngn.NgnEngine;

/**
 * First step of the talk library after login is set up: hands the application context to the SIP
 * engine, which QuanonorAPI.start later starts; destroy marks the library as torn down.
 */
public class LibraryInitializer {

    private static LibraryInitializer instance;
    private final Context context;
    private boolean initialized;

    private LibraryInitializer(Context context) {
        // Holds the application context, so the singleton keeps no Activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized LibraryInitializer getInstance(Context context) {
        if (instance == null) {
            // Later calls ignore their context argument.
            instance = new LibraryInitializer(context);
        }
        return instance;
    }

    public synchronized void initialize() {
        // Sets the engine context once; after destroy clears the flag, the next initialize sets it
        // again.
        if (!initialized) {
            NgnEngine.setContext(context);
            initialized = true;
            MLog.i("LibraryInitializer", "initialize");
        }
    }

    public synchronized void destroy() {
        // Only clears the flag; the engine keeps the context it was given.
        initialized = false;
        MLog.i("LibraryInitializer", "destroy");
    }
}
