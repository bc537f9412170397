/*
 * Downloads a file with a fresh OkHttpClient whose network interceptor wraps the response body in
 * ProgressBody. As the caller's Callback reads that body, each read adds to a running byte count.
 * The count is posted to the ProgressListener on the main looper, with done true once the source
 * is exhausted. The call is enqueued, so the Callback runs on OkHttp's dispatcher thread.
 */
package jxd.eim.https.progress_download;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * File downloads that report their progress, on the main thread (listeners update views), while
 * the callback reads the body.
 */
public class OkHttpClientManager {

    /**
     * Starts the download; the returned client lets the caller cancel it (dispatcher().cancelAll()).
     */
    public static OkHttpClient downloadFile(String url, final ProgressListener listener, Callback callback) {
        // Built on the main looper, so progress reaches the listener on the main thread whichever
        // thread calls downloadFile.
        final Handler main = new Handler(Looper.getMainLooper());
        // Each download gets its own client, so cancelling through the returned client touches
        // only this download.
        OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                // Only the body is swapped; the status and headers stay as the server sent them.
                return response.newBuilder().body(new ProgressBody(response.body(), listener, main)).build();
            }
        }).build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
        return client;
    }

    private static class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final ProgressListener listener;
        private final Handler main;
        /**
         * Created on the first source() call and reused afterwards, so every read goes through one
         * counter.
         */
        private BufferedSource source;

        ProgressBody(ResponseBody body, ProgressListener listener, Handler main) {
            this.body = body;
            this.listener = listener;
            this.main = main;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    // Running total for this body; it is updated only on the thread that reads the
                    // body.
                    long read = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long n = super.read(sink, byteCount);
                        // -1 marks the end and is not added. For example, reads of 8192, 8192, 100
                        // and then -1 report 8192, 16384, 16484 and finally 16484 with done true.
                        read += n == -1 ? 0 : n;
                        // Copied into a final local because the posted lambda runs later on the
                        // main thread, when read may have grown.
                        final long bytes = read;
                        // contentLength is -1 when the server sends no length, so listeners must
                        // cope with an unknown total.
                        main.post(() -> listener.onProgress(bytes, body.contentLength(), n == -1));
                        return n;
                    }
                });
            }
            return source;
        }
    }
}
