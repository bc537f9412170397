// Stand-in for the Emitter MQTT client's QoS levels (io.emitter.mqtt.client).
package io.emitter.mqtt.client;

/**
 * Stand-in for the Emitter fork of the MQTT client (io.emitter.mqtt.client): its QoS levels, the
 * same three as org.fusesource.mqtt.client.QoS, which does the transport.
 */
public enum QoS {
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE
}
