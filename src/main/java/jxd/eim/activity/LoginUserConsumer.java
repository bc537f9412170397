/*
 * RxJava consumer that casts each value to MobileUser and hands it to saveUserInfo on the stored
 * object, which must be a LoginActivity.
 */
package jxd.eim.activity;

import com.garrafen.mobile.core.bo.MobileUser;

import io.reactivex.functions.Consumer;

final class LoginUserConsumer implements Consumer {
    private final Object activity;

    private final void handle(Object it) {
        ((LoginActivity)this.activity).saveUserInfo((MobileUser)it);
    }

    public LoginUserConsumer(Object activity) {
        this.activity = activity;
    }

    public final void accept(Object value) {
        this.handle(value);
    }
}
