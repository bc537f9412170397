package jxd.eim.fragment;

import io.reactivex.functions.Consumer;

/**
 * Forwards an RxJava error to the fragment's onCheckVersionError; the fragment is held as Object and cast
 * on each call.
 */
final class ApplicationFragmentErrorConsumer implements Consumer {
    private final Object fragment;

    private final void handle(Object obj) throws Exception {
        ((ApplicationFragment) this.fragment).onCheckVersionError((Throwable) obj);
    }

    public ApplicationFragmentErrorConsumer(Object obj) {
        this.fragment = obj;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
