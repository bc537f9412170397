/*
 * Helpers the upload tests share. uploadList logs in through GroupTalk and opens the upload list
 * from the "more" popup. uploadPhoto then drives the list's upload button, the type dialog through
 * choose, the detail screen and, through forResult, the photo screen, and finally taps upload.
 * rowResult and report read the outcome from the list's adapter and from TalkStandIn.talk.posted.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** What the upload tests share: the way to the upload list, its dialogs and rows, the screens started for a result. */
final class Uploads {
    /** Main screen, "more", "upload": the upload list. */
    static UploadListActivity uploadList() throws Exception {
        MainActivity main = GroupTalk.login();
        main.findViewById(R.id.more_btn).performClick();
        // The "more" menu is a PopupWindow, read as the latest one recorded on the application's
        // shadow.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.popup_upload_setting).performClick();
        return TalkStandIn.next(UploadListActivity.class);
    }

    /** Taps a row of the list dialog on top. */
    static void choose(int row) {
        // The dialog's list is the first ListView met in a depth-first walk of its decor view.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The row view is built from the adapter, and row is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * Depth-first, the view itself before its children; returns null when no view of the type is
     * in the tree.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the screen the caller started for a result and hands that result back to the caller. */
    static <T extends Activity> T forResult(Activity caller, Class<T> type, java.util.function.Consumer<T> use) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The started intent must name the expected class, or the test fails before the screen is
        // built.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The screen is built from the very intent the caller started, so its extras, such as an
        // output path, reach it.
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        use.accept(screen);
        // use must finish the screen, so that a result has been set before it is handed back.
        assertTrue(screen.isFinishing());
        // Robolectric's receiveResult delivers the screen's result code and intent to the caller's
        // onActivityResult.
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    /** "Upload", "image", the photo screen (its button, then what the user does there), a description, "upload": the detail screen. */
    static UploadDetailActivity uploadPhoto(UploadListActivity list, int button, java.util.function.Consumer<PhotoSelectActivity> pick,
            String description) throws Exception {
        list.findViewById(R.id.upload_btn).performClick();
        // Row 0 of the type dialog is image.
        choose(0); // image
        UploadDetailActivity detail = TalkStandIn.next(UploadDetailActivity.class);
        detail.findViewById(button).performClick();
        forResult(detail, PhotoSelectActivity.class, pick);
        ((EditText) detail.findViewById(R.id.file_des)).setText(description);
        detail.findViewById(R.id.upload_image_btn).performClick();
        // The detail screen is returned right after upload is tapped; callers then wait for it to
        // finish and for the list row.
        return detail;
    }

    static String rowResult(UploadListActivity list, int row) {
        ListView rows = list.findViewById(R.id.upload_list);
        // A row at or past the adapter's count gives null rather than an exception; the view is
        // built from the adapter, so rows not on screen can be read too.
        View v = rows.getAdapter().getCount() > row ? rows.getAdapter().getView(row, null, rows) : null;
        return v == null ? null : ((TextView) v.findViewById(R.id.upload_result)).getText().toString();
    }

    static Map<String, String> report(String description) {
        // The scan runs while holding the monitor of posted; it returns the first reportFile post
        // with the given description, or null if there is none.
        synchronized (TalkStandIn.talk.posted) {
            return TalkStandIn.talk.posted.stream().filter(p -> "MobileUserFileReport/reportFile".equals(p.get("call"))
                    && description.equals(p.get("description"))).findFirst().orElse(null);
        }
    }
}
