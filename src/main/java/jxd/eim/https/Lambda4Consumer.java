/*
 * Same shape as Lambda2Consumer, but routed to the second static method; accept casts its argument
 * to Subscription, so a non-subscription throws ClassCastException.
 */
package jxd.eim.https;

import io.reactivex.functions.Consumer;

import org.reactivestreams.Subscription;

/**
 * Adapts an RxJava subscription callback to the static HttpUtils.requestUnboundedSecond.
 */
final class Lambda4Consumer implements Consumer {
    private final void consume(Object obj) throws Exception {
        HttpUtils.requestUnboundedSecond((Subscription) obj);
    }

    public Lambda4Consumer() {}

    @Override
    public final void accept(Object obj) throws Exception {
        consume(obj);
    }
}
