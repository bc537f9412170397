/*
 * Re-encodes each request body with an AES helper chosen per request, stores that helper in a
 * thread-local and adds key and resource headers before proceeding. The choice depends on whether
 * the query carries access_token and whether the body contains the login business ID.
 */
package jxd.eim.https;

import java.io.IOException;

import jxd.eim.utils.AESUtil;
import jxd.eim.utils.BaseConfig;
import jxd.eim.utils.EncrptyUtil;
import jxd.eim.utils.StringUtil;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestProcessInterceptord implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        boolean specialReq;
        Request request1 = chain.request();
        String bodyStr = EncrptyUtil.transformBodyToStr(request1);
        HttpUrl httpUrl = request1.url().newBuilder().build();
        String query = httpUrl.encodedQuery();
        // requests without an access token in the query use the temporary key
        if (StringUtil.empty(query) || !query.contains("access_token")) {
            specialReq = true;
        } else {
            specialReq = false;
        }
        AESUtil aesuUtil = null;
        boolean isLogin2 = false;
        // The choice works out as follows. Without access_token, the temp helper is used even for
        // login. With a token and LOGIN in the body, the new helper is used. With a token and no
        // LOGIN, the old helper is used.
        if (bodyStr.contains(BusinessIDConstant.LOGIN)) {
            isLogin2 = true;
            aesuUtil = EncrptyUtil.getNewAesuUtil();
        }
        if (specialReq) {
            aesuUtil = EncrptyUtil.getTempAesuUtil();
        }
        if (!isLogin2 && !specialReq) {
            aesuUtil = EncrptyUtil.getOldAesuUtil();
            isLogin2 = true;
        }
        if (aesuUtil == null) {
            return chain.proceed(request1);
        }
        // Stored for the current thread before the call proceeds; it is not cleared here.
        EncrptyUtil.AES_UTIL_THREAD_LOCAL.set(aesuUtil);
        RequestBody requestBody = RequestBody.create(request1.body().contentType(), EncrptyUtil.requestStrProcess(aesuUtil, bodyStr));
        Request.Builder builder = request1.newBuilder().method(request1.method(), requestBody).url(httpUrl);
        // Every path that reaches this check has set isLogin2 or specialReq, so the key header is
        // always added.
        if (isLogin2 || specialReq) {
            builder.addHeader("key", EncrptyUtil.getRsaEncrptyAesKey(aesuUtil));
        }
        return chain.proceed(builder.addHeader("resource", BaseConfig.RESOURCE).build());
    }
}
