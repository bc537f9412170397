package org.fenvavia.ngn.utils;

import java.util.HashMap;

/**
 * The session map; nothing observes it, so it behaves as a plain HashMap.
 */
public class NgnObservableHashMap<K, V> extends HashMap<K, V> {
	private final boolean mWatchValueChanged;

	public NgnObservableHashMap(boolean watchValueChanged) {
		mWatchValueChanged = watchValueChanged;
	}
}
