// Stand-in for AndroidX core's ViewPropertyAnimatorCompat (used by the served
// bottom-navigation-bar): hands on to the framework's ViewPropertyAnimator.
package androidx.core.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

public class ViewPropertyAnimatorCompat {
    private final View view;
    private final ViewPropertyAnimator animator;

    ViewPropertyAnimatorCompat(View view) {
        this.view = view;
        this.animator = view.animate();
    }

    public ViewPropertyAnimatorCompat setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public ViewPropertyAnimatorCompat setStartDelay(long delay) {
        animator.setStartDelay(delay);
        return this;
    }

    public ViewPropertyAnimatorCompat setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
        return this;
    }

    public ViewPropertyAnimatorCompat translationY(float value) {
        animator.translationY(value);
        return this;
    }

    public ViewPropertyAnimatorCompat scaleX(float value) {
        animator.scaleX(value);
        return this;
    }

    public ViewPropertyAnimatorCompat scaleY(float value) {
        animator.scaleY(value);
        return this;
    }

    public ViewPropertyAnimatorCompat setListener(final ViewPropertyAnimatorListener listener) {
        animator.setListener(listener == null ? null : new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(view);
            }
        });
        return this;
    }

    public void cancel() {
        animator.cancel();
    }

    public void start() {
        animator.start();
    }
}
