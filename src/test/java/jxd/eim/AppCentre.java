package jxd.eim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jxd.eim.activity.LoginActivity;
import jxd.eim.activity.MainActivity;
import jxd.eim.activity.TestCordovaActivity;
import jxd.eim.base.BaseApplication;
import jxd.eim.utils.PublicTools;

/**
 * The portal's app centre as a user reaches it, against the portal stand-in (stubs/portal-data.json):
 * log in, find an app in the list, tap it. openHybridApp() hands over the hybrid app p02 running
 * in TestCordovaActivity, for the tests of its plug-ins.
 */
public final class AppCentre {

    /**
     * Logs zhangsan in on LoginActivity (storage mounted, its permission given) and returns the
     * MainActivity it opens, once the list shows and the first category's hybrid app p02 has been
     * fetched in the background.
     */
    public static MainActivity login() throws Exception {
        PortalStandIn.use();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The login screen needs mounted storage and read permission before it logs in.
        shadowOf(BaseApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_usercode)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes itself once the portal accepts the user. Its next started
        // intent opens MainActivity.
        PortalStandIn.await(login::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Wait for both conditions: the list shows the app, and p02's download time is recorded.
        PortalStandIn.await(() -> item(main, "检查任务") != null && !downloaded("p02").isEmpty());
        return main;
    }

    /** The modifyTime of the app's (or plug-in's) download, "" before one. */
    public static String downloaded(String id) {
        // The key is the id followed by "modifyTime", for example "p02modifyTime".
        return PublicTools.getSharedPreferences(BaseApplication.getInstance(), "").getStringValue(id + "modifyTime");
    }

    /** The item of the app with this name, scrolling the list to it; null while the list does not show it. */
    public static View item(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.list_application);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // Selecting a row scrolls it to the top, so after layout it is expected as child 0.
            list.setSelection(row);
            // Advancing the clock 20 ms lets the list lay out the selected row.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView apps = list.getChildAt(0).findViewById(R.id.gridView_publicSignalActivity);
            // apps is null for a row without the grid, and that row is skipped.
            for (int i = 0; apps != null && i < apps.getChildCount(); i++) {
                TextView text = apps.getChildAt(i).findViewById(R.id.text_publicsignal_item);
                // contentEquals because getText returns a CharSequence.
                if (name.contentEquals(text.getText())) {
                    return apps.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Taps the app: a finger down and up on its item, handed to the category's RecyclerView. */
    public static void tap(MainActivity main, String name) {
        View item = item(main, name);
        // getLeft and getTop are relative to the parent, so the item's centre is in the parent's
        // coordinates. That is why the events go to the parent.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View apps = (View) item.getParent();
        apps.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, well under the long-press timeout, so it counts as a
        // tap.
        apps.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** PortalStandIn.await with the clock running, so that delayed steps (unzip, plug-in install) run too. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        PortalStandIn.await(() -> {
            // idleFor moves the clock 20 ms on each poll, so delayed messages come due. A plain
            // idle would leave them waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** The WebView of a screen (WebActivity, the Cordova host). */
    public static WebView page(Activity activity) {
        return page(activity.getWindow().getDecorView());
    }

    private static WebView page(View view) {
        // Depth-first search: the first WebView in child order wins. Null if the tree has none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView page = page(((ViewGroup) view).getChildAt(i));
            if (page != null) {
                return page;
            }
        }
        return null;
    }

    /** Logs in, taps the hybrid app 检查任务 and returns the TestCordovaActivity it opens, set up. */
    public static TestCordovaActivity openHybridApp() throws Exception {
        MainActivity main = login();
        tap(main, "检查任务");
        return Robolectric.buildActivity(TestCordovaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }
}
