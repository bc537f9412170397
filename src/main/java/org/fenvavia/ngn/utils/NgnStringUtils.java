package org.fenvavia.ngn.utils;

public class NgnStringUtils {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean equals(String s1, String s2, boolean ignoreCase) {
		if (s1 == null || s2 == null) {
			return s1 == s2;
		}
		return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}
}
