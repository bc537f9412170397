/*
 * Adapts an RxJava success callback to the fragment. Each emitted value is cast to MobileApp and
 * passed to onVersionChecked, so a value of any other type fails with ClassCastException.
 */
package jxd.eim.fragment;

import com.garrafen.mobile.core.bo.MobileApp;

import io.reactivex.functions.Consumer;

final class ApplicationFragmentAppConsumer implements Consumer {
    private final ApplicationFragment fragment;

    private final void handle(Object obj) throws Exception {
        this.fragment.onVersionChecked((MobileApp) obj);
    }

    public ApplicationFragmentAppConsumer(ApplicationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
