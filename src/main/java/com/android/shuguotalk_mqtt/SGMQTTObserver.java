package com.android.shuguotalk_mqtt;

/**
 * 透传指令观察者
 */

public interface SGMQTTObserver {
    /**
     * MQTT 接收到数据时回调
     * @param topic 接收到消息的Topic
     * @param content 接收订阅内容
     */
    void onMqttReceive(String topic,SGMQTTContent content);
}
