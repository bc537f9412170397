/*
 * Reads a tag through foreground dispatch while the screen is in front, then closes after handing
 * on one tag. The tag's id bytes become upper-case hex, and its first NDEF text record becomes a
 * string. A tag can come with the launching intent, which onCreate handles, or through onNewIntent
 * while the screen is open. Both paths end in handleTag, which finishes the activity.
 */
package com.android.shuguotalk.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.activity.BaseActivity;
import com.android.shuguotalk.activity.PollingReportActivity;

/**
 * Waits for an NFC tag. The tag's id (hex) and the text of its first NDEF record go out as
 * "nfc_id"/"nfc_name": opened with from=unplan they start an unplanned check report, otherwise
 * they are the result for the caller.
 */
public class NFCReadActivity extends BaseActivity {
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_nfc_read);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        ((TextView) findViewById(R.id.nfc_name)).setText(R.string.str_nfc_name);
        handleTag(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // SINGLE_TOP makes a tag scanned while this screen is on top arrive in onNewIntent of
            // this same instance. FLAG_MUTABLE lets the system add the tag extras to the intent.
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE);
            // Null filters and tech lists send every tag type to this activity while it is
            // resumed.
            nfcAdapter.enableForegroundDispatch(this, pi, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTag(intent);
    }

    private void handleTag(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // A launch without a tag only shows the screen and waits for one.
        if (tag == null) {
            return;
        }
        StringBuilder id = new StringBuilder();
        for (byte b : tag.getId()) {
            // Each byte gives two hex digits; for example, bytes 0x04 and 0xA1 give "04A1".
            id.append(String.format("%02X", b));
        }
        String name = "";
        Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (msgs != null && msgs.length > 0) {
            NdefRecord[] records = ((NdefMessage) msgs[0]).getRecords();
            if (records.length > 0 && records[0].getPayload().length > 0) {
                byte[] p = records[0].getPayload();
                // In a text record payload, the low six bits of the first byte give the language
                // code length. For example, payload 02 'e' 'n' 'H' 'i' gives langLen 2, and the
                // name "Hi" is read from offset 3 with length 2.
                int langLen = p[0] & 0x3f;
                name = new String(p, 1 + langLen, p.length - 1 - langLen, java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        Intent out = new Intent();
        out.putExtra("nfc_id", id.toString());
        out.putExtra("nfc_name", name);
        // getIntent is not replaced by onNewIntent here, so "from" always comes from the intent
        // that opened the screen.
        if ("unplan".equals(getIntent().getStringExtra("from"))) {
            out.setClass(this, PollingReportActivity.class);
            startActivity(out);
        } else {
            setResult(RESULT_OK, out);
        }
        finish();
    }
}
