package jxd.eim.fragment;

import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * Forwards each emitted list to the fragment's onPubPlatsLoaded; the element type is not checked here.
 */
final class ApplicationFragmentListConsumer implements Consumer {
    private final ApplicationFragment fragment;

    private final void handle(Object obj) throws Exception {
        this.fragment.onPubPlatsLoaded((List) obj);
    }

    public ApplicationFragmentListConsumer(ApplicationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
