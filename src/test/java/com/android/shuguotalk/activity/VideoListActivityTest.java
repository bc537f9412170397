/*
 * Checks both ways LivemsImp returns a task's videos. Opening the history list starts
 * VideoListActivity, whose adapter must show exactly one recorded video; its uploader, creation
 * time, duration, upload type and name are each formatted through string resources, and the first
 * tab counts it. The live-list callback must then deliver one stream with its RTMP address, user
 * name and type. The helpers read a row's text and find the first RadioButton in the tab frame by
 * a depth-first walk.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.adapter.VideoListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import api.LivemsImp;
import api.VideoInfo;

/**
 * A task's videos as the portal shows them: the video-return screen (LivemsImp's
 * openHistroyVideoListByTaskNo) lists the recorded ones the talk server has, and LivemsImp's
 * getLiveVideoList gives the ones on air now.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheTasksRecordedAndLiveVideos() throws Exception {
        GroupTalk.login();
        LivemsImp livems = LivemsImp.getLivemsInstance(RuntimeEnvironment.getApplication());
        livems.openHistroyVideoListByTaskNo("T2024001");
        VideoListActivity videos = TalkStandIn.next(VideoListActivity.class);
        ListView complete = OfflineUploadTest.list(videos.getWindow().getDecorView(), VideoListAdapter.class);
        // The rows arrive only after the server answers, so the test waits for exactly one row
        // instead of reading the adapter at once.
        TalkStandIn.await(() -> complete.getAdapter().getCount() == 1);
        // With a null convertView, getView inflates a fresh row to read from.
        View row = complete.getAdapter().getView(0, null, complete);
        assertEquals(videos.getString(R.string.str_video_list_upper, "Li Si"), text(row, R.id.upper));
        // ended 10:05:00 after 1 h 2 min 5 s
        assertEquals(videos.getString(R.string.str_video_list_ctime, "2024-05-06 09:02:55"), text(row, R.id.ctime));
        // The duration is rendered zero-padded as hours:minutes:seconds, so 3725 s (1 h 2 min 5 s)
        // becomes 01:02:05.
        assertEquals(videos.getString(R.string.str_video_list_duration, "01:02:05"), text(row, R.id.duration));
        assertEquals(videos.getString(R.string.str_video_list_uploadtype, videos.getString(R.string.str_video_type_online)),
                text(row, R.id.uploadtype));
        assertEquals(videos.getString(R.string.str_video_list_show_name, "t2024001-1"), text(row, R.id.show_name));
        // The tab label is the tab string with the count appended in parentheses, "(1)" for the
        // single recorded video.
        assertEquals(videos.getString(R.string.video_tab_complete) + "(1)", firstTab(videos));

        List<VideoInfo> live = new ArrayList<>();
        // The callback is asynchronous and only appends to the list, so the size is awaited on the
        // next line before it is read.
        livems.getLiveVideoList("T2024001", (code, msg, list) -> live.addAll(list));
        TalkStandIn.await(() -> live.size() == 1);
        assertEquals("rtmp://127.0.0.1:1935/live/1002-0001", live.get(0).mUrlRtmp);
        assertEquals("Li Si", live.get(0).mUserName);
        assertEquals(0, live.get(0).mType);
    }

    private static String firstTab(VideoListActivity videos) {
        ViewGroup tabs = (ViewGroup) videos.findViewById(R.id.video_tab_frame);
        List<RadioButton> buttons = new ArrayList<>();
        collect(tabs, buttons);
        // Takes the first RadioButton in layout order. If the frame holds none, get(0) throws
        // IndexOutOfBoundsException.
        return buttons.get(0).getText().toString();
    }

    /**
     * Recurses depth-first, collecting RadioButtons and descending only into ViewGroups. Other
     * leaf views are skipped.
     */
    private static void collect(View v, List<RadioButton> out) {
        if (v instanceof RadioButton) {
            out.add((RadioButton) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
