package org.fenvavia.ngn.utils;

import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.tinyWRAP.SipUri;

/**
 * SIP URI helpers. Plain ids (user or group ids) pass through getUserName unchanged, since the
 * session maps are keyed by both forms.
 */
public class NgnUriUtils {
	public static String getUserName(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			return uri;
		}
		final SipUri sipUri = new SipUri(uri);
		final String userName = sipUri.isValid() ? sipUri.getUserName() : uri;
		sipUri.delete();
		return userName;
	}

	public static boolean isValidSipUri(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			return false;
		}
		final SipUri sipUri = new SipUri(uri);
		final boolean valid = sipUri.isValid();
		sipUri.delete();
		return valid;
	}

	/**
	 * A user name becomes "sip:name@realm"; a value that already is a SIP or tel URI is kept.
	 */
	public static String makeValidSipUri(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri) || isValidSipUri(uri)) {
			return uri;
		}
		if (uri.contains("@")) {
			return "sip:" + uri;
		}
		return "sip:" + uri + "@" + Configuration.getInstance().getRealm();
	}
}
