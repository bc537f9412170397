/*
 * Maps any Throwable from a request into a ServerException carrying an ERROR code and a fixed
 * user-facing message, choosing by exception type in a fixed order. Retrofit HTTP failures are
 * split further by status code. Connection-level and unknown failures consult Netutil, so an
 * offline device is reported as NET_NO_CONNECT rather than as a generic error. A null input
 * returns null.
 */
package jxd.eim.https.error;

import android.net.ParseException;
import android.text.TextUtils;

import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import jxd.eim.base.BaseApplication;
import jxd.eim.utils.Netutil;

import org.json.JSONException;

import retrofit2.HttpException;

public class ExceptionEngine {
    private static final int BAD_GATEWAY = 502;
    private static final int ERROR_NET = 400;
    private static final int FORBIDDEN = 403;
    private static final int GATEWAY_TIMEOUT = 504;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int NOT_FOUND = 404;
    private static final int REQUEST_TIMEOUT = 408;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int UNAUTHORIZED = 401;

    public static ServerException handleException(Throwable e) {
        ServerException ex;
        if (e == null) {
            return null;
        }
        // Every HTTP status yields HTTP_ERROR and only the message differs; unlisted codes such as
        // 418 fall to the default text.
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            ex = new ServerException(e, ERROR.HTTP_ERROR);
            switch (httpException.code()) {
                case 400: {
                    String message = httpException.getMessage();
                    // With an empty message, ex.message stays null. Otherwise a message containing
                    // "400", such as "HTTP 400 Bad Request", is shown as-is, and anything else
                    // gets a fixed bad-request text.
                    if (!TextUtils.isEmpty(message)) {
                        if (message.contains("400")) {
                            ex.message = message;
                        } else {
                            ex.message = "错误请求";
                        }
                    }
                    break;
                }
                case INTERNAL_SERVER_ERROR:
                    ex.message = "服务器故障";
                    break;
                case 401:
                    ex.message = "认证失败";
                    break;
                case 403:
                    ex.message = "服务器拒绝访问";
                    break;
                case 404:
                    ex.message = "资源未找到";
                    break;
                case 408:
                    ex.message = "请求超时";
                    break;
                case 502:
                    ex.message = "网络出错";
                    break;
                case 503:
                    ex.message = "服务器繁忙";
                    break;
                case 504:
                    ex.message = "连接超时";
                    break;
                default:
                    ex.message = "网络错误";
                    break;
            }
            return ex;
        } else if (e instanceof ApiException) {
            ApiException resultException = (ApiException) e;
            ex = new ServerException(resultException, ERROR.RESULT_ERROR);
            // An empty ApiException message is replaced by a fallback, so RESULT_ERROR always
            // carries text.
            ex.message = TextUtils.isEmpty(resultException.message) ? "资源获取错误" : resultException.message;
            return ex;
        } else if ((e instanceof JsonParseException) || (e instanceof JSONException) || (e instanceof ParseException)) {
            ex = new ServerException(e, ERROR.PARSE_ERROR);
            ex.message = "解析错误";
            return ex;
        } else if (e instanceof ConnectException) {
            if (Netutil.isNetworkAvailable(BaseApplication.getInstance())) {
                ex = new ServerException(e, ERROR.NETWORD_ERROR);
                ex.message = "连接失败";
            } else {
                ex = new ServerException(e, ERROR.NET_NO_CONNECT);
                ex.message = "网络未连接";
            }
            return ex;
        } else if (e instanceof SocketException) {
            ex = new ServerException(e, ERROR.NETWORD_ERROR);
            ex.message = "连接失败";
            return ex;
        } else if (e instanceof SocketTimeoutException) {
            ex = new ServerException(e, ERROR.HTTP_ERROR);
            ex.message = "请求超时";
            return ex;
        } else if (Netutil.isNetworkAvailable(BaseApplication.getInstance())) {
            ex = new ServerException(e, ERROR.UNKNOWN);
            ex.message = "网络连接故障";
            return ex;
        } else {
            ex = new ServerException(e, ERROR.NET_NO_CONNECT);
            ex.message = "网络未连接";
            return ex;
        }
    }
}
