/*
 * RxJava consumer for successful responses to a request made under a BaseFragmentActivity. It
 * captures the flag, activity and AfterPermissiom callback at construction and forwards each
 * emitted ResponseBody, along with them, to TokenUtil.onFragmentActivityResponse.
 */
package jxd.eim.utils;

import io.reactivex.functions.Consumer;

import jxd.eim.base.BaseFragmentActivity;
import jxd.eim.callback.AfterPermissiom;

import okhttp3.ResponseBody;

// 将请求响应转交给 TokenUtil 处理
final class FragmentActivityResponseConsumer implements Consumer {
    private final boolean flag;
    private final Object activity;
    private final Object callback;

    private final void invoke(Object value) throws Exception {
        // The casts happen on every emission, so the emitted value must be a ResponseBody and the
        // stored objects must match their parameter types, or ClassCastException is thrown.
        TokenUtil.onFragmentActivityResponse((BaseFragmentActivity)this.activity, (AfterPermissiom)this.callback, this.flag, (ResponseBody)value);
    }

    public FragmentActivityResponseConsumer(boolean flag, Object activity, Object callback) {
                    this.flag = flag;
                    this.activity = activity;
                    this.callback = callback;
    }

    @Override
    public final void accept(Object value) throws Exception {
        invoke(value);
    }
}
