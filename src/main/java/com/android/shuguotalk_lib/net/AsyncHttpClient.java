package com.android.shuguotalk_lib.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The talk module's HTTP client: GET, form POST and JSON POST over HttpURLConnection, run on a
 * shared thread pool. A reply with status 2xx goes to onSuccess(status, body); any other status or
 * an I/O error goes to onFailure(error, body).
 */
public class AsyncHttpClient {

    /**
     * Milliseconds, used for both connect and read, so one request can wait about 15 s at each
     * stage.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Requests are not queued: each runs on its own pool thread and they can finish in any order.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public void get(final String url, final AsyncHttpResponseHandler handler) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                execute(url, null, null, handler);
            }
        });
    }

    public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                execute(url, "application/x-www-form-urlencoded; charset=UTF-8",
                        params == null ? "" : params.toString(), handler);
            }
        });
    }

    /** Runs one request on the calling thread and posts its result to the handler; body null means GET. */
    static void execute(String url, String contentType, String body, AsyncHttpResponseHandler handler) {
        Result r = request(url, contentType, body);
        if (r.error == null) {
            // Both outcomes are posted to the handler's thread, not run on the pool thread.
            handler.sendSuccess(r.code, r.content);
        } else {
            handler.sendFailure(r.error, r.content);
        }
    }

    static class Result {
        int code;
        String content;
        Throwable error;
    }

    /** One request on the calling thread: a reply with status 2xx has no error. */
    static Result request(String url, String contentType, String body) {
        Result r = new Result();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // The method follows body, not contentType: an empty body is still a POST.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            r.code = conn.getResponseCode();
            // For 4xx and 5xx the body is read from getErrorStream, because getInputStream throws
            // for those; a null error stream reads as "".
            r.content = read(r.code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // 1xx and 3xx replies also count as failures, with their body kept in content.
            if (r.code < 200 || r.code >= 300) {
                r.error = new IOException("HTTP " + r.code);
            }
        } catch (Exception e) {
            r.error = e;
            // On an exception content holds its message, so onFailure's content is either the
            // error body or this text.
            r.content = e.getMessage();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return r;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the reply declares.
        return bos.toString("UTF-8");
    }
}
