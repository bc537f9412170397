/*
 * RxJava consumer that casts each emitted value to MobileUser and passes it to saveUserInfo on the
 * stored object, which must be a MainActivity.
 */
package jxd.eim.activity;

import com.garrafen.mobile.core.bo.MobileUser;

import io.reactivex.functions.Consumer;

final class MainUserConsumer implements Consumer {
    private final Object activity;

    private final void handle(Object it) throws Exception {
        ((MainActivity)this.activity).saveUserInfo((MobileUser)it);
    }

    public MainUserConsumer(Object activity) {
        this.activity = activity;
    }

    public final void accept(Object value) throws Exception {
        this.handle(value);
    }
}
