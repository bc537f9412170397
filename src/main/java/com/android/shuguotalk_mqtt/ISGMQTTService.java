package com.android.shuguotalk_mqtt;

/**
 * MQTT服务接口类
 */

public interface ISGMQTTService {
    /**
     * 发布消息到指定主题.
     *
     * @param topic   主题,层级符用'/',例如：X/abc/xyz
     * @param message 消息
     */
    void publishToTopic(String topic, String message);
    /**
     * 订阅指定主题
     * @param topic
     */
    void subscribe(String[] topic,int[] QoS);
    /**
     * 反订阅指定主题
     * @param topic
     */
    void unSubscribe(String[] topic);

    void registerObserver(SGMQTTObserver observer);

    void unregisterObserver(SGMQTTObserver observer);

    /**
     * Each clientClass registers as a user of the connection; the connection is shared and only
     * stops once every registered class has called mqttStop.
     */
    void mqttStart(Class clientClass,String host,int port,boolean isSSL,short keepAlive);

    void mqttStop(Class clientClass);

    /**
     * 上报在线状态
     * @param deviceId 设备ID
     */
    void onLine(String deviceId);

    /**
     * 上报离线状态
     * @param deviceId 设备ID
     */
    void offLine(String deviceId);

    /**
     * 设置设备ID
     * @param deviceId
     */
    void setDeviceId(String deviceId);

    /**
     * 设置配置字段
     * @param key       字段键值
     * @param content   配置项内容
     */
    void setConfig(String key,String content);

    /**
     * QoS values follow MQTT levels 0, 1 and 2; subscribe expects one QoS per topic in the same
     * order.
     */
    void checkPing();
}
