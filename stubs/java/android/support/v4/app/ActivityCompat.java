// Stand-in for the support library's ActivityCompat (android.support.v4.app): hands on to the
// framework's runtime permission request.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    /**
     * This needs API 23, whereas the library answers earlier versions itself.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
