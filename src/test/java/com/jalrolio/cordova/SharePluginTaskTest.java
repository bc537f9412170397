package com.jalrolio.cordova;

import static com.jalrolio.cordova.SharePluginTest.call;
import static com.jalrolio.cordova.SharePluginTest.posted;
import static com.jalrolio.cordova.SharePluginTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.activity.VideoListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import api.LivemsLocationTest;

import jxd.eim.AppCentre;
import jxd.eim.HybridPage;

/**
 * The hybrid app's page, its user logged in through SharePlugin, keeps a task at the talk server,
 * reads the task's videos there, opens the talk module's list of them, and asks where the device is.
 * (One test: the talk module's singletons keep the first test's application for the JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class SharePluginTaskTest {

    @Test
    public void thePageKeepsATaskReadsItsVideosAndTheDevicesPosition() throws Exception {
        TalkStandIn.use();
        HybridPage page = new HybridPage(AppCentre.openHybridApp());
        SharePluginTest.login(page);

        // updateTask: the task goes to the talk server
        assertEquals("任务更新成功!", call(page, "updateTask", task("T2024004", "")));
        // The post to the talk server goes out asynchronously, so wait for it before reading its
        // fields.
        TalkStandIn.await(() -> posted("MobileUserMediaFile/synStreamingTask", "taskNo", "T2024004") != null);
        Map<String, String> sent = posted("MobileUserMediaFile/synStreamingTask", "taskNo", "T2024004");
        // The page's fields are renamed on the way out: mProduceOrgName becomes produceOrganName,
        // mProdName becomes prodName, mState becomes status and mDelete becomes is_del.
        assertEquals("第一阀门厂", sent.get("produceOrganName"));
        assertEquals("阀门", sent.get("prodName"));
        assertEquals("1", sent.get("status"));
        assertEquals("0", sent.get("is_del"));
        // a task without its state is refused rather than sent with the state missing
        JSONObject noState = new JSONObject(new JSONArray(task("T2024004", "")).getString(0)).put("mState", "");
        // Element 1 of the answer is the ok flag. False means the plug-in answered with an error.
        assertFalse(page.call(SharePluginTest.PLUGIN, "updateTask", new JSONArray().put(noState.toString()).toString()).getBoolean(1));

        // history and liveList: the task's recorded and live videos
        JSONArray history = (JSONArray) call(page, "history", "[{\"mTaskNo\":\"T2024001\",\"mCheckPlanName\":\"春季抽查\"}]");
        assertEquals(1, history.length());
        JSONObject recorded = history.getJSONObject(0);
        assertEquals("Li Si", recorded.getString("mUserName"));
        assertEquals("http://127.0.0.1:8090/SG_sns/files/t2024001-1", recorded.getString("mUrlDownlad"));
        assertEquals(3725000, recorded.getLong("mDuration"));
        JSONArray live = (JSONArray) call(page, "liveList", "[{\"mTaskNo\":\"T2024001\"}]");
        assertEquals(1, live.length());
        assertEquals("rtmp://127.0.0.1:1935/live/1002-0001", live.getJSONObject(0).getString("mUrlRtmp"));

        // openHistroyVideoListByTaskNo: the talk module's video list of the task
        assertEquals("打开移动历史视频界面 success!", call(page, "openHistroyVideoListByTaskNo", "[{\"mTaskNo\":\"T2024001\"}]"));
        // TalkStandIn.next gives the next VideoListActivity started. Its "taskno" extra carries
        // the task number.
        assertEquals("T2024001", TalkStandIn.next(VideoListActivity.class).getIntent().getStringExtra("taskno"));

        // getLocation: the device's network fix, in the map's coordinates, as text
        LivemsLocationTest.networkFix();
        JSONObject at = ((JSONArray) call(page, "getLocation", "[]")).getJSONObject(0);
        // The coordinates come back as text after conversion, so they are parsed and compared
        // within 0.001.
        assertEquals(31.2343, Double.parseDouble(at.getString("latitude")), 0.001);
        assertEquals(121.4848, Double.parseDouble(at.getString("longitude")), 0.001);
    }
}
