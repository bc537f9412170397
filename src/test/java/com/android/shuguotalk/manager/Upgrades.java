package com.android.shuguotalk.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.storage.StoragePaths;
import com.google.gson.JsonObject;

import jxd.eim.PortalStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.portal.PortalServer;

/** What the upgrade tests share: a newer release on the talk stand-in, and a device that can take it. */
public final class Upgrades {
    /**
     * Name of both the file the server offers and the file saved in the app's files folder.
     */
    static final String PACKAGE = "talk-1.1.apk";
    /**
     * The one signature given to the installed app and to the downloaded archive, so the two
     * match.
     */
    private static final Signature OURS = new Signature("3082016a");

    /** The upgrade server offers release 1.1 (version code 2) of the client's category. */
    static void publish(boolean mandatory) {
        JsonObject r = new JsonObject();
        r.addProperty("verNo", "1.1");
        r.addProperty("verSort", "2");
        r.addProperty("verRemark", "Faster login");
        // The server's flags are "Y"/"N" strings, not booleans.
        r.addProperty("isMandatoryUpdate", mandatory ? "Y" : "N");
        r.addProperty("status", "Y");
        r.addProperty("verFileAddress", "/download/" + PACKAGE);
        // Releases are keyed by the client's category.
        TalkStandIn.talk.releases.add("QuanoNorSNS_S1", r);
    }

    /** A mounted SD card with room for the package, and the app installed with its signature. */
    static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks, 50000 of them free and available to the app: room enough for the package.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The signature is set on the app's own package info, which the archive's is compared
        // against.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
                new Signature[] {OURS};
    }

    /**
     * Waits for the download to reach the app's files folder whole, lets the package manager read it (the
     * same app, the same signature), and returns the installer's intent the app starts for it.
     */
    static Intent downloadedAndInstalled() throws Exception {
        File apk = new File(StoragePaths.filesDir, PACKAGE);
        // Expected bytes: the zip of stubs/talk-files/talk-1.1.
        byte[] served = PortalServer.zip(Paths.get("stubs/talk-files/talk-1.1"));
        // the main looper runs without its clock moving on while the download thread writes the package
        PortalStandIn.await(() -> apk.length() == served.length);
        // Byte equality, not just the length awaited above.
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // The package manager cannot read a fake package, so archive info is registered for its
        // path: same package, same signature, no activities.
        PackageInfo archive = new PackageInfo();
        archive.packageName = RuntimeEnvironment.getApplication().getPackageName();
        archive.activities = new ActivityInfo[0];
        archive.signatures = new Signature[] {OURS};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        Intent[] install = new Intent[1];
        // Drains every started activity on each poll, keeping the last ACTION_VIEW; other screens
        // started meanwhile are skipped.
        TalkStandIn.await(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    install[0] = i;
                }
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(Uri.fromFile(apk), install[0].getData());
        return install[0];
    }
}
