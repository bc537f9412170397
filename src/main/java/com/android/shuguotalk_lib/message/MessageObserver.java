/*
 * Turns MQTT message pushes into Message objects and hands them to the shared MessageController.
 * Both callbacks decode the content with Base64Util and stamp the arrival time before calling
 * onNewMessage.
 */
package com.android.shuguotalk_lib.message;

import com.alibaba.fastjson.JSON;
import com.android.logger.MLog;
import com.android.shuguotalk_lib.message.data.Message;
import com.android.shuguotalk_lib.mqtt.IMqttObserver;
import com.android.shuguotalk_lib.utils.Base64Util;

import org.json.JSONObject;

public class MessageObserver extends IMqttObserver {
    private static final String TAG = "MessageObserver";

    @Override
    protected void onO2OMessageUpdate(long arriveTime, JSONObject jsonObject) {
        MLog.e(TAG, "new message: " + jsonObject.toString());
        Message m = JSON.parseObject(jsonObject.toString(), Message.class);
        m.setContent(Base64Util.getUidFromBase64(m.getContent()));
        m.setmTime(arriveTime);
        // One-to-one messages get the room id "-" plus the sender's uid, e.g. sender 7 gives "-7",
        // so a listener returning that room id receives them; group messages keep their parsed
        // room id.
        m.setRoomId("-" + m.getFromUid());
        MessageController.getInstance().onNewMessage(m);
    }

    @Override
    public void onGroupMessageUpdate(long arriveTime, JSONObject jsonObject) {
        MLog.e(TAG, "new message: " + jsonObject.toString());

        Message m = JSON.parseObject(jsonObject.toString(), Message.class);
        m.setContent(Base64Util.getUidFromBase64(m.getContent()));
        m.setmTime(arriveTime);
        MLog.i(TAG, "message workmode = " + m.getWorkmode());
        MessageController.getInstance().onNewMessage(m);
    }
}
