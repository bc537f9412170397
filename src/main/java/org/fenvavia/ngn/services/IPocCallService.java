/*
 * Declares the call service. It starts point-to-point, ad hoc, chat and transfer calls, and
 * accepts or hangs up sessions by long id. It lists sessions by state and lets PocCallObserver
 * instances follow calls, keyed by URI or by id. It also keeps a named list of default groups and
 * holds session media settings through setSessionMediaAgc and setSessionMediaNoiseLevel.
 */
package org.fenvavia.ngn.services;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallObserver;
import org.fenvavia.poc.call.PocCallState;

/**
 * Call service.
 */
public interface IPocCallService extends INgnBaseService{

	//用于标识当前用户已经连接成功了，所有尝试切换操作都没有
	public final static int SWITCH_CALL_STATUS_NONE = 0;
	//当前用户切换成功
	public final static int SWITCH_CALL_STATUS_SUCCESS = 1;
	//当前用户切换过程中出现超时
	public final static int SWITCH_CALL_STATUS_TIMEOUT = 7;

	int getSessionSize();
	List<IPocSession> getInCallSessions();
	List<IPocSession> getInCommingSessions();
	List<IPocSession> getAllSessions();
	
	public void setSessionMediaAgc(boolean enable);
    public void setSessionMediaNoiseLevel(int level);

	/**
	 * The start methods return a long, the same type this interface uses for session ids, while
	 * makeTransfer returns a boolean and takes a parent id.
	 */
	long makeCall(String toUri, PocSessionType sessionType);
	long makeCall(final String toUri, List<String> uris, PocSessionType pocSessionType);
	long makeAdHoc(List<String> uris);

	long makeChat(final String toUri);
	long makeChatByRoomId(final String toUri);
	long makeChatByRoomId(final int groupId);
	long makeChatByRoomId(final String toUri, long groupId);

	boolean makeTransfer(final String roomName, List<String> uris, long parentId);

	void notifyConferenceInfo(long sessionId, List<ConferenceInfoItem> conferenceItems);

	boolean hangUpAdHocCall(long sessionId, Short causeVal);

	/**
	 * Observers are keyed either by URI or by long id, and the keyless unRegisterObserver overload
	 * takes only the observer.
	 */
	void registerObserver(final String uri, final PocCallObserver observer);
	void unRegisterObserver(final String uri, final PocCallObserver observer);
	void registerObserver(long id, final PocCallObserver observer);
	void unRegisterObserver(long id, final PocCallObserver observer);
	void unRegisterObserver(final PocCallObserver observer);

	/**
	 * Unlike the other lookups in this interface, the id here is a boxed Long.
	 */
	PocCallState getCallState(Long id);
	//接听通话
	boolean acceptCall(long sessionId);
	//关闭通话
	boolean hangUpCall(long sessionId);

	List<IPocSession> getRunningSessions();

	IPocSession getSession(final String participants, PocSessionType pocSessionType);
	IPocSession getSession(final long sessionId);
	void hangUpAllSessions();

	//---------------------------------------------------------
	// 记录哪些群被默认导入
	//---------------------------------------------------------
	boolean attachDefaultGroups();
	ArrayList<String> getDefaultGroups();
	void addDefaultGroup(String name);
	void removeDefaultGroup(String name);

	boolean updateSession(long sessionId);

}
