// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

/**
 * Stand-in for the native tinyWRAP SipStack: keeps its settings, and start() fails because there
 * is no SIP transport here.
 */
public class SipStack {
    private final SipCallback mCallback;
    private final String mRealm;
    private final String mImpi;
    private final String mImpu;
    private String mProxyHost;

    public SipStack(SipCallback callback, String realm, String impi, String impu) {
        mCallback = callback;
        mRealm = realm;
        mImpi = impi;
        mImpu = impu;
    }

    public static boolean initialize() {
        return true;
    }

    public boolean isValid() {
        return mImpi != null && mImpu != null && mRealm != null;
    }

    public boolean setDebugCallback(DDebugCallback callback) { return true; }
    public boolean setPassword(String password) { return true; }
    public boolean setAMF(String amf) { return true; }
    public boolean setOperatorId(String opId) { return true; }
    public boolean setSTUNEnabled(boolean enabled) { return true; }
    public boolean setSTUNServer(String host, int port) { return true; }
    public boolean setDnsDiscovery(boolean enabled) { return true; }
    public boolean setEarlyIMS(boolean enabled) { return true; }
    public boolean setSigCompId(String compId) { return true; }
    public boolean setSSLCertificates(String privKey, String pubKey, String caKey, boolean verify) { return true; }

    /** No DNS resolver here: no SRV answer. */
    public String dnsSrv(String service, int[] port) {
        return null;
    }

    public boolean setProxyCSCF(String host, int port, String transport, String ipVersion) {
        mProxyHost = host;
        return host != null;
    }

    public boolean start() {
        return false;
    }

    public boolean stop() {
        return true;
    }
}
