/*
 * Checks, through the main screen's "more" menu, that the about screen shows the version text
 * "EIM1.0" and that the help screen loads the bundled help page into its WebView. It then opens
 * that same asset directly and looks for a known heading, so a pass means both the loaded URL and
 * the file's content are right.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The about page (the app and its version) and the help page of the assets, from the "more" menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    @Before
    public void setUp() throws Exception {
        // Runs before the test method, ahead of the login it makes.
        TalkStandIn.use();
    }

    @Test
    public void aboutAndHelp() throws Exception {
        MainActivity main = TalkStandIn.login("90001", "talk123");
        TalkLists.menu(main, R.id.more_btn, R.id.popup_aboutus);
        AboutUsActivity about = TalkStandIn.next(AboutUsActivity.class);
        assertEquals("EIM1.0", ((TextView) about.findViewById(R.id.joyCity_desc_tv)).getText().toString());

        TalkLists.menu(main, R.id.more_btn, R.id.popup_help);
        HelpActivity help = TalkStandIn.next(HelpActivity.class);
        // Robolectric's WebView shadow records the last URL given to load, so the page is checked
        // without being rendered.
        String page = shadowOf((WebView) help.findViewById(R.id.web_view_content)).getLastLoadedUrl();
        assertEquals("file:///android_asset/SGhelp.html", page);
        // try-with-resources closes the asset stream even when the assertion inside fails.
        try (InputStream in = help.getAssets().open("SGhelp.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>群组对讲</h3>"));
        }
    }
}
