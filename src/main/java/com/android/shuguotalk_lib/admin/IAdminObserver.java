package com.android.shuguotalk_lib.admin;

import java.util.List;

public abstract class IAdminObserver {
    /**
     * 查询管理员结果回调
     * @param errorcode
     * @param Admins
     * @param msg
     */
    public void onSearchAdminsResult(int errorcode,final List<Admin> Admins, String msg) {
    }
}
