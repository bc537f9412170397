/*
 * RxJava consumer that casts each value to Boolean and passes it to chooseImgResult on the stored
 * object, which must be a MainActivity.
 */
package jxd.eim.activity;

import io.reactivex.functions.Consumer;

final class MainFlagConsumer implements Consumer {
    private final Object activity;

    private final void handle(Object it) throws Exception {
        ((MainActivity)this.activity).chooseImgResult((Boolean)it);
    }

    public MainFlagConsumer(Object activity) {
        this.activity = activity;
    }

    public final void accept(Object value) throws Exception {
        this.handle(value);
    }
}
