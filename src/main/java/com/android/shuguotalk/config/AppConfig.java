package com.android.shuguotalk.config;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk.R;

import java.io.IOException;
import java.util.Properties;

/**
 * Global settings that stay at these defaults until loadConfig runs.
 */
public class AppConfig {
    
    public static boolean loadConfigFromLocal = false; // 是否从本地读取配置文件

    public static String sipIp = null;
    public static String sipRealm = null;
    public static int sipPort = -1;

    public static String snsIp = null;
    public static int snsPort = -1;
    public static int snsSafePort = -1;
    public static String snsPro = null;
    
    public static String mqttIp = null;
    public static int mqttPort = -1;

    public static String configIp = null;
    public static int configPort = -1;
    public static String configPro = null;

    public static String upgradeIp = null;
    public static int upgradePort = -1;
    public static String upgradePro = null;
    
    public static String versionCat = null;

    public static boolean isLdpi = false;

    public static boolean inviteAll = true; // 是否能够邀请组外人员进入组

    public static int maxInviteGroupLimit = 5; //电台邀请组外人员限制

    public static boolean useDefaultCameraBroadcast = true;

    public static boolean deleteUploadFile = false;

    public static boolean canChangeGpsFrequency = true;

    public static boolean canStopGps = true;

    public static boolean enabledByDefault = true;

    public static boolean enableKillProcess = true;

    public static void loadConfig(Context context) {
        Properties p = new Properties();

        //读取属性文件config.properties   
        try {
            // If the assets file cannot be opened, every field keeps its default.
            p.load(context.getResources().getAssets().open("config.properties"));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Boolean.valueOf returns false for a missing key. For inviteAll and similar flags, this
        // overrides the default of true.
        loadConfigFromLocal = Boolean.valueOf( p.getProperty("load_config_from_local") );
        configIp = p.getProperty("config_ip");
        // Integer.valueOf throws NumberFormatException on a missing or non-numeric value. The
        // exception leaves loadConfig, and the fields after this point keep their old values.
        configPort = Integer.valueOf( p.getProperty("config_port") );
        configPro = p.getProperty("config_pro");

        sipIp = p.getProperty("sip_ip");
        sipRealm = p.getProperty("sip_realm");
        // The key is read as "sip_post".
        sipPort = Integer.valueOf( p.getProperty("sip_post") );

        snsIp = p.getProperty("sns_ip");
        snsSafePort = Integer.valueOf( p.getProperty("sns_safe_port") );
        snsPort = Integer.valueOf( p.getProperty("sns_port") );
        snsPro = p.getProperty("sns_pro");

        mqttIp = p.getProperty("mqtt_ip");
        mqttPort = Integer.valueOf( p.getProperty("mqtt_port") );

        upgradeIp = p.getProperty("upgrade_ip");
        upgradePort = Integer.valueOf( p.getProperty("upgrade_port") );
        upgradePro = p.getProperty("upgrade_pro");
        
        versionCat = p.getProperty("version_cat");

        MLog.i("ConfigUtils", String.format("loadConfigFromLocal=%b,configIp=%s,configPort = %d,configPro=%s",loadConfigFromLocal, configIp,configPort,configPro));
        MLog.i("ConfigUtils", String.format("loadConfigFromLocal=%b,sipIp=%s,sipRealm = %s,sipPort = %d,snsIp = %s,snsPort = %d,snsPro=%s,mqttIp= %s,mqttPort= %d",loadConfigFromLocal, sipIp,sipRealm,sipPort,snsIp,snsPort,snsPro,mqttIp,mqttPort));
        MLog.i("ConfigUtils", String.format("upgradeIp=%s,upgradePort = %d,upgradePro=%s",upgradeIp,upgradePort,upgradePro));
        // This value comes from resources, not from the properties file.
        isLdpi = context.getResources().getBoolean(R.bool.is_ldpi);
        inviteAll = Boolean.valueOf( p.getProperty("invite_all") );
        maxInviteGroupLimit = Integer.valueOf( p.getProperty("max_invite_group_limit") );
        useDefaultCameraBroadcast = Boolean.valueOf(p.getProperty("use_default_camera_broadcast"));
        deleteUploadFile = Boolean.valueOf( p.getProperty("delete_upload_file") );
        canChangeGpsFrequency = Boolean.valueOf( p.getProperty("can_change_gps_frequency") );
        canStopGps = Boolean.valueOf( p.getProperty("can_stop_gps") );
        // enabledByDefault is never set from the file.
        enableKillProcess = Boolean.valueOf( p.getProperty("enable_kill_process") );
    }

    
    /**
     * Requires versionCat to have been set by loadConfig.
     */
    public static boolean isNanyangBuild(){
        if(versionCat.equals("QuanoNorSNS_S1_nanyang")){
            return true;
        }
        return false;
    }


}
