/*
 * Keeps fields in the order they were first put and renders them as key=value pairs joined by '&',
 * each side UTF-8 url-encoded.
 */
package com.android.shuguotalk_lib.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields of a request, sent url-encoded by AsyncHttpClient.
 */
public class RequestParams {

    /**
     * A repeated key replaces its value but keeps the key's first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public RequestParams() {
    }

    public RequestParams(Map<String, String> source) {
        if (source != null) {
            params.putAll(source);
        }
    }

    public void put(String key, String value) {
        // Null keys or values are dropped silently.
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /** The url-encoded form body. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder turns a space into '+', so key "a b" with value "x&y" gives
                // "a+b=x%26y".
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
