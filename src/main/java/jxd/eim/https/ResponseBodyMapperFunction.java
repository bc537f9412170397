/*
 * RxJava map step: each ResponseBody goes to toFileBody on the target, which is cast to HttpUtils
 * on every call, so a wrong target fails only at apply.
 */
package jxd.eim.https;

import io.reactivex.functions.Function;

import okhttp3.ResponseBody;

final class ResponseBodyMapperFunction implements Function {
    private final Object target;

    private final Object map(Object obj) {
        return ((HttpUtils) this.target).toFileBody((ResponseBody) obj);
    }

    public ResponseBodyMapperFunction(Object obj) {
        this.target = obj;
    }

    @Override
    public final Object apply(Object obj) {
        return map(obj);
    }
}
