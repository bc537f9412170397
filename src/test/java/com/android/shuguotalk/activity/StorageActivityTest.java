/*
 * Fills the app's photo, video and download folders with files of known size and age. It then
 * opens the storage screen from the more menu and the settings, and checks the sizes it reports
 * before and after clearing what is older than a month. The file helper back-dates each file, so
 * the month filter has both old and new files to tell apart.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.storage.StoragePaths;
import com.android.shuguotalk.view.SettingItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Settings, "storage": what the talk app's folders hold, and clearing what is older than a month. */
@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /**
     * Writes a zero-filled file of the given size and sets its modified time that many days back.
     * The assert fails the test if the file system refuses the time, which would spoil the age
     * filter.
     */
    private static File file(File dir, String name, int size, int daysOld) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        assertTrue(f.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld)));
        return f;
    }

    private static String summary(StorageActivity storage, int item) {
        return ((SettingItemView) storage.findViewById(item)).getSummary();
    }

    @Test
    public void showsWhatTheFoldersHoldAndClearsTheOldFiles() throws Exception {
        MainActivity main = GroupTalk.login();
        // Ages of 40, 0 and 400 days: the photo and the apk fall past a month, the video does not.
        File photo = file(StoragePaths.dcimDir, "IMG_20240101_080000.jpg", 3072, 40);
        File video = file(StoragePaths.videosDir, "1700000000000.mp4", 5120, 0);
        File apk = file(StoragePaths.filesDir, "talk-1.0.apk", 2048, 400);

        main.findViewById(R.id.more_btn).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.popup_poc_setting).performClick();
        TalkStandIn.next(SettingActivity.class).findViewById(R.id.storage_info).performClick();
        StorageActivity storage = TalkStandIn.next(StorageActivity.class);
        // Photos and videos are counted together: 3072 + 5120 = 8192 bytes, shown as 8.0 KB; the
        // apk's 2048 bytes show as 2.0 KB.
        TalkStandIn.await(() -> "8.0 KB".equals(summary(storage, R.id.pic_video_item))
                && "2.0 KB".equals(summary(storage, R.id.apk_item)));

        storage.findViewById(R.id.clear_btn).performClick();
        ListView ranges = Uploads.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(5, ranges.getAdapter().getCount());
        // Row 1 also shows what it would delete: the 3072-byte photo plus the 2048-byte apk, 5120
        // bytes or 5.0 KB.
        assertEquals("一个月前的 (5.0 KB)", ((TextView) ranges.getAdapter().getView(1, null, ranges)).getText().toString());
        Uploads.choose(1);
        // After clearing, only the 5120-byte video is left, shown as 5.0 KB, and the apk item
        // drops to 0 B.
        TalkStandIn.await(() -> "5.0 KB".equals(summary(storage, R.id.pic_video_item))
                && "0 B".equals(summary(storage, R.id.apk_item)));
        assertFalse(photo.exists());
        assertFalse(apk.exists());
        assertTrue(video.exists());
    }
}
