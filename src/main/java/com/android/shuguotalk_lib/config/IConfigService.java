/*
 * Declares the config service: lookups of cached code tables and the area tree, observer
 * registration, server refresh of general and permission config, and GPS state reporting, with its
 * lifecycle taken from Startable.
 */
package com.android.shuguotalk_lib.config;

import com.android.shuguotalk_lib.Startable;

import java.util.Map;

public interface IConfigService extends Startable {
    /*************************************************************************************************
     * 常量定义
     *************************************************************************/
    String SEX = "userSex";
    /**
     * These keys, like SEX, are JSON keys in the config response and are also the codes passed to
     * getConfigByCode.
     */
    String GROUP_ACTOR_LEVEL = "groupActorLevel";
    String GROUP_TYPE = "groupType";
    String GROUP_TALK_LEVEL = "groupTalkLevel";
    /**
     * Key of the area array, which builds the parent-to-children city tree rather than a code
     * table.
     */
    String AREA = "area";
    String GROUP_CHANNEL = "groupChannel";

    /**
     * Returns the children of area pid keyed by their area id, or null if none are known.
     */
    Map<Integer, CityItem> getCitysByPid(int pid);

    /**
     * 根据配置代码，获取某一配置项，如：userSex，代表用户性别
     *
     * @param cfgCode 配置项代码
     * @return 某一配置完整项列表
     */
    Map<String, String> getConfigByCode(String cfgCode);

    /**
     * 注册配置更新信息观察者
     *
     * @param observer 观察者
     */
    void registerObserver(IConfigObserver observer);

    void reportGpsState(Map<String, String> requestParams, boolean isOpen);

    /**
     * 注销配置更新信息观察者
     *
     * @param observer 观察者
     */
    void unregisterObserver(IConfigObserver observer);

    /**
     * 从服务器获取最新的配置信息
     *
     * @param publicParams 公共参数
     */
    void updateConfigFromServer(Map<String, String> publicParams);

    /**
     * 从服务器获取最新的权限配置信息
     *
     * @param publicParams 公共参数
     */
    void updateFunctionConfigFromServer(String uid, Map<String, String> publicParams);
}
