// Stand-in for the multidex library's MultiDex: on the JVM (and on Android 5+) every class is
// already loadable, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * This is empty, whereas the library loads secondary dex files below Android 5.
     */
    public static void install(Context context) {
    }
}
