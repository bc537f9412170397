/*
 * Runs the MQTT side of the talk module over one fusesource CallbackConnection. mqttStart builds
 * and connects it once; later starts only pass through to the base class. Topic/QoS pairs from
 * subscribe are kept in a map and sent again by onUp each time the connection comes up, because
 * every connect uses a clean session. subscribe, unSubscribe and publishToTopic send their work
 * through runOnConnection, so it runs on the connection's dispatch queue. Received messages are
 * acknowledged and handed to onMqttReceived. When the base class reports that no clients remain,
 * allMqttClientStopped clears the field and disconnects.
 */
package com.android.shuguotalk_mqtt.emitter;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk_mqtt.MqttBaseService;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The MQTT transport of the talk module, over the fusesource MQTT client: one shared connection,
 * opened by the first mqttStart and closed when the last client stops. Subscriptions are kept and
 * sent again whenever the connection comes up; every message received goes to the observers.
 */
public class EmitterMqttImpl extends MqttBaseService {

    private static EmitterMqttImpl instance;

    /**
     * setConfig stores any key; mqttStart reads only "username".
     */
    private final Map<String, String> config = new HashMap<>();
    /**
     * Maps each topic to its QoS level. Insertion order is kept, so re-subscribing sends topics in
     * the order they were first added. Putting an existing topic again changes its QoS but not its
     * position.
     */
    private final Map<String, Integer> subscriptions = new LinkedHashMap<>();
    /**
     * Null until a start succeeds, and null again after allMqttClientStopped.
     */
    private CallbackConnection connection;

    private EmitterMqttImpl(Context context) {
        mContext = context;
    }

    /**
     * The context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static synchronized EmitterMqttImpl getInstance(Context context) {
        if (instance == null) {
            instance = new EmitterMqttImpl(context);
        }
        return instance;
    }

    @Override
    public void setConfig(String key, String content) {
        config.put(key, content);
    }

    @Override
    public synchronized void mqttStart(Class clientClass, String server, int port, boolean isSSL, short keepAlive) {
        // The base class call runs on every start. Only the first start, while connection is null,
        // goes on to build a connection.
        super.mqttStart(clientClass, server, port, isSSL, keepAlive);
        if (connection != null) {
            return;
        }
        try {
            MQTT mqtt = new MQTT();
            mqtt.setHost(formatServerAddress(server, port));
            mqtt.setVersion("3.1.1");
            // Without DEVICEID the id is "sg" plus the first 8 characters of a random UUID, for
            // example "sg3f2a9c1d", so it changes on each new connection.
            mqtt.setClientId(DEVICEID != null ? DEVICEID : "sg" + UUID.randomUUID().toString().substring(0, 8));
            // A clean session means the broker drops subscriptions on every connect, which is why
            // onUp sends them all again.
            mqtt.setCleanSession(true);
            mqtt.setKeepAlive(keepAlive);
            if (config.get("username") != null) {
                mqtt.setUserName(config.get("username"));
            }
            connection = mqtt.callbackConnection();
        } catch (Exception e) {
            MLog.e(TAG, "mqttStart: " + e);
            return;
        }
        mqttState = STATE.CONNECTING;
        // Callbacks capture this local rather than the field, so they keep referring to this
        // connection after the field is cleared or replaced.
        final CallbackConnection conn = connection;
        conn.listener(new Listener() {
            @Override
            public void onConnected() {
                onUp(conn);
            }

            @Override
            public void onDisconnected() {
                mqttState = STATE.DISCONNECTTED;
            }

            @Override
            public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
                // The message is acknowledged before it is handed on, so an exception thrown by an
                // observer does not hold back the acknowledgement.
                ack.run();
                onMqttReceived(topic.toString(), new String(body.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            }

            @Override
            public void onFailure(Throwable value) {
                MLog.e(TAG, "connection failure: " + value);
            }
        });
        // connect is started on the connection's own dispatch queue, the queue its callbacks also
        // run on.
        conn.getDispatchQueue().execute(new Runnable() {
            @Override
            public void run() {
                conn.connect(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        onUp(conn);
                    }

                    @Override
                    public void onFailure(Throwable value) {
                        MLog.e(TAG, "connect failed: " + value);
                    }
                });
            }
        });
    }

    /** The connection is up: send every kept subscription (runs on the connection's queue). */
    private void onUp(CallbackConnection conn) {
        // Both the listener's onConnected and connect's success callback lead here.
        mqttState = STATE.CONNECTTED;
        Topic[] topics;
        // The map is copied under the lock, and the network subscribe happens outside it.
        synchronized (this) {
            topics = new Topic[subscriptions.size()];
            int i = 0;
            for (Map.Entry<String, Integer> e : subscriptions.entrySet()) {
                topics[i++] = new Topic(e.getKey(), toQoS(e.getValue()));
            }
        }
        // With nothing kept, no SUBSCRIBE is sent.
        if (topics.length > 0) {
            conn.subscribe(topics, new Callback<byte[]>() {
                @Override
                public void onSuccess(byte[] value) {
                    MLog.i(TAG, "subscribed " + value.length);
                }

                @Override
                public void onFailure(Throwable value) {
                    MLog.e(TAG, "subscribe failed: " + value);
                }
            });
        }
    }

    /** The fusesource level of a 0/1/2 QoS (anything else: at most once). */
    private QoS toQoS(int level) {
        // The level passes through the base class's int/QoS helpers and is then used as an index
        // into QoS.values(), which runs AT_MOST_ONCE, AT_LEAST_ONCE, EXACTLY_ONCE. For example, 2
        // gives EXACTLY_ONCE.
        return QoS.values()[convertQos2Int(convertInt2Qos(level))];
    }

    private interface ConnectionTask {
        void run(CallbackConnection connection);
    }

    /** Runs the task on the connection's queue when connected; otherwise drops it. */
    private void runOnConnection(final ConnectionTask task) {
        // The field is read once, so the check and the task use the same connection.
        final CallbackConnection conn = connection;
        // A dropped subscribe or unsubscribe still takes effect on the map, and so at the next
        // onUp. A dropped publish is lost.
        if (conn != null && mqttState == STATE.CONNECTTED) {
            conn.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    task.run(conn);
                }
            });
        }
    }

    @Override
    public void subscribe(String[] topic, int[] qos) {
        final Topic[] topics = new Topic[topic.length];
        synchronized (this) {
            for (int i = 0; i < topic.length; i++) {
                // A missing or short qos array gives QoS 0. For example, topics {"a","b"} with qos
                // {1} give a at 1 and b at 0.
                int q = qos != null && i < qos.length ? qos[i] : 0;
                subscriptions.put(topic[i], q);
                topics[i] = new Topic(topic[i], toQoS(q));
            }
        }
        runOnConnection(new ConnectionTask() {
            @Override
            public void run(CallbackConnection connection) {
                connection.subscribe(topics, new Callback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] value) {
                    }

                    @Override
                    public void onFailure(Throwable value) {
                        MLog.e(TAG, "subscribe failed: " + value);
                    }
                });
            }
        });
    }

    @Override
    public void unSubscribe(String[] topic) {
        final UTF8Buffer[] names = new UTF8Buffer[topic.length];
        synchronized (this) {
            for (int i = 0; i < topic.length; i++) {
                // Removing the topic from the map keeps it out of later re-subscriptions, even if
                // the connection is down now.
                subscriptions.remove(topic[i]);
                names[i] = UTF8Buffer.utf8(topic[i]);
            }
        }
        runOnConnection(new ConnectionTask() {
            @Override
            public void run(CallbackConnection connection) {
                connection.unsubscribe(names, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                    }

                    @Override
                    public void onFailure(Throwable value) {
                    }
                });
            }
        });
    }

    @Override
    public void publishToTopic(final String topic, final String message) {
        runOnConnection(new ConnectionTask() {
            @Override
            public void run(CallbackConnection connection) {
                // Each publish goes out at least once, with the retain flag off.
                connection.publish(topic, message.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                        QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void value) {
                            }

                            @Override
                            public void onFailure(Throwable value) {
                                MLog.e(TAG, "publish failed: " + value);
                            }
                        });
            }
        });
    }

    /** Announces the device's presence on quanonor/presence/<deviceId>/. */
    private void publishPresence(String deviceId, String subtype) {
        try {
            // Builds, for example for device d1,
            // {"type":"presence","subtype":"presence_online","time":<ms>,"data":{"device_id":"d1"}}.
            JSONObject json = new JSONObject();
            json.put("type", "presence");
            json.put("subtype", subtype);
            json.put("time", System.currentTimeMillis());
            json.put("data", new JSONObject().put("device_id", deviceId));
            publishToTopic("quanonor/presence/" + deviceId + "/", json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "presence: " + e);
        }
    }

    @Override
    public void onLine(String deviceId) {
        publishPresence(deviceId, "presence_online");
    }

    @Override
    public void offLine(String deviceId) {
        publishPresence(deviceId, "presence_offline");
    }

    /** Logs the connection state; the client itself keeps the link alive and reconnects. */
    @Override
    public void checkPing() {
        MLog.i(TAG, "checkPing state=" + mqttState + ", network=" + isNetowkrAvailable());
    }

    @Override
    protected synchronized void allMqttClientStopped() {
        // The field is cleared and the state set before disconnecting, so a following mqttStart
        // builds a new connection without waiting for the old one to close.
        final CallbackConnection conn = connection;
        connection = null;
        mqttState = STATE.DISCONNECTTED;
        if (conn != null) {
            // disconnect is queued on the old connection's dispatch queue, behind any work already
            // queued there.
            conn.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    conn.disconnect(new Callback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                        }

                        @Override
                        public void onFailure(Throwable value) {
                        }
                    });
                }
            });
        }
    }
}
