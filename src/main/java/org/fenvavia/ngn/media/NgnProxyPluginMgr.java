package org.fenvavia.ngn.media;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the Java plugins created for the native media plugins, looked up by id. Only the
 * native media stack creates plugins; its stand-in creates none, so lookups find nothing.
 */
public class NgnProxyPluginMgr {
	private static final Map<Long, NgnProxyPlugin> sPlugins = new HashMap<Long, NgnProxyPlugin>();

	public static void Initialize() {
		synchronized (sPlugins) {
			sPlugins.clear();
		}
	}

	public static NgnProxyPlugin findPlugin(long id) {
		synchronized (sPlugins) {
			return sPlugins.get(id);
		}
	}
}
