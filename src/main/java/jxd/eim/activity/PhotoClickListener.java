/*
 * Click listener that ignores the clicked view and finishes the stored object, which must be a
 * PhotoActivity.
 */
package jxd.eim.activity;

import android.view.View;

final class PhotoClickListener implements View.OnClickListener {
    private final Object activity;

    private final void handle(View it) {
        ((PhotoActivity)this.activity).finish();
    }

    public PhotoClickListener(Object activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        this.handle(view);
    }
}
