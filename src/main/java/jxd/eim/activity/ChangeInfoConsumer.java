/*
 * RxJava consumer that casts each value to Boolean and passes it, with the index fixed at
 * construction, to a method on the stored object, which must be a ChangeInfoActivity.
 */
package jxd.eim.activity;

import io.reactivex.functions.Consumer;

final class ChangeInfoConsumer implements Consumer {
    private final int index;
    private final Object activity;

    private final void handle(Object it) throws Exception {
        ((ChangeInfoActivity)this.activity)._lambda$_jxd_eim_activity_ChangeInfoActivity_lambda$1(this.index, (Boolean)it);
    }

    public ChangeInfoConsumer(int index, Object activity) {
        this.index = index;
        this.activity = activity;
    }

    public final void accept(Object value) throws Exception {
        this.handle(value);
    }
}
