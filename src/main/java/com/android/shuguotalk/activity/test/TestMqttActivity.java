/*
 * Load-tests MQTT publishing. While a run is active, a repeating timer calls onMmiTimer every
 * frequency_period ms, and each tick builds a JSON instant message and publishes it to a unicast
 * user topic or a multicast group topic. The start/stop button toggles isStarted, registers or
 * unregisters the timer, and appends start time, period, end time and send count to the info text.
 * The target comes from a radio group: choosing group or friend opens a chooser filled from the
 * API, and choosing nothing falls back to the current user. State is saved and restored, so a
 * recreated activity resumes its run.
 */
package com.android.shuguotalk.activity.test;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.account.AccountInfo;
import com.android.shuguotalk.activity.BaseActivity;
import com.android.shuguotalk.dialog.MultiChoiceDialog;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.utils.MQTTUtil;
import com.android.shuguotalk_mqtt.SGMmiTimer;
import com.android.shuguotalk_mqtt.SGMmiTimerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TestMqttActivity extends BaseActivity implements SGMmiTimerListener {
    private static final String TAG = "TestMqttActivity";

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState, one for each saved
     * value.
     */
    private static final String KEY_FREQUENCY = "KEY_FREQUENCY";
    private static final String KEY_SELECTED_TYPE = "KEY_SELECTED_TYPE";
    private static final String KEY_IS_STARTED = "KEY_IS_STARTED";
    /**
     * Tag attached when registering the timer. onMmiTimer ignores ticks carrying any other tag.
     */
    private static final String TIMER_RECEIVER = "TIMER_RECEIVER";
    private static final String KEY_SEND_TO_ID = "KEY_SEND_TO_ID";
    private static final String KEY_SHOW_STRING = "KEY_SHOW_STRING";
    private static final String KEY_TEST_TIMES = "KEY_TEST_TIMES";

    /**
     * Messages sent in the current run. It is reset to 0 on each start and incremented once per
     * tick.
     */
    private int testTimes = 0;

    private EditText frequency;

    private TextView showInfo;

    private boolean isStarted = false;

    private Button button;

    private RadioGroup sendToGroup;

    String sendToId; // 待发送的用户、群组id
    /**
     * In milliseconds. The input box takes seconds, so entering 3 gives 3000.
     */
    long frequency_period = 1000; // 发送频率
    /**
     * Holds a radio button id, compared against send_to_self, send_to_group and send_to_friend.
     */
    int selectedType = R.id.send_to_self; // 发送类型,默认是发送到自己

    API api = TalkEnvironment.getInstance().getApi();

    private AccountInfo selfInfo;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private SGMmiTimer timer;

    private void initUI() {
        frequency = (EditText) findViewById(R.id.frequency);
        sendToGroup = (RadioGroup) findViewById(R.id.send_to);
        button = (Button) findViewById(R.id.start_end_btn);
        showInfo = (TextView) findViewById(R.id.info);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });
        sendToGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stored before opening the dialog, because showSelectDialog reads selectedType to
                // choose between groups and friends.
                selectedType = checkedId;
                if (checkedId == R.id.send_to_group || checkedId == R.id.send_to_friend) {
                    showSelectDialog();
                }
            }
        });
    }

    private void refreshUI() {
        // Inputs are hidden during a run, so the period and target cannot change mid-run.
        frequency.setVisibility(isStarted ? View.GONE : View.VISIBLE);

        sendToGroup.setVisibility(isStarted ? View.GONE : View.VISIBLE);
    }

    private void showSelectDialog() {
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);

        Collection<SGGroup> groups = null;
        Collection<SGUser> users= null;
        String[] choices = null;
        String[] ids = null;

        // choices[i] and ids[i] come from the same element, so a chosen index maps a title to its
        // id. A null or empty result leaves both arrays null.
        if (selectedType == R.id.send_to_group) {
            groups = api.getGroups();

            if (groups != null && groups.size() > 0) {
                choices = new String[groups.size()];
                ids = new String[groups.size()];

                int index = 0;
                for (SGGroup group : groups) {
                    choices[index] =  group.getDisplayName();
                    ids[index] = group.getGroupId();
                    index ++;
                }
            }
        } else {
            users = api.getAllFriends();

            if (users != null && users.size() > 0) {
                choices = new String[users.size()];
                ids = new String[users.size()];

                int index = 0;
                for (SGUser user : users) {
                    choices[index] = user.getDisplayName();
                    ids[index] = user.getuId();

                    index ++;
                }
            }
        }

        // Copied into final locals so the anonymous callback can read them.
        final String[] values = ids;
        final String[] titles = choices;
        dialog.setCallback(new MultiChoiceDialog.ChoiceListener() {

            @Override
            public void onDialogDismiss(List<Integer> chooseIndex, boolean isMust) {
                // Only the first chosen index is used, even if several are picked.
                if (chooseIndex.size() > 0) {
                    sendToId = values[chooseIndex.get(0)];
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("已选择：\n");

                    String what = selectedType == R.id.send_to_self ? "自己" :
                            (selectedType == R.id.send_to_group ? "群组" : "用户");
                    buffer.append("发送给" + what);
                    buffer.append(selectedType == R.id.send_to_self ? "" : ":" + titles[chooseIndex.get(0)] + "\n");

                    MLog.i(TAG, "showInfo=" + showInfo +
                            ",buffer=" + buffer);

                    showInfo.setText(buffer.toString());
                } else {
                    sendToId = api.getCurrentUid();
                    sendToGroup.check(R.id.send_to_self);
                }

            }
        });

        dialog.showChoices("选择一个目标进行测试", choices, new ArrayList<>(), false);
    }

    private void startTest() {
        // Starts from the current info text, so each run's lines are appended after the target
        // summary.
        StringBuffer buffer = new StringBuffer(showInfo.getText());

        if (isStarted) {
            isStarted = false;

            buffer.append("结束时间：" + dateFormat.format(new Date()) + "\n");
            buffer.append("共发送消息：" + testTimes + "次\n");

            // Unregistering stops further ticks, which freezes testTimes at the count just
            // written.
            timer.TimerUnregister(this, this);

            MLog.i(TAG, "endTest ");

            button.setText("开始");
        } else {

            testTimes = 0;

            isStarted = true;

            String tmp = frequency.getText().toString().trim();
            // An empty box keeps the previous period, 1000 ms by default. Otherwise seconds are
            // multiplied by 1000, so "5" gives 5000 ms.
            if (!TextUtils.isEmpty(tmp)) {
                frequency_period = Integer.valueOf(tmp) * 1000;
            }

            buffer.append("开始时间：" + dateFormat.format(new Date()) + "\n");
            buffer.append("发送频率：" + frequency_period + "ms\n");

            MLog.i(TAG, "startTest ");

            // Registered with the current time as start and frequency_period as interval, and
            // tagged TIMER_RECEIVER so onMmiTimer recognises the ticks.
            timer.TimerRegister(this, this, true, false, System.currentTimeMillis(), frequency_period, true, TIMER_RECEIVER);

            button.setText("停止");
        }

        showInfo.setText(buffer.toString());

        refreshUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_test_mqtt);

        initUI();

        setTitleStr("Test Mqtt");

        sendToId = api.getCurrentUid();

        timer = SGMmiTimer.getInstance();

        selfInfo = TalkEnvironment.getInstance().getAccount();
    }

    @Override
    public void onMmiTimer(Object timerTag) {
        if (TIMER_RECEIVER.equals(timerTag)) {
            testTimes ++;

            String topic = "";
            MQTTUtil.formatTopic("multicast", "group@" + sendToId);

            JSONObject jsonObject = new JSONObject();

            long time = System.currentTimeMillis();

            String message;

            try {
                jsonObject.put("type","im");

                JSONObject data = new JSONObject();
                // Any type other than group, including self, is sent one-to-one to user@sendToId.
                // A group message looks up the group to add its group and room ids.
                if (selectedType != R.id.send_to_group) {
                    topic = MQTTUtil.formatTopic("unicast", "user@" + sendToId);
                    jsonObject.put("subtype", "im_one2one");
                    jsonObject.put("from_diaplayname", selfInfo.getScreenName());
                } else {
                    topic = MQTTUtil.formatTopic("multicast", "group@" + sendToId);
                    SGGroup group = api.getGroupById(sendToId);
                    jsonObject.put("subtype", "im_group");
                    data.put("group_id",group.getGroupId());
                    data.put("room_id", group.getRoomId());
                }

                jsonObject.put("workmode", "no");

                jsonObject.put("time", time);

                data.put("from_uid", selfInfo.getUid());
                // Casting the millisecond time to int keeps only its low 32 bits, so the id can be
                // negative.
                data.put("message_id", (int)time);
                // Numbered with testTimes, so each received message shows which tick sent it.
                data.put("type", "mqtt测试:第" + testTimes + "次");
                data.put("content","text");
                data.put("workmode", "no");

                jsonObject.put("data", data);

                message = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                message = "";
            }

            MLog.i(TAG, "public topic :" + topic + ",message=" + message);

            api.publishToTopic(topic, message);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the values written in onSaveInstanceState. This runs after onCreate, so the
        // timer and views already exist.
        frequency_period = savedInstanceState.getLong(KEY_FREQUENCY);

        selectedType = savedInstanceState.getInt(KEY_SELECTED_TYPE);

        isStarted = savedInstanceState.getBoolean(KEY_IS_STARTED);

        sendToId = savedInstanceState.getString(KEY_SEND_TO_ID);

        showInfo.setText(savedInstanceState.getString(KEY_SHOW_STRING));

        testTimes = savedInstanceState.getInt(KEY_TEST_TIMES);

        // A run that was active is resumed by registering a new timer starting now. testTimes
        // continues from the saved count.
        if (isStarted) {
            timer.TimerRegister(this, this, true, false, System.currentTimeMillis(), frequency_period, true, TIMER_RECEIVER);
        }

        refreshUI();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only when a run is active, so the timer stops calling into this destroyed
        // activity.
        if (isStarted) {
            timer.TimerUnregister(this, this);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(KEY_FREQUENCY, frequency_period);

        outState.putInt(KEY_SELECTED_TYPE, selectedType);

        outState.putBoolean(KEY_IS_STARTED, isStarted);

        outState.putString(KEY_SEND_TO_ID, sendToId);

        // The info text is saved too, so the start line and target summary survive recreation.
        outState.putString(KEY_SHOW_STRING, showInfo.getText().toString());

        outState.putInt(KEY_TEST_TIMES, testTimes);
    }

}
