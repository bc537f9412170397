package com.android.shuguotalk_lib.net;

/**
 * Addresses of the talk servers: the data (SNS) server that answers index.php?app=api&mod=X&act=Y,
 * the pre-config server, the upgrade server and the TUS upload endpoint of the data server. All
 * are set at run time by QuanonorAPI.
 */
public class HttpURLs {

    private static final String SCHEME = "http://";
    private static final String APP = "/index.php?app=api";

    /** Main and backup data servers as "ip,port,pro" strings, as given by initSNSServer. */
    public static String[] snsServers;

    private static String sApiBase;
    private static String sUploadAddress;
    private static String sConfigAddress;
    private static String sUpgradeAddress;

    private static String base(String host, int port, String path) {
        String p = (path == null || path.length() == 0) ? "" : "/" + path;
        return SCHEME + host + ":" + port + p;
    }

    public static synchronized void setServerAddress(String host, int port, int httpsPort, String path) {
        sApiBase = base(host, port, path) + APP;
        // Shares host, port and path with the API base.
        sUploadAddress = base(host, port, path) + "/files/";
    }

    public static synchronized void setConfigServerAddress(String host, int port, String path) {
        sConfigAddress = base(host, port, path) + APP + "&mod=Config&act=getServerConfig";
    }

    public static synchronized void setUpgradeServerAddress(String host, int port, String path) {
        sUpgradeAddress = base(host, port, path);
    }

    /** @param modAct "&mod=X&act=Y" */
    public static String getAPIAddress(String modAct) {
        // Before setServerAddress runs sApiBase is null, and the result begins with the text
        // "null".
        return sApiBase + modAct;
    }

    public static String getConfigAPIAddress() {
        return sConfigAddress;
    }

    public static String getUpgradeAddress() {
        return sUpgradeAddress;
    }

    public static String getUploadAddress() {
        return sUploadAddress;
    }
}
