package com.android.shuguotalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.android.shuguotalk.activity.LoginActivity;
import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.activity.WelcomeActivity;
import com.android.shuguotalk.manager.AppUpgradeManager;

import org.fenvavia.poc.configuration.Configuration;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import stubs.talk.TalkServer;
import stubs.voice.VoiceServer;

/**
 * The talk stand-ins for the tests of the talk screens: the talk server (stubs/talk-data.json, field
 * talk) and the voice server (field voice), started once per JVM on free ports; MQTT is the broker
 * on 127.0.0.1:1883.
 * <pre>
 *   &#64;Before public void setUp() throws Exception { TalkStandIn.use(); }  // servers, settings
 *   MainActivity main = TalkStandIn.login("90001", "talk123");  // Welcome, Login, then Main
 *   LoginActivity login = TalkStandIn.welcome(LoginActivity.class);  // the talk app opened
 *   TalkStandIn.signIn(login, "90001", "wrong");                 // type and tap "sign in"
 *   X x = TalkStandIn.next(X.class);            // the screen the program started (created)
 *   TalkStandIn.controller(main).pause();       // its ActivityController, to leave it
 *   TalkStandIn.await(() -> cond);              // run the main looper until cond holds
 *   TalkStandIn.publish("1001", json, () -> cond);  // MQTT message to a user's topic
 *   NativeService s = TalkStandIn.service();    // the service the login bound
 * </pre>
 * use() points the module's settings at the servers in every test (Robolectric clears the
 * preferences between tests). The module itself, and its saved login, live as long as the JVM: in
 * a later test of the same class, still logged in, WelcomeActivity goes straight to MainActivity and
 * login() returns that one.
 */
public final class TalkStandIn {
    public static TalkServer talk;
    public static VoiceServer voice;
    private static int talkPort;
    private static ServiceController<NativeService> service;
    private static int unbound;
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    public static void use() throws Exception {
        // The servers start only once per JVM, and a null talk marks the first call. Port 0 lets
        // the system choose a free port, which is then read back.
        if (talk == null) {
            talk = new TalkServer(Paths.get("stubs/talk-data.json"));
            talkPort = talk.start(0);
            voice = new VoiceServer(0).start();
        }
        TalkEnvironment env = TalkEnvironment.getInstance();
        // The settings are set on every call, because the preferences do not survive from one test
        // to the next.
        env.setDataServerPortLocal(talkPort);
        env.setUpgradeServerPort(talkPort);
        env.getApi().setServerAddress("127.0.0.1", talkPort, 0, "SG_sns");
        env.getApi().setUpgradeServerAddress("127.0.0.1", talkPort, "SG_sns");
        AppUpgradeManager.setServerAddressWithPath("127.0.0.1", talkPort, "SG_sns");
        // the phone's IMEI, which the MQTT kick-off compares
        Context app = TalkApplication.getContext();
        // Sets the phone's IMEI, which the MQTT kick-off compares.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        Configuration.getInstance().setSipHost("127.0.0.1");
        Configuration.getInstance().setSipPort(voice.getPort());
    }

    /** Runs the main looper (and its clock) until the condition holds; the talk work runs on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;  // a loaded machine is slow
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round moves the looper's clock 100 ms, so delayed messages come due. The sleep
            // gives the talk threads time to run. A round takes about 120 ms, so the 30 s limit
            // allows roughly 250 rounds and about 25 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Another device on the broker that receives what is sent to a user's topic, as his phone would. */
    public static BlockingConnection phone(String uid) throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost("tcp://127.0.0.1:1883");
        BlockingConnection phone = mqtt.blockingConnection();
        phone.connect();
        // The same unicast topic of the user that publish writes to.
        phone.subscribe(new Topic[]{new Topic("quanonor/unicast/user@" + uid + "/", QoS.AT_LEAST_ONCE)});
        return phone;
    }

    /**
     * Publishes an MQTT message (SGMQTTContent json) to a user's topic, again every half second
     * (the app subscribes asynchronously) until the condition holds.
     */
    public static void publish(String uid, String json, BooleanSupplier until) throws Exception {
        publishTo("quanonor/unicast/user@" + uid + "/", json, until);
    }

    /** Publishes an MQTT message to a topic (a group's, a plan's...) the same way. */
    public static void publishTo(String topic, String json, BooleanSupplier until) throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost("tcp://127.0.0.1:1883");
        BlockingConnection sender = mqtt.blockingConnection();
        sender.connect();
        try {
            // An array so the lambda can update it; starting at 0 makes the first round publish at
            // once.
            long[] next = {0};
            await(() -> {
                if (until.getAsBoolean()) {
                    return true;
                }
                if (System.currentTimeMillis() > next[0]) {
                    next[0] = System.currentTimeMillis() + 500;
                    try {
                        // The lambda cannot throw a checked exception, so a failed publish ends
                        // the wait as an AssertionError.
                        sender.publish(topic, json.getBytes("UTF-8"), QoS.AT_LEAST_ONCE, false);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
                return false;
            });
        } finally {
            // The connection is closed even when the wait times out.
            sender.disconnect();
        }
    }

    /** Waits for the program to start an activity of this class and creates it from that intent. */
    public static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        return type.cast(next(new Class<?>[] {type}));
    }

    /** The same for the first started activity of any of these classes (the latest of its class). */
    public static Activity next(Class<?>... types) throws InterruptedException {
        final Intent[] found = new Intent[1];
        final Class<?>[] of = new Class<?>[1];
        await(() -> {
            Intent i;
            // Drains every started activity; intents of classes not asked for are dropped.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                for (Class<?> type : types) {
                    if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())
                            && (of[0] == null || of[0] == type)) {
                        found[0] = i;
                        of[0] = type;
                    }
                }
            }
            return found[0] != null;
        });
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(of[0].asSubclass(Activity.class), found[0]).setup();
        // A weak map: an entry disappears once the activity is no longer referenced, and
        // controller() then returns null.
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller of an activity that next() created, to pause or stop it as the system does. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /** The talk app opened as the portal opens it, followed to the screen it goes on to. */
    public static <T extends Activity> T welcome(Class<T> then) throws InterruptedException {
        // Its controller is not kept, so controller() has nothing for the Welcome screen.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        return next(then);
    }

    public static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_signin).performClick();
    }

    public static MainActivity login(String user, String password) throws Exception {
        use();
        // The first call settles the bindings recorded so far. The second call, below, creates the
        // service that the login bound.
        service();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // If the module is still logged in from an earlier test in this JVM, Welcome goes straight
        // to Main.
        Activity first = next(LoginActivity.class, MainActivity.class);
        if (first instanceof LoginActivity) {
            signIn((LoginActivity) first, user, password);
            first = next(MainActivity.class);
        }
        service();
        return (MainActivity) first;
    }

    /**
     * NativeService as the module binds and unbinds it (TalkEnvironment.startService and
     * stopService): Robolectric only records that, so this destroys the service after an unbinding
     * and creates it for a new binding. Returns the running one, or null.
     */
    public static NativeService service() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric's list of unbound connections only grows, so an unbinding shows up as a
        // count larger than the last one seen.
        int n = app.getUnboundServiceConnections().size();
        if (n > unbound && service != null) {
            service.destroy();
            service = null;
        }
        // The count is remembered even when no service is running, so an old unbinding is not
        // counted twice.
        unbound = n;
        Intent bound;
        // Drains the started services. Only the first NativeService intent while none is running
        // creates one; the rest are dropped.
        while ((bound = app.getNextStartedService()) != null) {
            if (service == null && bound.getComponent() != null
                    && NativeService.class.getName().equals(bound.getComponent().getClassName())) {
                service = Robolectric.buildService(NativeService.class, bound).create();
            }
        }
        return service == null ? null : service.get();
    }
}
