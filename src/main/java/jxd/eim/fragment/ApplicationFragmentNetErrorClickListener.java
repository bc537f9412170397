/*
 * Forwards each click on the network-error view to onNetErrorRetryClick of the ApplicationFragment
 * passed to the constructor, so the fragment handles the retry.
 */
package jxd.eim.fragment;

import android.view.View;

/**
 * Click listener that passes every click to the fragment's onNetErrorRetryClick.
 */
final class ApplicationFragmentNetErrorClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor and used on every click, so it must not be null.
     */
    private final ApplicationFragment fragment;

    private final void handle(View view) {
        this.fragment.onNetErrorRetryClick(view);
    }

    public ApplicationFragmentNetErrorClickListener(ApplicationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        handle(view);
    }
}
