// Stand-in for LitePal's LitePalApplication (org.litepal): keeps the context that LitePal works with.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    static Context sContext;

    public static void initialize(Context context) {
        sContext = context;
    }
}
