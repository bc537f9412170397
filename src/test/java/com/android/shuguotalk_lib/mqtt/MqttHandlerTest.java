package com.android.shuguotalk_lib.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.shuguotalk_lib.api.DefaultShguoAPI;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The talk API's MQTT client (EmitterMqttImpl) connects to the broker on 127.0.0.1:1883 (Debian's
 * mosquitto) and a message published to the user's topic reaches MqttHandler's observers; group
 * chat messages on the company topic are not handed on.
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

    @Test
    public void groupMessagesOnTheCompanyTopicAreIgnored() throws Exception {
        DefaultShguoAPI api = new DefaultShguoAPI(RuntimeEnvironment.getApplication());
        final List<String> got = new CopyOnWriteArrayList<>();
        api.registerObserver(new IMqttObserver() {
            @Override
            protected void onGroupMessageUpdate(long groupId, JSONObject body) {
                got.add(body.optString("content"));
            }
        });
        String company = "quanonor/broadcast/company@1001/";
        String group = "quanonor/multicast/group@2001/";
        api.subscribe(new String[]{company, group}, new int[]{1, 1});
        api.mqttStart("127.0.0.1", 1883, false, (short) 30);

        MQTT mqtt = new MQTT();
        mqtt.setHost("tcp://127.0.0.1:1883");
        BlockingConnection sender = mqtt.blockingConnection();
        sender.connect();
        String im = "{\"type\":\"im\",\"subtype\":\"im_group\",\"time\":1,\"data\":{\"type\":\"text\","
                + "\"group_id\":\"2001\",\"from_uid\":\"1002\",\"content\":\"%s\"}}";
        // sent in this order on one connection: a company message would arrive before the group's
        for (int i = 0; i < 50 && !got.contains("group"); i++) {
            sender.publish(company, String.format(im, "company").getBytes("UTF-8"), QoS.AT_LEAST_ONCE, false);
            sender.publish(group, String.format(im, "group").getBytes("UTF-8"), QoS.AT_LEAST_ONCE, false);
            Thread.sleep(200);
        }
        sender.disconnect();
        api.mqttStop();

        assertTrue("no group message arrived", got.contains("group"));
        assertFalse(got.contains("company"));
    }
}
