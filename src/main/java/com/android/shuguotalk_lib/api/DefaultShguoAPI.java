/*
 * Chooses the implementation of each library service from a properties file in the app's assets,
 * falling back to a built-in default when the configured one cannot be obtained. The constructor
 * loads the properties and then calls init. init builds and starts the auth, download, MQTT and
 * pre-config services in a fixed order, and wires MQTT to a dispatcher and the message
 * controller's observer. Each build method reads one property key and passes that class name to
 * getObject with "getInstance". getService answers lookups by name and caches each result on first
 * use.
 */
package com.android.shuguotalk_lib.api;

import android.content.Context;
import android.content.res.AssetManager;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.admin.DefautAdminServiceImpl;
import com.android.shuguotalk_lib.admin.IAdminService;
import com.android.shuguotalk_lib.audit.DefaultAuditServiceImpl;
import com.android.shuguotalk_lib.audit.IAuditService;
import com.android.shuguotalk_lib.broadcast.DefaultBroadcastServiceImpl;
import com.android.shuguotalk_lib.broadcast.IBroadcastService;
import com.android.shuguotalk_lib.config.DefaultConfigServiceImpl;
import com.android.shuguotalk_lib.config.IConfigService;
import com.android.shuguotalk_lib.config_pre.DefaultPreConfigServiceImpl;
import com.android.shuguotalk_lib.config_pre.IPreConfigService;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.download.DownloadServiceImpl;
import com.android.shuguotalk_lib.download.IDownloadService;
import com.android.shuguotalk_lib.fence.DefaultFenceServiceImpl;
import com.android.shuguotalk_lib.fence.IFenceService;
import com.android.shuguotalk_lib.group.DefaultGroupServiceImpl;
import com.android.shuguotalk_lib.group.IGroupService;
import com.android.shuguotalk_lib.location.DefaultLocationServiceImpl;
import com.android.shuguotalk_lib.location.ILocationService;
import com.android.shuguotalk_lib.message.MessageController;
import com.android.shuguotalk_lib.mqtt.MqttHandler;
import com.android.shuguotalk_lib.mqtt.MqttManager;
import com.android.shuguotalk_lib.oauth.IOAuthService;
import com.android.shuguotalk_lib.oauth.SafeOAuthServiceImpl;
import com.android.shuguotalk_lib.startup.LibraryInitializer;
import com.android.shuguotalk_lib.upload.IUploadService;
import com.android.shuguotalk_lib.upload.UploadServiceTUS;
import com.android.shuguotalk_lib.user.DefaultUserServiceImpl;
import com.android.shuguotalk_lib.user.IUserService;
import com.android.shuguotalk_lib.video.DefautVideoOrderCodeServiceImpl;
import com.android.shuguotalk_lib.video.IVideoOrderCodeService;
import com.android.shuguotalk_lib.xunjian.DefaultXJService;
import com.android.shuguotalk_lib.xunjian.IXunJianService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.fenvavia.ngn.NgnEngine;

/**
 * DEFAULT实现类：
 */
public class DefaultShguoAPI extends QuanonorAPI {
    private static final String TAG = "DefaultShguoAPI";

    /**
     * Maps each SERVICE_* key to a class name. If the asset cannot be read it stays empty, and
     * every getProperty call then returns null.
     */
    private final Properties props;

    public DefaultShguoAPI(Context context) {
        // Uses the service_impl.properties asset by default.
        this(context, "service_impl.properties");
    }

    public DefaultShguoAPI(Context context, String file) {
        super(context);

        props = new Properties();
        try {
            AssetManager assetManager = context.getResources().getAssets();
            // An IOException, such as a missing asset, is only printed, and construction continues
            // with empty props.
            InputStream inputStream = assetManager.open(file);
            props.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        MLog.i(TAG, "props = " + props);
        // Runs after props is assigned, because every build method reads it.
        init(context);
    }

    /**
     * Property keys, one per service. The value stored under each key is the class name handed to
     * getObject.
     */
    private final static String SERVICE_DB = "db";
    private final static String SERVICE_PRFCONFIG = "preConfig";
    private final static String SERVICE_CONFIG = "config";
    private final static String SERVICE_AUTH = "auth";
    private final static String SERVICE_USER = "user";
    private final static String SERVICE_MQTT = "mqtt";
    private final static String SERVICE_LOCATION = "location";
    private final static String SERVICE_ADMIN = "admin";
    private final static String SERVICE_GROUP = "group";
    private final static String SERVICE_UPLOAD = "upload";
    private final static String SERVICE_DOWNLOAD = "download";
    private final static String SERVICE_AUDIT = "audit";
    private final static String SERVICE_FENCE = "fence";
    private final static String SERVICE_VIDEOORDER = "videoOrder";
    private final static String SERVICE_BROADCAST = "broadcast";
    private final static String SERVICE_XUNJIAN = "xunJian";

    /**
     * Unlike the other builders, this one checks no cached field: it always calls getObject,
     * passing mContext along. On any exception it falls back to the DefaultDBServiceImpl instance
     * for that Context.
     */
    @Override
    public IDBService buildDBService() {
        IDBService service = null;
        try {
            String name = props.getProperty(SERVICE_DB);
            service = (IDBService) getObject(name, "getInstance", mContext);
        } catch (Exception e) {
            e.printStackTrace();
            service = DefaultDBServiceImpl.getInstance(mContext);
        }
        return service;
    }



    @Override
    public IFenceService buildFenceService() {
        // Pattern shared by the builders below. If the field is already set, it is returned as is.
        // Otherwise the lookup result is returned but not stored, so a caller such as init must
        // store it. Any exception selects the default singleton. Example: if getObject returns an
        // object that does not implement IFenceService, the cast throws ClassCastException and
        // DefaultFenceServiceImpl.getInstance() is returned.
        if (fenceService == null) {
            try {
                String name = props.getProperty(SERVICE_FENCE);
                return (IFenceService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DefaultFenceServiceImpl.getInstance();
            }
        }
        return fenceService;
    }

    /**
     * Checks adminService, while getService caches its result in mAdminService. Repeated
     * getService calls build only once, but a direct call repeats the lookup until adminService is
     * set.
     */
    @Override
    public IAdminService buildAdminService() {if (adminService == null) {
        try {
            String name = props.getProperty(SERVICE_ADMIN);
            return (IAdminService) getObject(name, "getInstance");
        } catch (Exception e) {
            e.printStackTrace();
            return DefautAdminServiceImpl.getInstance();
        }
    }
        return adminService;
    }

    @Override
    public IPreConfigService buildPreConfigService() {
        if (preConfigService == null) {
            try {
                String name = props.getProperty(SERVICE_PRFCONFIG);
                return (IPreConfigService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DefaultPreConfigServiceImpl.getInstance();
            }
        }
        return preConfigService;
    }


    @Override
    public IConfigService buildConfigService() {
        if (configService == null) {
            try {
                String name = props.getProperty(SERVICE_CONFIG);
                return (IConfigService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DefaultConfigServiceImpl.getInstance();
            }
        }
        return configService;
    }

    @Override
    public IOAuthService buildOAuthService() {
        if (oAuthService == null) {
            try {
                String name = props.getProperty(SERVICE_AUTH);
                return (IOAuthService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return SafeOAuthServiceImpl.getInstance();
            }
        }
        return oAuthService;
    }

    @Override
    public IUserService buildUserService() {
        if (userService == null) {
            try {
                String name = props.getProperty(SERVICE_USER);
                return (IUserService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DefaultUserServiceImpl.getInstance();
            }
        }
        return userService;
    }

    @Override
    public MqttManager buildMqttService() {
        // No fallback here. The property value, which is null when the key is absent, goes
        // straight to MqttManager.getInstance, and any exception propagates out of init and the
        // constructor.
        return  MqttManager.getInstance(mContext, props.getProperty(SERVICE_MQTT));
    }


    @Override
    public ILocationService buildLocationService() {
        if (locationService == null) {
            try {
                String name = props.getProperty(SERVICE_LOCATION);
                return (ILocationService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DefaultLocationServiceImpl.getInstance();
            }
        }
        return locationService;
    }

    @Override
    public IGroupService buildGroupService() {
        if (groupService == null) {
            try {
                String name = props.getProperty(SERVICE_GROUP);
                return (IGroupService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DefaultGroupServiceImpl.getInstance();
            }
        }
        return groupService;
    }

    @Override
    public IUploadService buildFileUploadService() {
        if (uploadService == null) {
            try {
                String name = props.getProperty(SERVICE_UPLOAD);
                return (IUploadService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return UploadServiceTUS.getInstance();
            }
        }
        return uploadService;
    }

    @Override
    public IDownloadService buildDownloadService() {
        if (downloadService == null) {
            try {
                String name = props.getProperty(SERVICE_DOWNLOAD);
                return (IDownloadService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DownloadServiceImpl.getInstance();
            }
        }
        return downloadService;
    }

    @Override
    public IAuditService buildAuditService() {
        if (auditService == null) {
            try {
                String name = props.getProperty(SERVICE_AUDIT);
                return (IAuditService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DefaultAuditServiceImpl.getInstance();
            }
        }
        return auditService;
    }

    @Override
    public IVideoOrderCodeService buildVedioOrderCodeService() {
        if (videoOrderCodeService == null) {
            try {
                String name = props.getProperty(SERVICE_VIDEOORDER);
                return (IVideoOrderCodeService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DefautVideoOrderCodeServiceImpl.getInstance();
            }
        }
        return videoOrderCodeService;
    }

    @Override
    public IBroadcastService buildBroadcastService() {
        if (mBroadcastService == null) {
            try {
                String name = props.getProperty(SERVICE_BROADCAST);
                return (IBroadcastService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DefaultBroadcastServiceImpl.getInstance();
            }
        }
        return mBroadcastService;
    }

    @Override
    public IXunJianService buildXunJianService() {
        if (xjService == null) {
            try {
                String name = props.getProperty(SERVICE_XUNJIAN);
                return (IXunJianService) getObject(name, "getInstance");
            } catch (Exception e) {
                e.printStackTrace();
                return DefaultXJService.getInstance();
            }
        }
        return xjService;
    }


    /**
     * Runs in a fixed order: auth is started, then the library initializer runs, then the
     * download, MQTT and pre-config services follow. Only these four build methods are called
     * here; each result is stored in its field before use, because the builders do not store it
     * themselves.
     */
    protected void init(Context context) {
         oAuthService = buildOAuthService();
        MLog.i(TAG, "oAuthService = " + oAuthService);
        oAuthService.start(context);

        LibraryInitializer.getInstance(context).initialize();

        downloadService = buildDownloadService();
        MLog.i(TAG, "downloadService = " + downloadService);
        downloadService.start(context);

        mqttService = buildMqttService();

        MLog.i(TAG, "mqttService = " + mqttService);
        mqttService.setDispatcher(new MqttHandler(this));
        // chat messages pushed to the user's and groups' topics reach MessageController's listeners
        mqttService.addObserver(MessageController.getInstance().getObserver());

        preConfigService = buildPreConfigService();
        MLog.i(TAG, "preConfigService = " + preConfigService);
        preConfigService.start(context);
    }

    /**
     * The call, talk and register services come from the NgnEngine singleton, and the admin and
     * database services come from the builders. Each is kept in its own field after the first
     * lookup.
     */
    @Override
    public Object getService(String name) {
        Object service = null;
        // The first three checks call name.equals, so a null name throws NullPointerException
        // before it reaches the admin and database checks, which compare the other way round.
        if (name.equals(CALL_SERVICE)) {
            if (mPocCallService == null) {
                // NgnEngine is asked only on the first lookup; later lookups reuse the stored
                // reference.
                mPocCallService = NgnEngine.getInstance().getCallService();
            }
            service = mPocCallService;
        } else if (name.equals(TALK_SERVICE)) {
            if (mPocTalkService == null) {
                mPocTalkService = NgnEngine.getInstance().getTalkService();
            }
            service = mPocTalkService;
        } else if (name.equals(POCREGISTER_SERVICE)) {
            if (mPocRegisterService == null) {
                mPocRegisterService = NgnEngine.getInstance().getRegisterService();
            }
            service = mPocRegisterService;
        } else if (ADMIN_SERVICE.equals(name)) {
            // buildAdminService returns adminService if that field is set, otherwise the
            // configured or default instance; the result is kept here.
            if(mAdminService == null){
                mAdminService = buildAdminService();
            }
            service = mAdminService;
        }  else if (DB_SERVICE.equals(name)) {
            // buildDBService keeps no cache of its own, so this field is what stops later lookups
            // from calling getObject again.
            if(mDatabaseService == null){
                mDatabaseService = buildDBService();
            }
            service = mDatabaseService;
        }

        return service;
    }

}
