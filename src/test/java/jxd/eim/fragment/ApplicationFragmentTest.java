package jxd.eim.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import java.io.File;

import jxd.eim.AppCentre;
import jxd.eim.PortalStandIn;
import jxd.eim.R;
import jxd.eim.activity.MainActivity;
import jxd.eim.activity.StartActivity;

/** The app centre's version check and the update. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationFragmentTest {

    private static Dialog updateDialogAfterAWhile() throws InterruptedException {
        // A dialog that never appears cannot be awaited, so the helper sleeps to give the version
        // check time to answer before it looks.
        Thread.sleep(500);
        AppCentre.await(() -> true);
        return updateDialog();
    }

    private static Dialog updateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has a select_title view counts, so other dialogs are ignored.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.select_title) != null ? dialog : null;
    }

    @Test
    public void aNewerVersionOffersTheUpdateWhichDownloadsAndInstallsIt() throws Exception {
        AppCentre.login();
        assertNull(updateDialogAfterAWhile());

        // The portal now reports a newer version, 1.1.
        PortalStandIn.server.data().getAsJsonObject("version").addProperty("versionCode", "1.1");
        try {
            // StartActivity's saved log-in asks MainActivity for no update check
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            MainActivity saved = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
            AppCentre.await(() -> AppCentre.item(saved, "检查任务") != null);
            // The saved log-in loads the app centre, because its task item shows, yet it offers no
            // update even though 1.1 is newer.
            assertNull(updateDialogAfterAWhile());

            MainActivity login = AppCentre.login();
            AppCentre.await(() -> updateDialog() != null);
            Dialog dialog = updateDialog();
            assertEquals("发现新版本1.1", String.valueOf(((TextView) dialog.findViewById(R.id.select_title)).getText()));
            dialog.findViewById(R.id.right).performClick();
            AppCentre.await(() -> shadowOf(login).peekNextStartedActivity() != null);
            Intent install = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The download goes to apk/eim.apk on external storage. The installer intent points at
            // that file, and the file must not be empty.
            File apk = new File(Environment.getExternalStorageDirectory(), "apk/eim.apk");
            assertEquals(Uri.fromFile(apk), install.getData());
            assertTrue(apk.length() > 0);
            // After starting the installer, the app kills its own process.
            AppCentre.await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            PortalStandIn.server.data().getAsJsonObject("version").addProperty("versionCode", "1.0");
        }
    }

    @Test
    public void anUpdateWhoseDownloadFailsSaysSoAndClosesItsProgress() throws Exception {
        AppCentre.login(); // the first log-in's web-app download dialogs would hide the update's
        JsonObject version = PortalStandIn.server.data().getAsJsonObject("version");
        version.addProperty("versionCode", "1.1");
        // Nothing listens at this address, so the download fails.
        version.addProperty("downloadUrl", "http://127.0.0.1:1/eim.apk");
        try {
            AppCentre.login();
            AppCentre.await(() -> updateDialog() != null);
            updateDialog().findViewById(R.id.right).performClick();
            // Right after the click, the latest dialog is the download's progress, which the
            // failure must close.
            Dialog progress = ShadowDialog.getLatestDialog();
            AppCentre.await(() -> "应用下载失败！请重新下载！".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(progress.isShowing());
        } finally {
            // Restores both values this test changed.
            version.addProperty("versionCode", "1.0");
            version.addProperty("downloadUrl", "files/eim.apk");
        }
    }
}
