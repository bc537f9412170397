package com.android.shuguotalk_lib.admin;

import com.android.shuguotalk_lib.Startable;

import java.util.List;
import java.util.Map;

public interface IAdminService extends Startable{
    /**
     * 根据Id查询管理员对象
     * @param adminId 管理员Id
     * @return 如果存在就返回, 如果不存在就返回null
     */
    Admin getAdminById(String adminId);
    /**
     * 获取管理员列表
     *
     * @return
     */
    List<Admin> getAdmins();
    /**
     * 执行异步方法，获取管理员对象的信息
     * @param params 查询参数
     */
    void getAdminsFromServer(Map<String, String> params);

    /**
     * 保存管理员列表到DB数据库
     *
     * @param admins
     */
    void saveAdminToDB(List<Admin> admins);


    public void registerObserver(IAdminObserver observer);

    public void unregisterObserver(IAdminObserver observer);
}
