/*
 * RxJava consumer for successful responses to a request made from a BaseActivity. It keeps the
 * flag, activity and AfterPermissiom callback from its constructor and hands them, with each
 * ResponseBody it receives, to TokenUtil.onActivityResponse.
 */
package jxd.eim.utils;

import io.reactivex.functions.Consumer;

import jxd.eim.base.BaseActivity;
import jxd.eim.callback.AfterPermissiom;

import okhttp3.ResponseBody;

// 将请求响应转交给 TokenUtil 处理
final class ActivityResponseConsumer implements Consumer {
    private final boolean flag;
    private final Object activity;
    private final Object callback;

    private final void invoke(Object value) throws Exception {
        // The casts run on every call, so the activity, the callback and the emitted value must
        // match these types or accept throws ClassCastException.
        TokenUtil.onActivityResponse((BaseActivity)this.activity, (AfterPermissiom)this.callback, this.flag, (ResponseBody)value);
    }

    public ActivityResponseConsumer(boolean flag, Object activity, Object callback) {
                this.flag = flag;
                this.activity = activity;
                this.callback = callback;
    }

    @Override
    public final void accept(Object value) throws Exception {
        invoke(value);
    }
}
