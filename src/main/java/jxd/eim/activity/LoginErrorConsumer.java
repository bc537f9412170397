/*
 * Stateless RxJava consumer that casts each value to Throwable and passes it to a static method of
 * LoginActivity.
 */
package jxd.eim.activity;

import io.reactivex.functions.Consumer;

final class LoginErrorConsumer implements Consumer {
    private final void handle(Object it) throws Exception {
        LoginActivity._lambda$_jxd_eim_activity_LoginActivity_lambda$1((Throwable)it);
    }

    public LoginErrorConsumer() {
    }

    public final void accept(Object value) throws Exception {
        this.handle(value);
    }
}
