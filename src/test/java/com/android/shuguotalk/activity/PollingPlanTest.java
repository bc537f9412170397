/*
 * Walks plan 501 from the polling tab to a sent check report. The plan's records are filtered to
 * the one open now. Its report screen takes a changed check item and a tag read on the NFC screen,
 * and the report TalkStandIn kept is then checked field by field. Each screen comes from
 * TalkStandIn.next, so the steps must run in this order.
 */
package com.android.shuguotalk.activity;

import static com.android.shuguotalk.activity.PollingScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.nfc.NFCReadActivity;
import com.android.shuguotalk.view.SettingItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The polling tab's plans: a plan's records, and the check of an open record at its point's tag. */
@RunWith(RobolectricTestRunner.class)
public class PollingPlanTest {

    @Test
    public void openPlanRecordIsCheckedAtItsTag() throws Exception {
        MainActivity main = pollingTab();
        ListView plans = rows(main.findViewById(R.id.plan_list));
        assertEquals("Pump house round", text(plans, 0, R.id.plan_name));
        tap(plans, 0);
        PollingPlanActivity plan = TalkStandIn.next(PollingPlanActivity.class);
        ListView records = rows(plan.findViewById(R.id.plan_lv));
        assertEquals(2, records.getAdapter().getCount());
        // Records 601 and 602 are both listed at first; the now filter keeps only 601, the one
        // open at this time, at point 301.
        plan.findViewById(R.id.plan_now).performClick();
        assertEquals(1, records.getAdapter().getCount());
        assertEquals("Pump room", text(records, 0, R.id.point_name));

        tap(records, 0);
        PollingReportActivity report = TalkStandIn.next(PollingReportActivity.class);
        assertEquals("P-301", text(report, R.id.point_id));
        assertEquals("Pump house round", text(report, R.id.plan_name));
        LinearLayout items = report.findViewById(R.id.layout_inspect_list);
        TalkStandIn.await(() -> items.getChildCount() == 1);
        SettingItemView item = (SettingItemView) items.getChildAt(0);
        assertEquals("Normal", item.getSummary());
        item.performClick();
        // Choosing the second entry of the item's choice dialog changes its summary from Normal to
        // Leaking.
        tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list), 1);
        TalkStandIn.await(() -> "Leaking".equals(item.getSummary()));

        report.findViewById(R.id.btn_nfc).performClick();
        NFCReadActivity nfc = TalkStandIn.next(NFCReadActivity.class);
        scan(nfc, PUMP_ROOM_TAG, "Pump room tag");
        assertTrue(nfc.isFinishing());
        // Robolectric does not deliver the finished NFC screen's result by itself, so it is handed
        // to the report screen here; after that, the report button is visible.
        shadowOf(report).receiveResult(nfc.getIntent(), shadowOf(nfc).getResultCode(), shadowOf(nfc).getResultIntent());
        assertEquals(View.VISIBLE, report.findViewById(R.id.btn_report).getVisibility());
        report.findViewById(R.id.btn_report).performClick();
        // The report is posted asynchronously, so the test polls TalkStandIn's kept posts for
        // record 601 before reading its fields.
        TalkStandIn.await(() -> reported("planRecordId", "601") != null);
        assertEquals("701", reported("planRecordId", "601").get("inspectId"));
        assertEquals("2", reported("planRecordId", "601").get("inspectResult"));
        // The tag's id bytes 04, A1, B2, C3 are expected back as the hex string 04A1B2C3.
        assertEquals("04A1B2C3", reported("planRecordId", "601").get("nfcId"));
    }
}
