/*
 * Abstract router that MqttManager feeds with each incoming topic and content, and that keeps the
 * observers to deliver to.
 */
package com.android.shuguotalk_lib.mqtt;

import com.android.shuguotalk_mqtt.SGMQTTContent;

public abstract class MqttDispatcher {

    /**
     * Set through setManager by MqttManager.setDispatcher, and null until then.
     */
    protected MqttManager manager;

    public void setManager(MqttManager manager) {
        this.manager = manager;
    }

    public abstract void addObserver(IMqttObserver observer);

    public abstract void removeObserver(IMqttObserver mMQTTObserver);

    public abstract void dispatchMessage(String topic, SGMQTTContent sgmqttContent);

}
