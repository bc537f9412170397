package com.android.shuguotalk.activity;

import static com.android.shuguotalk.activity.PollingScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk_lib.xunjian.History;
import com.android.shuguotalk_lib.xunjian.XunJianObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A check report that cannot reach the server is kept, and sent with the next answer the server gives. */
@RunWith(RobolectricTestRunner.class)
public class PollingUploadRetryTest {

    @Test
    public void checkThatCannotBeSentIsKeptAndSentLater() throws Exception {
        MainActivity main = pollingTab();
        PollingReportActivity report = checkTag(main, new byte[]{4, 1, 2, 4}, "Gate tag");
        // A one-element array lets the observer's callback store the last upload error it saw; -1
        // means no upload event has arrived yet.
        final int[] upload = {-1};
        TalkEnvironment.getInstance().getApi().registerObserver(new XunJianObserver() {
            @Override
            public void onCheckUploadEvent(int error, History history, String msg) {
                upload[0] = error;
            }
        });
        // Read before stopping so the server can be started again on the port the app is already
        // configured with.
        int port = TalkEnvironment.getInstance().getDataServerPort();
        TalkStandIn.talk.stop();
        report.findViewById(R.id.btn_report).performClick();
        // Error 1 is the failed upload; waiting for it makes sure the report was tried and failed
        // before the server comes back.
        TalkStandIn.await(() -> upload[0] == 1);
        TalkStandIn.talk.start(port);

        main.findViewById(R.id.record).performClick();
        tap(rows(TalkStandIn.next(PollingRecordActivity.class).findViewById(R.id.record_list)), 0);
        PollingRecordDetailActivity record = TalkStandIn.next(PollingRecordDetailActivity.class);
        assertEquals("Gate tag", text(record, R.id.id_point));
        // An empty upload time on the record, together with no server row for the tag's id below,
        // shows the report is stored but not yet sent.
        assertEquals("", text(record, R.id.upload_time_record));
        assertNull(reported("nfcId", "04010204"));

        main.findViewById(R.id.task).performClick();
        TalkStandIn.next(PollingTaskActivity.class);
        // No new check is made here; the kept report goes out only after the task screen is
        // opened, and error 0 marks its successful upload.
        TalkStandIn.await(() -> upload[0] == 0);
        assertEquals("-1", reported("nfcId", "04010204").get("planId"));
    }
}
