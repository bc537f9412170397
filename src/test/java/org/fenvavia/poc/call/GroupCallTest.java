/*
 * Starts the engine against a local VoiceServer, opens a group session by room id, waits until it
 * is in call and then asks for the floor. A second test clears the active network and expects a
 * dual call to be refused with -1.
 */
package org.fenvavia.poc.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.talk.PocTalkState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.voice.VoiceServer;

/** A group call over the voice server on 127.0.0.1: the session joins the group and gets the floor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupCallTest {

    /**
     * Polls up to 100 times, 50 ms apart, which is about five seconds, running the main looper's
     * pending work each time. On timeout it returns quietly, so the assertion that follows reports
     * the failure.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void joinsGroupAndGetsTheFloor() throws Exception {
        // Port 0 gives a free port; try-with-resources stops the server when the test ends.
        try (VoiceServer server = new VoiceServer(0).start()) {
            NgnEngine.setContext(RuntimeEnvironment.getApplication());
            NgnEngine engine = NgnEngine.getInstance();
            Configuration config = Configuration.getInstance();
            // Host, port and user are set before start so that the engine connects to the local
            // server.
            config.setSipHost("127.0.0.1");
            config.setSipPort(server.getPort());
            config.setUserID("u1");
            engine.start();

            long id = engine.getCallService().makeChatByRoomId("g1", 0);
            await(() -> engine.getCallService().getSession(id) != null
                    && engine.getCallService().getSession(id).getPocInviteState() == PocInviteState.INCALL);
            IPocSession session = engine.getCallService().getSession(id);
            assertEquals(PocInviteState.INCALL, session.getPocInviteState());

            // The grant comes later, so the state is polled after the request succeeds.
            assertTrue(engine.getTalkService().requestTalk(id));
            await(() -> session.getPocTalkState() == PocTalkState.GRANTED);
            assertEquals(PocTalkState.GRANTED, session.getPocTalkState());
        }
    }

    @Test
    public void dualCallWithoutNetworkIsRefused() {
        NgnEngine.setContext(RuntimeEnvironment.getApplication());
        NgnEngine engine = NgnEngine.getInstance();
        engine.start();
        // Cleared after start, so the refusal comes from the missing network at call time.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals(-1, engine.getCallService().makeCall("1002", PocSessionType.dual));
    }
}
