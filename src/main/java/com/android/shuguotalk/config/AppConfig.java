/*
 * Holds process-wide settings as public static fields that start at placeholder defaults and are
 * overwritten when init reads the bundled config.properties asset. init must run before callers
 * read server addresses or ports, because until then strings are null and ports are -1. Values are
 * copied in a fixed order; booleans are parsed leniently while integers throw, so a bad integer
 * key stops the copy partway. A few values come from elsewhere: isLdpi from an Android resource,
 * and DIR_CAPTURE from StoragePaths when the class loads.
 */
package com.android.shuguotalk.config;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.storage.StoragePaths;

import java.io.File;

import java.io.IOException;
import java.util.Properties;

/**
 * Global settings that stay at these defaults until init runs.
 */
public class AppConfig {
    
    public static boolean CONFIG_FROM_LOCAL = false; // 是否从本地读取配置文件

    /**
     * null and -1 mean not loaded yet; they stay that way if init cannot open the asset.
     */
    public static String SIP_DEFALT_HOST = null;
    public static String REALM_DEFAULT = null;
    public static int SIP_DEFALT_PORT = -1;

    public static String SNS_SERVER_IP = null;
    public static int SNS_SERVER_PORT = -1;
    public static int SNS_SERVER_SAFE_PORT = -1;
    public static String SNS_SERVER_PRO = null;
    
    public static String MQTT_SERVER_IP = null;
    public static int MQTT_SERVER_PORT = -1;

    public static String CONFIG_SERVER_IP = null;
    public static int CONFIG_SERVER_PORT = -1;
    public static String CONFIG_SERVER_PRO = null;

    public static String UPGRADE_SERVER_IP = null;
    public static int UPGRADE_SERVER_PORT = -1;
    public static String UPGRADE_SERVER_PRO = null;
    
    public static String clientType = null;

    public static boolean isLdpi = false;

    public static boolean inviteAll = true; // 是否能够邀请组外人员进入组

    public static int maxInviteNum = 5; //电台邀请组外人员限制

    public static boolean useSystemCamera = true;

    public static boolean offlineMode = false;

    public static boolean locationFrequencyEnable = true;

    public static boolean locationStateEnable = true;

    public static boolean notificationEnabled = true;

    public static boolean enableKillProcess = true;

    public static boolean fastLocationMode = false;

    public static boolean localPickDisabled = false;

    /** 登录时是否加入全部群组的默认值 */
    public static final boolean DEFAULT_INVITE_ALL = false;

    /**
     * Equal to DEFAULT_INVITE_ALL, so false; it does not follow the inviteAll value that init
     * loads.
     */
    public static final boolean GROUP_LOGIN_STATUS_DEFAULT_INVITE = DEFAULT_INVITE_ALL;

    /** 视频截图目录 */
    public static final File DIR_CAPTURE = new File(StoragePaths.rootDir + "/Capture/");

    /**
     * Call with any Context before reading the fields; the asset is read through the context's
     * resources, and a second call reloads every key.
     */
    public static void init(Context context) {
        Properties p = new Properties();

        //读取属性文件config.properties   
        try {
            p.load(context.getResources().getAssets().open("config.properties"));
        } catch (IOException e) {
            // A missing or unreadable asset leaves every field at its default, and init returns
            // without throwing.
            e.printStackTrace();
            return;
        }

        // Boolean.valueOf yields true only for the text true in any letter case; a missing key
        // gives null and so false.
        CONFIG_FROM_LOCAL = Boolean.valueOf( p.getProperty("load_config_from_local") );
        CONFIG_SERVER_IP = p.getProperty("config_ip");
        // Integer.valueOf throws NumberFormatException on a missing or non-numeric value. The
        // exception leaves init, and the fields after this point keep their old values.
        CONFIG_SERVER_PORT = Integer.valueOf( p.getProperty("config_port") );
        CONFIG_SERVER_PRO = p.getProperty("config_pro");

        SIP_DEFALT_HOST = p.getProperty("sip_ip");
        REALM_DEFAULT = p.getProperty("sip_realm");
        SIP_DEFALT_PORT = Integer.valueOf( p.getProperty("sip_port") );

        SNS_SERVER_IP = p.getProperty("sns_ip");
        SNS_SERVER_SAFE_PORT = Integer.valueOf( p.getProperty("sns_safe_port") );
        SNS_SERVER_PORT = Integer.valueOf( p.getProperty("sns_port") );
        SNS_SERVER_PRO = p.getProperty("sns_pro");

        MQTT_SERVER_IP = p.getProperty("mqtt_ip");
        MQTT_SERVER_PORT = Integer.valueOf( p.getProperty("mqtt_port") );

        UPGRADE_SERVER_IP = p.getProperty("upgrade_ip");
        UPGRADE_SERVER_PORT = Integer.valueOf( p.getProperty("upgrade_port") );
        UPGRADE_SERVER_PRO = p.getProperty("upgrade_pro");
        
        clientType = p.getProperty("version_cat");

        // Logged before the remaining settings are read, so these lines show only the server
        // values.
        MLog.i("ConfigUtils", String.format("CONFIG_FROM_LOCAL=%b,CONFIG_SERVER_IP=%s,CONFIG_SERVER_PORT = %d,CONFIG_SERVER_PRO=%s",CONFIG_FROM_LOCAL, CONFIG_SERVER_IP,CONFIG_SERVER_PORT,CONFIG_SERVER_PRO));
        MLog.i("ConfigUtils", String.format("CONFIG_FROM_LOCAL=%b,SIP_DEFALT_HOST=%s,REALM_DEFAULT = %s,SIP_DEFALT_PORT = %d,SNS_SERVER_IP = %s,SNS_SERVER_PORT = %d,SNS_SERVER_PRO=%s,MQTT_SERVER_IP= %s,MQTT_SERVER_PORT= %d",CONFIG_FROM_LOCAL, SIP_DEFALT_HOST,REALM_DEFAULT,SIP_DEFALT_PORT,SNS_SERVER_IP,SNS_SERVER_PORT,SNS_SERVER_PRO,MQTT_SERVER_IP,MQTT_SERVER_PORT));
        MLog.i("ConfigUtils", String.format("UPGRADE_SERVER_IP=%s,UPGRADE_SERVER_PORT = %d,UPGRADE_SERVER_PRO=%s",UPGRADE_SERVER_IP,UPGRADE_SERVER_PORT,UPGRADE_SERVER_PRO));
        // Comes from a resource flag rather than the properties file, yet it is reached only when
        // every earlier port parsed.
        isLdpi = context.getResources().getBoolean(R.bool.is_ldpi);
        // inviteAll defaults to true in the field, but with this parse a missing invite_all key
        // turns it false.
        inviteAll = Boolean.valueOf( p.getProperty("invite_all") );
        // A missing max_invite_group_limit throws here, leaving maxInviteNum at 5 and every later
        // flag at its field default.
        maxInviteNum = Integer.valueOf( p.getProperty("max_invite_group_limit") );
        useSystemCamera = Boolean.valueOf(p.getProperty("use_default_camera_broadcast"));
        offlineMode = Boolean.valueOf( p.getProperty("delete_upload_file") );
        locationFrequencyEnable = Boolean.valueOf( p.getProperty("can_change_gps_frequency") );
        locationStateEnable = Boolean.valueOf( p.getProperty("can_stop_gps") );
        // notificationEnabled is never set from the file.
        enableKillProcess = Boolean.valueOf( p.getProperty("enable_kill_process") );
        fastLocationMode = Boolean.valueOf( p.getProperty("fast_location_mode") );
        localPickDisabled = Boolean.valueOf( p.getProperty("local_pick_disabled") );
    }

    
    /**
     * Both getters reflect the last init; each is false before init runs or when its key is
     * absent.
     */
    public static boolean isFastLocationMode() {
        return fastLocationMode;
    }

    public static boolean isLocalPickDisabled() {
        return localPickDisabled;
    }

    /**
     * Requires clientType to have been set by init.
     */
    public static boolean isNanyangBuild(){
        // A null clientType, from skipping init or a missing version_cat key, makes this equals
        // call throw NullPointerException; otherwise the match is exact and case-sensitive.
        if(clientType.equals("QuanoNorSNS_S1_nanyang")){
            return true;
        }
        return false;
    }


}
