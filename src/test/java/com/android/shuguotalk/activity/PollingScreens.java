package com.android.shuguotalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.nfc.NFCReadActivity;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;

import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Map;

/**
 * What the inspection (polling) tests do on the screens, against the talk stand-in's "patrol" data
 * (stubs/talk-data.json): plan 501 on route 401 with points 301 (tag 04A1B2C3, one check item)
 * and 302 (tag 04D4E5F6), plan record 601 open now at point 301, 602 not yet open at 302, task 801
 * with one feedback.
 */
final class PollingScreens {
    /**
     * This is reported as the hex string "04A1B2C3".
     */
    static final byte[] PUMP_ROOM_TAG = {4, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};

    /** Logs user 90001 in and opens the polling tab. */
    static MainActivity pollingTab() throws Exception {
        MainActivity main = TalkStandIn.login("90001", "talk123");
        main.findViewById(R.id.radio_btn4).performClick();
        return main;
    }

    /** The list (or a pull-to-refresh list's list) once it shows some rows. */
    static ListView rows(View list) throws Exception {
        // This waits for a non-empty adapter, so it cannot serve a list that is meant to stay
        // empty.
        ListView lv = list instanceof PullToRefreshListView ? ((PullToRefreshListView) list).getListView() : (ListView) list;
        TalkStandIn.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return lv;
    }

    static String text(ListView lv, int position, int id) {
        // Each call builds a new row with no view to reuse. It therefore shows the adapter's
        // current data, not what is on screen.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(ListView lv, int position) {
        // This clicks a freshly built row at the position, with the adapter's item id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
    }

    /** The NFC screen reads a tag: Robolectric's NFC intent with the tag's id and a text record. */
    static void scan(NFCReadActivity nfc, byte[] id, String name) {
        // The mock tag has no technologies, and the NDEF text record carries the tag's name.
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0))
                .putExtra(NfcAdapter.EXTRA_ID, id)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{
                        new NdefMessage(NdefRecord.createTextRecord("en", name))});
        // The tag is delivered as a new intent, so the NFC screen must already be running.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(nfc, tag);
    }

    /** An unplanned check from the polling tab: the tag is read and the report screen it opens is sent. */
    static PollingReportActivity checkTag(MainActivity main, byte[] id, String name) throws Exception {
        main.findViewById(R.id.polling).performClick();
        scan(TalkStandIn.next(NFCReadActivity.class), id, name);
        return TalkStandIn.next(PollingReportActivity.class);
    }

    /** The check report the talk stand-in kept whose field has this value. */
    static Map<String, String> reported(String field, String value) {
        // The list is read under its lock, so an add that takes the same lock cannot happen during
        // the loop. The first matching report is returned, or null, which the tests poll on.
        synchronized (TalkStandIn.talk.posted) {
            for (Map<String, String> p : TalkStandIn.talk.posted) {
                if ("Patrol/patrolRecordToReport".equals(p.get("call")) && value.equals(p.get(field))) {
                    return p;
                }
            }
        }
        return null;
    }

    /** A patrol push (SGMQTTContent json) to a topic, sent until the condition holds. */
    static void push(String topic, String subtype, String data, java.util.function.BooleanSupplier until) throws Exception {
        // The data is inserted raw, so it must itself be valid JSON.
        TalkStandIn.publishTo(topic, "{\"type\":\"patrol\",\"subtype\":\"" + subtype + "\",\"time\":1,\"data\":" + data + "}", until);
    }
}
