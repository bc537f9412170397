package com.jalrolio.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;
import com.android.shuguotalk.activity.VideoActivity;
import com.android.shuguotalk.manager.VideoManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Map;

import jxd.eim.AppCentre;
import jxd.eim.HybridPage;
import jxd.eim.activity.TestCordovaActivity;

/**
 * The hybrid app's page calls the video supervision plug-in SharePlugin: zhangsan logs in to the
 * portal, opens 检查任务 from the app centre, and the page logs him into the talk module
 * (api.LivemsImp against the talk stand-in, account 1001) before its other calls.
 * Here it records a task's video with no network and finds it on the device. (One test: the talk
 * module's singletons keep the first test's application for the JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    /**
     * The service name passed to the Cordova bridge. SharePluginTaskTest uses it too.
     */
    static final String PLUGIN = "SharePlugin";
    private TestCordovaActivity app;
    private HybridPage page;

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
        app = AppCentre.openHybridApp();
        page = new HybridPage(app);
    }

    /** The page's login: the portal user attached to the talk module, once the module reports it. */
    static void login(HybridPage page) throws Exception {
        // exec, not call: the login answer is not waited for. The module's report of uid 1001 with
        // mLiveModuleState 0 marks the end of login, and logout sets the state to 1.
        page.exec(PLUGIN, "login", "[{\"mMobilePhone\":\"13800000001\"}]");
        AppCentre.await(() -> "1001".equals(TalkEnvironment.getInstance().getApi().getCurrentUid())
                && ToolsCMCC.mLiveModuleState == 0);
    }

    /** The task as the page passes it: a JSON object's text in the argument array. */
    static String task(String taskNo, String subTaskNo) throws Exception {
        JSONObject task = new JSONObject().put("mTaskNo", taskNo).put("mSubTaskNo", subTaskNo)
                .put("mCheckPlanName", "春季抽查").put("mCheckPlanNo", "P-01").put("mPlanOrgCode", "d10")
                .put("mProduceOrgCode", "W-01").put("mProduceOrgName", "第一阀门厂").put("mProdCode", "V-7")
                .put("mProdName", "阀门").put("mState", "1").put("mDelete", "0").put("mProdAddr", "东路1号");
        // The object is put in as its text, so the plug-in receives a string in args[0], not a
        // nested object.
        return new JSONArray().put(task.toString()).toString();
    }

    static Object call(HybridPage page, String action, String args) throws Exception {
        JSONArray answer = page.call(PLUGIN, action, args);
        // Element 1 is the ok flag. The whole answer is the failure text.
        assertTrue(answer.toString(), answer.getBoolean(1));
        // Returns element 0 of the answer's message array.
        return HybridPage.message(answer);
    }

    private static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are state, type, subtype, available and connected. The network stays
        // available but is connected only when up.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
    }

    /** The page starts the task's live video with no network: the video screen records it on the device. */
    private VideoActivity recordOffline(String taskNo, String subTaskNo) throws Exception {
        // Camera 0 and mounted storage with 100000 free and available blocks let the video screen
        // open a camera and record to external storage.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        VoicePeer.microphone();
        // With no network, the live call records on the device instead of streaming.
        network(false);
        assertEquals("直播开始了！", call(page, "live", task(taskNo, subTaskNo)));
        VideoActivity video = TalkStandIn.next(VideoActivity.class);
        // Recording starts asynchronously. Returning before it starts would leave stop nothing to
        // stop.
        TalkStandIn.await(() -> VideoManager.getInstance().isLocalRecordStarted());
        return video;
    }

    /** The user stops the video; the recording is kept on the device. */
    private static void stop(VideoActivity video) throws Exception {
        // The recording runs for a while before the stop; a non-empty file is asserted later.
        GroupTalk.pause(1000);
        video.findViewById(R.id.video_capture).performClick();
        // Stopping asks for confirmation, and the dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        // The kept recording shows up as one row of the offline upload database.
        TalkStandIn.await(() -> TalkEnvironment.getInstance().getApi().loadOfflineVideoUploadDB().size() == 1);
    }

    @Test
    public void thePageRecordsATasksVideoAndFindsItOnTheDevice() throws Exception {
        // an action the plug-in does not have
        JSONArray answer = page.call(PLUGIN, "share", "[]");
        // An unknown action fails with the ordinal of INVALID_ACTION as the status, element 2.
        assertFalse(answer.getBoolean(1));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), answer.getInt(2));

        login(page);
        assertTrue(ToolsCMCC.isLogin);
        // his videos are reported as the portal user's
        assertEquals("zhangsan", VideoManager.getInstance().getThirdPartUserNo());
        assertEquals("张三", VideoManager.getInstance().getthirdPartUserName());
        // the page asks the user to let the video float over other apps
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        // the page's login call is answered
        assertEquals("login success", call(page, "login", "[{\"mMobilePhone\":\"13800000001\"}]"));
        JSONObject state = (JSONObject) call(page, "getVideoEventState", "[]");
        // mVideoState is "-1" before any video, "0" while recording and "1" once stopped.
        assertEquals("-1", state.getString("mVideoState"));
        // An empty result comes back as the text "isEmpty", not an empty array.
        assertEquals("isEmpty", call(page, "getOfflineVideoByTaskNo", "[{\"mTaskNo\":\"TMP-9\"}]"));

        // live with no network: the video screen records the task on the device
        VideoActivity video = recordOffline("TMP-9", "S-9");
        // The "video_code" extra carries the task number.
        assertEquals("TMP-9", video.getIntent().getStringExtra("video_code"));
        state = (JSONObject) call(page, "getVideoEventState", "[]");
        assertEquals("0", state.getString("mVideoState"));
        assertEquals("TMP-9", state.getString("mTaskNo"));
        stop(video);
        assertEquals("1", ((JSONObject) call(page, "getVideoEventState", "[]")).getString("mVideoState"));

        JSONArray byTask = (JSONArray) call(page, "getOfflineVideoByTaskNo", "[{\"mTaskNo\":\"TMP-9\"}]");
        assertEquals(1, byTask.length());
        assertEquals("zhangsan", byTask.getJSONObject(0).getString("mUserCode"));
        assertTrue(byTask.getJSONObject(0).getLong("mFileSize") > 0);
        // started as a live video, it is one of the online mode's, not of the offline mode's
        assertEquals(1, ((JSONArray) call(page, "getOfflineVideoByLiveMode", "[{\"falg\":\"onLine\"}]")).length());
        assertEquals("isEmpty", call(page, "getOfflineVideoByLiveMode", "[{\"falg\":\"offLine\"}]"));

        // the formal task number replaces the temporary one, on the device and at the server
        assertEquals("任务更新成功!", call(page, "updataOfflineVideoTask", task("T2024003", "S-9")));
        JSONArray formal = (JSONArray) call(page, "getOfflineVideoByTaskNo", "[{\"mTaskNo\":\"T2024003\"}]");
        // The file path is unchanged: the record's task number changes, the file stays.
        assertEquals(byTask.getJSONObject(0).getString("mPath"), formal.getJSONObject(0).getString("mPath"));
        assertEquals("isEmpty", call(page, "getOfflineVideoByTaskNo", "[{\"mTaskNo\":\"TMP-9\"}]"));
        // The server update is asynchronous. Its field is "taskno", where synStreamingTask uses
        // "taskNo".
        TalkStandIn.await(() -> posted("MobileUserMediaFile/updateTempStreamingTask", "taskno", "T2024003") != null);
        assertEquals("S-9", posted("MobileUserMediaFile/updateTempStreamingTask", "taskno", "T2024003").get("subTaskno"));

        // logout answers nothing and logs the talk account out; the page's next login attaches him again
        String id = page.exec(PLUGIN, "logout", "[]");
        AppCentre.await(() -> !ToolsCMCC.isLogin);
        // Only the last evaluated script is checked for the logout's callback id.
        assertFalse(String.valueOf(shadowOf(AppCentre.page(app)).getLastEvaluatedJavascript()).contains(id));
        assertEquals(1, ToolsCMCC.mLiveModuleState);
        assertNull(TalkEnvironment.getInstance().getApi().getCurrentUid());
        login(page);
        assertTrue(ToolsCMCC.isLogin);
    }

    /** What the page's calls posted to the talk server, by call and one field. */
    static Map<String, String> posted(String call, String key, String value) {
        // The list's lock is held while iterating, so the iteration does not overlap writers that
        // take the same lock.
        synchronized (TalkStandIn.talk.posted) {
            for (Map<String, String> p : TalkStandIn.talk.posted) {
                // The first post whose call and named field both match wins. Null means no such
                // post yet.
                if (call.equals(p.get("call")) && value.equals(p.get(key))) {
                    return p;
                }
            }
        }
        return null;
    }
}
