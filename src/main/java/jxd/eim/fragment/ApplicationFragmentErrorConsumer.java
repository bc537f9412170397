/*
 * Holds a fragment reference for an RxJava error callback. The fragment is fixed at construction,
 * and each delivered object is cast to Throwable before it is handed over.
 */
package jxd.eim.fragment;

import io.reactivex.functions.Consumer;

/**
 * Forwards an RxJava error to the fragment's onCheckVersionError.
 */
final class ApplicationFragmentErrorConsumer implements Consumer {
    private final ApplicationFragment fragment;

    private final void handle(Object obj) throws Exception {
        this.fragment.onCheckVersionError((Throwable) obj);
    }

    public ApplicationFragmentErrorConsumer(ApplicationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
