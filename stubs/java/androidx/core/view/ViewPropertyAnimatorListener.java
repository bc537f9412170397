// Stand-in for AndroidX core's ViewPropertyAnimatorListener (used by the served
// bottom-navigation-bar).
package androidx.core.view;

import android.view.View;

public interface ViewPropertyAnimatorListener {
    void onAnimationStart(View view);

    void onAnimationEnd(View view);

    void onAnimationCancel(View view);
}
