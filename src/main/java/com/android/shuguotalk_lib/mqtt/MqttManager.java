/*
 * Keeps a single process-wide MQTT service, loaded by class name with a built-in fallback, and
 * connects it to a pluggable MqttDispatcher. start registers an internal listener with the
 * service. Each received topic and content passes through that listener to the dispatcher, which
 * also holds the observers added here. setDispatcher must be called before addObserver and before
 * messages arrive, since both are dropped while no dispatcher is set.
 */
package com.android.shuguotalk_lib.mqtt;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk_mqtt.ISGMQTTService;
import com.android.shuguotalk_mqtt.SGMQTTContent;
import com.android.shuguotalk_mqtt.SGMQTTObserver;
import com.android.shuguotalk_mqtt.emitter.EmitterMqttImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * MQTT 服务管理
 */
public class MqttManager {
    /**
     * Created by the first getInstance call. Later calls return it and ignore their context and
     * client name.
     */
    private static MqttManager instance = null;
    private ISGMQTTService service;
    private Context context;
    private MqttDispatcher dispatcher;
    protected List<IMqttObserver> observers;

    private MqttManager(Context context, String clientName) {
        this.context = context;
        this.observers = new ArrayList<IMqttObserver>();

        try {
            // Any failure is caught and printed so construction continues: an unknown class, no
            // public getInstance(Context), a non-static method, or a result that is not an
            // ISGMQTTService.
            service = (ISGMQTTService) reflectiveCall(clientName, "getInstance", this.context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fall back to the built-in implementation when the named client cannot be loaded
        if (service == null) {
            service = EmitterMqttImpl.getInstance(this.context);
        }

        service.setConfig("username", "asda");
    }

    private Object reflectiveCall(String clientName, String methodName, Object value)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> mqttClzz = Class.forName(clientName);
        MLog.i("SGSMqttManager", "getObject:" + clientName + "," + mqttClzz);
        // getMethod finds only public methods, and invoke with a null target needs the method to
        // be static.
        Method m = mqttClzz.getMethod(methodName, Context.class);
        MLog.i("SGSMqttManager", "method:" + m);
        return m.invoke(null, value);
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized MqttManager getInstance(Context context, String clientName) {
        if (instance == null) {
            instance = new MqttManager(context, clientName);
        }
        return instance;
    }

    public void stop() {
        // Reverses start: the listener registered there is removed, then the service is stopped
        // with the same MqttManager.class argument.
        service.unregisterObserver(observer);
        service.mqttStop(MqttManager.class);
    }

    public void addObserver(IMqttObserver observer) {
        if (null != dispatcher) {
            // Without a dispatcher the observer is discarded, not queued for later.
            dispatcher.addObserver(observer);
        }
    }

    public void setDispatcher(MqttDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        // Gives the dispatcher a back reference to this manager. A null argument throws
        // NullPointerException here after the field is already set.
        dispatcher.setManager(this);
    }

    /**
     * 上线
     *
     * @param deviceID
     */
    public void goOnline(String deviceID) {
        if (service != null) {
            service.onLine(deviceID);
        }
    }

    public void start(String server, int port, boolean abort, short durable) {
        // The listener field is initialized before the constructor body runs, so it is non-null by
        // the time start is called.
        service.registerObserver(observer);
        service.mqttStart(MqttManager.class, server, port, abort, durable);
    }

    public void publish(String uuid, String jsonObject) {
        service.publishToTopic(uuid, jsonObject);
    }

    public void unsubscribe(String[] topics) {
        service.unSubscribe(topics);
    }

    public void subscribe(String[] topics, int[] qos) {
        service.subscribe(topics, qos);
    }

    private SGMQTTObserver observer = new SGMQTTObserver() {
        @Override
        public void onMqttReceive(String topic, SGMQTTContent content) {
            // Messages that arrive while no dispatcher is set are dropped.
            if (null != MqttManager.this.dispatcher) {
                MqttManager.this.dispatcher.dispatchMessage(topic, content);
            }
        }
    };

    public void checkPing() {
        MLog.i("SGSMqttManager", "checkPing " + this.service);
        if (this.service != null) {
            this.service.checkPing();
        }
    }

    public void removeObserver(IMqttObserver observer) {
        if (null != dispatcher) {
            dispatcher.removeObserver(observer);
        }
    }

    public void goOffline(String deviceID) {
        if (service != null) {
            service.offLine(deviceID);
        }
    }

    public void setDeviceId(String DeviceId) {
        MLog.i("SGSMqttManager", "setDeviceId:" + DeviceId);
        this.service.setDeviceId(DeviceId);
    }

}
