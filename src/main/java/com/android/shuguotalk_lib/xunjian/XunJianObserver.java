package com.android.shuguotalk_lib.xunjian;

import java.util.List;

/**
 * 巡检事件观察者
 */

public class XunJianObserver {

    /**
     * 点信息通知
     * @param code    点信息查询结果
     * @param point   查询到的点信息
     * @param desc    结果附加描述
     */
    public void onPointGetEvent(int code,Point point,String desc){};
    /**
     * 巡检路线查询结果
     * @param code    巡检路线查询结果
     * @param route   巡检路线信息
     * @param desc    结果附加描述
     */
    public void onRouteGetEvent(int code, Route route,String desc){};
    /**
     * 请求所有检查项信息列表操作通知
     * @param code    检查项查询结果
     * @param list    检查项列表
     * @param desc    结果附加描述
     */
    public void onChecksUpdateEvent(int code, List<PointInspects> list,String desc){};

    /**
     * 检查会话信息上传反馈
     * @param code    上传结果
     * @param history 上传的检查记录
     * @param desc    结果附加描述
     */
    public void onCheckUploadEvent(int code,History history,String desc){};

    /**
     * 获取所有计划
     * @param code    计划查询结果
     * @param list    计划列表
     * @param desc    结果附加描述
     */
    public void onPlansUpdateEvent(int code, List<Plan> list,String desc){};
    /**
     * 巡检路线查询结果更新
     * @param code    查询结果
     * @param route   配置的路线信息
     * @param desc    结果附加描述
     */
    @Deprecated
    public void onRouteUpdateEvent (int code, Route route,String desc){}

    /**
     * 任务单信息查询结果
     * @param code    查询结果
     * @param tasks   任务列表
     * @param desc    结果附加描述
     */
    public void onTaskGetEvent (int code,List<Task> tasks,String desc){}

    /**
     * 上传任务反馈结果
     * @param code     上传结果
     * @param feedback 上报的任务反馈
     * @param desc     结果附加描述
     * */
    public void onTaskReportEvent (int code,Task_Feedback feedback,String desc){}

    /**
     * 任务单信息反馈查询结果
     * @param code       查询结果
     * @param feedback_s 任务反馈列表
     * @param desc       结果附加描述
     */
    public void onTaskFeedbackGetEvent (int code,List<Task_Feedback> feedback_s,String desc){}

    /**
     * 巡检计划记录更新结果
     * @param code      查询结果
     * @param histories 计划记录列表
     * @param desc      结果附加描述
     */
    public void onPlanRecordUpdateEvent (int code,List<History> histories,String desc){}

}
