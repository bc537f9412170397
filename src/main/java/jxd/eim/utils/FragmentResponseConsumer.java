/*
 * RxJava consumer for successful responses to a request made from a BaseFragment. It holds the
 * flag, fragment and AfterPermissiom callback given to its constructor and sends each received
 * ResponseBody, with them, to TokenUtil.onFragmentResponse.
 */
package jxd.eim.utils;

import io.reactivex.functions.Consumer;

import jxd.eim.base.BaseFragment;
import jxd.eim.callback.AfterPermissiom;

import okhttp3.ResponseBody;

// 将请求响应转交给 TokenUtil 处理
final class FragmentResponseConsumer implements Consumer {
    private final boolean flag;
    private final Object fragment;
    private final Object callback;

    private final void invoke(Object value) throws Exception {
        // Casting happens on each call, so any value other than a ResponseBody, or a stored object
        // of another type, raises ClassCastException here.
        TokenUtil.onFragmentResponse((BaseFragment)this.fragment, (AfterPermissiom)this.callback, this.flag, (ResponseBody)value);
    }

    public FragmentResponseConsumer(boolean flag, Object fragment, Object callback) {
                this.flag = flag;
                this.fragment = fragment;
                this.callback = callback;
    }

    @Override
    public final void accept(Object value) throws Exception {
        invoke(value);
    }
}
