/*
 * RxJava consumer for the error side of a request made from a BaseActivity. It keeps the flag,
 * activity and CheckView given to its constructor and passes them, with each Throwable it
 * receives, to TokenUtil.onActivityError.
 */
package jxd.eim.utils;

import com.mydraw.CheckView;

import io.reactivex.functions.Consumer;

import jxd.eim.base.BaseActivity;

// 将请求错误转交给 TokenUtil 处理
final class ActivityErrorConsumer implements Consumer {
    private final boolean flag;
    private final Object activity;
    private final Object checkView;

    private final void invoke(Object value) throws Exception {
        // The fields are stored as Object and only cast here, so a value of the wrong type fails
        // with ClassCastException when the first error arrives.
        TokenUtil.onActivityError((BaseActivity)this.activity, (CheckView)this.checkView, this.flag, (Throwable)value);
    }

    public ActivityErrorConsumer(boolean flag, Object activity, Object checkView) {
                this.flag = flag;
                this.activity = activity;
                this.checkView = checkView;
    }

    @Override
    public final void accept(Object value) throws Exception {
        invoke(value);
    }
}
