package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.config.CityItem;
import com.android.shuguotalk_lib.config.IConfigObserver;
import com.android.shuguotalk_lib.config_pre.IPreConfigObserver;

import java.util.Map;

/**
 * 配置模块操作接口
 * 提供对SDK服务器动态配置信息的查询
 */
public interface IConfigMethods {

	/**
	 * 组织群组类型ID
	 */
	public static final String CONFIG_GROUP_TYPE = "groupType";
	
	/**
	 * 组群发言管理等级配置
	 */
	public static final String CONFIG_GROUP_TALK_LEVEL = "groupTalkLevel";
	
	/**
	 * 群组频道号配置
	 */
	public static final String CONFIG_GROUP_CHANNEL = "groupChannel";
	
	/**
	 * 群组管理等级配置
	 */
	public static final String CONFIG_GROUP_ACTOR_LEVEL = "groupActorLevel";
	
	/**
	 * 用户性别配置
	 */
	public static final String CONFIG_SEX = "userSex";
	
	/**
	 * 地区区划配置代码
	 */
	public static final String CONFIG_AREA = "area";
	
	/**
	 * 配置详情更新
	 */
	public void updateConfigFromServer();
	
	/**
	 * 给某个接口单独设置配置时，比如用户服务的地区信息有单独配置，调用此接口进行更新
	 * @param config_code 更新的配置的别号 比如用户地区 直接传 CONFIG_AREA
	 */
	public void updateFunctionConfigFromServer(final String config_code);
	
	/**
	 * 获取配置信息，比如状态信息等，即本地已经有数据了，不需要从服务器获取
	 * @param config_code
	 * @return
	 */
	public Map<String, String> getConfigByCode(String config_code);
	
	/**
	 * 从服务器上载配置
	 * @param version
	 * @param node
	 * @param config_code
	 */
	public void checkVersionFromServer(final String version, int node,
			final String config_code);
	
	/**
	 * 获取省市区详情
	 * @param parent_id
	 * @return
	 */
	public Map<Integer, CityItem> getCitysByPid(int parent_id);

	/**
	 * 从服务器获取配置信息
	 * @param appType
	 */
	public void loadConfigFromServer(final String appType);
	
	/**
	 * 注册非登录配置信息回调
	 * @param observer
	 */
	public void registerObserver(IConfigObserver observer);
	
	/**
	 * 注册登录配置信息回调
	 * @param observer
	 */
	public void registerObserver(IPreConfigObserver observer);
	
	/**
	 * 注销非登录配置信息回调
	 * @param observer
	 */
	public void unregisterObserver(IConfigObserver observer);
	
	/**
	 * 注销登录配置信息回调
	 * @param observer
	 */
	public void unregisterObserver(IPreConfigObserver observer);
	
	/**
	 * 汇报GPS状态
	 * @param state 当前GPS状态
	 */
	public void reportGpsState(boolean state);
}
