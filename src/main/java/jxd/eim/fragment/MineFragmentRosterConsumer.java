/*
 * Keeps one fragment reference set in the constructor and routes accept through a private handler,
 * so the cast to RosterBean happens on whatever thread delivers the value.
 */
package jxd.eim.fragment;

import io.reactivex.functions.Consumer;

import jxd.eim.bean.RosterBean;

/**
 * Forwards each emitted RosterBean to the fragment's handleRoster.
 */
final class MineFragmentRosterConsumer implements Consumer {
    private final MineFragment fragment;

    private final void handle(Object obj) throws Exception {
        this.fragment.handleRoster((RosterBean) obj);
    }

    public MineFragmentRosterConsumer(MineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
