package com.android.shuguotalk_lib.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.shuguotalk_lib.api.DefaultShguoAPI;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The talk API's MQTT client (EmitterMqttImpl) connects to the broker on 127.0.0.1:1883 (Debian's
 * mosquitto) and a message published to the user's topic reaches MqttHandler's observers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttHandlerTest {

    @Test
    public void messageOnUserTopicReachesObservers() throws Exception {
        DefaultShguoAPI api = new DefaultShguoAPI(RuntimeEnvironment.getApplication());
        final String[] got = new String[2];
        final CountDownLatch latch = new CountDownLatch(1);
        api.registerObserver(new IMqttObserver() {
            @Override
            protected void onUserPresenceChange(String userId, String presence) {
                got[0] = userId;
                got[1] = presence;
                latch.countDown();
            }
        });
        String topic = "quanonor/unicast/user@1001/";
        api.subscribe(new String[]{topic}, new int[]{1});
        api.mqttStart("127.0.0.1", 1883, false, (short) 30);

        MQTT mqtt = new MQTT();
        mqtt.setHost("tcp://127.0.0.1:1883");
        BlockingConnection sender = mqtt.blockingConnection();
        sender.connect();
        String msg = "{\"type\":\"user_diff\",\"subtype\":\"presence_update\",\"time\":1,"
                + "\"data\":{\"user_id\":\"1002\",\"presence\":\"online\"}}";
        // the subscription is sent once the client is connected: publish until it arrives
        for (int i = 0; i < 50 && latch.getCount() > 0; i++) {
            sender.publish(topic, msg.getBytes("UTF-8"), QoS.AT_LEAST_ONCE, false);
            latch.await(200, TimeUnit.MILLISECONDS);
        }
        sender.disconnect();
        api.mqttStop();

        assertTrue("no message reached the observer", latch.getCount() == 0);
        assertEquals("1002", got[0]);
        assertEquals("online", got[1]);
    }
}
