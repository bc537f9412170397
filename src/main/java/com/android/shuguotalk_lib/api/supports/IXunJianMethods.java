package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Point;
import com.android.shuguotalk_lib.xunjian.PointInspects;
import com.android.shuguotalk_lib.xunjian.Route;
import com.android.shuguotalk_lib.xunjian.Task;
import com.android.shuguotalk_lib.xunjian.Task_Feedback;
import com.android.shuguotalk_lib.xunjian.XunJianObserver;

import java.util.List;

/**
 * 巡检功能接口
 * 
 */
public interface IXunJianMethods {
	
	/**
	 * 巡检相关的回调注册
	 * @param observer
	 */
	public void registerObserver(XunJianObserver observer);
	
	/**
	 * 巡检相关的回调解除注册
	 * @param observer
	 */
	public void unregisterObserver(XunJianObserver observer);
	
	/**
	 * 从服务器端获取巡检方案
	 */
	public void updatePlansFromServer();
	
	/**
	 * 获取所有巡检方案
	 * @return
	 */
	public List<Plan> getAllPlans();
	
	/**
	 * 获取巡检路径
	 * @param route_id
	 * @return
	 */
	public Route getRouteById(long route_id);
	
	/**
	 * 获取所有的巡检路径
	 * @return
	 */
	public List<Route> getAllRoutes();
	
	/**
	 * 根据巡检路径ID获取巡检方案列表
	 * @param route_id
	 * @return
	 */
	public List<Plan> getPlansByRouteId(long route_id);
	
	/**
	 * 根据点位ID获取巡检方案
	 * @param point_id
	 * @return
	 */
	public List<Plan> getPlansByPointId(long point_id);
	
	/**
	 * 根据巡检方案ID获取方案详情
	 * @param plan_id
	 * @return
	 */
	public Plan getPlanById(long plan_id);
	
	/**
	 * 保存巡检方案
	 * @param plan
	 */
	public void updatePlanToDB(Plan plan);
	
	/**
	 * 移除巡检方案
	 * @param plan
	 */
	public void removePlanFromDB(Plan plan);
	
	/**
	 * 保存巡检路径
	 * @param route
	 */
	public void updateRouteToDB(Route route);
	
	/**
	 * 根据巡检点ID获取检查项列表
	 * @param point_id
	 * @return
	 */
	public List<PointInspects> getChecksByPointId(long point_id);
	
	/**
	 * 从服务器端更新巡检点检查项
	 * @param point_id
	 */
	public void updateChecksByPointFromServer(long point_id);
	
	/**
	 * 从本成数据库获取巡检点信息
	 * @param point_id
	 * @return
	 */
	public Point getPointById(long point_id);
	
	/**
	 * 根据巡检点NFCID获取点位信息
	 * @param nfc_id
	 * @return
	 */
	public Point getPointByNFCId(String nfc_id);
	
	/**
	 * 通过NFCID从服务器端更新巡检点信息
	 * @param nfc_id
	 */
	public void updatePointByNFCId(String nfc_id);
	
	/**
	 * 保存巡检点
	 * @param point
	 */
	public void savePointToDB(Point point);
	
	/**
	 * 从本地数据库获取历史记录
	 * @param histroy_id
	 * @return
	 */
	public History getHistoryById(long histroy_id);
	
	/**
	 * 根据巡检点ID获取巡检点历史列表
	 * @param point_id
	 * @return
	 */
	public List<History> getHistoryByPointId(long point_id);
	
	/**
	 * 从本地数据库获取所有本次巡检中的巡检点历史记录
	 * @param plan_id
	 */
	public List<History> getHistoryByPlanId(long plan_id);
	
	/**
	 * 获取巡检历史总数
	 * @return
	 */
	public int getHistoryTotalCount();
	/**
	 * 获取本地巡检历史
	 * @param plan_id
	 * @param current_page
	 * @param desc
	 * @return
	 */
	public List<History> getLocalHistoriesByPage(long plan_id, int current_page,boolean desc);
	
	/**
	 * 获取本地历史巡检记录中指定巡检方案中指定巡检点id与指定巡检时间段间的巡检记录
	 * @param plan_id
	 * @param point_ids
	 * @param start_time
	 * @param end_time
	 * @return
	 */
	public List<History> getLocalHistoryForPlan(long plan_id,List<Long> point_ids,
			long start_time,long end_time);
	
	/**
	 * 根据NFCID获取巡检历史记录--考虑到NFC标签唯一，巡检历史中只会查询最前面那一个记录
	 * @param nfc_code
	 * @param plan_id
	 * @return
	 */
	public History getHistoryByNFCId(String nfc_code, long plan_id);
	
	/**
	 * 保存巡检历史记录
	 * @param history
	 */
	public void saveHistoriesToDB(List<History> history);
	
	/**
	 * 上传巡检结果---主要包括photo
	 * @param history
	 */
	public void uploadCheckResult(History history);
	
	/**
	 * 更新从服务器上返回的任务列表--巡检方案点位出现变动时候使用
	 */
	public void updateTaskListFromServer();
	
	/**
	 * 获取所有没有被删除的巡检任务
	 * @return
	 */
	public List<Task> getTaskList();
	
	/**
	 * 根据ID获取巡检任务
	 * @param task_id
	 * @return
	 */
	public Task getTaskById(long task_id);

	/**
	 * 根据taskid更新所有反馈信息--只提供将服务器端返回的反馈内容的详细信息更新到本地数据库
	 * @param task_id
	 */
	public void updateTaskFeedbackForTask(long task_id);
	
	/**
	 * 根据ID获取所有的反馈信息
	 * @param task_id
	 * @return
	 */
	public List<Task_Feedback> getTaskFeedbackForTask(long task_id);
	
	/**
	 * 保存巡检任务到本地数据库
	 * @param task
	 */
	public void saveTaskToDB(Task task);
	
	/**
	 * 移除指定任务
	 * @param task
	 */
	public void removeTaskFromDB(Task task);
	
	/**
	 * 从服务器端提交反馈信息--有变更则向服务器端提交，而不是修改过后就向服务器端提交，
	 * 这样能省去无数次访问
	 * @param feedback
	 */
	public void feedbackForTask(Task_Feedback feedback);
}
