package jxd.eim.fragment;

import android.view.View;

/**
 * Click listener that passes every click to the fragment's onOfflineRetryClick.
 */
final class ApplicationFragmentClickListener3 implements View.OnClickListener {
    private final Object fragment;

    private final void handle(View view) {
        ((ApplicationFragment) this.fragment).onOfflineRetryClick(view);
    }

    public ApplicationFragmentClickListener3(Object obj) {
        this.fragment = obj;
    }

    @Override
    public final void onClick(View view) {
        handle(view);
    }
}
