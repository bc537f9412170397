package org.fenvavia.ngn.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String GetMD5Code(String s) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			final StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
