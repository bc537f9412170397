/*
 * Sends six checks from the polling tab's tag reader, then pages through the records screen. One
 * check is at the pump room's tag, which matches plan 501's open record 601. The other five are at
 * unknown tags and go out as unplanned, with plan id -1. With five records a page, newest first,
 * the first page runs from Tag 5 down to Tag 1 and the second page holds the planned check.
 */
package com.android.shuguotalk.activity;

import static com.android.shuguotalk.activity.PollingScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Checks made from the polling tab's tag reader, and the records screen that lists them. */
@RunWith(RobolectricTestRunner.class)
public class PollingRecordTest {

    @Test
    public void checksAreReportedAndListedByFivesNewestFirst() throws Exception {
        MainActivity main = pollingTab();
        PollingReportActivity report = checkTag(main, PUMP_ROOM_TAG, "Pump room tag");
        assertEquals("P-301", text(report, R.id.point_id));
        assertEquals(View.VISIBLE, report.findViewById(R.id.layout_plan_list).getVisibility());
        assertEquals("Pump house round", text(rows(report.findViewById(R.id.plan_list)), 0, R.id.plan_name_history));
        report.findViewById(R.id.btn_report).performClick();
        TalkStandIn.await(() -> reported("planRecordId", "601") != null);
        assertEquals("501", reported("planRecordId", "601").get("planId"));
        for (int i = 1; i <= 5; i++) {
            // Moves the main looper's clock forward a second before each check, so each report
            // gets a later time than the one before. This keeps the newest-first order of the
            // records screen fixed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Tag i has id bytes 4, 9, 9, i; for i = 5 the test expects the report's nfcId to be
            // 04090905.
            report = checkTag(main, new byte[]{4, 9, 9, (byte) i}, "Tag " + i);
            assertEquals(report.getString(R.string.str_report_unplanned), text(report, R.id.plan_name));
            report.findViewById(R.id.btn_report).performClick();
        }
        // Only the last unplanned report is awaited before its plan id is read.
        TalkStandIn.await(() -> reported("nfcId", "04090905") != null);
        assertEquals("-1", reported("nfcId", "04090905").get("planId"));

        main.findViewById(R.id.record).performClick();
        PollingRecordActivity records = TalkStandIn.next(PollingRecordActivity.class);
        ListView list = rows(records.findViewById(R.id.record_list));
        String nfc = records.getString(R.string.str_nfc_name) + ": ";
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(nfc + "Tag 5", text(list, 0, R.id.record_point_name));
        // The previous button is off on the first page. After next, the single remaining row is
        // the planned check and next is off too.
        assertFalse(records.findViewById(R.id.btn_pre).isEnabled());
        records.findViewById(R.id.btn_next).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Pump house round", text(list, 0, R.id.record_plan_name));
        assertFalse(records.findViewById(R.id.btn_next).isEnabled());
        tap(list, 0);
        PollingRecordDetailActivity record = TalkStandIn.next(PollingRecordDetailActivity.class);
        assertEquals("P-301", text(record, R.id.id_point));
        assertEquals("Pump room", text(record, R.id.name_point));
        assertEquals("recorded", text(record, R.id.upload_result_record));
        // The records screen object is still held behind the detail screen, so going back a page
        // brings back five rows with the oldest unplanned check last.
        records.findViewById(R.id.btn_pre).performClick();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(nfc + "Tag 1", text(list, 4, R.id.record_point_name));
    }
}
