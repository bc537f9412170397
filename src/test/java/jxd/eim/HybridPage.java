package jxd.eim;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;

import jxd.eim.activity.TestCordovaActivity;

/**
 * The page of the hybrid app p02 calling the native plug-ins as its JavaScript does: the call goes
 * to the Cordova host's bridge (_cordovaNative.exec(service, action, callbackId, argsJson)), and
 * the host answers by evaluating cordova.callbackFromNative(callbackId, ok, status, [message],
 * keepCallback) in the page.
 */
public final class HybridPage {
    private static final String ANSWER = "cordova.callbackFromNative(";
    private final WebView page;
    private final Object bridge;
    private int calls;

    /** The page of the app opened in the app centre (AppCentre.openHybridApp()). */
    public HybridPage(TestCordovaActivity app) {
        page = AppCentre.page(app);
        // The object Cordova registered in the page under "_cordovaNative".
        bridge = shadowOf(page).getJavascriptInterface("_cordovaNative");
    }

    /** Calls the plug-in's action with the arguments (a JSON array's text); returns the call's callback id. */
    public String exec(String service, String action, String args) throws Exception {
        // Ids count up per page: SharePlugin1, SharePlugin2 and so on.
        String id = service + (++calls);
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        // The bridge class need not be public, so the method is made accessible before invoking.
        exec.setAccessible(true);
        exec.invoke(bridge, service, action, id, args);
        return id;
    }

    /** Waits for the host's answer to the call: [callbackId, ok, status, [message], keepCallback]. */
    public JSONArray answer(String id) throws Exception {
        // The quoted id plus a comma keeps "SharePlugin1" from matching the answer to
        // "SharePlugin12".
        String start = ANSWER + JSONObject.quote(id) + ",";
        // Only the last evaluated script is seen. An answer replaced by a later one before a poll
        // is never matched.
        AppCentre.await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith(start));
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Dropping the prefix and the last ')' and wrapping the rest in brackets gives the
        // arguments as [callbackId, ok, status, [message], keepCallback].
        return new JSONArray("[" + js.substring(ANSWER.length(), js.lastIndexOf(')')) + "]");
    }

    /** Calls the action and waits for its answer. */
    public JSONArray call(String service, String action, String args) throws Exception {
        return answer(exec(service, action, args));
    }

    /** The message of an answer (its success or error value). */
    public static Object message(JSONArray answer) throws Exception {
        return answer.getJSONArray(3).get(0);
    }
}
