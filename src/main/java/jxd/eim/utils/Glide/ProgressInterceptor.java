package jxd.eim.utils.Glide;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * OkHttp interceptor that gives each image download a ProgressResponseBody, which reports to the
 * listener registered for its URL.
 */
public class ProgressInterceptor implements Interceptor {
    /**
     * The key must match the request URL's toString exactly, or no listener hears that download.
     */
    static final Map<String, ProgressListener> LISTENER_MAP = new HashMap<>();

    public static void addListener(String url, ProgressListener listener) {
        LISTENER_MAP.put(url, listener);
    }

    public static void removeListener(String url) {
        LISTENER_MAP.remove(url);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        String url = chain.request().url().toString();
        // The body is wrapped after the response arrives, so progress covers reading the body
        // only.
        return response.newBuilder().body(new ProgressResponseBody(url, response.body())).build();
    }
}
