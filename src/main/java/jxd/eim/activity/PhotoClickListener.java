package jxd.eim.activity;

import android.view.View;

final class PhotoClickListener implements View.OnClickListener {
    private final Object activity;

    private final void handle(View it) {
        ((PhotoActivity)this.activity)._lambda$_jxd_eim_activity_PhotoActivity_lambda$1(it);
    }

    public PhotoClickListener(Object activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        this.handle(view);
    }
}
