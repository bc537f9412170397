/*
 * Shared base for MQTT service implementations. It checks network availability, turns incoming
 * JSON payloads into SGMQTTContent and fans them out to registered observers, and maps QoS levels
 * between ints and the client library's enum. Subclasses pass raw messages to onMqttReceived,
 * which parses each one once and then calls every observer while holding the observer list's lock.
 * mqttStart and mqttStop track the client classes that currently want the connection. When the
 * last one stops, the abstract allMqttClientStopped hook runs so the subclass can react.
 */
package com.android.shuguotalk_mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.logger.MLog;

import io.emitter.mqtt.client.QoS;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * 抽象Mqtt基础服务类
 */

public abstract class MqttBaseService implements ISGMQTTService{
    protected static final String TAG = "MqttBaseService";

    public String DEVICEID;
    /**
     * Needed for network checks; while it is null isNetowkrAvailable reports false.
     */
    protected Context mContext;
    protected STATE mqttState = STATE.DISCONNECTTED;
    protected List<SGMQTTObserver> observers = new ArrayList<>();
    /**
     * Client classes currently started; being a HashSet, starting the same class twice still needs
     * only one stop to remove it.
     */
    private HashSet<Class> clientList=new HashSet<>();

    protected abstract void allMqttClientStopped();
    /**
     * MQTT Server连接状态
     */
    public enum STATE{
        CONNECTING,
        CONNECTTED,
        DISCONNECTTING,
        DISCONNECTTED
    }
    /**
     * 获取可用网络连接
     *
     * @return 网络连接信息
     */
    private NetworkInfo getAvailableNetworkInfo() {
        if (mContext != null) {
            ConnectivityManager conManager=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo=conManager.getActiveNetworkInfo();
            if (networkInfo!=null)
                return networkInfo;
            MLog.e(TAG,"active network is null,so get other network");
            // With no active network, falls back to asking for one specific network type, which
            // may also return null.
            return conManager.getNetworkInfo(10);
        }
        return null;
    }
    /**
     * 判读网络连接是否可用
     *
     * @return true为可用，false为不可用
     */
    protected boolean isNetowkrAvailable(){
        NetworkInfo info=getAvailableNetworkInfo();
        if (info==null)
            return false;
        return info.isConnected();
    }
    /**
     * 接收来自服务器消息
     * @param topic
     * @param received
     */
    protected void onMqttReceived(String topic,String received){
        MLog.i(TAG,"onMqttReceived:"+topic+","+received);
        try{
            // If parsing throws, the catch below prints the trace and no observer is called for
            // this message.
            SGMQTTContent content=convertString2Item(received);//把json类转换为内部类

            // Observers are called one after another in registration order on the thread that
            // delivered the message.
            synchronized (observers){
                for (SGMQTTObserver observer:
                observers) {
                    observer.onMqttReceive(topic,content);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 接收来自服务器json字串转换
     * @param jsonStr
     * @return
     */
    private SGMQTTContent convertString2Item(String jsonStr) throws Exception{
        JSONObject object=new JSONObject(jsonStr);
        SGMQTTContent item=new SGMQTTContent();
        // Without a type key an empty content object is returned and still delivered; with one,
        // subtype, time and data are required and a missing one throws.
        if(object.has("type")){
            item.setType(object.getString("type"));
            item.setSubType(object.getString("subtype"));
            item.setTime(object.getLong("time"));
            item.setData(object.getJSONObject("data"));
            if(object.has("workmode")){
                item.setWorkmode(object.getString("workmode"));
            }
            MLog.i(TAG,"convertString2Item :"+item);
        }
        return item;
    }
    /**
     * 拼服务器地址，目前采用TCP模式
     * @param server 服务器IP或者DNS
     * @param port   服务器端口号
     * @return
     */
    protected String formatServerAddress(String server,int port){
        return "tcp://"+server+":"+port;
    }
    /**
     * 转换int类型的Qos至Qos枚举类型
     * @param integer
     * @return
     */
    protected QoS convertInt2Qos(int integer){
        switch (integer){
            case 0:
                return QoS.AT_MOST_ONCE;
            case 1:
                return QoS.AT_LEAST_ONCE;
            case 2:
                return QoS.EXACTLY_ONCE;
        }
        // Any value other than 0, 1 or 2, e.g. 5, falls back to at-most-once.
        return QoS.AT_MOST_ONCE;
    }
    /**
     * 转换Qos枚举类型至Integer
     *
     * @param qos Qos
     * @return Integer
     */
    protected int convertQos2Int(QoS qos) {
        switch (qos) {
            case AT_MOST_ONCE:
                return 0;
            case AT_LEAST_ONCE:
                return 1;
            case EXACTLY_ONCE:
                return 2;
        }
        return 0;
    }

    /**
     * 注册事件回调
     * @param observer
     */
    @Override
    public void registerObserver(SGMQTTObserver observer) {
        // The contains check drops duplicates, so one observer is called at most once per message.
        if (observers!=null&&!observers.contains(observer))
            observers.add(observer);
    }

    /**
     * 反注册事件回调
     * @param observer
     */
    @Override
    public void unregisterObserver(SGMQTTObserver observer) {
        if (observers!=null&&observers.contains(observer))
            observers.remove(observer);
    }

    @Override
    public void setDeviceId(String deviceId) {
        DEVICEID=deviceId;
    }

    @Override
    public void mqttStart(Class clientClass,String server, int port, boolean isSSL, short keepAlive) {
        clientList.add(clientClass);
    }

    @Override
    public void mqttStop(Class clientClass) {
        clientList.remove(clientClass);
        // Runs the hook whenever the set ends up empty, even after stopping a class that was never
        // started; e.g. start A, start B, stop A does nothing, then stop B calls it.
        if(clientList.size()<1)
            allMqttClientStopped();
    }
}
