package jxd.eim.fragment;

import android.view.View;

/**
 * Click listener that passes every click to the fragment's onNetErrorRetryClick.
 */
final class ApplicationFragmentClickListener2 implements View.OnClickListener {
    private final Object fragment;

    private final void handle(View view) {
        ((ApplicationFragment) this.fragment).onNetErrorRetryClick(view);
    }

    public ApplicationFragmentClickListener2(Object obj) {
        this.fragment = obj;
    }

    @Override
    public final void onClick(View view) {
        handle(view);
    }
}
