/*
 * Binds a TextView and a boolean to an RxJava error callback. Each delivered Throwable is passed
 * with them to the fragment's handleError, and the captured values stay fixed for the consumer's
 * lifetime.
 */
package jxd.eim.fragment;

import android.widget.TextView;

import io.reactivex.functions.Consumer;

final class MineFragmentErrorConsumer implements Consumer {
    private final MineFragment fragment;
    private final boolean flag;
    private final TextView textView;

    private final void handle(Object obj) throws Exception {
        this.fragment.handleError(this.textView, this.flag, (Throwable) obj);
    }

    public MineFragmentErrorConsumer(boolean flag, MineFragment fragment, TextView textView) {
        this.flag = flag;
        this.fragment = fragment;
        this.textView = textView;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        handle(obj);
    }
}
