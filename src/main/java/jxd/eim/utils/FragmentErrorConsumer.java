/*
 * RxJava consumer for request errors raised from a BaseFragment. The flag, fragment and CheckView
 * are captured at construction and passed, together with each Throwable received, to
 * TokenUtil.onFragmentError.
 */
package jxd.eim.utils;

import com.mydraw.CheckView;

import io.reactivex.functions.Consumer;

import jxd.eim.base.BaseFragment;

// 将请求错误转交给 TokenUtil 处理
final class FragmentErrorConsumer implements Consumer {
    private final boolean flag;
    private final Object fragment;
    private final Object checkView;

    private final void invoke(Object value) throws Exception {
        // The Object fields are cast only at this point, so a fragment or view of the wrong type
        // fails here rather than in the constructor.
        TokenUtil.onFragmentError((BaseFragment)this.fragment, (CheckView)this.checkView, this.flag, (Throwable)value);
    }

    public FragmentErrorConsumer(boolean flag, Object fragment, Object checkView) {
                this.flag = flag;
                this.fragment = fragment;
                this.checkView = checkView;
    }

    @Override
    public final void accept(Object value) throws Exception {
        invoke(value);
    }
}
