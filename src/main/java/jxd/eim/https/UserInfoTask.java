/*
 * Loads a JSON array of user records by GET on an AsyncTask worker, parses it with Gson into an
 * ArrayList of UserInfoBean and posts it to the Handler: what = 1 with the list, or 2 when parsing
 * produced null. The parsed list is also kept in list, which getList exposes; until a parse
 * succeeds it is the empty list created at construction.
 */
package jxd.eim.https;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jxd.eim.bean.UserInfoBean;
import jxd.eim.utils.GsonUtil;

public class UserInfoTask extends AsyncTask<Void, Void, ArrayList<UserInfoBean>> {
    ArrayList<UserInfoBean> list = new ArrayList<>();
    Handler mHandler;
    String mUrl;

    public UserInfoTask(String url, Handler handler) {
        this.mUrl = url;
        this.mHandler = handler;
    }

    protected ArrayList<UserInfoBean> doInBackground(Void... params) {
        // Stays an empty list when get or parsing throws, so that case is reported as what = 1
        // with no entries.
        ArrayList<UserInfoBean> obj = new ArrayList<>();
        try {
            String url = this.mUrl;
            String json = get(url, "utf-8");
            System.out.println("url is " + url + ";return json:" + json);
            Gson gson = GsonUtil.getInstance();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // UserInfoBean objects rather than generic maps.
            Type type = new TypeToken<ArrayList<UserInfoBean>>() {
            }.getType();
            obj = (ArrayList) gson.fromJson(json, type);
            this.list = obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public ArrayList<UserInfoBean> getList() {
        return this.list;
    }

    public void setList(ArrayList<UserInfoBean> list) {
        this.list = list;
    }

    protected void onPostExecute(ArrayList<UserInfoBean> obj) {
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
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("User-Agent", "iss");
        // Connecting and reading are each bounded to 5000 ms; a timeout before the status arrives
        // throws out of get, while one during the body read is caught below and leaves the result
        // empty.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        // Chunked mode only affects a request body, which this GET does not send; doOutput stays
        // off, as turning it on makes the connection send a POST.
        conn.setChunkedStreamingMode(20480);
        conn.setDoOutput(false);
        System.out.println("url connection return  - responseCode:" + conn.getResponseCode());
        String result = "";
        // Body read failures are swallowed here, so get then returns the empty string, just as for
        // a non-200 status.
        if (conn.getResponseCode() == 200) {
            try {
                InputStream inputStream = conn.getInputStream();
                System.out.println("syncData inputStream:" + inputStream.toString());
                result = new String(StreamUtil.getByteByStream(inputStream), charset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("-----------------get------------------");
        return result;
    }
}
