package jxd.eim.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.shuguotalk.activity.WelcomeActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import jxd.eim.AppCentre;
import jxd.eim.PortalStandIn;
import jxd.eim.R;
import jxd.eim.activity.GeneralPublicSignalActivity;
import jxd.eim.activity.MainActivity;
import jxd.eim.activity.TestCordovaActivity;
import jxd.eim.activity.WebActivity;
import jxd.eim.bean.PubPlatBean;
import jxd.eim.utils.PublicTools;

/** A tap on each kind of app in the app centre's list (ApplicationListAdapter.onAppItemClick). */
@RunWith(RobolectricTestRunner.class)
public class ApplicationListAdapterTest {

    /**
     * The tests change what the server answers by editing this object.
     */
    private static JsonObject hybridApp() {
        return PortalStandIn.server.data().getAsJsonArray("apps").get(0).getAsJsonObject();
    }

    @After
    public void tearDown() {
        // Without this, the later tests would see the newer modifyTime or the closed port's path.
        hybridApp().addProperty("modifyTime", "2024-01-01 08:00:00");
        hybridApp().addProperty("path", "files/p02.zip");
    }

    /**
     * An item's parent is its category's RecyclerView, and that view's parent is the category row
     * that holds the title.
     */
    private static String categoryTitle(View item) {
        return String.valueOf(((TextView) ((View) item.getParent().getParent()).findViewById(R.id.eim_application_titile)).getText());
    }

    /**
     * The latest dialog may already be dismissed or may be some other dialog, so this gives null
     * unless it shows and has a download button. Callers use the result directly, so a null fails
     * the test there.
     */
    private static Dialog downloadDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() && dialog.findViewById(R.id.btn_download) != null ? dialog : null;
    }

    /** After a first log-in, the server gets a newer p02; the user logs in again and taps it: the download dialog asks. */
    private static MainActivity tapUpdatedHybridApp() throws Exception {
        // p02's recorded modifyTime stays the older one from the first log-in, so the tap finds
        // the server's version newer.
        hybridApp().addProperty("modifyTime", "2024-02-01 08:00:00");
        MainActivity main = AppCentre.login();
        AppCentre.tap(main, "检查任务");
        // Nothing starts: the tap shows the download dialog instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("2024-02-01 08:00:00", String.valueOf(((TextView) downloadDialog().findViewById(R.id.tv_ap_time)).getText()));
        return main;
    }

    @Test
    public void aWebAppOpensItsPageAndItsMenuTheAppDetails() throws Exception {
        MainActivity main = AppCentre.login();
        assertEquals("业务", categoryTitle(AppCentre.item(main, "检查任务")));
        assertEquals("办公", categoryTitle(AppCentre.item(main, "通知公告")));

        AppCentre.tap(main, "通知公告");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String url = shadowOf(AppCentre.page(web)).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/files/notice\\.html\\?access_token=.+"));

        web.getRightText().performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.show_detail).performClick();
        Intent intent = shadowOf(web).getNextStartedActivity();
        GeneralPublicSignalActivity detail = Robolectric.buildActivity(GeneralPublicSignalActivity.class, intent).setup().get();
        PortalStandIn.await(() -> "通知公告".contentEquals(((TextView) detail.findViewById(R.id.ps_detail_name)).getText()));
    }

    @Test
    public void aHybridAppOpensWithoutDownloadAndDownloadsAgainWhenNewer() throws Exception {
        TestCordovaActivity app = AppCentre.openHybridApp();
        // The same local page is expected before and after the update, so the new zip replaces the
        // old one at this path.
        String page = "file://" + PublicTools.getAppliPath(app) + "/p02/www/index.html";
        assertEquals(page, shadowOf(AppCentre.page(app)).getLastLoadedUrl());

        MainActivity main = tapUpdatedHybridApp();
        Dialog dialog = downloadDialog();
        dialog.findViewById(R.id.btn_download).performClick();
        // The next screen starting is the sign that the download and unzip are done.
        AppCentre.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_ap_progress)).getProgress());
        assertFalse(dialog.isShowing());
        assertEquals("2024-02-01 08:00:00", AppCentre.downloaded("p02"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("p02", intent.getStringExtra("pubId"));
        app = Robolectric.buildActivity(TestCordovaActivity.class, intent).setup().get();
        assertEquals(page, shadowOf(AppCentre.page(app)).getLastLoadedUrl());
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndKeepsTheOldVersion() throws Exception {
        AppCentre.login();
        // the newer zip is on a file server that is down
        int closed;
        // A port taken and then closed at once has no listener, so the download's connection
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        hybridApp().addProperty("path", "http://127.0.0.1:" + closed + "/files/p02.zip");
        MainActivity main = tapUpdatedHybridApp();
        downloadDialog().findViewById(R.id.btn_download).performClick();
        AppCentre.await(() -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
        // The old modifyTime stays, and no partial zip is left in the app folder.
        assertEquals("2024-01-01 08:00:00", AppCentre.downloaded("p02"));
        assertFalse(new File(PublicTools.getAppliPath(main), "p02.zip").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aPlugInDownloadsAndTheHostThatCannotLoadItRefusesIt() throws Exception {
        MainActivity main = AppCentre.login();
        assertEquals(View.VISIBLE, AppCentre.item(main, "签到").findViewById(R.id.notice).getVisibility());

        AppCentre.tap(main, "签到");
        downloadDialog().findViewById(R.id.btn_download).performClick();
        // The apk is downloaded, but the host fails to install it, and then the apk is gone and no
        // modifyTime is recorded.
        AppCentre.await(() -> "安装插件失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(PublicTools.getAppliPath(main), "demo.plugin.apk").exists());
        assertEquals("", AppCentre.downloaded("demo.plugin"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aBuiltInScreenOpensByItsClassName() throws Exception {
        MainActivity main = AppCentre.login();
        AppCentre.tap(main, "对讲");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A built-in screen is started by its class name, with the title and the app's bean as
        // extras.
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("对讲", intent.getStringExtra("title"));
        assertEquals("p04", ((PubPlatBean) intent.getSerializableExtra("pubPlateBean")).getPubID());
        // Building the screen from this intent shows that the extras are enough to set it up.
        Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
    }
}
