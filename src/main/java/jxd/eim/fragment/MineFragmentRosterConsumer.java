package jxd.eim.fragment;

import io.reactivex.functions.Consumer;

import jxd.eim.bean.RosterBean;

/**
 * Forwards each emitted RosterBean to the fragment's handleRoster; the fragment is cast on every
 * call.
 */
final class MineFragmentRosterConsumer implements Consumer {
    private final Object fragment;

    private final void handle(Object obj) throws Exception {
        ((MineFragment) this.fragment).handleRoster((RosterBean) obj);
    }

    public MineFragmentRosterConsumer(Object obj) {
        this.fragment = obj;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
