/*
 * Shows a confirm dialog for an incoming callback request, wakes the screen and blinks the
 * notification LED until the activity ends. onCreate wires up the alarm manager, a blank LED
 * notification and one broadcast PendingIntent, then shows the dialog, registers the toggle
 * receiver and fires the first alarm. Each toggle broadcast flips the LED by posting or cancelling
 * the notification. On API 19 and later it also re-arms a one-shot alarm one period later, while
 * older versions rely on a repeating alarm. A later intent reuses the same dialog and only updates
 * its text. onDestroy undoes all of this in turn.
 */
package com.android.shuguotalk.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk.manager.Navigator;

import java.util.ArrayList;

public class NewMessageDialog extends BaseActivity {

    private static final String TAG = "NewMessageDialog";
    /**
     * Opaque green in ARGB form.
     */
    private static final int light_color = 0xFF00FF00;
    /**
     * Milliseconds between LED toggles.
     */
    private static final long period = 1000;
    private static final int LED_NOTI_ID = 0x5000;
    /**
     * Private broadcast action; prefixing it with TAG keeps it distinct from other actions.
     */
    private static final String Light_TOGGLE = TAG + ".Light_TOGGLE";
    private ConfirmDialog2 showDialog;
    private AlarmManager alarmOn;
    private PendingIntent toggleIntent;
    PowerManager pm;
    PowerManager.WakeLock mWakeLock;
    /**
     * True while the LED notification is posted. The receiver uses it to decide whether to turn
     * the LED on or off next.
     */
    boolean isLightOn = false;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MLog.i(TAG, "onReceive=" + action);
            if (Light_TOGGLE.equals(action)) {
                // setExact fires only once, so the receiver must schedule the next toggle itself
                // or the blinking would stop after one flip.
                if (Build.VERSION.SDK_INT >= 19) {
                    alarmOn.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, toggleIntent);
                }
                if (!isLightOn) {
                    lightOn(light_color);
                } else {
                    lightOff();
                }

            }
        }
    };
    private Notification mLedNoti = null;
    private NotificationManager mLedNotiManager = null;


    private void handleIntent(Intent intent) {
        final String type = intent.getStringExtra("type");
        // Created once and reused, so a second intent arriving through onNewIntent updates the
        // visible dialog instead of stacking a new one.
        if (showDialog == null) {
            showDialog = new ConfirmDialog2(this);
        }
        MLog.i(TAG, "handleIntent " + type + ",showing?" + showDialog.isShowing());
        showCallbackDialog(intent);
        wakeup();

    }

    private void lightOff() {
        MLog.i(TAG, "lightOff");
        // Cancelling the notification is what turns the LED off.
        mLedNotiManager.cancel(LED_NOTI_ID);
        isLightOn = false;
    }


    private void lightOn(int color) {
        MLog.i(TAG, "lightOn");

        // The blink comes from the alarm posting and cancelling this notification every period,
        // not from these on and off durations.
        mLedNoti.ledARGB = color;     //灯光颜色
        mLedNoti.ledOnMS = 1;    //亮持续时间
        mLedNoti.ledOffMS = 0;    //暗的时间
        mLedNoti.flags |= Notification.FLAG_SHOW_LIGHTS;
        mLedNotiManager.notify(LED_NOTI_ID, mLedNoti);

        isLightOn = true;

    }

    private void showCallbackDialog(Intent intent) {
        final String msg = intent.getStringExtra("msg");
        final String uid = intent.getStringExtra("identify");

        // The listener is replaced on each intent, so a positive click always calls back the uid
        // from the latest intent. Any dismissal finishes the activity.
        showDialog.setActionListener(new BaseDialog.DialogListener() {
            @Override
            public void onDialogDismiss(boolean canceled) {

                finish();

            }

            @Override
            public boolean onNagitiveClick() {
                return true;
            }

            @Override
            public boolean onPositiveClick() {
                ArrayList<String> ids = new ArrayList<String>();
                ids.add(uid);
                // Opens the talk screen with a one-element list that holds only the caller's uid.
                Navigator.startTalkActivity(NewMessageDialog.this, 2, ids);
                return true;
            }
        });
        final String from = AppUtil.getRealName(uid);
        // A dialog that is already showing gets new text in place, because showing it again would
        // duplicate it.
        if (showDialog.isShowing()) {
            MLog.i(TAG, "updateText " + msg);
            showDialog.updateContent(getString(R.string.receive_callback, from, msg), getString(R.string.backcall));

        } else {
            showDialog.showContent(getString(R.string.receive_callback, from, msg), getString(R.string.backcall), true);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.i(TAG, "onCreate");
        alarmOn = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // new一个发光的通知
        mLedNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mLedNoti = new Notification.Builder(this).build();
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent every time. This
        // lets the cancel call in onDestroy match every alarm scheduled with it.
        this.toggleIntent = PendingIntent.getBroadcast(this, 0, new Intent(Light_TOGGLE), PendingIntent.FLAG_UPDATE_CURRENT);

        hideTitleLay();
        hideBackground(R.color.transparent);
        handleIntent(getIntent());

        IntentFilter filter = new IntentFilter(Light_TOGGLE);
        // The receiver is registered before startLedLight because the first alarm is set for the
        // current time and may fire at once.
        registerReceiver(mReceiver, filter);
        startLedLight();
        hideNoDate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LED, receiver, alarm and wake lock are each torn down, so no blinking or wake-up
        // outlives the activity.
        lightOff();
        unregisterReceiver(mReceiver);
        alarmOn.cancel(toggleIntent);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MLog.i(TAG, "onNewIntent");

        handleIntent(intent);
    }

    private void startLedLight() {
        MLog.i(TAG, "startLedLight " + Build.VERSION.SDK_INT);
        // Below API 19 one repeating alarm drives every toggle, starting now. From API 19 only the
        // first exact alarm is set here, and the receiver chains the rest.
        if (Build.VERSION.SDK_INT < 19) {
            alarmOn.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), period, toggleIntent);
        } else {

            alarmOn.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), toggleIntent);

        }
    }

    private void wakeup() {
        if (mWakeLock == null) {
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The flags turn the screen on brightly and keep it on for a short while after
            // release.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
        }
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            // The 10 ms timeout makes the lock release itself almost at once. It is enough to wake
            // the screen without holding it awake.
            mWakeLock.acquire(10);
        }
    }
}
