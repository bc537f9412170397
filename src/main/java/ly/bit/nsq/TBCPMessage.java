/*
 * Holds the state of one talk-control message: a type, a reason and a speaking id, each read and
 * set through plain accessors. The class also defines integer codes, grouped by prefix, for packet
 * kinds, command kinds, message types, deny reasons and revoke reasons. It does no parsing or
 * checking, so any short can be stored, including values that match none of the codes.
 */
package ly.bit.nsq;

public class TBCPMessage {
	/**
	 * Each hex value here is below 0x80, so the byte cast keeps it positive, and widening back to
	 * int gives the decimal shown.
	 */
	public static final int TBCP_HEART_PACKAGE = (byte)0x1f; // 31
	public static final int TBCP_STILL_ALIVE = (byte)0x10; // 16
	public static final int TBCP_STILL_ALIVE_ACK = (byte)0x11; // 17
	public static final int TBCP_TAKEN_NEED_ACK = (byte)0x12; // 18
	public static final int TBCP_QUERY = (byte)0x13; // 19
	
	public static final int TBCP_COMMAND = (byte)0x15;//21
	public static final int TBCP_COMMAND_ACK = (byte)0x16;//22
    
    public static final int TBCP_COMMAND_INVITE 	= 101; 
    public static final int TBCP_COMMAND_KICK  		= 102;
    public static final int TBCP_COMMAND_INVITE_STATUS  	= 103;
    
	public static final int TBCP_COMMAND_SUBSCRIBE 			= 201; // 订阅消息 subscribe
	public static final int TBCP_COMMAND_SUBSCRIBE_NOTIFY 	= 202; // 消息通知 subscribe notify
	
	public static final int TBCP_COMMAND_COMMON_INFO 	= 301; // 公共消息、通知、信息

	public static final int TBCP_GRANTED = 1;
	public static final int TBCP_TAKEN = 2;
	public static final int TBCP_DENY = 3;
	public static final int TBCP_RELEASE = 4;
	public static final int TBCP_IDLE = 5;
	public static final int TBCP_REVOKE = 6;
	
	public static final int DENY_OTHER_USER_HAVA_PERMISSION = 1;
	public static final int DENY_INTERNAL_SERVER_ERROR = 2;
	public static final int DENY_ONLY_ONE_POC_USER = 3;
	public static final int DENY_RETRY_AFTER_TIMER = 4; //下麦不一致不能发言
	public static final int DENY_LISTEN_ONLY = 5; // 只听不能发言
	
	public static final int REVOKE_ONLY_ONE_POC_USER = 1;
	public static final int REVOKE_TALK_BURST_TOO_LONG = 2;
	public static final int REVOKE_NO_PERMISSION_TO_TALK = 3;
	public static final int REVOKE_PREEMPTED = 4;

	public static final int TBCP_UNKNOWN = -1;

	/**
	 * Starts at 0, which none of the DENY_ or REVOKE_ codes use, since those begin at 1.
	 */
	short mReason = 0;
	String mSpeakingId;
	/**
	 * Starts at -1, the same value as TBCP_UNKNOWN, until setTbcpType is called.
	 */
	short mTbcpType = -1;

	public TBCPMessage() {
	}

	public short getReason() {
		return mReason;
	}

	public String getSpeakingId() {
		return this.mSpeakingId;
	}

	public short getTbcpType() {
		return this.mTbcpType;
	}

	public void setReason(short reason) {
		this.mReason = (short) reason;
	}

	public void setSpeakingId(String speakingId) {
		this.mSpeakingId = speakingId;
	}

	public void setTbcpType(short tbcpType) {
		this.mTbcpType = (short) tbcpType;
	}

}
