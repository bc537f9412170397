package org.fenvavia.ngn.media;

import org.fenvavia.tinyWRAP.twrap_media_type_t;

/**
 * Media of a session: plain audio or PoC (audio plus TBCP floor control).
 */
public enum NgnMediaType {
	None, Audio, PoC;

	public static boolean isAudioType(NgnMediaType type) {
		return type == Audio || type == PoC;
	}

	/** No session type here carries T.140 text. */
	public static boolean isT140Type(NgnMediaType type) {
		return false;
	}

	public static NgnMediaType ConvertFromNative(twrap_media_type_t type) {
		if (type == null) {
			return None;
		}
		switch (type) {
			case twrap_media_audio:
				return Audio;
			case twrap_media_tbcp:
				return PoC;
			default:
				return None;
		}
	}

	public static twrap_media_type_t ConvertToNative(NgnMediaType type) {
		switch (type) {
			case Audio:
				return twrap_media_type_t.twrap_media_audio;
			case PoC:
				return twrap_media_type_t.twrap_media_tbcp;
			default:
				return twrap_media_type_t.twrap_media_none;
		}
	}
}
