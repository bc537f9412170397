/*
 * Retrofit converter that reads the body as text, runs it through reponseStrProcess when it is
 * non-empty and this thread's EncrptyUtil ThreadLocal holds an AESUtil, then parses it with the
 * Gson TypeAdapter; the body is closed even on failure.
 */
package jxd.eim.https.convert;

import com.google.gson.TypeAdapter;

import java.io.IOException;

import jxd.eim.utils.AESUtil;
import jxd.eim.utils.EncrptyUtil;
import jxd.eim.utils.StringUtil;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class DecodeResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final TypeAdapter<T> adapter;

    DecodeResponseBodyConverter(TypeAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public T convert(ResponseBody value) throws IOException {
        String response;
        try {
            response = value.string();
            AESUtil aesUtil = (AESUtil) EncrptyUtil.AES_UTIL_THREAD_LOCAL.get();
            if (!StringUtil.empty(response) && aesUtil != null) {
                // Quotes and literal backslash escapes are stripped first: "ab\r\ncd" becomes
                // abcd.
                response = EncrptyUtil.reponseStrProcess(aesUtil, response.replaceAll("(\\\\r\\\\n|\"|\\\\r|\\\\n|\\\\n\\\\r)", ""));
            }
            return this.adapter.fromJson(response);
        } finally {
            value.close();
        }
    }
}
