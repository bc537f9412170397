/*
 * Holds MQTT connection settings and topic-name pieces, builds topic strings with String.format,
 * reads the device id, and wraps payload JSON in a message envelope. The two-argument formatTopic
 * fills the emitter pattern under the fixed "quanonor" service. getJsonString stamps each envelope
 * with the current time in milliseconds from TimeUtils.
 */
package com.android.shuguotalk_lib.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.logger.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MQTTUtil {
	public static final String TAG = "MQTTUtil";
	public static final short MQTT_KEEP_ALIVE = 30;
	public static final boolean MQTT_CLEAN_START = true;

	/**
	 * Three %s slots joined by slashes: formatTopic(TOPIC_FORMAT, "a", "b", "c") gives "a/b/c".
	 */
	public static final String TOPIC_FORMAT = "%s/%s/%s";
	/**
	 * Same as TOPIC_FORMAT with a trailing slash; the two-argument formatTopic spells out this
	 * pattern as a literal instead of using the constant.
	 */
	public static final String TOPIC_EMITTER_FORMAT = "%s/%s/%s/";// service,
																	// type,
																	// emitter,

	public static final String TOPIC_USER = "user@";
	public static final String TOPIC_GROUP = "group@";
	public static final String TOPIC_QUANONOR = "quanonor";
	public static final String TOPIC_BROADCAST = "broadcast";
	public static final String TOPIC_PLAN = "plan@";
	public static final String TOPIC_ROUTE = "route@";
	public static final String TOPIC_COMPANY = "company@";
	public static final String TOPIC_POINT = "point@";
	public static final String TOPIC_FENCE = "fence@";
	public static final String TOPIC_MULTICAST = "multicast";
	public static final String TOPIC_UNICAST = "unicast";

	public static String formatTopic(String strFormat, String arg1,
			String arg2, String arg3) {
		// A null argument prints as "null", following String.format.
		String strOut = String.format(strFormat, arg1, arg2, arg3);
		MLog.i(TAG, "formatTopic :" + strOut);
		return strOut;
	}

	public static String formatTopic(String topic, String emitter) {

		// Example: topic "group@12", emitter "abc" gives "quanonor/group@12/abc/".
		return formatTopic("%s/%s/%s/", TOPIC_QUANONOR, topic, emitter);
	}

	/**
	 * 
	 * @param context
	 * @return 手机的IMEI
	 */
	public static String getIMEI(Context context) {
		// Returns TelephonyManager's device id; Android requires the phone-state permission for
		// this call.
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	public static String getJsonString(JSONObject data, String type,
			String subType) throws JSONException {
		// The envelope keys are data, time, type and subtype; JSONObject.put removes a key when
		// its value is null, so a null type or subType leaves that key out.
		JSONObject object = new JSONObject();
		object.put("data", data);
		object.put("time", TimeUtils.getCurrentTime());
		object.put("type", type);
		object.put("subtype", subType);
		String strOut = object.toString();

		MLog.i(TAG, "getJsonString :" + object);
		return strOut;
	}

}
