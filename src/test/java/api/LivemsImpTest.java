package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import stubs.talk.TalkServer;

/**
 * The program's start creates LivemsImp (BaseApplication.onCreate), which starts the talk module;
 * attach logs the portal user into the talk server stand-in, dettach logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class LivemsImpTest {

    private static TalkServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TalkServer(Paths.get("stubs/talk-data.json"));
        port = server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static ServiceEvent attach(String userCode) throws Exception {
        LivemsImp livems = LivemsImp.getLivemsInstance(RuntimeEnvironment.getApplication());
        TalkEnvironment.getInstance().getApi().setServerAddress("127.0.0.1", port, 0, "SG_sns");
        final ServiceEvent[] got = new ServiceEvent[1];
        livems.setCallback(new StateObserver() {
            @Override
            public void onServiceState(ServiceEvent event) {
                got[0] = event;
            }

            @Override
            public void onVideoState(VideoEvent event) {
            }
        });
        UserInfo user = new UserInfo();
        user.mUserCode = userCode;
        user.mOrgId = "d10";
        assertTrue(livems.attach(user));
        for (int i = 0; i < 500 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no login result", got[0]);
        return got[0];
    }

    @Test
    public void startInitialisesTheTalkModule() {
        assertTrue(TalkApplication.mBlinit);
        assertNotNull(TalkEnvironment.getInstance().getApi());
    }

    @Test
    public void attachLogsInAndDettachLogsOut() throws Exception {
        ServiceEvent event = attach("zhangsan");
        assertEquals(0, event.mState);
        API api = TalkEnvironment.getInstance().getApi();
        assertEquals("1001", api.getCurrentUid());
        assertNotNull(TalkEnvironment.getInstance().getAccount().getToken());
        SGGroup group = api.getGroupById("2001");
        assertNotNull(group);
        assertNotNull(group.getMember("1002"));
        assertEquals("1001-1", TalkEnvironment.getInstance().getAccount().getDepartmentId());
        // the function config of the data file ("video": "1")
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("AppConfig", 0)
                .getBoolean("KEY_FUNCTION.video", false));

        LivemsImp.getLivemsInstance(RuntimeEnvironment.getApplication()).dettach();
        assertNull(api.getCurrentUid());
        assertNull(TalkEnvironment.getInstance().getAccount().getToken());
    }

    @Test
    public void refusedAccountIsReportedAndNotLoggedIn() throws Exception {
        ServiceEvent event = attach("90009");
        assertEquals(1, event.mState);
        assertEquals(2, event.mCode);
        assertNull(TalkEnvironment.getInstance().getApi().getCurrentUid());
    }
}
