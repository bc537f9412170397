package jxd.eim.fragment;

import android.view.View;

/**
 * Click listener that passes every click to the fragment's handleSecondClick.
 */
final class ApplicationFragmentClickListener2 implements View.OnClickListener {
    private final Object fragment;

    private final void handle(View view) {
        ((ApplicationFragment) this.fragment).handleSecondClick(view);
    }

    public ApplicationFragmentClickListener2(Object obj) {
        this.fragment = obj;
    }

    @Override
    public final void onClick(View view) {
        handle(view);
    }
}
