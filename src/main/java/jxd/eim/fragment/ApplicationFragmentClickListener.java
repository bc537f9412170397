package jxd.eim.fragment;

import android.view.View;

/**
 * Click listener that passes every click to the fragment's onLoadErrorRetryClick.
 */
final class ApplicationFragmentClickListener implements View.OnClickListener {
    private final Object fragment;

    private final void handle(View view) {
        ((ApplicationFragment) this.fragment).onLoadErrorRetryClick(view);
    }

    public ApplicationFragmentClickListener(Object obj) {
        this.fragment = obj;
    }

    @Override
    public final void onClick(View view) {
        handle(view);
    }
}
