/*
 * Each object handed to accept is cast to a Reactive Streams Subscription and passed on, so any
 * other argument type fails with ClassCastException.
 */
package jxd.eim.https;

import io.reactivex.functions.Consumer;

import org.reactivestreams.Subscription;

/**
 * Adapts an RxJava subscription callback to the static HttpUtils.requestUnboundedFirst.
 */
final class Lambda2Consumer implements Consumer {
    private final void consume(Object obj) throws Exception {
        HttpUtils.requestUnboundedFirst((Subscription) obj);
    }

    public Lambda2Consumer() {}

    @Override
    public final void accept(Object obj) throws Exception {
        consume(obj);
    }
}
