package jxd.eim.activity;

import io.reactivex.functions.Consumer;

final class MainErrorConsumer implements Consumer {
    private final Object activity;

    private final void handle(Object it) throws Exception {
        ((MainActivity)this.activity)._lambda$_jxd_eim_activity_MainActivity_lambda$1((Throwable)it);
    }

    public MainErrorConsumer(Object activity) {
        this.activity = activity;
    }

    public final void accept(Object value) throws Exception {
        this.handle(value);
    }
}
