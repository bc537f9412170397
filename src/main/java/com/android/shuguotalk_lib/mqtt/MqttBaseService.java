/*
 * Abstract Startable base for MQTT services, holding only a connection-state enum.
 */
package com.android.shuguotalk_lib.mqtt;

import com.android.shuguotalk_lib.Startable;

public abstract class MqttBaseService implements Startable {

    enum STATE {
        CONNECTING,
        CONNECTTED,
        DISCONNECTTING,
        DISCONNECTTED
    }
}
