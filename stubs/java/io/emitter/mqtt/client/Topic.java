package io.emitter.mqtt.client;

import org.fusesource.hawtbuf.UTF8Buffer;

/**
 * Stand-in for the Emitter fork of the MQTT client (io.emitter.mqtt.client): a topic name with its
 * QoS, as org.fusesource.mqtt.client.Topic holds them.
 */
public class Topic {

    private final UTF8Buffer name;
    private final QoS qos;

    public Topic(UTF8Buffer name, QoS qos) {
        this.name = name;
        this.qos = qos;
    }

    public UTF8Buffer name() {
        return name;
    }

    public QoS qos() {
        return qos;
    }
}
