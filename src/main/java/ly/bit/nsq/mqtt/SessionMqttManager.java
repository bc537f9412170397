/*
 * Process-wide singleton in front of an MQTT service. Publish, subscribe, unsubscribe and ping
 * calls pass straight through to that service, while incoming messages go to a single internal
 * observer. That observer forwards only messages whose type is "talk", ignoring case, to each
 * registered ISessionMqttObserver in registration order. Delivery starts once start attaches the
 * internal observer and ends after stop detaches it.
 */
package ly.bit.nsq.mqtt;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk_mqtt.ISGMQTTService;
import com.android.shuguotalk_mqtt.SGMQTTContent;
import com.android.shuguotalk_mqtt.SGMQTTObserver;
import com.android.shuguotalk_mqtt.emitter.EmitterMqttImpl;

import io.emitter.mqtt.client.QoS;

import java.util.ArrayList;
import java.util.List;

public class SessionMqttManager {

	private static final String TAG = "SessionMqttManager";
	private static SessionMqttManager instance;

	/**
	 * Synchronized so that concurrent first calls build only one instance; the context passed on
	 * later calls is ignored.
	 */
	public synchronized static SessionMqttManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new SessionMqttManager(ctx);
		}
		return instance;
	}

	protected List<ISessionMqttObserver> observers;
	private Context mContext;

	private ISGMQTTService mqttService;

	private SGMQTTObserver sgmqttObserver = new SGMQTTObserver() {

		@Override
		public void onMqttReceive(String topic, SGMQTTContent msg) {
			try {
				String type = msg.getType();
						MLog.i(TAG, "publishArrived:" + msg);
				if ("talk".equalsIgnoreCase(type)) {
					onTalkEvent(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private SessionMqttManager(Context ctx) {
		mContext = ctx;
		observers = new ArrayList<ISessionMqttObserver>();
		mqttService=EmitterMqttImpl.getInstance(mContext);
		mqttService.setConfig("username", "asda");
	}

	// 这个方法可能会在其它线程中被调用
	private synchronized void onTalkEvent(SGMQTTContent msg) {
		for (ISessionMqttObserver o : observers) {
			o.onTalkEvent(msg);
		}
	}

	public void checkPing() {
		mqttService.checkPing();
	}

	protected QoS convertInt2Qos(int qosInt) {
		switch (qosInt) {
		case 0:
			return QoS.AT_MOST_ONCE;
		case 1:
			return QoS.AT_LEAST_ONCE;
		case 2:
			return QoS.EXACTLY_ONCE;
		// Any other value, such as 5, falls back to AT_MOST_ONCE.
		default:
			return QoS.AT_MOST_ONCE;
		}
	}

	protected int convertQos2Int(QoS qos) {
		switch (qos) {
		case AT_MOST_ONCE:
			return 0;
		case AT_LEAST_ONCE:
			return 1;
		case EXACTLY_ONCE:
			return 2;
		default:
			return 0;
		}
	}

	public void publishToTopic(String topic, String strMsg) {
		mqttService.publishToTopic(topic, strMsg);
	}

	public synchronized void registerObserver(ISessionMqttObserver o) {
		// A listener that is already present is not added a second time.
		if (observers != null && !observers.contains(o)) {
			observers.add(o);
		}
	}

	public void start() {
		mqttService.registerObserver(sgmqttObserver);
	}

	public void stop() {
		mqttService.unregisterObserver(sgmqttObserver);
	}

	public void subscribe(String[] topicFilter, int[] qos) {
		mqttService.subscribe(topicFilter, qos);
	}

	public void unSubscribe(String[] message) {
		mqttService.unSubscribe(message);
	}

	public synchronized void unregisterObserver(ISessionMqttObserver o) {
		if (observers != null && observers.contains(o)) {
			observers.remove(o);
		}
	}
}
