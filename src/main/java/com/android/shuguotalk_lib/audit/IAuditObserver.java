/*
 * Callbacks from the audit service for cache changes and server outcomes of accept or reject.
 */
package com.android.shuguotalk_lib.audit;

public interface IAuditObserver {

	void onAuditMesaageDataChange();
	void onAuditMesaageStateChange(int eventType , AuditMessage message , String tip);
	void onAuditMesaageReadStateChange(AuditMessage message);

}
