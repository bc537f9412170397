/*
 * Plain data holder for one application awaiting approval, such as a friend or group request, with
 * who sent it, its text, its decision state and whether it has been read. New instances start
 * undecided and unread.
 */
package com.android.shuguotalk_lib.audit;

public class AuditMessage{
	
	/**
	 * Values for type; the audit service only sends accept or reject requests for
	 * TYPE_FRIEND_APPLY.
	 */
	public final static String TYPE_FRIEND_APPLY = "friend_apply";
	public final static String TYPE_GROUP_APPLY = "group_apply";
	
	/**
	 * Values for readState, kept separate from the accept or reject decision held in state.
	 */
	public final static int READ_STATE_UNREAD = 0;
	public final static int READ_STATE_READ = 1;
	
	/**
	 * Values for state: STATE_INIT until the server confirms an accept or reject, after which the
	 * service sets STATE_ACCEPT or STATE_REJECT.
	 */
	public final static int STATE_INIT = 0;
	public final static int STATE_ACCEPT = 1;
	public final static int STATE_REJECT = 2;
	
	/**
	 * Key under which the audit service caches and persists this message.
	 */
	private String auditMessageId;
	private String type;
	private String userId;
	private String userName;
	private String userIcon;
	private String userNickname;
	
	private String auditMessage;
	
	private String groupId;
	private long createTime;
	
	private int state = STATE_INIT;
	private int readState = READ_STATE_UNREAD;

	public String getAuditMessage() {
		return auditMessage;
	}

	public String getAuditMessageId() {
		return auditMessageId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getGroupId() {
		return groupId;
	}

	public int getReadState() {
		return readState;
	}

	public int getState() {
		return state;
	}

	public String getType() {
		return type;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserNickname() {
		return userNickname;
	}

	public void setAuditMessage(String auditMessage) {
		this.auditMessage = auditMessage;
	}

	public void setAuditMessageId(String auditMessageId) {
		this.auditMessageId = auditMessageId;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setReadState(int readState) {
		this.readState = readState;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserNickname(String userNickname) {
		this.userNickname = userNickname;
	}

}
