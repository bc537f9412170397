/*
 * Callback through which talk-type MQTT messages reach listeners.
 */
package ly.bit.nsq.mqtt;

import com.android.shuguotalk_mqtt.SGMQTTContent;

public interface ISessionMqttObserver {
	void onTalkEvent(SGMQTTContent msg);

}
