package com.android.shuguotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.android.shuguotalk_lib.api.DefaultShguoAPI;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.poc.configuration.Configuration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The talk module's start: with an account saved by an earlier login, init creates the talk API,
 * applies the configured server addresses and binds NativeService, which then runs in the
 * foreground.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TalkApplicationTest {

    @Test
    public void initCreatesApiAndBindsServiceForSavedAccount() {
        Application app = RuntimeEnvironment.getApplication();
        // The account an earlier login would have saved. apply() writes in the background, but the
        // values can already be read in memory when init runs.
        app.getSharedPreferences("account_store_QUANONOR", Context.MODE_PRIVATE).edit()
                .putString("login_name", "u1").putString("access_token", "t1")
                .putString("access_UID", "1").apply();
        // The engine's context and the logged-in state are set before init runs.
        NgnEngine.setContext(app);
        Configuration.getInstance().setLoginState("login_state_logined");

        TalkApplication.getInstance().init(app);

        assertTrue(TalkEnvironment.getInstance().getApi() instanceof DefaultShguoAPI);
        assertEquals(app, TalkApplication.getContext());
        // the server addresses come from assets/config.properties, all on this host
        assertEquals("127.0.0.1", TalkEnvironment.getInstance().getDataServerIp());
        boolean nativeServiceBound = false;
        // Robolectric records a binding among the started services; any intent for NativeService
        // counts.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            nativeServiceBound |= i.getComponent() != null
                    && NativeService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(nativeServiceBound);

        // what the binding starts: the service runs in the foreground with the talk notification
        NativeService service = Robolectric.buildService(NativeService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
