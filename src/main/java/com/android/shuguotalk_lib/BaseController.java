/*
 * Base class for controllers that call an HTTP API. Each instance owns a background HandlerThread
 * on which get, post and upload run one at a time. Response bodies go to the subclass hooks
 * parseGetResult and parsePostResult on that worker thread, non-200 replies reach registered
 * listeners on the main thread, and exceptions from post and upload go to onHttpError. The base
 * URL and the uid, token and secret are static, so initHost or setHost and setAuth affect every
 * controller and should run before requests are built.
 */
package com.android.shuguotalk_lib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.logger.MLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseController<L extends BaseController.Listener, A extends BaseController.Action> {
    protected static final String SCHEME = "http://";
    protected static final String APP = "/index.php?app=api&mod=";

    /**
     * These are shared by every controller, and setAuth replaces all three. HttpParams copies the
     * token and secret when it is prepared, so later changes don't reach params built earlier.
     */
    private static String sToken = "";
    private static String sSecret = "";
    private static String sUid = "-1";

    /**
     * Stays null until initHost or setHost runs. Every form of the base ends right after the mod=
     * query key.
     */
    protected static String sUrlBase = null;
    private final List<L> mListeners = new ArrayList<>();
    protected final String TAG = getClass().getSimpleName();
    protected Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Worker handler whose looper runs on the thread started in the constructor, so requests run
     * in the order they were posted.
     */
    protected Handler mHandler;

    /**
     * Starts one thread per instance, named after the subclass since TAG is set before this body
     * runs. The thread lives until clear quits its looper.
     */
    protected BaseController() {
        final HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        mHandler = new Handler(ht.getLooper());

        debug();
    }

    protected static String decodeUnicode(String theString) {
        char aChar;
        int len = theString.length();
        StringBuilder outBuffer = new StringBuilder(len);
        for (int x = 0; x < len; ) {
            aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    // Read the xxxx
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }
                    }
                    outBuffer.append((char) value);
                } else {
                    if (aChar == 't')
                        aChar = '\t';
                    else if (aChar == 'r')
                        aChar = '\r';
                    else if (aChar == 'n')
                        aChar = '\n';
                    else if (aChar == 'f')
                        aChar = '\f';
                    outBuffer.append(aChar);
                }
            } else
                outBuffer.append(aChar);
        }
        return outBuffer.toString();
    }

    private HttpURLConnection getUrlConnection(URL url) throws IOException {
        HttpURLConnection conn;
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestMethod("GET");
        return conn;
    }

    public static void initHost(String host, int port) {
        sUrlBase = SCHEME + host + ":" + port + APP;
    }

    public static void initHost(String host, int port, String path) {
        sUrlBase = SCHEME + host + ":" + port +"/" + path + APP;
        MLog.d("BaseController","sUrlBase = " + sUrlBase);
    }
    /**
     * Reads with the default charset and joins lines with no separator, because readLine drops
     * line ends. It closes the stream when done.
     */
    private String inputStream2String(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String ret = "";
        String temp = "";
        while ((temp = reader.readLine()) != null) {
            ret += temp;
        }
        in.close();
        return ret;
    }

    protected static String secret() {
        return sSecret;
    }

    public static void setAuth(String uid, String token, String secret) {
        sUid = uid;
        sToken = token;
        sSecret = secret;
    }

    /**
     * Uses port 80. Although this is an instance method, it rewrites the static base for all
     * controllers.
     */
    public void setHost(String host) {
        setHost(host, 80);
    }

    public void setHost(String host, int port) {
        sUrlBase = SCHEME + host + ":" + port + APP;
    }
    protected static String token() {
        return sToken;
    }

    protected static String uid() {
        return sUid;
    }

    /**
     * Skips a listener that is already present by equals, so adding one twice still notifies it
     * once.
     */
    public void addListener(L listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener))
                mListeners.add(listener);
        }
    }

    /**
     * Needed because an L[] can't be created from the type parameter. It must return exactly size
     * slots, because getListeners returns this array rather than the result of toArray.
     */
    protected abstract L[] buildListeners(int size);

    /**
     * Drops pending work and quits the worker looper. Later posts to mHandler no longer run, so
     * this controller can send no more requests.
     */
    public void clear() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.getLooper().quit();
    }

    public void clearListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /**
     * Logs, at error level, the name of the method at a fixed stack depth plus the arguments
     * joined by commas. Calling this through another helper method would shift that depth and log
     * the wrong name.
     */
    protected void debug(Object... objects) {
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        String params = "";
        for (Object object : objects) {
            // The first argument gets no comma. An argument that prints as an empty string leaves
            // params empty, so the next argument gets no comma either.
            if (!params.isEmpty())
                params = params + ", " + object;
            else
                params = params + object;
        }
        MLog.e(TAG,methodName + "(" + params + ")");
    }

    /**
     * On the worker thread, a non-200 code goes to onRequestFailed and a 200 body goes to
     * parseGetResult. An IOException is only printed, with no listener or onHttpError call.
     */
    protected final void get() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("URL_GET");
                    HttpURLConnection urlConnection = getUrlConnection(url);
                    if (urlConnection.getResponseCode() != 200) {
                        onRequestFailed();
                    } else {
                        InputStream inputStream = urlConnection.getInputStream();
                        String resultData = inputStream2String(inputStream);
                        parseGetResult(resultData);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected abstract void parseGetResult(String result);

    /**
     * Copies the list into a fresh array under the lock, so callers can iterate it while other
     * threads add or remove listeners.
     */
    protected L[] getListeners() {
        synchronized (mListeners) {
            final L[] ls = buildListeners(mListeners.size());
            mListeners.toArray(ls);
            return ls;
        }
    }

    protected abstract void onHttpError(A action, Exception e);

    /**
     * Posts to the main thread, so listeners get onRequestFailed on the UI thread. The listener
     * set is read when the runnable runs, not when it is posted.
     */
    protected void onRequestFailed() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (L listener : getListeners()) {
                    listener.onRequestFailed();
                }
            }
        });
    }

    protected abstract void parsePostResult(A action, String result);

    /**
     * params must already be form-encoded, for example by HttpParams.build, because it is sent
     * unchanged as UTF-8 bytes.
     */
    protected final void post(final A a, final String params) {
        debug(a);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final URL url = a.url();
                    MLog.d(TAG, "post url = " + url);
                    // A null url drops the request quietly, with no listener or onHttpError call.
                    if (url == null)
                        return;

                    byte[] data = params.getBytes("UTF-8");
                    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                    // The length counts UTF-8 bytes, not chars, so each Chinese character adds
                    // three.
                    connection.setRequestProperty("Content-Length", String.valueOf(data.length));
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(data);
                    // getResponseCode sends the request and waits for the reply. For any code
                    // other than 200 the body is never read.
                    final int code = connection.getResponseCode();
                    if (code != 200) {
                        debug(a, code, "post failed");
                        onRequestFailed();
                    } else {
                        BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                        String response = inputStream2String(bis);
                        parsePostResult(a, response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onHttpError(a, e);
                }
            }
        });
    }

    public void removeListener(L listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public interface Action {
        URL url();
    }

    /**
     * The map keeps insertion order, so oauth_token and oauth_token_secret always come first.
     * Putting an existing key replaces its value but keeps its place.
     */
    public static class HttpParams {
        private final Map<String, Object> params = new LinkedHashMap<>();

        private HttpParams() {
            params.put("oauth_token",token());
            params.put("oauth_token_secret",secret());
        }

        public static HttpParams prepare() {
            return new HttpParams();
        }

        /**
         * Encodes each key and value as UTF-8 and joins the pairs with &. Values go through
         * String.valueOf, so null becomes "null". With token t and secret s, put("name","a b")
         * builds oauth_token=t&oauth_token_secret=s&name=a+b.
         */
        public String build() {
            StringBuilder sb = new StringBuilder();
            try {
                for (Map.Entry<String, Object> entry : this.params.entrySet()) {
                    if (sb.length() != 0) sb.append('&');
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            }
            catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }

        public HttpParams put(String key, Object value) {
            params.put(key, value);
            return this;
        }
    }

    public interface Listener {
        void onRequestFailed();
    }

    /**
     * Appends params after & as a query, so they must already be encoded. The body is a boundary
     * line, a part header whose field name and file name are both the encoded file name, a blank
     * line, the raw file bytes, then CRLF and the closing boundary with its trailing --.
     */
    protected final void upload(final A a, final String filePath, final String params) {

        debug(a);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(a.url().toString() + "&" + params);
                    MLog.i(TAG,"upload:" +url.toString());
                    // Takes the text after the last slash, or the whole path if there is none.
                    // /sdcard/a b.jpg gives a b.jpg, which is encoded as a+b.jpg.
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    fileName = URLEncoder.encode(fileName, "UTF-8");
                    MLog.d(TAG,"fileName = " +fileName);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    final String BOUNDARY = "*****";

                    // 使用POST方法
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
                    httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                    httpURLConnection.setDoOutput(true);
                    // 获取httpURLConnection对象对应的输出流
                    DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
                    // 写分隔符
                    dos.writeBytes("--" + BOUNDARY + "\r\n");
                    // 写文件引导
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + fileName + "\";filename=\"" + fileName + "\"\r\n");
                    dos.writeBytes("\r\n");
                    // 读文件，编码成字节流
                    byte[] bytes = new byte[10 * 1024];
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
                            filePath));
                    int len;
                    while ((len = bis.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                    bis.close();
                    // 写分隔符
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");
                    dos.flush();
                    dos.close();

                    final int code = httpURLConnection.getResponseCode();
                    if (code != 200) {
                        debug(a, code, "post failed");
                        onRequestFailed();
                    } else {
                        BufferedInputStream bis1 = new BufferedInputStream(httpURLConnection.getInputStream());
                        String response = inputStream2String(bis1);
                        parsePostResult(a, response);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onHttpError(a, e);
                }


            }
        });

    }
}
