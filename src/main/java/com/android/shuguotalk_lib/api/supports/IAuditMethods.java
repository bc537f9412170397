package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.audit.AuditMessage;
import com.android.shuguotalk_lib.audit.IAuditObserver;

import java.util.Collection;
import java.util.List;

/**
 * 申请模块操作接口
 * 在这里主要处理入组申请，对象为AuditGroupMessage
 * 
 */
public interface IAuditMethods {

	/**
	 * 保存不需要马上回复的审核信息
	 * @param audit_message
	 */
	public void saveAuditToDB(AuditMessage audit_message);
	
	/**
	 * 获取申请消息列表
	 * @return
	 */
	public Collection<AuditMessage> getAllAuditMessage();
	
	/**
	 * 获取未读的申请数量
	 * @return
	 */
	public int getUnreadMessageCount();
	
	/**
	 * 将所有申请变成已读的状态
	 */
	public void updateReadState();
	
	/**
	 * 删除申请消息记录
	 * @param business_id
	 */
	public void deleteAuditMessages(final List<String> business_id);
	
	/**
	 * 注册申请模块回调通知
	 * @param observer
	 */
	public void registerObserver(IAuditObserver observer);
	
	/**
	 * 注销申请模块回调通知
	 * @param observer
	 */
	public void unregisterObserver(IAuditObserver observer);
	
	/**
	 * 同意用户入组申请
	 * @param auditId 申请ID
	 */
	public void acceptApply(String auditId);
	
	/**
	 * 拒绝用户入组申请
	 * @param auditId 申请ID
	 */
	public void rejectApply(String auditId);
}
