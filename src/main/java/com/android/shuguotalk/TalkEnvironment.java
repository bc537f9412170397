/*
 * Application-wide singleton that owns the talk API object, the logged-in account and the server
 * addresses stored in the "AppConfig" SharedPreferences file. init() seeds default addresses,
 * loads the account (starting the service if logged in), then points the API at the data, MQTT,
 * SIP and upgrade servers, either from stored ".local" values or from a server-side configuration
 * load whose result arrives through configObserver. Address getters pick the local or online key
 * set from the config-from-local flag, while the generic get/put helpers append the current user
 * id so those values are kept per user. Most methods dereference mSharedPreferences, talkApi or
 * account, so init() must run first; destory() clears the init flag so init() can run again.
 */
package com.android.shuguotalk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk.account.AccountInfo;
import com.android.shuguotalk.account.AccountStore;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk.manager.AppUpgradeManager;
import com.android.shuguotalk.storage.StoragePaths;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.api.DefaultShguoAPI;
import com.android.shuguotalk_lib.config_pre.IPreConfigObserver;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.location.SGLocation;
import com.android.shuguotalk_lib.oauth.OAuthToken;
import com.android.shuguotalk_lib.user.SGUser;
import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.utils.NgnPasswordUtil;
import org.fenvavia.poc.configuration.Configuration;

public class TalkEnvironment {
    private static final String TAG = "TalkEnvironment";
    /**
     * Built lazily by getInstance(); the constructor only captures the application context, so
     * everything else stays null until init().
     */
    private static TalkEnvironment instance = null;
    /**
     * Zero-length array used only as the monitor for the second, locked null check in
     * getInstance().
     */
    private static final byte[] lock = new byte[0];
    private AccountInfo account;

    /**
     * Created or restarted in initAccount(); nearly every method calls through it, so it must be
     * set by init() first.
     */
    private API talkApi;
    private AccountStore accountStore;
    /**
     * Fetched lazily from talkApi under "PocTalkService" by the primary-session getter and setter,
     * then cached.
     */
    private IPocTalkService talkService;
    private Context mContext;
    /**
     * Null until init() opens it; every address getter and setter, and the per-user helpers, read
     * or write this file.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences mPublicPreferences;

    /**
     * The context may still be unset here when the instance is created early; init() reads it
     * again.
     */
    private TalkEnvironment() {
        mContext = TalkApplication.getContext();
    }

    private API getDefaultApi() {
        return new DefaultShguoAPI(mContext);
    }

    /**
     * Double-checked creation: the outer check avoids locking on later calls, the inner one stops
     * two threads that both saw null from each building an instance.
     */
    public static TalkEnvironment getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                instance = new TalkEnvironment();
            }
        }

        return instance;
    }
    /**
     * Suffix that turns an online key into its local twin, e.g. "KEY_DATE_SERVER_IP.AppConfig"
     * becomes "KEY_DATE_SERVER_IP.AppConfig.local".
     */
    private String getLocalString(){
        return ".local";
    }
    /**
     * Called from init() after both preference files are opened; startService() reads the MQTT
     * address from mSharedPreferences, so moving this call earlier would hit a null field.
     */
    private void initAccount() {
        // On a repeat init after destory() the existing API is restarted; on the first run a
        // default implementation is created instead and is not started here.
        if (talkApi != null) {
            talkApi.start(mContext);
        } else {
            talkApi = getDefaultApi();
        }

        // Loads the stored account before the login check, so startService() has an access token
        // to hand to the API.
        accountStore = new AccountStore(mContext, "QUANONOR");
        account = accountStore.load();

        // A stored login goes straight to startService(); otherwise the state is persisted as
        // "unregistered" and nothing is started.
        if (!AppUtil.isLoggedIn()) {
            updateLoginState("unregistered");
        } else {
            startService();
        }
    }

    /**
     * Creates each storage directory that does not exist yet; a failed mkdirs is only logged, so
     * later file writes into that directory can still fail.
     */
    private void initFolders() {
        if (!StoragePaths.audioDir.exists()) {
            boolean b = StoragePaths.audioDir.mkdirs();
            MLog.i(TAG, "initFolders audio=" + b);
        }
        if (!StoragePaths.dcimDir.exists()) {
            boolean b = StoragePaths.dcimDir.mkdirs();
            MLog.i(TAG, "initFolders PHOTO=" + b);
        }
        if (!StoragePaths.videosDir.exists()) {
            boolean b = StoragePaths.videosDir.mkdirs();
            MLog.i(TAG, "initFolders VIDEO=" + b);
        }
        if (!StoragePaths.filesDir.exists()) {
            boolean b = StoragePaths.filesDir.mkdirs();
            MLog.i(TAG, "initFolders FILE=" + b);
        }
        if (!StoragePaths.uploadDir.exists()) {
            boolean b = StoragePaths.uploadDir.mkdirs();
            MLog.i(TAG, "initFolders UPLOAD_=" + b);
        }
    }

    /**
     * Reads server addresses from system settings, each a comma-separated string with spaces
     * removed first; e.g. mainSns "hostA, 8080, https" becomes "hostA,8080,https", giving ip
     * "hostA", port 8080 and protocol "https".
     */
    private void initServerAddress() {
        String mainSns = Settings.System.getString(mContext.getContentResolver(),
                "mainSns");
        if (!TextUtils.isEmpty(mainSns)) {
            mainSns = mainSns.replaceAll(" ", "");
        }
        String backSNS = Settings.System.getString(mContext.getContentResolver(),
                "backSns1");
        if (!TextUtils.isEmpty(backSNS)) {
            backSNS = backSNS.replaceAll(" ", "");
        }
        MLog.i(TAG, "mainSns=" + mainSns + ",backSNS1=" + backSNS);
        // Only mainSns must be non-empty; backSNS may be null and is still passed in the array.
        // mainSns needs at least three fields, or the index reads below throw.
        if (!TextUtils.isEmpty(mainSns)) {
            talkApi.initSNSServer(new String[]{mainSns,backSNS});
            String[] ipMainSns = mainSns.split(",");
            MLog.i(TAG, "ip=" + ipMainSns[0] + ",port=" + ipMainSns[1]);
            setDataServerIp(ipMainSns[0]);
            setDataServerPort(Integer.parseInt(ipMainSns[1]));
            setDataServerPro(ipMainSns[2]);
        }
        // Runs even when mainSns is empty, in which case the address comes from whatever the
        // getters return (stored values or AppConfig defaults), paired with the local safe port.
        talkApi.setServerAddress(getDataServerIp(), getDataServerPort(), getDataServerSafePortLocal(),getDataServerPro());

        //初始化升级地址
        String mainMdmMis = Settings.System.getString(mContext.getContentResolver(),
                "mainMdmMis");
        if (!TextUtils.isEmpty(mainMdmMis)) {
            mainMdmMis = mainMdmMis.replaceAll(" ", "");
        }
        // Upgrade entries are "ip,port"; only the first two fields are used.
        if (!TextUtils.isEmpty(mainMdmMis)) {
            String[] ipMainMdmMis = mainMdmMis.split(",");
            AppUpgradeManager.setServerAddress(ipMainMdmMis[0], Integer.parseInt(ipMainMdmMis[1]));
        }
        //更新升级的默认地址
        String backMdmMis = Settings.System.getString(mContext.getContentResolver(),
                "backMdmMis1");
        if (!TextUtils.isEmpty(backMdmMis)) {
            backMdmMis = backMdmMis.replaceAll(" ", "");
        }
        if(!TextUtils.isEmpty(backMdmMis)) {
            String[] ipBackMdmMis = backMdmMis.split(",");
            AppUpgradeManager.setDefaultAddress(ipBackMdmMis[0], Integer.parseInt(ipBackMdmMis[1]));
        }

        //设置SIP
        //设置realm
        String realm = Settings.System.getString(mContext.getContentResolver(),
                "sipRealm");
        if (!TextUtils.isEmpty(realm)) {
            Configuration.getInstance().setRealm(realm.trim());
        }
        //设置sip
        String mainSip = Settings.System.getString(mContext.getContentResolver(),
                "mainSip");
        // SIP entry is "ip,port"; realm comes from its own setting and is only trimmed, not
        // stripped of inner spaces.
        if (!TextUtils.isEmpty(mainSip)) {
            mainSip = mainSip.replaceAll(" ", "");
            String[] ipMainSip = mainSip.split(",");
            Configuration.getInstance().setSipHost(ipMainSip[0]);   //设置sip的ip地址
            Configuration.getInstance().setSipPort(Integer.valueOf(ipMainSip[1]));

            String matiapn = Settings.System.getString(mContext.getContentResolver(),
                    "matiapn");
            // The matiapn setting is matched by substring against the SIP host, so enabling
            // depends on the host text appearing anywhere in it.
            if (!TextUtils.isEmpty(matiapn)) {
                NgnEngine.getInstance().getNetworkService().setMatiApnEnable(matiapn.contains(ipMainSip[0]));
            }
        }

        //设置MQTT的服务器
        String mainMqtt = Settings.System.getString(mContext.getContentResolver(),
                "mainMqtt");
        if (!TextUtils.isEmpty(mainMqtt)) {
            mainMqtt = mainMqtt.replaceAll(" ", "");
        }
        // MQTT entry is "ip,port"; these setters write the online keys, not the ".local" ones.
        if (!TextUtils.isEmpty(mainMqtt)) {
            String[] ipMainMqtt = mainMqtt.split(",");

            setMqttServerIp(ipMainMqtt[0]);
            setMqttServerPort((Integer.valueOf(ipMainMqtt[1])));
        }

    }

    /**
     * Applies the server config result: an empty or null list falls back to AppConfig defaults,
     * otherwise only the first entry is parsed. SNS entries need four fields
     * "ip,port,safePort,pro", SIP three "ip,port,realm", MQTT two "ip,port"; fewer fields throw on
     * indexing, and a non-numeric port throws NumberFormatException.
     */
    private void initServerAddress(List<String> snsList, List<String> sipList, List<String> mqttList) {
        MLog.i(TAG, "initServerAddress: sns=" + snsList + ", sip=" + sipList + ", mqtt=" + mqttList);

        //初始化应用服务器
        if (snsList == null || snsList.size() <= 0) {
            setDataServerIp(AppConfig.SNS_SERVER_IP);
            setDataServerPort(AppConfig.SNS_SERVER_PORT);
            setDataServerPro(AppConfig.SNS_SERVER_PRO);
        } else {
            String[] sns = snsList.get(0).split(",");
            MLog.i(TAG, "sns: ip=" + sns[0] + ", port=" + sns[1]+", safe_port="+sns[2]+",pro="+sns[3]);
            setDataServerIp(sns[0]);
            setDataServerPort(Integer.parseInt(sns[1]));
            setDataServerSafePort(Integer.parseInt(sns[2]));
            setDataServerPro(sns[3]);
        }
        // The values are written with apply() just above; apply updates the in-memory preferences
        // at once, so these getters already see them when config is not local.
        talkApi.setServerAddress(getDataServerIp(), getDataServerPort(), getDataServerSafePort(),getDataServerPro());
        //初始化SIP服务器
        if (sipList == null || sipList.isEmpty()) {
            Configuration.getInstance().setRealm(AppConfig.REALM_DEFAULT);
            Configuration.getInstance().setSipHost(AppConfig.SIP_DEFALT_HOST);
            Configuration.getInstance().setSipPort(AppConfig.SIP_DEFALT_PORT);
        } else {
            // The whole SIP list goes to Configuration, but host, port and realm below come from
            // the first entry only.
            Configuration.getInstance().initSIPServer(sipList);
            String[] strings = sipList.get(0).split(",");
            MLog.i(TAG, "sip: ip=" + strings[0]+",port="+strings[1]+",realm="+strings[2]);
            Configuration.getInstance().setSipHost(strings[0]);   //设置sip的ip地址
            Configuration.getInstance().setSipPort(Integer.valueOf(strings[1]));
            Configuration.getInstance().setRealm(strings[2]);
        }
        //初始化MQTT服务器
        if (mqttList == null || mqttList.isEmpty()) {
            setMqttServerIp(AppConfig.MQTT_SERVER_IP);
            setMqttServerPort(AppConfig.MQTT_SERVER_PORT);
        } else {
            String[] strings = mqttList.get(0).split(",");
            MLog.i(TAG, "mqtt: ip=" + strings[0]+",port="+strings[1]);
            setMqttServerIp(strings[0]);
            setMqttServerPort(Integer.valueOf(strings[1]));
        }
    }

    /**
     *判断是否是比上次安装的新版本
     */
    private boolean isNewVersion(){
        // Side effect: when the current version is higher it is stored, so a second call in the
        // same run returns false; e.g. stored 5, current 6 gives true and stores 6. init() calls
        // it once and reuses the result.
        int oldVersionCode = Configuration.getInstance().getOldVersion();
        int currentVersionCode = AppUtil.getVersionCode();
        MLog.i(TAG, "oldVersion = " + oldVersionCode + ",currentVersion =" + currentVersionCode);
        boolean isNew=false;
        if(currentVersionCode>oldVersionCode){
            Configuration.getInstance().setVersionCode(currentVersionCode);
            isNew=true;
        }
        return isNew;
    }

    /**
     * Binding keeps NativeService alive; both callbacks only log.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MLog.i(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            MLog.i(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Set only at the end of a successful init() and cleared by destory(); an exception inside
     * init's try block leaves it false so the next init() retries.
     */
    private boolean mBlinit = false;

    /**
     * Registers groups as default groups with the call service and attaches them; nothing happens
     * when "PocCallService" is unavailable.
     */
    public void attachGroups(Collection<SGGroup> result) {
        int count = 0;
        IPocCallService service = (IPocCallService) talkApi.getService("PocCallService");
        // Works on a copy of the collection passed in.
        ArrayList<SGGroup> yyy = new ArrayList<>();
        yyy.addAll(result);
        if (service != null) {
            String primaryGroupId = getPrimaryGroupId();
            SGGroup primGroup = talkApi.getGroupById(primaryGroupId);
            boolean bOK = Configuration.getInstance().getInviteAllGroupWhenLogin(AppConfig.GROUP_LOGIN_STATUS_DEFAULT_INVITE);
            MLog.i(TAG,"onGroupsUpdateEvent:InviteAllGroupWhenLogin== "+bOK);
            // Selective mode: the primary group first, then each non-"large" group whose saved
            // login status for the current user is 1 and that TalkUtil.canInvite allows. E.g. a
            // present primary group plus two such groups and one "large" group gives count 3;
            // attach runs only when count is above zero.
            if(!bOK) {
                //主组也必须加入
                if (primGroup != null) {
                    service.addDefaultGroup("" + primGroup.getRoomId());
                    count++;
                }
                for (SGGroup group : yyy) {
                    MLog.i(TAG, "onGroupsUpdateEvent add group : " + group.getGroupId() + "group.getType() = " + group.getType() + "," + count);
                    if ("large".equals(group.getType())) {
                        continue;
                    }
                    final int status = Configuration.getInstance().getGroupLoginStatus(talkApi.getCurrentUid(), group.getGroupId());
                    if (status == 1) {
                        if (TalkUtil.canInvite(mContext,"" + group.getRoomId())) {
                            service.addDefaultGroup("" + group.getRoomId());
                            count++;
                        }
                    }
                }
                if (count > 0) {
                    service.attachDefaultGroups();
                }
            }else {
                for (SGGroup group : yyy) {
                    MLog.i(TAG, "onGroupsUpdateEvent add group : " + group.getRoomId()+ "group.getType() = " + group.getType() );
                        if (!"large".equals(group.getType())) {

                            service.addDefaultGroup("" + group.getRoomId());
                    }
                }
                service.attachDefaultGroups();
            }

            // A primary id that is null or no longer matches a known group clears both the primary
            // session (-1) and the stored primary group id.
            if (primGroup == null) {
                setPrimarySessionId(-1);
                this.setPrimaryGroupId(null);
            }
        }
    }
        /**
         * Clears the in-memory account, the API's token and the stored account; the context
         * argument is not used.
         */
        public void clearAccountInfo(Context mContext) {
        account.clear();
        talkApi.setAccessToken(null);
        accountStore.clear();
    }

    /**
     * Receives the asynchronous server config load registered in init(); any non-zero error
     * applies AppConfig defaults through the null-list path.
     */
    private IPreConfigObserver configObserver = new IPreConfigObserver() {
        @Override
        public void onCheckVersionFinish(int error, String msg) {
        }

        @Override
        public void onServerConfigLoadFinish(int error, List<String> snsList, List<String> sipList,
                List<String> mqttList, String msg) {
            MLog.i(TAG, "onServerConfigLoadFinish:result=" + error + ", msg=" + msg);
            if (error != 0) {
                initServerAddress(null, null, null);
            } else {
                initServerAddress(snsList, sipList, mqttList);
            }
        }
    };

    /**
     * Undoes init(): stops config callbacks, unbinds and stops MQTT, and clears mBlinit so a later
     * init() runs the full setup again.
     */
    public void destory() {
        MLog.i(TAG, "destory");
        talkApi.unregisterObserver(configObserver);
        stopService();
        mBlinit = false;
    }

    /**
     * Only wipes stored account data; the login itself is not performed here.
     */
    public void doLogin(Context context) {
        clearAccountInfo(context);
    }

    /**
     * Config server address; init() seeds these keys from AppConfig on a new version or when
     * missing.
     */
    public String getConfigServerIp() {
        return mSharedPreferences.getString(
            "KEY_CONFIG_SERVER_IP.AppConfig", AppConfig.CONFIG_SERVER_IP);
    }

    public int getConfigServerPort() {
        return mSharedPreferences.getInt(
            "KEY_CONFIG_SERVER_PORT.AppConfig", AppConfig.CONFIG_SERVER_PORT);
    }

    public String getConfigServerPro() {
        return mSharedPreferences.getString(
            "KEY_CONFIG_SERVER_PRO.AppConfig", AppConfig.CONFIG_SERVER_PRO);
    }

    /**
     * Local variants always read the ".local" keys, whatever the config-from-local flag says.
     */
    public String getDataServerIpLocal() {
        return mSharedPreferences.getString(
                "KEY_DATE_SERVER_IP.AppConfig"+getLocalString(), AppConfig.SNS_SERVER_IP);
    }

    public int getDataServerPortLocal() {
        return mSharedPreferences.getInt(
                "KEY_DATE_SERVER_PORT.AppConfig"+getLocalString(), AppConfig.SNS_SERVER_PORT);
    }

    public String getDataServerProLocal() {
        return mSharedPreferences.getString(
                "KEY_DATE_SERVER_PRO.AppConfig"+getLocalString(), AppConfig.SNS_SERVER_PRO);
    }
    public int getDataServerSafePortLocal(){
        return mSharedPreferences.getInt(
                "KEY_DATE_SERVER_SAFE_PORT.AppConfig"+getLocalString(),AppConfig.SNS_SERVER_SAFE_PORT);
    }
    /**
     * The online/local switch is read on every call, so changing the flag changes the result
     * without reloading anything.
     */
    public String getDataServerIp() {
        if(!this.isConfigFromLocal()) {
            return mSharedPreferences.getString(
                    "KEY_DATE_SERVER_IP.AppConfig", AppConfig.SNS_SERVER_IP);
        }else {
            return getDataServerIpLocal();
        }
    }

    public int getDataServerPort() {
        if(!this.isConfigFromLocal()) {
            return mSharedPreferences.getInt(
                    "KEY_DATE_SERVER_PORT.AppConfig", AppConfig.SNS_SERVER_PORT);
        }else {
            return getDataServerPortLocal();
        }
    }

    public String getDataServerPro() {
        if(!this.isConfigFromLocal()) {
            return mSharedPreferences.getString(
                    "KEY_DATE_SERVER_PRO.AppConfig", AppConfig.SNS_SERVER_PRO);
        }else {
            return getDataServerProLocal();
        }
    }
    public int getDataServerSafePort(){
        if(!this.isConfigFromLocal()) {
            return mSharedPreferences.getInt(
                    "KEY_DATE_SERVER_SAFE_PORT.AppConfig",AppConfig.SNS_SERVER_SAFE_PORT);
        }else {
            return getDataServerSafePortLocal();
        }
    }

    public AccountInfo getAccount() {
        return account;
    }

    public API getApi() {
        return talkApi;
    }

    /**
     * Per-user key: the current uid is appended, e.g. key "KEY_X" with uid 42 reads "KEY_X42";
     * values saved under another user are not seen.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPreferences.getBoolean(key + talkApi.getCurrentUid(), defaultValue);
    }

    /**
     * Empty string when no SOS group was saved for the current user.
     */
    public String getDefaultSOSGroup() {
        return getString("KEY_DEFAULT_SOS_GROUP.AppConfig", "");
    }

    public int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key + talkApi.getCurrentUid(), defaultValue);
    }

    public String getLoginState() {
        return account.getLoginState();
    }

    public long getLong(String key, long defaultValue) {
        return mSharedPreferences.getLong(key + talkApi.getCurrentUid(), defaultValue);
    }

    public String getMqttServerIp() {
        if(!this.isConfigFromLocal()) {
            return mSharedPreferences.getString(
                    "KEY_MQTT_SERVER_IP.AppConfig", AppConfig.MQTT_SERVER_IP);
        }else {
            return getMqttServerIpLocal();
        }
    }
    public String getMqttServerIpLocal() {
        return mSharedPreferences.getString(
                "KEY_MQTT_SERVER_IP.AppConfig"+getLocalString(), AppConfig.MQTT_SERVER_IP);
    }

    public int getMqttServerPort() {
        if(!this.isConfigFromLocal()) {
            return mSharedPreferences.getInt(
                    "KEY_MQTT_SERVER_PORT.AppConfig", AppConfig.MQTT_SERVER_PORT);
        }else {
            return getMqttServerPortLocal();
        }
    }
    public int getMqttServerPortLocal() {
        return mSharedPreferences.getInt(
                "KEY_MQTT_SERVER_PORT.AppConfig"+getLocalString(), AppConfig.MQTT_SERVER_PORT);
    }

    /**
     * Stored per user via getString; null when none was saved.
     */
    public String getPrimaryGroupId() {
        String primaryId = getString("KEY_PRIMAY_GROUP_ID.AppConfig", null);
        MLog.i(TAG, "getPrimaryGroupId:" + primaryId);
        return primaryId;
    }

    /**
     * Returns -1 when talkApi is null; once talkApi exists the talk service must be available or
     * this throws.
     */
    public long getPrimarySessionId() {
        long primarySessionId = -1;
        if (talkApi != null) {
            if (talkService == null) {
                talkService = (IPocTalkService) talkApi.getService("PocTalkService");
            }

            primarySessionId = talkService.getPrimarySessionId();
        }

        return primarySessionId;
    }
    public String getString(String key, String defaultValue) {
        return mSharedPreferences.getString(key + talkApi.getCurrentUid(), defaultValue);
    }
    public String getUpgradeServerIp() {
        return mSharedPreferences.getString(
                "KEY_UPGRADE_SERVER_IP.AppConfig", AppConfig.UPGRADE_SERVER_IP);
    }

    public int getUpgradeServerPort() {
        return mSharedPreferences.getInt(
                "KEY_UPGRADE_SERVER_PORT.AppConfig", AppConfig.UPGRADE_SERVER_PORT);
    }

    public String getUpgradeServerPro() {
        return mSharedPreferences.getString(
                "KEY_UPGRADE_SERVER_PRO.AppConfig", AppConfig.UPGRADE_SERVER_PRO);
    }


    /**
     * Repeat calls do nothing while mBlinit is true. Steps depend on order: preferences must be
     * open before initAccount(), and the config-from-local flag must be seeded before the address
     * branch below reads it.
     */
    public void init() {
        MLog.i(TAG, "init mBlinit :" + mBlinit);
        if (!mBlinit) {
            // A receiver built before TalkApplication.init (POCEventReceiver's field) may have
            // created this instance while the app context was still unset.
            mContext = TalkApplication.getContext();
            AppConfig.init(mContext);
            //应用程序需要先进行初始化后，才可以使用网络功能
            SDKInitializer.initialize(mContext);
            mSharedPreferences = mContext.getSharedPreferences("AppConfig",
                    Context.MODE_PRIVATE);
            mPublicPreferences = mContext.getSharedPreferences("PUBLIC_CONFIG",
                    Context.MODE_PRIVATE);

            initAccount();
            // The option number is passed to the API as is.
            talkApi.supportOption(mContext, 17);
            //尚未保存配置来源时写入默认值
            if(!mSharedPreferences.contains("KEY_CONFIG_FROM_LOCAL.AppConfig")){
                setConfigFromLocal(AppConfig.CONFIG_FROM_LOCAL);
            }
            initFolders();
            //初始化设定服务器信息（本地/在线）
            try {
                // A newer app version overwrites every default below with AppConfig values,
                // replacing user-edited local addresses; otherwise only missing keys are filled.
                boolean isNewVersion=isNewVersion();
                //本地data服务器信息初始化
                if(isNewVersion||!mSharedPreferences.contains("KEY_DATE_SERVER_IP.AppConfig"+getLocalString()))
                    setDataServerIpLocal(AppConfig.SNS_SERVER_IP);
                if(isNewVersion||!mSharedPreferences.contains("KEY_DATE_SERVER_PRO.AppConfig"+getLocalString()))
                    setDataServerProLocal(AppConfig.SNS_SERVER_PRO);
                if(isNewVersion||!mSharedPreferences.contains("KEY_DATE_SERVER_PORT.AppConfig"+getLocalString()))
                    setDataServerPortLocal(AppConfig.SNS_SERVER_PORT);

                if(isNewVersion||!mSharedPreferences.contains("KEY_DATE_SERVER_SAFE_PORT.AppConfig"+getLocalString()))
                    setDataServerSafePortLocal(AppConfig.SNS_SERVER_SAFE_PORT);

                //本地MQTT服务器信息初始化
                if(isNewVersion||!mSharedPreferences.contains("KEY_MQTT_SERVER_IP.AppConfig"+getLocalString()))
                    setMqttServerIpLocal(AppConfig.MQTT_SERVER_IP);
                // SIP local defaults ride on the MQTT port check, so they are reset only on a new
                // version or when that MQTT key is missing.
                if(isNewVersion||!mSharedPreferences.contains("KEY_MQTT_SERVER_PORT.AppConfig"+getLocalString())) {
                    setMqttServerPortLocal(AppConfig.MQTT_SERVER_PORT);

                    //SIP初始化
                    Configuration.getInstance().setSipHostLocal(AppConfig.SIP_DEFALT_HOST);
                    Configuration.getInstance().setSipPortLocal(AppConfig.SIP_DEFALT_PORT);
                    Configuration.getInstance().setRealmLocal(AppConfig.REALM_DEFAULT);
                }
                //在线配置初始化
                if(isNewVersion||!mSharedPreferences.contains("KEY_CONFIG_SERVER_IP.AppConfig"))
                    setConfigServerIp(AppConfig.CONFIG_SERVER_IP);
                if(isNewVersion||!mSharedPreferences.contains("KEY_CONFIG_SERVER_PORT.AppConfig"))
                    setConfigServerPort(AppConfig.CONFIG_SERVER_PORT);
                if(isNewVersion||!mSharedPreferences.contains("KEY_CONFIG_SERVER_PRO.AppConfig"))
                    setConfigServerPro(AppConfig.CONFIG_SERVER_PRO);
                //在线更新服务器信息
                if(isNewVersion||!mSharedPreferences.contains("KEY_UPGRADE_SERVER_IP.AppConfig"))
                    setUpgradeServerIp(AppConfig.UPGRADE_SERVER_IP);
                if(isNewVersion||!mSharedPreferences.contains("KEY_UPGRADE_SERVER_PORT.AppConfig"))
                    setUpgradeServerPort(AppConfig.UPGRADE_SERVER_PORT);
                if(isNewVersion||!mSharedPreferences.contains("KEY_UPGRADE_SERVER_PRO.AppConfig"))
                    setUpgradeServerPro(AppConfig.UPGRADE_SERVER_PRO);

                // Local mode applies the stored local data server at once; the contains checks
                // pass after seeding because apply() updates the in-memory map immediately.
                if (this.isConfigFromLocal()) {
                    if(mSharedPreferences.contains("KEY_DATE_SERVER_IP.AppConfig"+getLocalString())
                            &&mSharedPreferences.contains("KEY_DATE_SERVER_PRO.AppConfig"+getLocalString())
                            &&mSharedPreferences.contains("KEY_DATE_SERVER_PORT.AppConfig"+getLocalString())
                            &&mSharedPreferences.contains("KEY_DATE_SERVER_SAFE_PORT.AppConfig"+getLocalString()))
                        talkApi.setServerAddress(getDataServerIp(),
                                getDataServerPort(), getDataServerSafePort(),getDataServerPro());
                } else {
                    // Online mode: the config server address is set, the observer registered, then
                    // the load started with the device id; the result later arrives in
                    // onServerConfigLoadFinish.
                    MLog.i(TAG, "init: loadConfigFromServer");
                    if(mSharedPreferences.contains("KEY_CONFIG_SERVER_IP.AppConfig")
                            &&mSharedPreferences.contains("KEY_CONFIG_SERVER_PRO.AppConfig")
                            &&mSharedPreferences.contains("KEY_CONFIG_SERVER_PORT.AppConfig"))
                        talkApi.setConfigServerAddress(getConfigServerIp(), getConfigServerPort(),
                                getConfigServerPro());
                    talkApi.registerObserver(configObserver);
                    talkApi.loadConfigFromServer(AppUtil.getDeviceId2(mContext));
                }
                // Upgrade address goes both to AppUpgradeManager and to the API, in local and
                // online mode alike.
                if(mSharedPreferences.contains("KEY_UPGRADE_SERVER_IP.AppConfig")
                        &&mSharedPreferences.contains("KEY_UPGRADE_SERVER_PRO.AppConfig")
                        &&mSharedPreferences.contains("KEY_UPGRADE_SERVER_PORT.AppConfig")){
                    MLog.i(TAG, "set upgrade address");
                    AppUpgradeManager.setServerAddressWithPath(getUpgradeServerIp(),getUpgradeServerPort(),
                            getUpgradeServerPro());
                    talkApi.setUpgradeServerAddress(getUpgradeServerIp(), getUpgradeServerPort(),
                            getUpgradeServerPro());
                }

                mBlinit = true;
            } catch (Exception e) {
                MLog.e(TAG, "initServerAddress error:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults to AppConfig.CONFIG_FROM_LOCAL until init() stores a value.
     */
    public boolean isConfigFromLocal() {
        return mSharedPreferences.getBoolean(
            "KEY_CONFIG_FROM_LOCAL.AppConfig", AppConfig.CONFIG_FROM_LOCAL);
    }


    public boolean isStarted() {
        return NgnEngine.getInstance().isStarted();
    }

    /**
     * The fallback comes from StoragePaths.moduleEnabled, so index must be within that array or
     * this throws; a stored value from setFunctionConfig takes precedence.
     */
    public boolean isSupportFunction(String key, int index) {
        return mSharedPreferences.getBoolean(
            "KEY_FUNCTION." + key, StoragePaths.moduleEnabled[index]);
    }

    public boolean isVerified() {
        return account.isVerified();
    }

    /**
     * The put helpers use commit(), writing synchronously, unlike the address setters that use
     * apply().
     */
    public void putBoolean(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key + talkApi.getCurrentUid(), value).commit();
    }


    public void putInt(String key, int value) {
        mSharedPreferences.edit().putInt(key + talkApi.getCurrentUid(), value).commit();
    }

    public void putLong(String key, long value) {
        mSharedPreferences.edit().putLong(key + talkApi.getCurrentUid(), value).commit();
    }

    public void putString(String key, String value) {
        mSharedPreferences.edit().putString(key + talkApi.getCurrentUid(), value).commit();
    }

    public void saveLoginStateInpublic(String value) {
    }

    /**
     * Stores the last reported location per user, the point as "lat;lng", then broadcasts so
     * listeners can reload it; loc and its result type must be non-null.
     */
    public void saveNewLocation(SGLocation loc) {
        MLog.i(TAG, "saveNewLocation:" + loc);
        this.putLong("KEY_LAST_LOCATION_REPORT_TIME.AppConfig", loc.getTimeL());
        this.putString("KEY_LAST_LOCATION_REPORT_POINT.AppConfig", loc.getLatitude() + ";"+ loc.getLongitude());
        this.putString("KEY_LAST_LOCATION_REPORT_ADDRESS.AppConfig", loc.getAddress());
        this.putString("KEY_LAST_LOCATION_REPORT_TYPE.AppConfig", loc.getResultType().value);

        mContext.sendBroadcast(new Intent("shuguotalk.new_location_upload"));
    }
    /**
     * A null user is ignored; otherwise photo, name and department are updated in memory and in
     * the account store together.
     */
    public void saveUser(Context context, SGUser user) {
        if (user != null) {
            account.setPhoto(user.getPhoto());
            account.setScreenName(user.getRname());
            account.setDepartmentId(user.getDepartmentId());

            accountStore.saveUserPhoto(user.getPhoto());
            accountStore.saveScreenName(user.getRname());
            accountStore.saveDepartmentId(user.getDepartmentId());
        }
    }

    public void setAccount(AccountInfo a) {
        account = a;
    }

    /**
     * Committed synchronously and mirrored into Configuration, so both sides agree before the next
     * init() reads the flag.
     */
    public void setConfigFromLocal(boolean flag) {
        mSharedPreferences.edit().putBoolean("KEY_CONFIG_FROM_LOCAL.AppConfig", flag).commit();
        Configuration.getInstance().setConfigFromLocal(flag);
    }

    public void setConfigServerIp(String serverIp) {
        mSharedPreferences.edit().putString("KEY_CONFIG_SERVER_IP.AppConfig", serverIp).apply();
    }

    public void setConfigServerPort(int serverPort) {
        mSharedPreferences.edit().putInt("KEY_CONFIG_SERVER_PORT.AppConfig", serverPort).apply();
    }

    public void setConfigServerPro(String serverPro) {
        mSharedPreferences.edit().putString("KEY_CONFIG_SERVER_PRO.AppConfig", serverPro).apply();
    }

    /**
     * Writes the ".local" key that the getters use when config is local.
     */
    public void setDataServerIpLocal(String serverIp) {
        mSharedPreferences.edit().putString("KEY_DATE_SERVER_IP.AppConfig"+getLocalString(), serverIp).apply();
    }

    public void setDataServerPortLocal(int serverPort) {
        mSharedPreferences.edit().putInt("KEY_DATE_SERVER_PORT.AppConfig"+getLocalString(), serverPort).apply();
    }

    public void setDataServerProLocal(String serverPro) {
        mSharedPreferences.edit().putString("KEY_DATE_SERVER_PRO.AppConfig"+getLocalString(), serverPro).apply();
    }

    public void setDataServerSafePortLocal(int serverSafePort) {
        mSharedPreferences.edit().putInt("KEY_DATE_SERVER_SAFE_PORT.AppConfig"+getLocalString(), serverSafePort).apply();
    }
    /**
     * Writes the online key; it is only read back while config is not local.
     */
    public void setDataServerIp(String serverIp) {
        mSharedPreferences.edit().putString("KEY_DATE_SERVER_IP.AppConfig", serverIp).apply();
    }

    public void setDataServerPort(int serverPort) {
        mSharedPreferences.edit().putInt("KEY_DATE_SERVER_PORT.AppConfig", serverPort).apply();
    }

    public void setDataServerPro(String serverPro) {
        mSharedPreferences.edit().putString("KEY_DATE_SERVER_PRO.AppConfig", serverPro).apply();
    }

    public void setDataServerSafePort(int serverSafePost) {
        mSharedPreferences.edit().putInt("KEY_DATE_SERVER_SAFE_PORT.AppConfig", serverSafePost).apply();
    }

    public void setDefaultSOSGroup(String gpId) {
        putString("KEY_DEFAULT_SOS_GROUP.AppConfig", gpId);
    }

    /**
     *设置配置返回的功能开启信息
     */
    public void setFunctionConfig(Map<String, String> funModule) {
        if (funModule != null) {
            for (Iterator iter = funModule.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                String val = (String) entry.getValue();

                mSharedPreferences.edit().putBoolean("KEY_FUNCTION." + key,
                    val.equals("1")).commit();
            }
        }
    }

    public void setMqttServerIp(String serverIp) {
        mSharedPreferences.edit().putString("KEY_MQTT_SERVER_IP.AppConfig", serverIp).apply();
    }
    public void setMqttServerIpLocal(String serverIp) {
            mSharedPreferences.edit().putString("KEY_MQTT_SERVER_IP.AppConfig"+getLocalString(), serverIp).apply();
    }

    public void setMqttServerPort(int serverPort) {
        mSharedPreferences.edit().putInt("KEY_MQTT_SERVER_PORT.AppConfig", serverPort).apply();
    }
    public void setMqttServerPortLocal(int serverPort) {
            mSharedPreferences.edit().putInt("KEY_MQTT_SERVER_PORT.AppConfig"+getLocalString(), serverPort).apply();
    }

    /**
     * Stored per user; null clears the value for the current user.
     */
    public void setPrimaryGroupId(String usingGroupId) {
        MLog.i(TAG, "setPrimaryGroupId:" + usingGroupId);
        putString("KEY_PRIMAY_GROUP_ID.AppConfig", usingGroupId);
    }

    /**
     * Does nothing when talkApi is null; otherwise updates the talk service and broadcasts the
     * change so listeners can react.
     */
    public void setPrimarySessionId(long primaryId) {
        if (talkApi != null) {
            if (talkService == null) {
                talkService = (IPocTalkService) talkApi.getService("PocTalkService");
            }
            talkService.setPrimarySessionId(primaryId);

            mContext.sendBroadcast(new Intent("shuguotalk.primary.session.change"));
        }
    }
    public void setUpgradeServerIp(String serverIp) {
        mSharedPreferences.edit().putString("KEY_UPGRADE_SERVER_IP.AppConfig", serverIp).apply();
    }

    public void setUpgradeServerPort(int serverPort) {
        mSharedPreferences.edit().putInt("KEY_UPGRADE_SERVER_PORT.AppConfig", serverPort).apply();
    }

    public void setUpgradeServerPro(String serverPro) {
        mSharedPreferences.edit().putString("KEY_UPGRADE_SERVER_PRO.AppConfig", serverPro).apply();
    }

    public void setVideoServerIp(String serverIp) {
        mSharedPreferences.edit().putString("KEY_VIDEO_SERVER_IP.AppConfig", serverIp).apply();
    }

    /**
     * The token is set before start so the API starts authenticated; flag 1 is
     * Context.BIND_AUTO_CREATE, which creates NativeService if needed. MQTT uses the address
     * chosen by isConfigFromLocal.
     */
    public void startService() {
        MLog.i(TAG, "startService");
        talkApi.setAccessToken(account.getAccessToken());
        talkApi.start(mContext);
        mContext.bindService(new Intent(mContext, NativeService.class), mConnection, 1);
        talkApi.mqttStart(getInstance().getMqttServerIp(),
                getInstance().getMqttServerPort(), true, (short) 30);
    }

    public void stopService() {
        MLog.i(TAG, "stopService");
        // unbindService throws IllegalArgumentException when not bound; catching it lets mqttStop
        // still run.
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        talkApi.mqttStop();
    }

    /**
     * Keeps the in-memory account and the store in step; the context argument is not used.
     */
    public void updateAccessToken(Context mContext, OAuthToken token) {
        account.setAccessToken(token);
        accountStore.saveAccessToken(token);
    }

    /**
     * The account keeps the given password in memory. The store gets the encrypted form, or the
     * given password if encryption threw, and the system setting is written only when encryption
     * succeeded.
     */
    public void updateLoginInfo(String username, String password) {
        String newPs = null;
        try {
            newPs = NgnPasswordUtil.secretEncrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        account.setLoginInfo(username, password);

        accountStore.saveLoginInfo(username, newPs != null ? newPs : password);
        if (newPs != null) {
            Settings.System.putString(mContext.getContentResolver(),
                "quanonor_poc_ps", newPs);
        }
    }

    /**
     * Updates memory and store, then passes the state on to saveLoginStateInpublic.
     */
    public void updateLoginState(String loginState) {
        MLog.i(TAG,"updateLoginState:"+loginState);
        account.setLoginState(loginState);

        accountStore.saveLoginState(loginState);
        saveLoginStateInpublic(loginState);
    }

    /**
     * Photo name goes to both the in-memory account and the store.
     */
    public void updateUserPhoto(Context context, String newPhotoName) {
        account.setPhoto(newPhotoName);
        accountStore.saveUserPhoto(newPhotoName);
    }
}
