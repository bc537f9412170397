package org.fenvavia.poc.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings written through Configuration are read back, also by a fresh store over the same preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationTest {

    @Test
    public void serverAddressAndPasswordRoundTrip() {
        NgnEngine.setContext(RuntimeEnvironment.getApplication());
        // In local mode the port is stored under a key with the ".local" suffix, as the fresh
        // store's read shows.
        Configuration config = Configuration.getInstance();
        // local mode (the default): the setters write the keys that the getters read
        config.setSipHost("127.0.0.1");
        config.setSipPort(49301);
        config.setPassword("secret");

        assertEquals("127.0.0.1", config.getSipHost());
        assertEquals(49301, config.getSipPort());
        assertEquals("secret", config.getPassword());
        // A new store over the same preferences sees what the singleton wrote.
        NgnConfigurationService fresh = new NgnConfigurationService();
        assertEquals(49301, fresh.getInt("NETWORK_PCSCF_PORT.NgnConfigurationEntry.local", 0));
        // The stored password differs from the plain text that was set.
        assertNotEquals("secret", fresh.getString("IDENTITY_PASSWORD.NgnConfigurationEntry", ""));
    }
}
