/*
 * Declares the library's whole public surface: it extends fifteen method interfaces and adds
 * lifecycle, device identity, service lookup by name and server-address setup. start takes a
 * Context and destory stops and tears down the API. getService resolves the name constants
 * declared below.
 */
package com.android.shuguotalk_lib.api;

import android.content.Context;

import com.android.shuguotalk_lib.api.supports.IAdminMethods;
import com.android.shuguotalk_lib.api.supports.IAuditMethods;
import com.android.shuguotalk_lib.api.supports.IBroadcastMethods;
import com.android.shuguotalk_lib.api.supports.IConfigMethods;
import com.android.shuguotalk_lib.api.supports.IDownloadMethods;
import com.android.shuguotalk_lib.api.supports.IFrenceMethods;
import com.android.shuguotalk_lib.api.supports.IGroupMethods;
import com.android.shuguotalk_lib.api.supports.ILocationMethods;
import com.android.shuguotalk_lib.api.supports.IMqttMethods;
import com.android.shuguotalk_lib.api.supports.INetStateMethods;
import com.android.shuguotalk_lib.api.supports.IOAuthMethods;
import com.android.shuguotalk_lib.api.supports.IUploadMethods;
import com.android.shuguotalk_lib.api.supports.IUserMethods;
import com.android.shuguotalk_lib.api.supports.IVideoOrderCodeMethods;
import com.android.shuguotalk_lib.api.supports.IXunJianMethods;

/**
 * 二级对讲接口
 * 注意：此接口各种接口的调用方法及参数、返回值请查看具体接口
 */

public interface API extends IOAuthMethods ,IUserMethods,IMqttMethods,IAdminMethods,IUploadMethods,IBroadcastMethods,IDownloadMethods,IAuditMethods,IConfigMethods,IGroupMethods,IFrenceMethods,ILocationMethods,INetStateMethods, IVideoOrderCodeMethods, IXunJianMethods{

    /**
     * The names getService accepts. In DefaultShguoAPI each name maps to one service that is
     * created on first lookup and then cached, and any other name returns null. DB_SERVICE has the
     * same value as DefaultShguoAPI's SERVICE_DB property key, but the two are separate constants.
     */
    public static final String DB_SERVICE = "db"; // 数据存储服务
    public static final String ADMIN_SERVICE = "AdminService"; // 管理员服务
    public static final String POCREGISTER_SERVICE = "PocRegisterService"; // 注册服务
    public static final String CALL_SERVICE = "PocCallService"; // 呼叫服务
    public static final String TALK_SERVICE = "PocTalkService"; // 对讲服务

    /**
     * 开启API
     * @param context
     */
    void start(Context context);

    /**
     * 停止并销毁API
     */
    void destory();

    /**
     * 获取设备唯一标识
     * @return
     */
    String getDeviceId();

    String getCurrentUid();
    /**
     * 获取相应的服务
     */
     Object getService(String name);

    /**
     * 初始化SNS服务器地址
     *
     */
    void initSNSServer(String[] addr);

    void setServerAddress(String provider, int clientPort, int serverPort , String account);


    void setConfigServerAddress(String address , int port, String secret);

    /**
     * 设置升级服务的地址
     *
     * @param hostName
     * @param port
     * @param path
     */
    void setUpgradeServerAddress(String hostName, int port, String path);
}
