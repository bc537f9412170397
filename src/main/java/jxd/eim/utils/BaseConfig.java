/*
 * Holds app-wide settings as static fields: a fixed API version string, server base URLs and other
 * strings. Apart from the version, none are final, so any code can reassign them at run time.
 */
package jxd.eim.utils;

public class BaseConfig {

    public static final String APIVERSION ="1";
   public static String WebUrl = "http://192.168.14.113:8086/";
    public static String mineUrl = "";
      public static String TokenWebUrl = "http://192.168.14.113:7777/";
    public static String syncUrl = "";
    public static String checkTaskUrl = "";

    public static String HANDERSPNAME = "HEAD";
    public static String MENTIONSPNAME = "MENTION";
    public static String RESOURCE  = "Android";
    public static String org_pub_id = "";

}
