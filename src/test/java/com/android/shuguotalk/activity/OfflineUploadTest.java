package com.android.shuguotalk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.adapter.NotCompleteAdapter;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import api.LivemsImp;
import api.VideoInfo;

/**
 * The recording of an offline task video goes up to the talk server over TUS once the network is
 * back. Here the connection drops in the middle: the task's video list shows the upload as not
 * complete, the user taps its upload button, and it goes on from where the server's copy ends;
 * then the server has the recording as the task's offline video.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineUploadTest {

    /**
     * These tests keep one recording in the upload DB, and its state is read from the first entry.
     * The test waits for 2 after the cut and for 1 once the rest is sent.
     */
    private static int state() {
        return TalkEnvironment.getInstance().getApi().loadOfflineVideoUploadDB().values().iterator().next().getState();
    }

    /** The pull-to-refresh list under the view whose adapter is of the class. */
    static ListView list(View root, Class<?> adapter) {
        // A pull-to-refresh list ends its branch of the depth-first search. If its adapter is of
        // another class, that branch yields null. The first match is returned, and null when the
        // tree has none.
        if (root instanceof PullToRefreshListView) {
            ListView l = ((PullToRefreshListView) root).getListView();
            return adapter.isInstance(l.getAdapter()) ? l : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView l = list(((ViewGroup) root).getChildAt(i), adapter);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @Test
    public void anInterruptedUploadResumesFromTheServersOffset() throws Exception {
        TalkStandIn.use();
        TalkStandIn.talk.cutNextAppendAfter = 30000;
        UploadOfflineVideoInfo recorded = OfflineVideoTest.recordOffline();
        byte[] local = OfflineVideoTest.read(recorded);
        assertTrue(local.length > 30000);
        // the upload starts once the network is back and the talk account registered again; the connection drops
        OfflineVideoTest.networkBack();
        TalkStandIn.await(() -> state() == 2);

        // the task's video list: the recording is not complete, at the bytes the server got
        assertTrue(LivemsImp.getLivemsInstance(RuntimeEnvironment.getApplication()).openHistroyVideoListByTaskNo(OfflineVideoTest.TASK));
        VideoListActivity videos = TalkStandIn.next(VideoListActivity.class);
        // The video list screen has more than one pull-to-refresh list, so the not-complete one is
        // picked by adapter class.
        ListView notComplete = list(videos.getWindow().getDecorView(), NotCompleteAdapter.class);
        TalkStandIn.await(() -> notComplete.getAdapter().getCount() == 1);
        // This is a fresh row bound to the not-complete recording, and its button carries the
        // upload label.
        View row = notComplete.getAdapter().getView(0, null, notComplete);
        assertEquals(videos.getString(R.string.btn_upload), ((TextView) row.findViewById(R.id.btn_action)).getText().toString());
        row.findViewById(R.id.btn_action).performClick();

        TalkStandIn.await(() -> state() == 1);
        // There are two appends. The first starts from 0 and is cut at 30000. The resume starts at
        // 30000, the size of the server's copy, rather than from 0 again.
        assertEquals(2, TalkStandIn.talk.appendOffsets.size());
        assertEquals(0L, (long) TalkStandIn.talk.appendOffsets.get(0));
        assertEquals(30000L, (long) TalkStandIn.talk.appendOffsets.get(1));
        TalkStandIn.await(() -> notComplete.getAdapter().getCount() == 0);

        // reported to the server: the task's recorded videos list it, and it downloads as recorded
        List<VideoInfo> history = new ArrayList<>();
        LivemsImp.getLivemsInstance(RuntimeEnvironment.getApplication()).getHistoryVideoList(OfflineVideoTest.TASK,
                (code, msg, list) -> history.addAll(list));
        // The task lists two videos once the upload is reported, and the new one is the second.
        TalkStandIn.await(() -> history.size() == 2);
        VideoInfo uploaded = history.get(1);
        assertEquals(1, uploaded.mType);
        assertEquals(local.length, uploaded.mFileSize);
        // The download matches the local file byte for byte, so the resume joined the two parts
        // with no gap or overlap.
        assertArrayEquals(local, new URL(uploaded.mUrlDownlad).openStream().readAllBytes());
    }
}
