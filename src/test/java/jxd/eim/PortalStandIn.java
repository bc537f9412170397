package jxd.eim;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import jxd.eim.activity.LoginActivity;
import jxd.eim.activity.MainActivity;
import jxd.eim.base.BaseApplication;
import jxd.eim.utils.BaseConfig;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;
import stubs.portal.PortalServer;

/**
 * The portal stand-in (stubs/portal-data.json) for the tests: one server per test JVM, since the
 * app's Retrofit clients (HttpUtils) keep the first URL they are built with.
 */
public final class PortalStandIn {
    public static PortalServer server;
    private static String url;

    /**
     * Starts the server once, on the manifest's ports (8086, 7777) where they are free, else on a
     * free port that BaseConfig is pointed at.
     */
    public static PortalServer use() throws Exception {
        // The server starts on the first call only. Later calls reuse it.
        if (server == null) {
            server = new PortalServer(Paths.get("stubs/portal-data.json"));
            try {
                // It needs both ports. If either is taken, everything stops and one free port
                // serves instead.
                server.start(8086);
                server.start(7777);
            } catch (IOException busy) {
                server.stop();
                // start(0) returns the port the system chose.
                url = "http://127.0.0.1:" + server.start(0) + "/";
            }
        }
        // url is set only on the fallback. On the manifest's ports BaseConfig is left as it is.
        if (url != null) {
            BaseConfig.WebUrl = url;
            BaseConfig.TokenWebUrl = url;
        }
        return server;
    }

    /** Stops the server: the portal is down for the rest of the test JVM. */
    public static void down() {
        // server stays set, so use() will not start it again.
        server.stop();
    }

    /** Runs the main looper until the condition holds (the HTTP work runs on RxJava's threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs what the RxJava threads posted to the main looper, and the sleep gives
            // those threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Logs in on LoginActivity and opens the MainActivity it starts, once that has logged in again
     * (its new GUID under the uid in the HEAD preferences).
     */
    public static MainActivity logIn(String user, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_usercode)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        await(login::isFinishing);
        SharedPreferencesHelper head = PublicTools.getSharedPreferences(login, BaseConfig.HANDERSPNAME);
        String uid = BaseApplication.getInstance().getUser_2().getUid();
        // The GUID before MainActivity starts. The wait below ends when MainActivity's own login
        // replaces it.
        String first = head.getStringValue(uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        await(() -> !first.equals(head.getStringValue(uid)));
        return main;
    }
}
