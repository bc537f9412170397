/*
 * Puts a loaded bitmap on a view, as an ImageView's image or as any other view's background. On
 * success, the display type in DisplayParams picks the effect: a supplied Animation or a 300 ms
 * cross-fade. On failure the given bitmap is shown with no effect.
 */
package net.tsz.afinal.display;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.tsz.afinal.config.DisplayParams;

/**
 * 默认的图片显示器,支持动画与渐变效果.
 */
public class DefaultImageDisplayer implements ImageDisplayer {
    /**
     * Cross-fades from a transparent layer to the bitmap, and shows the bitmap fully desaturated
     * (grey) when the view's tag is false. The tag must hold a Boolean, because it is cast and
     * unboxed.
     */
    private void transitionDisplay(View view, Bitmap resultBitmap) {
        boolean imageLoaded = (boolean) view.getTag();
        Drawable drawable = new BitmapDrawable(view.getResources(), resultBitmap);
        if (!imageLoaded) {
            // Mutate first so the grey filter stays on this drawable and does not spread to other
            // drawables that share its state.
            drawable.mutate();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0.0F);
            drawable.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{new ColorDrawable(android.R.color.transparent), drawable});
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(transitionDrawable);
        } else {
            view.setBackgroundDrawable(transitionDrawable);
        }
        transitionDrawable.startTransition(300);
    }

    private void animateBitmap(View view, Bitmap resultBitmap, Animation anim) {
        // Resetting the start time makes a reused Animation run from now rather than from its last
        // start.
        anim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
        if (!(view instanceof ImageView)) {
            view.setBackgroundDrawable(new BitmapDrawable(resultBitmap));
        } else {
            ((ImageView) view).setImageBitmap(resultBitmap);
        }
        view.startAnimation(anim);
    }

    @Override
    public void loadCompletedisplay(View view, Bitmap resultBitmap, DisplayParams params) {
        switch (params.getDisplayType()) {
            // Type 0 animates and type 1 cross-fades; any other value leaves the view unchanged.
            case 0:
                animateBitmap(view, resultBitmap, params.getAnimation());
                return;
            case 1:
                transitionDisplay(view, resultBitmap);
                return;
            default:
                return;
        }
    }

    @Override
    public void loadFailDisplay(View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
    }
}
