/*
 * Parsed form of one MQTT message: type, subtype, time, a JSON data object and an optional work
 * mode. MqttBaseService fills it from the incoming JSON and hands the same object to each
 * SGMQTTObserver. For a payload without a type key every field stays null or 0.
 */
package com.android.shuguotalk_mqtt;

import org.json.JSONObject;

/**
 * MQTT服务传输内容
 * "type": 类型
 * "subtype": 子类型
 * "time": 时间
 * "data": 数据
 * "workmode": 工作模式（可选）
 */

public class SGMQTTContent {
    private String type;
    private String subType;
    private long time;
    /**
     * The parsed JSON object is held directly, so every observer given this content sees the same
     * instance.
     */
    private JSONObject data;
    private String workmode;

    public String getWorkmode() {
        return workmode;
    }

    public void setWorkmode(String workmode) {
        this.workmode = workmode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // workmode is left out of this text.
        return "SGMQTTContent{" +
                "type=" + type +
                ", subType='" + subType + '\'' +
                ", time=" + time +
                ", data=" + data +
                '}';
    }
}
