/*
 * Fetches a JSON document by HTTP GET on an AsyncTask worker thread, parses it into a JsonRootBean
 * and reports the outcome to a Handler. The constructor sets the base URL and the Handler. execute
 * takes two path segments that are appended to the base.
 */
package jxd.eim.https;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import jxd.eim.bean.JsonRootBean;
import jxd.eim.utils.GsonUtil;

public class CheckTask extends AsyncTask<String, String, JsonRootBean> {
    Handler mHandler;
    String mUrl;

    public CheckTask(String url, Handler handler) {
        this.mUrl = url;
        this.mHandler = handler;
    }

    /**
     * Returns the body decoded with enc when the status is 200, and an empty string for any other
     * status; the connect timeout is 30000 ms, that is 30 s.
     */
    public static String get(String urlStr, String enc) throws Exception {
        StringBuilder result = new StringBuilder();
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "iss");
        conn.setConnectTimeout(30000);
        System.out.println("test1 - responseCode:" + conn.getResponseCode());
        if (conn.getResponseCode() == 200) {
            String str = new String(StreamUtil.getByteByStream(conn.getInputStream()), enc);
            result.append(str);
        }
        System.out.println("-----------------get------------------");
        return result.toString();
    }

    @Override // android.os.AsyncTask
    protected JsonRootBean doInBackground(String... params) {
        JsonRootBean jsonRootBean = new JsonRootBean();
        try {
            // Both params are required. With base B and params x and y, the URL is B, then x, the
            // file separator and y; on Android the separator is a slash, giving B followed by x/y.
            String json = get(this.mUrl + params[0] + File.separator + params[1], "utf-8");
            System.out.println("check task - json:" + json);
            System.out.println("check task - params:" + params);
            return (JsonRootBean) GsonUtil.getInstance().fromJson(json, JsonRootBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure yields an empty bean rather than null, so onPostExecute still reports what
            // = 1.
            return jsonRootBean;
        }
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(JsonRootBean result) {
        super.onPostExecute(result);
        Message message = this.mHandler.obtainMessage();
        if (result != null) {
            message.what = 1;
            message.obj = result;
        } else {
            message.what = 2;
        }
        this.mHandler.sendMessage(message);
    }
}
