package jxd.eim.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import jxd.eim.PortalStandIn;
import jxd.eim.R;
import jxd.eim.activity.MainActivity;
import jxd.eim.activity.PhotoActivity;
import jxd.eim.photo.CropImageActivity;
import jxd.eim.utils.Glide.GlideUtil;
import jxd.eim.utils.ImageLoadManager;
import jxd.eim.utils.PublicTools;

/** The "me" tab: the user and his avatar, changing it (camera or gallery, crop, upload), and the full-size avatar. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    @Before
    public void setUp() throws Exception {
        PortalStandIn.use();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static ImageView meTab(MainActivity main) throws Exception {
        ((BottomNavigationBar) main.findViewById(R.id.navigation)).selectTab(1);
        // The tab's views are made only after the tab is selected.
        PortalStandIn.await(() -> main.findViewById(R.id.mine_avatar) != null);
        return (ImageView) main.findViewById(R.id.mine_avatar);
    }

    /** The lettered avatar GlideUtil makes from the name for the tab's thumbnail: 46dp, white 16dp letters, the last ones. */
    private static Object letteredAvatar(String name) {
        // The key must match the one GlideUtil builds: the name, the size twice, the text colour,
        // the text size and false, joined by underscores. The camera test compares the cached
        // drawable by identity, so a change on either side breaks it.
        int size = PublicTools.dip2px(RuntimeEnvironment.getApplication(), 46);
        return ImageLoadManager.getInstance().getDrawableFromMemCache(name + size + "_" + size + "_" + Color.WHITE + "_"
                + PublicTools.dip2px(RuntimeEnvironment.getApplication(), 16) + "_" + false);
    }

    /** Taps the avatar and the source in the dialog; answers the picker with an 800x600 picture; returns the crop screen it opens. */
    private static CropImageActivity pick(MainActivity main, ImageView avatar, int source) throws Exception {
        avatar.performClick();
        // source is the view id in the dialog: select_photo starts the camera and select_pic the
        // gallery.
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // Only the camera intent carries EXTRA_OUTPUT, which tells the two sources apart. The
        // camera gets the picture written to its Uri and a null result intent, while the gallery
        // gets a result whose data is the file's Uri.
        Uri output = picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", output != null ? new File(output.getPath()) : picture);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, output != null ? null : new Intent().setData(Uri.fromFile(picture)));
        return crop(main);
    }

    /** Crops in the crop screen that main started and hands its result back to main. */
    private static CropImageActivity crop(MainActivity main) throws Exception {
        // The crop screen is the next intent that main started for a result, after the picker.
        Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // Waits until the crop screen shows the image before pressing done.
        PortalStandIn.await(() -> ((ImageView) crop.findViewById(R.id.crop_image)).getDrawable() != null);
        crop.findViewById(R.id.crop_done).performClick();
        PortalStandIn.await(crop::isFinishing);
        // The crop's result code and intent go back to main as the system would deliver them, and
        // that starts the upload.
        shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        return crop;
    }

    private static int storedAvatarWidth(String uid) {
        try {
            // Returns -1 when the image can't be read, so an await keeps polling instead of
            // failing on a missing avatar.
            return ImageIO.read(new URL(GlideUtil.userIconUrl(uid, "HEAD", null, "0"))).getWidth();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    @Test
    public void meTabShowsTheUserAndHisAvatarFromTheServer() throws Exception {
        MainActivity main = PortalStandIn.logIn("lisi", "654321");
        ImageView avatar = meTab(main);
        assertEquals("李四", String.valueOf(((TextView) main.findViewById(R.id.mine_name)).getText()));
        assertEquals("办公室", String.valueOf(((TextView) main.findViewById(R.id.mine_dept)).getText()));
        PortalStandIn.await(() -> avatar.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void cameraPictureIsCroppedTo500UploadedAndShown() throws Exception {
        MainActivity main = PortalStandIn.logIn("zhangsan", "123456");
        ImageView avatar = meTab(main);
        // Before the change, the tab shows 张三's lettered avatar, the very object held in the
        // memory cache.
        PortalStandIn.await(() -> avatar.getDrawable() == letteredAvatar("张三"));

        pick(main, avatar, R.id.select_photo);

        // The success toast comes from chooseImg, which also renews the uid's value in the HEAD
        // preferences so the new avatar loads.
        PortalStandIn.await(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        BufferedImage stored = ImageIO.read(new URL(GlideUtil.userIconUrl("u1001", "HEAD", null, "0")));
        // The 800x600 picture is stored as a 500x500 square.
        assertEquals(500, stored.getWidth());
        assertEquals(500, stored.getHeight());
        PortalStandIn.await(() -> avatar.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void aCaptureInProgressIsFinishedByTheRecreatedScreen() throws Exception {
        MainActivity main = PortalStandIn.logIn("lisi", "654321");
        meTab(main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // Saving the state and rebuilding MainActivity acts out the system recreating it while the
        // camera is open. The new activity can crop only if the capture's output Uri and crop
        // options travel in this Bundle.
        Bundle saved = new Bundle();
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved).get();
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
        // The result goes to the new activity with the original request code and no data, as a
        // camera that wrote to EXTRA_OUTPUT returns it.
        shadowOf(recreated).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        crop(recreated);

        // 李四's avatar on the server was 400 px wide; the crop uploads 500
        PortalStandIn.await(() -> storedAvatarWidth("u1002") == 500);
    }

    @Test
    public void refusedUploadShowsTheServersMessage() throws Exception {
        MainActivity main = PortalStandIn.logIn("zhangsan", "123456");
        ImageView avatar = meTab(main);
        // With every token revoked, the upload is refused as an expired log-in.
        PortalStandIn.server.revokeTokens();

        pick(main, avatar, R.id.select_pic);

        PortalStandIn.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && dialog.findViewById(R.id.textview) != null
                    && "登录已失效，请重新登录".equals(String.valueOf(((TextView) dialog.findViewById(R.id.textview)).getText()));
        });
        // No toast shows at all; the refused upload is reported only through the dialog.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTheAvatarFullSizeAndATapCloses() throws Exception {
        MainActivity main = PortalStandIn.logIn("lisi", "654321");
        meTab(main).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());

        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        ImageView image = (ImageView) photo.findViewById(R.id.ima_photoview);
        PortalStandIn.await(() -> image.getDrawable() instanceof GlideDrawable
                && photo.findViewById(R.id.progress_circle).getVisibility() == View.GONE);
        // The full-size image view is square.
        assertEquals(image.getWidth(), image.getHeight());

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap, which closes the full-size
        // screen.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(photo.isFinishing());
    }
}
