/*
 * Drives the SelectFile plug-in from a hybrid page. selectFile, given a path, a count limit and
 * file types, starts FileSelectionListActivity for a result; the test taps rows there, hands the
 * result back to the host and reads the JSON array the page receives. A malformed argument must
 * give a JSON_EXCEPTION answer.
 */
package org.calbetor.selectfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxd.eim.AppCentre;
import jxd.eim.HybridPage;
import jxd.eim.R;
import jxd.eim.activity.TestCordovaActivity;

/** The hybrid app's page lets the user pick files on the file list screen of the SelectFile plug-in. */
@RunWith(RobolectricTestRunner.class)
public class SelectFileTest {

    /**
     * Reads each adapter item as text in position order, parent and directory rows included.
     */
    private static List<String> rows(ListView files) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < files.getCount(); i++) {
            rows.add(String.valueOf(files.getItemAtPosition(i)));
        }
        return rows;
    }

    private static void tap(ListView files, String row) {
        int position = rows(files).indexOf(row);
        // Uses the child view at the same index as the adapter position, which holds while the
        // list shows its rows from position 0.
        files.performItemClick(files.getChildAt(position), position, files.getItemIdAtPosition(position));
    }

    @Test
    public void thePagePicksFilesOfItsTypesUpToItsCount() throws Exception {
        TestCordovaActivity app = AppCentre.openHybridApp();
        HybridPage page = new HybridPage(app);
        // The four files are a.pdf of 3 bytes, b.doc and c.txt of 1 byte each, and sub/d.pdf of 5
        // bytes, the size the reply must report.
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        new File(docs, "sub").mkdirs();
        Files.write(new File(docs, "a.pdf").toPath(), new byte[3]);
        Files.write(new File(docs, "b.doc").toPath(), new byte[1]);
        Files.write(new File(docs, "c.txt").toPath(), new byte[1]);
        Files.write(new File(docs, "sub/d.pdf").toPath(), new byte[5]);

        JSONObject ask = new JSONObject().put("path", docs.getPath()).put("maxCount", 2).put("fileType", "pdf,doc");
        String call = page.exec("SelectFile", "selectFile", new JSONArray().put(ask).toString());
        ShadowActivity host = shadowOf(app);
        // the screens started for a result so far (the app's, such as the main screen's settings request), then ours
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        AppCentre.await(() -> (next[0] = host.getNextStartedActivityForResult()) != null && next[0].intent.getComponent() != null
                && FileSelectionListActivity.class.getName().equals(next[0].intent.getComponent().getClassName()));
        ShadowActivity.IntentForResult started = next[0];
        FileSelectionListActivity screen = Robolectric.buildActivity(FileSelectionListActivity.class, started.intent).setup().get();
        ListView files = screen.findViewById(R.id.lv_files);
        // Directories come first, with a trailing slash; c.txt is left out because txt is not
        // among the types pdf,doc.
        assertEquals(Arrays.asList("sub/", "a.pdf", "b.doc"), rows(files));

        tap(files, "sub/");
        // Inside sub, the list starts with the parent row .. before the matching files.
        assertEquals(Arrays.asList("..", "d.pdf"), rows(files));
        tap(files, "d.pdf");
        tap(files, "..");
        tap(files, "a.pdf");
        // d.pdf and a.pdf already fill maxCount 2, so this tap is refused with a toast.
        tap(files, "b.doc");
        assertEquals("最多选择2个文件", ShadowToast.getTextOfLatestToast());
        // Back in docs the rows are sub/, a.pdf, b.doc as at first, so position 1 is a.pdf and
        // position 2 is b.doc.
        assertTrue(files.isItemChecked(1));
        assertFalse(files.isItemChecked(2));
        screen.findViewById(R.id.btn_file_ok).performClick();
        assertTrue(screen.isFinishing());

        // Delivers the screen's result code and data to the host, which passes them to the plug-in
        // so that the waiting call gets its answer.
        host.receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        JSONArray chosen = (JSONArray) HybridPage.message(page.answer(call));
        assertEquals(2, chosen.length());
        // Files come back in the order they were picked, d.pdf before a.pdf, with the size as a
        // string of bytes.
        assertEquals("d.pdf", chosen.getJSONObject(0).getString("fileName"));
        assertEquals(new File(docs, "sub/d.pdf").getAbsolutePath(), chosen.getJSONObject(0).getString("filePath"));
        assertEquals("5", chosen.getJSONObject(0).getString("fileSize"));
        assertEquals("a.pdf", chosen.getJSONObject(1).getString("fileName"));
    }

    @Test
    public void aBadArgumentAnswersAnError() throws Exception {
        HybridPage page = new HybridPage(AppCentre.openHybridApp());
        // Passes a bare string where an object is expected. In the answer, index 1 is the success
        // flag and index 2 is the status ordinal.
        JSONArray answer = page.call("SelectFile", "selectFile", "[\"docs\"]");
        assertFalse(answer.getBoolean(1));
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), answer.getInt(2));
    }
}
