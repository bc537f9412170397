/*
 * Starts WelcomeActivity with a non-mandatory release published and follows the offer dialog: its
 * title, the release note and the upgrade button. The first tap on the button only warns about
 * mobile data, and the second starts the download. Upgrades.downloadedAndInstalled then waits for
 * the file, compares it with the served package and checks the installer intent.
 */
package com.android.shuguotalk.manager;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.activity.WelcomeActivity;
import com.android.shuguotalk.dialog.ConfirmDialog2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** At the talk app's start a newer release is offered, downloaded from the upgrade server and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeUpgradeTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
        Upgrades.device();
    }

    @Test
    public void newerReleaseIsOfferedAtStartAndInstalled() throws Exception {
        // Published before the activity is built, so the check it runs at start already finds the
        // release.
        Upgrades.publish(false);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        TalkStandIn.await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog2);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", ((TextView) offer.findViewById(R.id.dialog_title_content)).getText().toString());
        ViewGroup content = offer.findViewById(R.id.dialog_content_lay);
        // The note is the first child of the ScrollView that is the last child of
        // dialog_content_lay. The expected text joins verNo 1.1 with the verRemark set in
        // Upgrades.publish.
        TextView text = (TextView) ((ScrollView) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        assertEquals("1.1更新内容：Faster login", text.getText().toString());
        Button now = offer.findViewById(R.id.dialog_positive_btn);
        assertEquals("立即升级", now.getText().toString());
        now.performClick();
        // on mobile data the first tap only warns
        assertEquals("正在使用移动网络，再次点击开始下载", ShadowToast.getTextOfLatestToast());
        now.performClick();

        Upgrades.downloadedAndInstalled();
    }
}
