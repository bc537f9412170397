/*
 * Exposes closeActivity() to JavaScript in a WebView through @JavascriptInterface, finishing the
 * Activity given to the constructor.
 */
package jxd.eim.callback;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class JavaScriptinterface {

    Activity context;

    public JavaScriptinterface(Activity c) {
        context = c;
    }


    @JavascriptInterface
    public void closeActivity() {
        // A null Activity makes the call do nothing.
        if (context != null)
            context.finish();
    }
}
