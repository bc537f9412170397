/*
 * Maps the integer message codes read from the connection to named constants, including the
 * request codes ConnectionUtils sends and reply, event, error and kick codes. fromInt switches on
 * the raw value and returns NONE for any code it does not list. Every constant's code has its own
 * case, so fromInt returns each constant from its own code, with NONE coming from -1 via default.
 */
package ly.bit.nsq.util;

public enum FrameType {
	FRAME_GROUP(0),
	FRAME_TYPE_ADHOC(1),
	FRAME_KICK(2),
	FRAME_ERROR(2001),
	FRAME_REQ_SUBSTATUS(1300),
	FRAME_REQ_UNSUBSTATUS(1301),
	FRAME_REQ_GROUP_PUB(1412),
	FRAME_REQ_HOT_PUB(1402),
	// 用户状态
	FRAME_REQ_USER_STATE(1500),
	FRAME_EVENT(4000),
	FRAME_TYPE_TBCP(3000),

	FRAME_REQ_REGISTER(1000),//注册
	FRAME_REQ_HB(1600),
	FRAME_REQ_GROUP_ENTRY(1100),//进入组
	FRAME_REQ_ATTACH(1002),
	FRAME_REQ_RESPONSE(2000),
	FRAME_REQ_ADHOC(1200),
	FRAME_REQ_ADHOC_JOIN(1201),
	FRAME_REQ_ADHOC_GROUP_EXIT(1202),
	FRAME_REQ_UNREGISTER(1001),
	NONE(-1);

	/**
	 * Holds the wire code given in each constant's declaration; the default 0 is always
	 * overwritten by the constructor.
	 */
	private int type = 0;

	private FrameType(int type) {
		this.type = type;
	}

	/**
	 * The switch must list the same codes as the constant declarations. A new constant without a
	 * case is decoded as NONE.
	 */
	public static FrameType fromInt(int value) {

		switch (value) {
		case 0:
			return FRAME_GROUP;
		case 1:
			return FRAME_TYPE_ADHOC;
		case 2:
			return FRAME_KICK;
		case 2001:
			return FRAME_ERROR;
		case 1300:
			return FRAME_REQ_SUBSTATUS;
		case 1301:
			return FRAME_REQ_UNSUBSTATUS;
		case 1402:
			return FRAME_REQ_HOT_PUB;
		case 1412:
			return FRAME_REQ_GROUP_PUB;
		case 2000:
			return FRAME_REQ_RESPONSE;
		case 1500:
			return FRAME_REQ_USER_STATE;
		case 4000:
			return FRAME_EVENT;
		case 3000:
			return FRAME_TYPE_TBCP;
		case 1600:
			return FRAME_REQ_HB;
		case 1000:
			return FRAME_REQ_REGISTER;
		case 1002:
			return FRAME_REQ_ATTACH;
		case 1100:
			return FRAME_REQ_GROUP_ENTRY;
		case 1200:
			return FRAME_REQ_ADHOC;
		case 1201:
			return FRAME_REQ_ADHOC_JOIN;
		case 1202:
			return FRAME_REQ_ADHOC_GROUP_EXIT;
		case 1001:
			return FRAME_REQ_UNREGISTER;
		default:
			return NONE;
		}
	}
}
