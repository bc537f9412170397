/*
 * RxJava map step: each jxd Response goes to applyResponse on the target, which is cast to
 * HttpUtils on every call, so a wrong target fails only at apply.
 */
package jxd.eim.https;

import io.reactivex.functions.Function;

import jxd.eim.dto.Response;

final class ResponseMapperFunction implements Function {
    private final Object target;

    private final Object map(Object obj) {
        return ((HttpUtils) this.target).applyResponse((Response) obj);
    }

    public ResponseMapperFunction(Object obj) {
        this.target = obj;
    }

    @Override
    public final Object apply(Object obj) {
        return map(obj);
    }
}
