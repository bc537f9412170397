/*
 * Keeps the in-memory list of admins, loads it from the database in start, and refreshes it from a
 * server request. The server's JSON reply is parsed, replaces the list, is saved to the database
 * and is passed to registered observers. getInstance hands out one shared instance. start must run
 * before any reply is handled, because notifySearchResult writes through dbService and only start
 * assigns it. Every request from getAdminsFromServer reports to the single handler held in
 * responseHandler.
 */
package com.android.shuguotalk_lib.admin;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefautAdminServiceImpl implements IAdminService {
    private static DefautAdminServiceImpl instance;
    /**
     * Zero-length array used only as the monitor for the first creation in getInstance.
     */
    private static final byte[] lock = new byte[0];
    /**
     * Replaced as a whole, by start with the database contents and by each successful reply;
     * getAdmins returns this same list object.
     */
    private List<Admin> admins = new ArrayList<>();
    private IDBService dbService;
    private List<IAdminObserver> observers = new ArrayList<>();
    private AdminsResponseHandler responseHandler = new AdminsResponseHandler();



    /**
     * Turns an HTTP reply into observer callbacks; on a transport failure it only prints the
     * error, and no observer is called.
     */
    class AdminsResponseHandler extends AsyncHttpResponseHandler{


        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            error.printStackTrace();
        }

        @Override
        public void onSuccess(int statusCode, String content) {
            super.onSuccess(statusCode, content);
            try {
                // A body that is not JSON, or that lacks status, data or msg, throws
                // JSONException, which the catch prints; admins stays as it was and no observer is
                // called.
                JSONObject resultJson = new JSONObject(content);
                int status = resultJson.getInt("status");
                MLog.i("DefautAdminServiceImpl", "onSuccess: "+status);

                // Only status 1 counts as success; any other value is reported as code 2 with the
                // reply's msg and a null list. Example: {"status":0,"msg":"x"} calls each observer
                // with (2, null, "x").
                if(resultJson !=null && status == 1){
                    MLog.i("DefautAdminServiceImpl", "onSuccess:  data  +++"+resultJson);
                    List<Admin> admins = parseAdmins(resultJson.getJSONArray("data"));
                    DefautAdminServiceImpl.this.admins = admins;
                    MLog.i("DefautAdminServiceImpl", "onSuccess: admins = "+admins);
                    // 0：成功
                    notifySearchResult(0,admins,null);
                }else{
                    String msg = resultJson.getString("msg");
                    // 2：失败
                    notifySearchResult(2,null,msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }



    /**
     * uid, sex, uname, rname, avatar_small, province, city and sign are required. A missing one
     * throws, which aborts the whole array in parseAdmins. department_id and presence are
     * optional, so an admin without them keeps a null department and "offline".
     */
    private Admin parseAdmin(JSONObject object) throws JSONException {
        Admin admin = new Admin();
        admin.setuId(object.getString("uid"));
        admin.setSex(object.getInt("sex"));
        admin.setUname(object.getString("uname"));
        admin.setRname(object.getString("rname"));
        admin.setPhoto(object.getString("avatar_small"));
        admin.setProvince(object.getInt("province"));
        admin.setCity(object.getInt("city"));
        admin.setIntro(object.getString("sign"));
        if(object.has("department_id")) {
            admin.setDepartmentId(object.getString("department_id"));
        }
        if(object.has("presence")){
            admin.setPresence(object.getString("presence"));
        }
        MLog.i("DefautAdminServiceImpl", "parseUser: user = "+admin);
        return admin;
    }

    private List<Admin> parseAdmins(JSONArray array) throws JSONException {
        List<Admin> admins = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Admin admin = parseAdmin(array.getJSONObject(i));
            admins.add(admin);
        }
        return admins;
    }

    /**
     * Saves the list to the database before telling observers. The method is synchronized on the
     * instance, so two result deliveries cannot run at the same time.
     */
    private synchronized void notifySearchResult(int errorCode, List<Admin> admins, String msg) {
        dbService.saveAdmins(admins);
        if (observers == null) return;
        for (IAdminObserver observer :
                this.observers) {
            observer.onSearchAdminsResult(errorCode, admins, msg);
        }

    }


    public static DefautAdminServiceImpl getInstance() {
        if(instance == null){
            synchronized (lock) {
                if(instance == null){
                    instance = new DefautAdminServiceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * 根据Id查询管理员对象
     *
     * @param adminId 管理员Id
     * @return 在已加载的管理员列表中查找, 如果存在就返回, 如果不存在就返回null
     */
    @Override
    public Admin getAdminById(String adminId) {
        // Searches only the in-memory list, never the database, and returns the first admin whose
        // uId equals adminId.
        if (admins != null && admins.size()>0) {
            for (Admin admin :
                    admins) {
                if(admin.getuId().equals(adminId)){
                    return admin;
                }
            }
        }
        return null;
    }

    @Override
    public List<Admin> getAdmins() {
        return admins;
    }

    @Override
    public void getAdminsFromServer(Map<String, String> params) {
        MLog.i("DefautAdminServiceImpl","getAdminsFromServer url:"+HttpURLs.getAPIAddress("&mod=MobileUser&act=getManagerUser"));
        AsyncHttpClient client = new AsyncHttpClient();
        //提交参数
        RequestParams requestParams = new RequestParams(params);
        //提交参数
        client.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=getManagerUser"), requestParams, responseHandler);
    }

    /**
     * 把新的管理员对象更新到本地
     * @param newAdmins
     */
    @Override
    public void saveAdminToDB(List<Admin> newAdmins) {
        dbService.saveAdmins(newAdmins);

    }

    @Override
    public void registerObserver(IAdminObserver observer) {
        // contains uses equals, so an observer that is already registered is not added again and
        // receives each result once.
        if(!this.observers.contains(observer)){
            observers.add(observer);
        }
    }

    @Override
    public void start(Context context) {
        // Sets dbService and replaces admins with the database contents; it must run before the
        // first server reply is handled.
        dbService = DefaultDBServiceImpl.getInstance(context);
        admins = dbService.getAllAdmins();
    }

    @Override
    public void stop() {

    }

    @Override
    public void unregisterObserver(IAdminObserver observer) {
        if(this.observers.contains(observer)){
            this.observers.remove(observer);
        }
    }


}
