/*
 * Drives the about screen's update check through the UI. It logs in, opens AboutUsActivity from
 * the more-menu popup and taps check_update twice: first with no release, then after
 * Upgrades.publish(true) adds a mandatory one. The download is started while TalkStandIn's talk
 * server is stopped, so it fails. The server is restarted on the same port in a finally block, so
 * the later steps and any later test still reach it. Sending the failure notification's content
 * intent then resumes the download, which Upgrades.downloadedAndInstalled waits for and checks.
 */
package com.android.shuguotalk.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.activity.AboutUsActivity;
import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk_lib.download.DownloadServiceImpl;
import com.android.shuguotalk_lib.net.HttpURLs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * "Check update" on the about screen: first the newest version is installed; then a newer release is
 * offered, its download fails while the server is down, and tapping the failure notice continues it.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUsUpgradeTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
        Upgrades.device();
    }

    private static Notification upgradeNotice() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Returns null until a notification with id 4097 has been posted, which is why the wait
        // below tests for null before reading its extras.
        return shadowOf(nm).getNotification(4097);
    }

    @Test
    public void failedDownloadContinuesFromItsNotice() throws Exception {
        MainActivity main = GroupTalk.login();
        main.findViewById(R.id.more_btn).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.popup_aboutus).performClick();
        AboutUsActivity about = TalkStandIn.next(AboutUsActivity.class);
        View check = about.findViewById(R.id.check_update);
        check.performClick();
        TalkStandIn.await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // Published as mandatory, so the offer's negative button is expected to read 退出 rather
        // than offering a later upgrade.
        Upgrades.publish(true);
        check.performClick();
        TalkStandIn.await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog2);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("退出", ((Button) offer.findViewById(R.id.dialog_nagitive_btn)).getText().toString());
        Button now = offer.findViewById(R.id.dialog_positive_btn);
        // The port is read while the server still runs, so start(port) below brings it back on the
        // address the app already uses.
        int port = URI.create(HttpURLs.getAPIAddress("")).getPort();
        // the mandatory offer's taps may start several download tasks; all are to fail before the server is back
        Field tasks = DownloadServiceImpl.class.getDeclaredField("threadPool");
        tasks.setAccessible(true);
        // The download service's executor is read by reflection so the wait can require
        // getCompletedTaskCount to equal getTaskCount, that is, every submitted task has ended.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) tasks.get(DownloadServiceImpl.getInstance());
        TalkStandIn.talk.stop();
        try {
            // Two taps, as in the start-up offer where the first tap only warns about mobile data
            // and the second starts the download.
            now.performClick();
            now.performClick();
            // The wait needs three things at once: the notice's title is the failure text, every
            // pool task has completed, and the resource named by the notice's saved "fileurl"
            // extra is in state 3. upgradeNotice() is fetched anew on each check.
            TalkStandIn.await(() -> upgradeNotice() != null && "下载失败，点击继续下载".equals(
                    upgradeNotice().extras.getString(Notification.EXTRA_TITLE))
                    && pool.getCompletedTaskCount() == pool.getTaskCount()
                    && DownloadServiceImpl.getInstance().getDownloadResourceByUrl(shadowOf(upgradeNotice().contentIntent)
                            .getSavedIntent().getStringExtra("fileurl")).getState() == 3);
        } finally {
            TalkStandIn.talk.start(port);
        }
        // Sending the content intent does what a tap on the notice would, continuing the download
        // now that the server answers again.
        upgradeNotice().contentIntent.send();
        Upgrades.downloadedAndInstalled();
    }
}
