/*
 * Forwards each value emitted to this RxJava consumer to the fragment's handleList after a raw
 * cast to List; element types are not checked here.
 */
package jxd.eim.fragment;

import io.reactivex.functions.Consumer;

import java.util.List;

final class MineFragmentListConsumer implements Consumer {
    private final MineFragment fragment;

    private final void handle(Object obj) throws Exception {
        this.fragment.handleList((List) obj);
    }

    public MineFragmentListConsumer(MineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
