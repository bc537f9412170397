// Stand-in for AndroidX's LinearOutSlowInInterpolator (used by the served bottom-navigation-bar):
// the framework's PathInterpolator with the same curve.
package androidx.interpolator.view.animation;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public class LinearOutSlowInInterpolator implements Interpolator {
    private final Interpolator curve = new PathInterpolator(0f, 0f, 0.2f, 1f);

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
