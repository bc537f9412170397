/*
 * Fetches a token document with a plain HttpURLConnection GET on an AsyncTask worker thread,
 * parses it with Gson into a JsonRootBean, then reports it to the caller's Handler on the main
 * thread. The URL and Handler come from the constructor; get is a static helper that
 * doInBackground calls, and it returns an empty string on any non-200 status.
 */
package jxd.eim.https;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;

import jxd.eim.bean.JsonRootBean;
import jxd.eim.utils.GsonUtil;

public class TokenTask extends AsyncTask<String, String, JsonRootBean> {
    Handler mHandler;
    String mUrl;

    public TokenTask(String url, Handler handler) {
        this.mUrl = url;
        this.mHandler = handler;
    }

    /**
     * Starts from an empty bean, so a network or parse exception still yields a non-null result;
     * only a null from Gson, as for the empty text get returns on a non-200 status, leads to what
     * = 2.
     */
    protected JsonRootBean doInBackground(String... params) {
        JsonRootBean obj = new JsonRootBean();
        try {
            String url = this.mUrl;
            String json = get(url, "utf-8");
            System.out.println("check token - json:" + json);
            System.out.println("check token - url:" + url);
            obj = (JsonRootBean) GsonUtil.getInstance().fromJson(json, JsonRootBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    protected void onPostExecute(JsonRootBean obj) {
        super.onPostExecute(obj);
        Message msg = this.mHandler.obtainMessage();
        if (obj != null) {
            msg.what = 1;
            msg.obj = obj;
        } else {
            msg.what = 2;
        }
        this.mHandler.sendMessage(msg);
    }

    public static String get(String urlAll, String charset) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlAll).openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "iss");
        conn.setConnectTimeout(30000);
        System.out.println("test1 - responseCode:" + conn.getResponseCode());
        String result = "";
        if (conn.getResponseCode() == 200) {
            result = new String(StreamUtil.getByteByStream(conn.getInputStream()), charset);
        }
        System.out.println("-----------------get------------------");
        return result;
    }
}
