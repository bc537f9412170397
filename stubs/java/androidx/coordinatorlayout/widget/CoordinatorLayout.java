// Stand-in for AndroidX's CoordinatorLayout (the served bottom-navigation-bar checks whether its
// layout params are CoordinatorLayout's): the types it names; the app uses no CoordinatorLayout.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {
    public CoordinatorLayout(Context context) {
        super(context);
    }

    public static class Behavior<V extends View> {
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        private Behavior behavior;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Kept but never run, unlike real CoordinatorLayout behaviors.
         */
        public void setBehavior(Behavior behavior) {
            this.behavior = behavior;
        }
    }
}
