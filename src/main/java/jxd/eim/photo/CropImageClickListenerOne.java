/*
 * Click listener that forwards the clicked View to onClickOne of the stored CropImageActivity,
 * casting the Object target on each click.
 */
package jxd.eim.photo;

import android.view.View;

// wrapper class
final class CropImageClickListenerOne implements View.OnClickListener {
    private final Object target;
    public CropImageClickListenerOne(Object realTarget) {
        this.target = realTarget;
    }
    @Override
    public final void onClick(View view) {
        invoke(view);
    }
    private final void invoke(View view) {
        ((CropImageActivity)this.target).onClickOne(view);
    }
}
