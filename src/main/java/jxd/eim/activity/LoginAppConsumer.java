/*
 * RxJava consumer that casts each emitted value to MobileApp and forwards it to a method on the
 * stored object, which must be a LoginActivity or the cast throws.
 */
package jxd.eim.activity;

import com.garrafen.mobile.core.bo.MobileApp;

import io.reactivex.functions.Consumer;

final class LoginAppConsumer implements Consumer {
    private final Object activity;

    private final void handle(Object it) throws Exception {
        ((LoginActivity)this.activity)._lambda$_jxd_eim_activity_LoginActivity_lambda$2((MobileApp)it);
    }

    public LoginAppConsumer(Object activity) {
        this.activity = activity;
    }

    public final void accept(Object value) throws Exception {
        this.handle(value);
    }
}
