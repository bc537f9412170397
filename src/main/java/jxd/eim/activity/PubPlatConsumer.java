/*
 * RxJava consumer that casts each value to PubPlatBean and passes it to showDetail on the stored
 * object, which must be a GeneralPublicSignalActivity.
 */
package jxd.eim.activity;

import io.reactivex.functions.Consumer;

import jxd.eim.bean.PubPlatBean;

final class PubPlatConsumer implements Consumer {
    private final Object activity;

    private final void handle(Object it) throws Exception {
        ((GeneralPublicSignalActivity)this.activity).showDetail((PubPlatBean)it);
    }

    public PubPlatConsumer(Object activity) {
        this.activity = activity;
    }

    public final void accept(Object value) throws Exception {
        this.handle(value);
    }
}
