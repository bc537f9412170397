/*
 * Binds a TextView and a number to an RxJava success callback, so each emitted MobileApp reaches
 * the fragment's handleMobileApp together with the values captured when the consumer was built.
 */
package jxd.eim.fragment;

import android.widget.TextView;

import com.garrafen.mobile.core.bo.MobileApp;

import io.reactivex.functions.Consumer;

final class MineFragmentAppConsumer implements Consumer {
    private final MineFragment fragment;
    private final int number;
    private final TextView textView;

    private final void handle(Object obj) throws Exception {
        this.fragment.handleMobileApp(this.textView, this.number, (MobileApp) obj);
    }

    /**
     * The parameter order here differs from the handleMobileApp call order, which is textView,
     * number, app.
     */
    public MineFragmentAppConsumer(int number, MineFragment fragment, TextView textView) {
        this.number = number;
        this.fragment = fragment;
        this.textView = textView;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
