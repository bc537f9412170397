package jxd.eim.https;

import java.io.IOException;

import jxd.eim.utils.PublicTools;
import jxd.eim.utils.StringUtil;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the stored access token to the query (access_token=...), where RequestProcessInterceptord
 * and the server look for it.
 */
public class TokenInterceptord implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = PublicTools.getToken();
        // Without a token the request goes out unchanged.
        if (StringUtil.empty(token)) {
            return chain.proceed(request);
        }
        // addQueryParameter appends: an access_token already in the URL stays, and a second one
        // follows it.
        HttpUrl url = request.url().newBuilder().addQueryParameter("access_token", token).build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
