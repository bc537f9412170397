package org.fenvavia.ngn.utils;

/**
 * Defaults of the configuration entries that the callers name through this class.
 */
public class NgnConfigurationEntry {
	/** The key of the audio visualizer switch, and its default. */
	public static final String DEFAULT_AUDIO_VISUALIZER = "AUDIO_VISUALIZER.NgnConfigurationEntry";
	public static final boolean DEFAULT_DEFAULT_AUDIO_VISUALIZER = false;

	public static final String DEFAULT_QOS_PRECOND_TYPE = "tmedia_qos_stype_none";
	public static final String DEFAULT_QOS_PRECOND_STRENGTH = "tmedia_qos_strength_none";
	public static final int DEFAULT_QOS_PRECOND_BANDWIDTH_LEVEL = 3; // unrestricted

	public static final String DEFAULT_SECURITY_TLS_PRIVKEY_FILE_PATH = null;
	public static final String DEFAULT_SECURITY_TLS_PUBKEY_FILE_PATH = null;
	public static final String DEFAULT_SECURITY_TLS_CA_FILE_PATH = null;
}
