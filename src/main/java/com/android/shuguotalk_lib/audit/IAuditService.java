/*
 * Contract for an audit message store: observer registration, local additions, deletions and read
 * marking, queries over the stored messages, and accept or reject of an application by its message
 * id.
 */
package com.android.shuguotalk_lib.audit;

import com.android.shuguotalk_lib.Startable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IAuditService extends Startable{
	
	void registerObserver(IAuditObserver observer);
	void unregisterObserver(IAuditObserver observer);
	
	void newAuditMessage(AuditMessage message);
	void deleteAuditMessages(List<String> auditMessageIds);
	void updateReadState();
	Collection<AuditMessage> getAllAuditMessage();
	int getUnreadMessageCount();
	
	void acceptApply(String userId ,String auditMessageId , Map<String, String> extra);
	void rejectApply(String userId ,String auditMessageId , Map<String, String> extra);

}
