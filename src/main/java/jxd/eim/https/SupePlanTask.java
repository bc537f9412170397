/*
 * Downloads a JSON array by HTTP GET on an AsyncTask worker thread, parses it into SupePlanBean
 * objects, keeps the result in the list field and reports to a Handler. The URL is the
 * constructor's base plus the first execute argument. A message with what = 1 carries the list,
 * and what = 2 means no list.
 */
package jxd.eim.https;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jxd.eim.bean.SupePlanBean;
import jxd.eim.utils.GsonUtil;

public class SupePlanTask extends AsyncTask<String, Void, ArrayList<SupePlanBean>> {
    /**
     * Written on the worker thread by doInBackground and exposed through getList and setList.
     */
    ArrayList<SupePlanBean> list = new ArrayList<>();
    Handler mHandler;
    String mUrl;

    public SupePlanTask(String url, Handler handler) {
        this.mUrl = url;
        this.mHandler = handler;
    }

    /**
     * A non-200 status and a read failure both yield an empty string, because read errors are
     * caught inside this method.
     */
    public static String get(String urlStr, String enc) throws Exception {
        StringBuilder result = new StringBuilder();
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        System.out.println("url connection return  - responseCode:" + conn.getResponseCode());
        if (conn.getResponseCode() == 200) {
            try {
                InputStream inputStream = conn.getInputStream();
                System.out.println("supelist inputStream:" + inputStream.toString());
                String str = new String(StreamUtil.getByteByStream(inputStream), enc);
                result.append(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("-----------------get------------------");
        return result.toString();
    }

    @Override // android.os.AsyncTask
    protected ArrayList<SupePlanBean> doInBackground(String... params) {
        ArrayList<SupePlanBean> spb = new ArrayList<>();
        System.out.println("planlist url:" + this.mUrl + params[0]);
        try {
            String json = get(this.mUrl + params[0], "utf-8");
            System.out.println("planlist - json:" + json);
            System.out.println("planlist - params:" + params);
            // The anonymous TypeToken keeps the generic element type, which a plain
            // ArrayList.class would lose.
            spb = (ArrayList) GsonUtil.getInstance().fromJson(json, new TypeToken<ArrayList<SupePlanBean>>() {}.getType());
            // If parsing yields null, spb and list both become null and the size call throws. The
            // catch absorbs that, null is returned, and the handler gets what = 2.
            this.list = spb;
            System.out.println("result -- planlist:" + spb.size());
        } catch (Exception e) {
            // A failure before the assignments leaves list unchanged and returns the empty list
            // made above, which is reported as what = 1.
            e.printStackTrace();
        }
        return spb;
    }

    public ArrayList<SupePlanBean> getList() {
        return this.list;
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(ArrayList<SupePlanBean> result) {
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

    public void setList(ArrayList<SupePlanBean> list2) {
        this.list = list2;
    }
}
