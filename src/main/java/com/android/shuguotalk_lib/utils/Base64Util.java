package com.android.shuguotalk_lib.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.android.logger.MLog;

import java.io.UnsupportedEncodingException;

public class Base64Util {

	private static final String TAG = "Base64Util";

	/**
	 * Returns the decoded text only if re-encoding it gives back the trimmed input, line breaks aside; anything else,
	 * including non-Base64 text, comes back trimmed but unchanged.
	 */
	public static String decode(String data) {
		if (!TextUtils.isEmpty(data)) {
			data = data.trim();
			String decodeData = decodeInternal(data);
			String encodeData = encode(decodeData);
			// Line breaks are dropped because encode uses default flags, which wrap the output and end it with a newline.
			if (encodeData.replace("\n", "").equals(data.replace("\n", ""))) {
				return decodeData;

			} else {
				return data;
			}
		}
		return data;
	}

	/**
	 * Empty input gives "", and a decode failure returns the input unchanged.
	 */
	private static String decodeInternal(String data) {
		if (!TextUtils.isEmpty(data)) {
			try {
				byte[] encodedata = data.getBytes("utf-8");
				byte[] decode = Base64.decode(encodedata, 0);
				// The bytes are turned back into text with the platform default charset, not the
				// UTF-8 used to encode.
				String result = new String(decode);
				MLog.i(TAG, "decode " + data + "return " + result);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			MLog.i(TAG, "decode " + data + "return " + data);
			return data;
		}
		MLog.i(TAG, "decode return null");
		return "";
	}

	public static String encode(String str) {
		MLog.i(TAG, "encode " + str);
		if (!TextUtils.isEmpty(str)) {
			try {
				byte[] data = str.getBytes("utf-8");
				byte[] encode = Base64.encode(data, 0);
				return new String(encode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str;
		}
		return "";
	}

	/**
	 * Unlike encode, this uses NO_WRAP, so there are no line breaks and no trailing newline; null
	 * gives "".
	 */
	public static String getBase64(String str) {
		if (str != null) {
			try {
				byte[] bytes = str.getBytes("utf-8");
				byte[] encode = Base64.encode(bytes, Base64.NO_WRAP);
				String enstr = new String(encode, "utf-8");
				return enstr;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public static String getUidFromBase64(String enUID) {
		String uid = "";
		if (!TextUtils.isEmpty(enUID)) {
			MLog.d(TAG, "getUidFromBase64 enUID = " + enUID);
			if (!TextUtils.isEmpty(enUID)) {
				// Has no catch, so invalid Base64 throws out of this method.
				byte[] mbyte = Base64.decode(enUID.getBytes(), 0);
				uid = new String(mbyte);
			}
		}

		return uid;
	}

}
