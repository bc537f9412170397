package jxd.eim.fragment;

import android.widget.TextView;

import com.garrafen.mobile.core.bo.MobileApp;

import io.reactivex.functions.Consumer;

/**
 * Carries the TextView and number captured at subscribe time, so every emitted MobileApp reaches
 * handleMobileApp with the same two values.
 */
final class MineFragmentAppConsumer implements Consumer {
    private final Object fragment;
    private final int number;
    private final Object textView;

    private final void handle(Object obj) throws Exception {
        ((MineFragment) this.fragment).handleMobileApp((TextView) this.textView, this.number, (MobileApp) obj);
    }

    public MineFragmentAppConsumer(int i, Object obj, Object obj2) {
        this.number = i;
        this.fragment = obj;
        this.textView = obj2;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
