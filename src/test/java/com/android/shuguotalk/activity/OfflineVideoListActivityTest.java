/*
 * Records a task video with no network and opens the offline video list through VideoManager. It
 * checks the list's one row against the stored upload record, then brings the network back and
 * polls that row until it shows the upload succeeded.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The offline video list shows a recording kept for upload, and follows its upload as the network
 * comes back, until it is up.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineVideoListActivityTest {

    /** The list's first row as the screen binds it. */
    private static View row(RecyclerView rows) {
        // Creates and binds a new holder for position 0 with view type 0, outside the
        // RecyclerView's own layout. Each call therefore reads the adapter's data as it is at that
        // moment, which is what the poll below needs.
        RecyclerView.ViewHolder holder = rows.getAdapter().onCreateViewHolder(rows, 0);
        rows.getAdapter().onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void followsTheRecordingsUploadUntilItIsUp() throws Exception {
        UploadOfflineVideoInfo recorded = OfflineVideoTest.recordOffline();
        VideoManager.getInstance().startOfflineVideoList(new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        OfflineVideoListActivity offline = TalkStandIn.next(OfflineVideoListActivity.class);
        RecyclerView rows = (RecyclerView) offline.findViewById(R.id.offline_list);
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = row(rows);
        assertEquals(recorded.getDes(), text(row, R.id.upload_des));
        assertEquals(AppUtil.formatFileSize(recorded.getFileSize()), text(row, R.id.file_size));
        // Nothing has gone up before the network returns, so the row reads 0%.
        assertEquals("0%", text(row, R.id.upload_result));

        OfflineVideoTest.networkBack();
        String success = offline.getString(R.string.str_upload_success);
        // The row is rebuilt at each poll rather than reused, so a later change to the upload's
        // state shows up here.
        TalkStandIn.await(() -> success.equals(text(row(rows), R.id.upload_result)));
        // A finished upload stays in the list: the count is still one.
        assertEquals(1, rows.getAdapter().getItemCount());
    }
}
