// Stand-in for AndroidX core's ViewCompat (used by the served bottom-navigation-bar): hands on to
// the framework's View.
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    public static ViewPropertyAnimatorCompat animate(View view) {
        return new ViewPropertyAnimatorCompat(view);
    }

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }
}
