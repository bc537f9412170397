/*
 * Forwards each click on the offline view to onOfflineRetryClick of the ApplicationFragment passed
 * to the constructor, so the fragment handles the retry.
 */
package jxd.eim.fragment;

import android.view.View;

/**
 * Click listener that passes every click to the fragment's onOfflineRetryClick.
 */
final class ApplicationFragmentOfflineClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor and used on every click, so it must not be null.
     */
    private final ApplicationFragment fragment;

    private final void handle(View view) {
        this.fragment.onOfflineRetryClick(view);
    }

    public ApplicationFragmentOfflineClickListener(ApplicationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        handle(view);
    }
}
