package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.admin.Admin;
import com.android.shuguotalk_lib.admin.IAdminObserver;

import java.util.List;

/**
 * Admin操作接口
 * 包括从本地数据库获取源一等操作
 * 
 */
public interface IAdminMethods {
	
	/**
	 * 从服务器获取管理员
	 */
	public void getAdminsFromServer();
	
	/**
	 * 获取所有管理员
	 * @return
	 */
	public List<Admin> getAdmins();
	
	/**
	 * 根据管理员业务ID，获取管理员对象
	 * @param admin_id
	 * @return
	 */
	public Admin getAdminById(String admin_id);
	
	/**
	 * 注册管理员结果回调通知
	 * @param observer
	 */
	public void registerObserver(IAdminObserver observer);
	
	/**
	 * 注销管理员结果回调通知
	 * @param observer
	 */
	public void unregisterObserver(IAdminObserver observer);
}
