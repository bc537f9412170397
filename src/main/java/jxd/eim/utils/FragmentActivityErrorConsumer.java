/*
 * RxJava consumer for request errors raised under a BaseFragmentActivity. The flag, activity and
 * CheckView are fixed when it is built, and each received Throwable is forwarded with them to
 * TokenUtil.onFragmentActivityError.
 */
package jxd.eim.utils;

import com.mydraw.CheckView;

import io.reactivex.functions.Consumer;

import jxd.eim.base.BaseFragmentActivity;

// 将请求错误转交给 TokenUtil 处理
final class FragmentActivityErrorConsumer implements Consumer {
    private final boolean flag;
    private final Object activity;
    private final Object checkView;

    private final void invoke(Object value) throws Exception {
        // Nothing is checked when the consumer is built: the stored Objects are cast only here, so
        // mismatched types show up as ClassCastException at error time.
        TokenUtil.onFragmentActivityError((BaseFragmentActivity)this.activity, (CheckView)this.checkView, this.flag, (Throwable)value);
    }

    public FragmentActivityErrorConsumer(boolean flag, Object activity, Object checkView) {
                    this.flag = flag;
                    this.activity = activity;
                    this.checkView = checkView;
    }

    @Override
    public final void accept(Object value) throws Exception {
        invoke(value);
    }
}
