package com.android.logger;

import android.util.Log;

/**
 * The program's logger: writes to android.util.Log. The log type is the lowest
 * level that is written (0 verbose, 1 debug, 2 info, 3 warn, 4 error).
 */
public class MLog {

	/**
	 * The lowest level that is written: 0 writes everything, 5 or more writes nothing. Each call
	 * reads it, so a change applies at once.
	 */
	private static int logType = 0;

	public static void setLogType(int type) {
		logType = type;
	}

	public static void v(String tag, String msg) {
		// String.valueOf writes a null message as "null".
		if (logType <= 0) Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (logType <= 1) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (logType <= 2) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (logType <= 3) Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (logType <= 4) Log.e(tag, String.valueOf(msg));
	}
}
