package jxd.eim.fragment;

import android.widget.TextView;

import io.reactivex.functions.Consumer;

/**
 * Carries the TextView and flag captured at subscribe time, so every error reaches handleError
 * with the same two values.
 */
final class MineFragmentErrorConsumer implements Consumer {
    private final Object fragment;
    private final boolean flag;
    private final Object textView;

    private final void handle(Object obj) throws Exception {
        ((MineFragment) this.fragment).handleError((TextView) this.textView, this.flag, (Throwable) obj);
    }

    public MineFragmentErrorConsumer(boolean z, Object obj, Object obj2) {
        this.flag = z;
        this.fragment = obj;
        this.textView = obj2;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
