/*
 * Gives a portal one entry point into the talk module, through a singleton that is created lazily
 * and whose construction initialises the module's application object. attach stores the portal
 * user in the configuration and the video manager, then runs a five-step login. Each failed step
 * and the final success reach the current StateObserver as ServiceEvents, and dettach tears the
 * account down and reports state 1. The video methods register a callback that turns the module's
 * video changes into VideoEvents carrying the current task number, and they open screens through
 * VideoManager. The offline-video queries filter the module's stored upload records, and the two
 * video-list queries post to the server and parse its JSON reply in a response handler.
 */
package api;

import android.content.Context;
import android.content.Intent;

import com.android.logger.MLog;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.manager.LoginCallback;
import com.android.shuguotalk.manager.LoginManager;
import com.android.shuguotalk.manager.VideoCallback;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.location.ILocationObserver;
import com.android.shuguotalk_lib.location.SGLocation;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;

import org.fenvavia.poc.configuration.Configuration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The project's own facade over the talk module (com.android.shuguotalk): the portal and its
 * Cordova plug-in reach the talk account, live video and location through this one object. Its
 * creation starts the talk module; attach logs the portal user into it through the module's own
 * login steps, dettach logs out.
 */
public class LivemsImp {

    private static final String TAG = "LivemsImp";

    /** The login run of attach: token from the portal user, then config, user info, groups, members. */
    static final LoginManager.Step[] ATTACH_STEPS = {LoginManager.Step.getTokenJwt, LoginManager.Step.getConfig,
            LoginManager.Step.getLoginUserInfo, LoginManager.Step.updateGroup, LoginManager.Step.updateGroupMember};

    /**
     * Set by the first getLivemsInstance call and then returned unchanged, so the module's init
     * runs once per process.
     */
    private static LivemsImp sInstance;

    /**
     * Used both for module init and for clearing account info on logout.
     */
    private final Context mContext;
    /**
     * Only one observer is held; setCallback replaces it, and null turns every notification into a
     * no-op.
     */
    private StateObserver mObserver;

    private LivemsImp(Context context) {
        // Prefers the application context so the singleton does not keep the caller's component
        // referenced, and falls back to the given context when that returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        TalkApplication.getInstance().init(mContext);
    }

    /**
     * Synchronized so two concurrent first calls cannot build two instances and initialise the
     * module twice; after the first call the context argument is ignored.
     */
    public static synchronized LivemsImp getLivemsInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LivemsImp(context);
        }
        return sInstance;
    }

    public void setCallback(StateObserver observer) {
        mObserver = observer;
    }

    private void notifyService(int state, int code) {
        // Read once into a local so the null check and the call see the same observer even if
        // setCallback runs in between.
        StateObserver o = mObserver;
        if (o != null) {
            o.onServiceState(new ServiceEvent(state, code));
        }
    }

    /**
     * Fetched anew on every call; startVideo treats a null result as not logged in.
     */
    private API api() {
        return TalkEnvironment.getInstance().getApi();
    }

    private final LoginCallback mLoginCallback = new LoginCallback() {
        @Override
        public void stepStart(LoginManager.Step step) {
        }

        @Override
        public void stepFinish(LoginManager.Step step, int result, String error) {
            // Zero means the step succeeded; a step failing with, say, result 2 is logged and
            // reported as ServiceEvent(1, 2).
            if (result != 0) {
                MLog.e(TAG, "login step " + step + " failed: " + result + "," + error);
                notifyService(1, result);
            }
        }

        @Override
        public void loginFinish() {
            // Writes the logged-in counterparts of the two states that dettach resets to
            // login_state_loginout and unregistered.
            Configuration.getInstance().setLoginState("login_state_logined");
            TalkEnvironment.getInstance().updateLoginState("registered");
            notifyService(0, 0);
        }
    };

    /**
     * Logs the portal user into the talk module. The talk server vouches the account by the user's
     * code and organisation (sent as the login's "tokenjwt" fields). The result comes to the
     * StateObserver; false when a login is already running.
     */
    public boolean attach(UserInfo info) {
        LoginManager manager = LoginManager.getInstance();
        // False here means a login run is in progress, so this call is refused instead of starting
        // a second run alongside it.
        if (!manager.isLoginFinished()) {
            return false;
        }
        // The configuration's user name is set to the portal user code, not the display name.
        Configuration.getInstance().setUserName(info.mUserCode);
        // the portal user, named in the reports of his offline videos
        VideoManager.getInstance().setThirdPartUserNo(info.mUserCode);
        VideoManager.getInstance().setthirdPartUserName(info.mUserName);
        // These keys form the tokenjwt argument of the login run; a UserInfo field left unset goes
        // as its empty-string default.
        Map<String, Object> jwt = new HashMap<>();
        jwt.put("user_code", info.mUserCode);
        jwt.put("user_name", info.mUserName);
        jwt.put("org_id", info.mOrgId);
        jwt.put("org_name", info.mOrgName);
        jwt.put("mobile_phone", info.mMobilePhone);
        Map<String, Map<String, Object>> args = new HashMap<>();
        args.put("tokenjwt", jwt);
        // Registered before the run starts so that stepFinish and loginFinish of this run reach
        // mLoginCallback.
        manager.registerCallback(mLoginCallback);
        manager.startLoginWithArgs(ATTACH_STEPS, args);
        // True only means the run was started; whether login succeeded arrives later as a
        // ServiceEvent.
        return true;
    }

    /** Logs the talk account out: stops its services and forgets its token. */
    public void dettach() {
        TalkEnvironment env = TalkEnvironment.getInstance();
        // Configuration state is written first, then the environment is destroyed and its account
        // info cleared.
        Configuration.getInstance().setPOCAutoLoginFlag(false);
        Configuration.getInstance().setLoginState("login_state_loginout");
        env.destory();
        env.clearAccountInfo(mContext);
        env.updateLoginState("unregistered");
        // Code 0 distinguishes a logout from a failed login, which reports state 1 with the step's
        // nonzero result.
        notifyService(1, 0);
    }

    /**
     * Maps video changes to VideoEvents: liveVideoOn and videoPlayOn give (0, 0),
     * liveVideoReconnect gives (0, 1), liveVideoOff gives (1, 0), and VideoPlayOff gives (1, 1).
     */
    private final VideoCallback mVideoCallback = new VideoCallback() {
        private void notifyVideo(int state, int code) {
            StateObserver o = mObserver;
            if (o != null) {
                // The task number is read when the event fires, so it is whatever setTaskNo stored
                // last.
                o.onVideoState(new VideoEvent(state, code, VideoManager.getInstance().getTaskNo()));
            }
        }

        @Override
        public void liveVideoOff() {
            notifyVideo(1, 0);
        }

        @Override
        public void VideoPlayOff() {
            notifyVideo(1, 1);
        }

        @Override
        public void liveVideoOn(String videoLink) {
            notifyVideo(0, 0);
        }

        @Override
        public void videoPlayOn() {
            notifyVideo(0, 0);
        }

        @Override
        public void liveVideoReconnect(String videoLink) {
            notifyVideo(0, 1);
        }
    };

    /** Saves the task and opens the live video screen for it; false when not logged in. */
    public boolean startVideo(TaskInfo task, boolean offline) {
        // A null API or no current uid returns false before anything is registered, saved or
        // opened.
        if (api() == null || api().getCurrentUid() == null) {
            return false;
        }
        VideoManager manager = VideoManager.getInstance();
        manager.registerCallback(mVideoCallback);
        manager.updateCustomerTask(task);
        // Set before the screen opens so the VideoEvents of this video carry this task's number.
        manager.setTaskNo(task.mTaskNo);
        Intent intent = new Intent();
        // NEW_TASK allows the activity to be started from a non-activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("video_code", task.mTaskNo);
        intent.putExtra("subtask", task.mSubTaskNo);
        intent.putExtra("isoffline", offline);
        intent.putExtra("auto_start", true);
        try {
            // what the screen's task button shows
            intent.putExtra("taskinfo", new JSONObject().put("TaskNo", task.mTaskNo)
                    .put("ProduceOrgName", task.mProduceOrgName).put("ProdName", task.mProdName)
                    .put("CheckPlanName", task.mCheckPlanName).toString());
        } catch (JSONException e) {
            MLog.e(TAG, "task info: " + e);
        }
        manager.startVideoFullScreen(intent);
        return true;
    }

    public boolean updateTask(TaskInfo task) {
        VideoManager.getInstance().updateCustomerTask(task);
        return true;
    }

    /**
     * Passes only the task and subtask numbers on, and always returns true.
     */
    public boolean updataOfflineVideoTask(TaskInfo task) {
        VideoManager.getInstance().updateOfflineVideoInfo(task.mTaskNo, task.mSubTaskNo);
        return true;
    }

    public boolean openHistroyVideoListByTaskNo(String taskNo) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This screen reads the task number under "taskno", not the "video_code" key that
        // startVideo uses.
        intent.putExtra("taskno", taskNo);
        VideoManager.getInstance().startHistoryVideoList(intent);
        return true;
    }

    /**
     * A null filter matches everything: a null taskNo keeps every task, and a null offlineMode
     * keeps both modes. A record counts as offline when isModeOffline() returns 1, so with
     * offlineMode true a record returning 0 is skipped. A null store gives an empty list, and the
     * order follows the map's value iteration.
     */
    private List<OfflineVideoInfo> offlineVideos(String taskNo, Boolean offlineMode) {
        List<OfflineVideoInfo> list = new ArrayList<>();
        Map<Long, UploadOfflineVideoInfo> stored = api().loadOfflineVideoUploadDB();
        if (stored == null) {
            return list;
        }
        for (UploadOfflineVideoInfo v : stored.values()) {
            // Written as taskNo.equals(...) so a record with a null task number simply fails the
            // match.
            if (taskNo != null && !taskNo.equals(v.getTaskNo())) {
                continue;
            }
            if (offlineMode != null && (v.isModeOffline() == 1) != offlineMode) {
                continue;
            }
            OfflineVideoInfo info = new OfflineVideoInfo();
            info.mTaskNo = v.getTaskNo();
            info.mUserCode = v.getReferUserCode();
            info.mUserName = v.getReferUserName();
            info.mDuration = v.getDuration();
            info.mFileSize = v.getFileSize();
            info.mStartTime = v.getCreateTime();
            info.mPath = v.getLocalPath();
            list.add(info);
        }
        return list;
    }

    public List<OfflineVideoInfo> getOfflineVideoByTaskNo(String taskNo) {
        return offlineVideos(taskNo, null);
    }

    /** The stored videos of one mode: those started as live videos (liveMode), else those recorded offline. */
    public List<OfflineVideoInfo> getOfflineVideoByLiveMode(boolean liveMode) {
        // liveMode true becomes offlineMode false, which keeps only records whose isModeOffline()
        // is not 1.
        return offlineVideos(null, !liveMode);
    }

    public void getLocation(final LocationObserver observer) {
        // The observer is called on whichever thread delivers NotifyLocation.
        api().getLocation(new ILocationObserver() {
            @Override
            public void NotifyLocation(SGLocation location) {
                LocationInfo info = new LocationInfo();
                // A null fix still reaches the observer, as a LocationInfo whose longitude and
                // latitude are both 0.0.
                if (location != null) {
                    info.longitude = location.getLongitude();
                    info.latitude = location.getLatitude();
                }
                observer.NotifyLocation(info);
            }
        });
    }

    public void getHistoryVideoList(String taskNo, VideoListResponse response) {
        // Same request and parsing as getLiveVideoList; only the mod/act query part passed to
        // HttpURLs.getAPIAddress differs.
        videoList("&mod=MobileUserMediaFile&act=findHistoryListByTaskNo", taskNo, response);
    }

    public void getLiveVideoList(String taskNo, VideoListResponse response) {
        videoList("&mod=MobileUserMediaFile&act=findStreamingListByTaskNo", taskNo, response);
    }

    /** Posts taskNo with the account's token; the reply's data.data array becomes VideoInfos. */
    private void videoList(String modAct, String taskNo, final VideoListResponse response) {
        RequestParams params = new RequestParams();
        params.put("taskNo", taskNo);
        // The account's OAuth token and secret go with every list request.
        params.put("oauth_token", TalkEnvironment.getInstance().getAccount().getToken());
        params.put("oauth_token_secret", TalkEnvironment.getInstance().getAccount().getTokenSecret());
        new AsyncHttpClient().post(HttpURLs.getAPIAddress(modAct), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                List<VideoInfo> list = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(content);
                    // Any status other than 1 is reported as (1, msg) with an empty list, and msg
                    // is "" when absent.
                    if (json.getInt("status") != 1) {
                        response.onResult(1, json.optString("msg"), list);
                        return;
                    }
                    // A missing data object or inner data array throws and ends in the catch
                    // below.
                    JSONArray array = json.getJSONObject("data").getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        VideoInfo v = new VideoInfo();
                        v.mDeviceId = o.optString("deviceId");
                        v.mDeviceName = o.optString("deviceName");
                        v.mTaskNo = o.optString("taskNo");
                        v.mUserCode = o.optString("sharUserCode");
                        v.mUserName = o.optString("sharUserName");
                        v.mUrlRtmp = o.optString("rtmpUrl");
                        v.mUrlHttp = o.optString("httpUrl");
                        v.mUrlDownlad = o.optString("downloadUrl");
                        // Missing numeric fields default to 0; for example, no "timing" leaves
                        // mDuration at 0.
                        v.mDuration = o.optLong("timing");
                        v.mFileSize = o.optLong("fileSize");
                        v.mStartTime = o.optString("ctime");
                        // uploadType "offline" gives 1; any other value, or no value at all, gives
                        // 0.
                        v.mType = "offline".equals(o.optString("uploadType")) ? 1 : 0;
                        list.add(v);
                    }
                    response.onResult(0, "", list);
                } catch (Exception e) {
                    // Any parse failure reports (1, exception message), and the list may already
                    // hold the entries parsed before the failure.
                    response.onResult(1, e.getMessage(), list);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // On a transport failure the response content becomes the message, with a new
                // empty list.
                response.onResult(1, content, new ArrayList<VideoInfo>());
            }
        });
    }
}
