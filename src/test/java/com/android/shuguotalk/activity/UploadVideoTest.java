/*
 * Two upload scenarios from the "more" menu: a video recorded on TakeVideoActivity, and a gallery
 * photo picked after VideoListActivity was opened and torn down. Test methods run in ascending
 * name order, so the photo test runs before the video test. NATIVE graphics mode gives real bitmap
 * compression for the large noise picture. Each result is checked through the posted report for
 * its description and, for the video, through the bytes the server stored.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.android.shuguotalk.activity.Uploads.choose;
import static com.android.shuguotalk.activity.Uploads.forResult;
import static com.android.shuguotalk.activity.Uploads.report;
import static com.android.shuguotalk.activity.Uploads.rowResult;
import static com.android.shuguotalk.activity.Uploads.uploadList;
import static com.android.shuguotalk.activity.Uploads.uploadPhoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import api.LivemsImp;

/**
 * A video recorded on the video screen is uploaded from the "more" menu; so is a photo picked from
 * the gallery after the task's video list was opened and closed. The photo goes first: the talk
 * module, started once per JVM, opens the video list on the application of the first test.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG compression of the picked photo
public class UploadVideoTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void videoRecordedOnTheVideoScreenIsAnMp4ThatUploads() throws Exception {
        // Registers camera 0 with Robolectric so the video screen has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        UploadListActivity list = uploadList();
        list.findViewById(R.id.upload_btn).performClick();
        // Row 1 of the type dialog is video; uploadPhoto picks row 0 for an image.
        choose(1); // video
        UploadDetailActivity detail = TalkStandIn.next(UploadDetailActivity.class);
        detail.findViewById(R.id.talk_photo_btn).performClick();
        // A one-element array lets the lambda pass the recorded file out, since a captured local
        // variable must be effectively final.
        File[] video = new File[1];
        forResult(detail, TakeVideoActivity.class, record -> {
            // The first click on video_play, a one-second pause and the second click have to come
            // before the select bar is visible.
            record.findViewById(R.id.video_play).performClick();
            try {
                GroupTalk.pause(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            record.findViewById(R.id.video_play).performClick();
            assertEquals(View.VISIBLE, record.findViewById(R.id.rl_video_select).getVisibility());
            record.findViewById(R.id.video_select).performClick();
            // The path is read from the file_path extra of the screen's result intent, before
            // forResult hands that result to the detail screen.
            video[0] = new File(shadowOf(record).getResultIntent().getStringExtra("file_path"));
        });
        byte[] recorded = Files.readAllBytes(video[0].toPath());
        // In an MP4 file, bytes 4 to 7 are the "ftyp" box type, so this checks that the recording
        // is an MP4 container.
        assertEquals("ftyp", new String(recorded, 4, 4, StandardCharsets.US_ASCII));
        ((EditText) detail.findViewById(R.id.file_des)).setText("Cable trench");
        detail.findViewById(R.id.upload_image_btn).performClick();

        TalkStandIn.await(() -> report("Cable trench") != null && "上传成功".equals(rowResult(list, 0)));
        Map<String, String> report = report("Cable trench");
        assertEquals("video", report.get("fileType"));
        // The server must hold exactly the recorded bytes under the reported file name.
        assertArrayEquals(recorded, TalkStandIn.talk.uploads.get(report.get("fileName")));
    }

    @Test
    public void photoUploadAfterTheVideoListClosedShowsInTheUploadList() throws Exception {
        GroupTalk.login();
        // Opens the task's video list through LivemsImp, then pauses, stops and destroys that
        // screen before the upload starts.
        LivemsImp.getLivemsInstance(RuntimeEnvironment.getApplication()).openHistroyVideoListByTaskNo("T2024001");
        VideoListActivity videos = TalkStandIn.next(VideoListActivity.class);
        TalkStandIn.controller(videos).pause().stop().destroy();

        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gate.png");
        // noise, so that the upload's copy (at most 700 KB) takes a while to go up
        Bitmap noise = Bitmap.createBitmap(1080, 810, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise, and so the PNG, the same on every run.
        Random random = new Random(3);
        for (int y = 0; y < noise.getHeight(); y++) {
            for (int x = 0; x < noise.getWidth(); x++) {
                // Each pixel is opaque with random RGB; random pixels compress poorly, which keeps
                // the file large.
                noise.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UploadListActivity list = uploadList();
        // The gallery step answers the photo screen's pending request with the noise file's Uri as
        // result data.
        uploadPhoto(list, R.id.pick_photo_btn, gallery -> shadowOf(gallery).receiveResult(
                shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png))), "Gate 3");

        // while the photo goes up the row shows how much of it has gone
        TalkStandIn.await(() -> String.valueOf(rowResult(list, 0)).matches("[1-9][0-9]?(\\.[0-9])?%"));
        // The earlier wait accepts one or two digits without a leading zero and an optional single
        // decimal, e.g. 37.5%, so 0% and 100% do not count; this wait then needs the success text
        // and the posted report.
        TalkStandIn.await(() -> report("Gate 3") != null && "上传成功".equals(rowResult(list, 0)));
        assertEquals("image", report("Gate 3").get("fileType"));
    }
}
