/*
 * Builds the request frames and newline-terminated text commands that a client writes to its
 * server connection. Each binary builder sizes a big-endian ByteBuffer exactly to fit a 4-byte
 * length, a 4-byte message type and an optional body, fills it in that order, and returns the
 * backing array. The body is a 2-byte short, a JSON object's bytes, or both. The length field
 * counts every byte after itself. The text commands go through command, which joins the arguments
 * with spaces. The class holds only constants, so the builders share no mutable state and need no
 * call order.
 */
package ly.bit.nsq.util;

import com.android.logger.MLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接辅助类
 */
public final class ConnectionUtils {
	/**
	 * Log tag passed to MLog by the builders that log the size of the frame they produced.
	 */
	private static final String TAG = "ConnectionUtils";

	public static final String MAGIC_V2 = "  V2";

	/**
	 * Terminator appended by command, so each text command ends as exactly one line.
	 */
	private static final char NL = '\n';
	// 注册
	public final static int REQ_REGISTER = 1000;
	// 注销
	public final static int REQ_UNREGISTER = 1001;
	// 建立连接
	public final static int REQ_ATTACH = 1002;

	// 进入组请求
	public static final int REQ_GROUP_ENTRY = 1100;
	// 退出组请求
	public static final int REQ_GROUP_EXIT = 1101;

	// 发起AdHoc
	public static final int REQ_LAUNCH_ADHOC = 1200;
	// 响应AdHoc
	public static final int REQ_ADHOC_JOIN = 1201;
	// 退出AdHoc
	public static final int REQ_ADHOC_EXIT = 1202;

	// 订阅组的状态
	public static final int REQ_SUBSTATUS = 1300;
	// 退订
	public static final int REQ_UNSUBSTATUS = 1301;

	// 发起一对一通话请求
	public static final int REQ_HOT_SPEAK = 1400;
	// 释放一对一通话
	public static final int REQ_HOT_RELEASE = 1401;
	/**
	 * Message code with no builder in this class; FrameType.FRAME_REQ_HOT_PUB carries the same
	 * value.
	 */
	public static final int REQ_HOT_PUB = 1402;

	/**
	 * Also has no builder here; it matches FrameType.FRAME_REQ_GROUP_PUB.
	 */
	public static final int REQ_GROUP_PUB = 1412;
	// 释放发言权
	public static final int REQ_GROUP_RELEASE = 1411;
	// 请求发言权
	public static final int POC_REQ_SPEAK = 1410;

	// 心跳值
	public static final int REQ_HB = 1600;

	// 用户状态请求
	public static final int REQ_USER_STATE = 1500;

	/**
	 * The 2-byte body values of REQ_USER_STATE frames: unIbs sends 0 and ibs sends 1.
	 */
	public static final short REQ_IBSSTATE = 0;
	public static final short REQ_IS_IBSSTATE = 1;
	/**
	 * Fixed 2-byte body of every heartbeat frame.
	 */
	public static final short HB_ACK = 1;

	// 帧格式： ulen(4) type(4) json，ulen 不含自身的4个字节
	public static byte[] attach(String uid, String deviceType, String pwd) {
		// Although the method is named attach, its frame carries REQ_ATTACH (1002) and puts the
		// deviceType argument under "Token" and pwd under "DevID", exactly as written.
		int messageType = REQ_ATTACH;
		JSONObject obj = new JSONObject();
		// If put throws JSONException, the trace is printed and the frame is still built from
		// whichever fields were already added.
		try {
			obj.put("UserID", uid);
			obj.put("Token", deviceType);
			obj.put("DevID", pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The length is taken from the same getBytes() call form that is written later, so the
		// buffer is filled exactly and array() has no slack bytes.
		int length = obj.toString().getBytes().length;
		int size = 4 + 4 + length;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		// The length excludes its own 4 bytes. For example, a 30-byte JSON gives size 38 and
		// writes 34.
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.put(obj.toString().getBytes());
		return buffer.array();
	}

	/**
	 * This overload sends a REQ_REGISTER (1000) frame rather than REQ_ATTACH. It adds Group and a
	 * SessionType that is 1 when autoJoinGroupOnReadyFlag is true and 2 otherwise.
	 */
	public static byte[] attach(String uid, String pwd, String devid, String group, boolean autoJoinGroupOnReadyFlag) {
		int messageType = REQ_REGISTER;
		JSONObject obj = new JSONObject();
		try {
			obj.put("UserID", uid);
			obj.put("Pwd", pwd);
			obj.put("DevID", devid);
			obj.put("Group", group);
			obj.put("SessionType", autoJoinGroupOnReadyFlag ? 1 : 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int length = obj.toString().getBytes().length;
		int size = 4 + 4 + length;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.put(obj.toString().getBytes());
		return buffer.array();
	}

	/**
	 * Joins cmd and each param with single spaces and ends with NL. With no params only cmd and
	 * the newline remain, e.g. "NOP\n".
	 */
	protected static String command(String cmd, String... params) {
		StringBuilder sb = new StringBuilder(cmd);
		for (String p : params) {
			sb.append(" ");
			sb.append(p);
		}
		sb.append(NL);
		return sb.toString();
	}

	/*
	 * 用户注册请求 请求： ulen(4) type(4) json{ UserID, Pwd, DevID }
	 */
	public static byte[] register(String uid, String deviceType, String pwd) {
		int messageType = REQ_REGISTER;
		JSONObject obj = new JSONObject();
		try {
			obj.put("UserID", uid);
			obj.put("Pwd", deviceType);
			obj.put("DevID", pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int length = obj.toString().getBytes().length;
		int size = 4 + 4 + length;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		// Same layout as attach; the two frames differ only in the type value and the "Pwd" key.
		buffer.putInt(size - 4);// 去掉本身这个字段的长度
		buffer.putInt(messageType);
		buffer.put(obj.toString().getBytes());
		MLog.i(TAG, "register string = " + buffer.array().length);
		return buffer.array();
	}

	public static byte[] unRegister() {
		int messageType = ConnectionUtils.REQ_UNREGISTER;
		// A header-only frame: 8 bytes 00 00 00 04 00 00 03 E9, i.e. length 4 then type 1001.
		int size = 4 + 4;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		return buffer.array();
	}

	/*
	 * 进入组请求 请求： ulen(4) type(4) json{ UserId, GroupID }
	 */
	public static byte[] groupEntry(String uid, String intercomGroupUID) {
		int messageType = ConnectionUtils.REQ_GROUP_ENTRY;
		JSONObject obj = new JSONObject();
		try {
			// The key is spelled "UserId" here, unlike "UserID" in the other frames; the server
			// sees it exactly as spelled.
			obj.put("UserId", uid);
			obj.put("GroupID", intercomGroupUID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int length = obj.toString().getBytes().length;
		int size = 4 + 4 + length;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.put(obj.toString().getBytes());
		MLog.i(TAG, "groupEntry: " + buffer.array().length);
		return buffer.array();
	}

	/*
	 * 退出组请求 请求： ulen(4) type(4) 无数据
	 */
	public static byte[] groupExit() {
		int messageType = ConnectionUtils.REQ_GROUP_EXIT;
		int size = 4 + 4;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		return buffer.array();
	}

	/*
	 * 发起Adhoc会话 请求： ulen(4) type(4) json{ CallerUserID, CalleeUserID(逗号分隔), AdhocGroupID }
	 */
	public static byte[] launchAdhoc(String uid, List<String> calleesUid, String groupUID) {
		// List.toString gives "[a, b]". Stripping the first and last character and then removing
		// all whitespace yields "a,b". Whitespace inside an id is removed too, and an empty list
		// yields "". A null list throws NullPointerException.
		String calleesString = calleesUid.toString();
		calleesString = calleesString.substring(1, calleesString.length() - 1);
		calleesString = calleesString.replaceAll("\\s*", "");
		MLog.i(TAG, "launchAdHoc: calleeUserId =======" + calleesString);
		int messageType = ConnectionUtils.REQ_LAUNCH_ADHOC;
		JSONObject obj = new JSONObject();
		try {
			obj.put("CallerUserID", uid);
			obj.put("CalleeUserID", calleesString);
			obj.put("AdhocGroupID", groupUID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int length = obj.toString().getBytes().length;
		int size = 4 + 4 + length;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.put(obj.toString().getBytes());
		MLog.i(TAG, "launchAdHoc String = " + buffer.array().length);
		return buffer.array();
	}

	/*
	 * Adhoc会话应答 请求： ulen(4) type(4) response(2) json{ CallerUserID, CalleeUserID, AdhocGroupID }
	 */
	public static byte[] respondToAdhoc(String callerUid, String calleeUid, String groupUID, Short response) {
		int messageType = ConnectionUtils.REQ_ADHOC_JOIN;
		JSONObject obj = new JSONObject();
		try {
			obj.put("CallerUserID", callerUid);
			obj.put("CalleeUserID", calleeUid);
			obj.put("AdhocGroupID", groupUID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int length = obj.toString().getBytes().length;
		// The extra 2 bytes hold response, which sits between the type and the JSON.
		int size = 4 + 4 + 2 + length;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		// response is a boxed Short, so a null argument throws NullPointerException on unboxing
		// before the frame is returned.
		buffer.putShort(response);
		buffer.put(obj.toString().getBytes());
		MLog.i(TAG, "respondToAdHoc: byte[] String = " + buffer.array().length);
		return buffer.array();
	}

	/*
	 * Adhoc会话退出 请求： ulen(4) type(4) json{ CallerUserID, CalleeUserID, AdhocGroupID }
	 */
	public static byte[] exitAdhoc(String callerUid, String calleeUid, String groupUID) {
		int messageType = ConnectionUtils.REQ_ADHOC_EXIT;
		JSONObject obj = new JSONObject();
		try {
			obj.put("CallerUserID", callerUid);
			obj.put("CalleeUserID", calleeUid);
			obj.put("AdhocGroupID", groupUID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int length = obj.toString().getBytes().length;
		// The layout matches launchAdhoc, but calleeUid is sent as given with no list-to-string
		// conversion.
		int size = 4 + 4 + length;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.put(obj.toString().getBytes());
		MLog.i(TAG, "exitAdHoc: string = " + buffer.array().length);
		return buffer.array();
	}

	/*
	 * 订阅组状态 请求： ulen(4) type(4) 无数据
	 */
	public static byte[] subStatus() {
		// Header-only frame of 8 bytes, like groupExit; only the type differs.
		int messageType = ConnectionUtils.REQ_SUBSTATUS;
		int size = 4 + 4;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		return buffer.array();
	}

	/**
	 * 退订状态
	 */
	public static byte[] unSubStatus() {
		int messageType = ConnectionUtils.REQ_UNSUBSTATUS;
		int size = 4 + 4;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		return buffer.array();
	}

	/*
	 * 发起一对一通话 请求： ulen(4) type(4) json{ Callee }
	 */
	public static byte[] requestOne2One(String calleesUid) {
		int messageType = ConnectionUtils.REQ_HOT_SPEAK;
		JSONObject obj = new JSONObject();
		try {
			obj.put("Callee", calleesUid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int length = obj.toString().getBytes().length;
		int size = 4 + 4 + length;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.put(obj.toString().getBytes());
		MLog.i(TAG, "one2one: " + buffer.array().length);
		return buffer.array();
	}

	/*
	 * 请求发言权 请求： ulen(4) type(4) json{ Grade }
	 */
	public static byte[] requestTalk(int grade) {
		int messageType = ConnectionUtils.POC_REQ_SPEAK;
		JSONObject obj = new JSONObject();
		try {
			obj.put("Grade", grade);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This length is a character count, not a byte count. It equals the byte count here
		// because the key and the integer value are ASCII.
		int length = obj.toString().length();
		int size = 4 + 4 + length;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.put(obj.toString().getBytes());
		MLog.i(TAG, "group: " + buffer.array().length);
		return buffer.array();
	}

	/*
	 * 释放一对一通话 请求： ulen(4) type(4) 无数据
	 */
	public static byte[] releaseOne2OneTalk() {
		int messageType = ConnectionUtils.REQ_HOT_RELEASE;
		int size = 4 + 4;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		return buffer.array();
	}

	/*
	 * 释放发言权 请求： ulen(4) type(4) 无数据
	 */
	public static byte[] releaseTalk() {
		int messageType = ConnectionUtils.REQ_GROUP_RELEASE;
		int size = 4 + 4;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		return buffer.array();
	}

	public static byte[] heartBeat() {
		int messageType = ConnectionUtils.REQ_HB;
		// 10 bytes in all: the length 6, type 1600, then the short HB_ACK (1).
		int size = 4 + 4 + 2;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.putShort(HB_ACK);
		return buffer.array();
	}

	/*
	 * 获取忙状态 请求： ulen(4) type(4) 0x0001(2)
	 */
	public static byte[] ibs() {
		// ibs and unIbs share type 1500. Only the trailing short tells the server to turn the
		// state query on (1) or off (0).
		int messageType = ConnectionUtils.REQ_USER_STATE;
		int size = 4 + 4 + 2;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.putShort(REQ_IS_IBSSTATE);
		return buffer.array();
	}

	/*
	 * 关闭获取忙状态 请求： ulen(4) type(4) 0x0000(2)
	 */
	public static byte[] unIbs() {
		int messageType = ConnectionUtils.REQ_USER_STATE;
		int size = 4 + 4 + 2;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.putShort(REQ_IBSSTATE);
		return buffer.array();
	}

	/**
	 * offset is the number of leading bytes of body to copy, not a start index. A body shorter
	 * than offset makes put throw IndexOutOfBoundsException.
	 */
	public static byte[] payLoad(int messageType, byte[] body, int offset) {

		int size = 4 + 4 + offset;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(size - 4);
		buffer.putInt(messageType);
		buffer.put(body, 0, offset);
		return buffer.array();
	}

	public static String requeue(byte[] id, int timeoutInMiliseconds) {
		// Produces "REQ <id> <timeout>\n". The id bytes are decoded with the platform default
		// charset.
		return command("REQ", new String(id), Integer.toString(timeoutInMiliseconds));
	}

	public static String finish(byte[] id) {
		// Produces "FIN <id>\n" using the same id decoding as requeue.
		return command("FIN", new String(id));
	}

	public static String ready(int count) {
		// For example, ready(5) gives "RDY 5\n".
		return command("RDY", Integer.toString(count));
	}

	public static String nop() {
		return command("NOP");
	}

}
