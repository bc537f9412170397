/*
 * Contract for components that are started with an Android Context and stopped later.
 */
package com.android.shuguotalk_lib;

import android.content.Context;

public interface Startable {
    void start(Context context);
    void stop();
}
