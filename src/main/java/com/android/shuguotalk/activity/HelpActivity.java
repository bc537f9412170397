/*
 * Shows a help page bundled in the app's assets inside a WebView.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.android.shuguotalk.R;

/**
 * 使用html 帮助文档
 */
public class HelpActivity extends BaseActivity {

    private static final String help_html_path = "file:///android_asset/SHUGUOTALK-HELP.html";
    private static final String sg_f501_help_html_path = "file:///android_asset/SGhelp.html";
    WebView webContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setViewContent(R.layout.activity_help);
        setTitleStr(getString(R.string.str_help));
        loadHTML();
    }

    /**
     * A transparent background, a wide viewport and overview mode make the page fit the screen
     * width; JavaScript is turned on for the page.
     */
    private void loadHTML() {
        webContent = (WebView) findViewById(R.id.web_view_content);
        webContent.setBackgroundColor(0);
        webContent.getSettings().setLoadWithOverviewMode(true);
        webContent.getSettings().setJavaScriptEnabled(true);
        webContent.getSettings().setUseWideViewPort(true);
        // Loads the sg_f501 asset page.
        webContent.loadUrl(sg_f501_help_html_path);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
