package com.android.shuguotalk_lib.config_pre;

import com.android.shuguotalk_lib.Startable;

import java.util.Map;

/**
 * start() must run before registering observers, or the registration is ignored.
 */
public interface IPreConfigService extends Startable {
    /**
     * 从服务端版本检测更新
     *
     * @param verCategory ,版本标志，用来标志不同的应用程序
     * @param verCode     ,当前程序的版本号
     * @param deviceType  设备型号
     * @param deviceId    设备Id
     */
    void checkVersionFromServer(String verCategory, int verCode,
                                String deviceType, String deviceId);

    /**
     * 从服务器获取最新的配置信息
     *
     * @param requestParams
     *            公共参数
     */
    void loadConfigFromServer(String jsonParam, Map<String, String> requestParams);

    /**
     * 注册服务器配置更新信息观察者
     *
     * @param observer
     *            观察者
     */
    void registerObserver(IPreConfigObserver observer);

    /**
     * 注销服务器配置更新信息观察者
     *
     * @param observer
     *            观察者
     */
    void unregisterObserver(IPreConfigObserver observer);
}
