package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static com.android.shuguotalk.activity.Uploads.choose;
import static com.android.shuguotalk.activity.Uploads.forResult;
import static com.android.shuguotalk.activity.Uploads.report;
import static com.android.shuguotalk.activity.Uploads.rowResult;
import static com.android.shuguotalk.activity.Uploads.uploadList;

import android.view.View;
import android.widget.EditText;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.storage.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/** A video recorded on the video screen is uploaded from the "more" menu, showing its progress. */
@RunWith(RobolectricTestRunner.class)
public class UploadVideoTest {
    /** 2 MB: the upload writes 5 KB and rests 5 ms at a time, so its progress shows for two seconds and more. */
    private static final int SIZE = 2 * 1024 * 1024;

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void videoRecordedOnTheVideoScreenIsUploadedWithProgress() throws Exception {
        UploadListActivity list = uploadList();
        list.findViewById(R.id.upload_btn).performClick();
        choose(1); // video
        UploadDetailActivity detail = TalkStandIn.next(UploadDetailActivity.class);
        detail.findViewById(R.id.talk_photo_btn).performClick();
        forResult(detail, TakeVideoActivity.class, record -> {
            record.findViewById(R.id.video_play).performClick();
            // the camera (a stand-in that has none) records into the file the screen made
            File[] made = StoragePaths.videosDir.listFiles();
            File video = Arrays.stream(made).max(Comparator.comparing(File::getName)).get();
            try {
                Files.write(video.toPath(), new byte[SIZE]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            record.findViewById(R.id.video_play).performClick();
            assertEquals(View.VISIBLE, record.findViewById(R.id.rl_video_select).getVisibility());
            record.findViewById(R.id.video_select).performClick();
        });
        ((EditText) detail.findViewById(R.id.file_des)).setText("Cable trench");
        detail.findViewById(R.id.upload_image_btn).performClick();

        // while the file goes up the row shows how much of it has gone
        TalkStandIn.await(() -> String.valueOf(rowResult(list, 0)).matches("[1-9][0-9]?(\\.[0-9])?%"));
        TalkStandIn.await(() -> "Upload success".equals(rowResult(list, 0)));
        Map<String, String> report = report("Cable trench");
        assertEquals("video", report.get("fileType"));
        assertEquals(SIZE, TalkStandIn.talk.uploads.get(report.get("fileName")).length);
    }
}
