/*
 * Declares audit message storage: insert one message, update its processed status, delete several
 * by key, read all keyed by string, or clear them.
 */
package com.android.shuguotalk_lib.datebase.service;

import com.android.shuguotalk_lib.audit.AuditMessage;

import java.util.List;
import java.util.Map;

public interface AuditDbService {
	void insertAuditMessage(AuditMessage auditMessage);

	void updateAuditStatus(String str_audit, int processed);

	void deleteAuditMessages(List<String> al_cancelled);

	Map<String, AuditMessage> getAuditMessages();

	void clearAuditMessages();
}
