/*
 * Builds and posts the ongoing status notification under id 4097, filling a custom RemoteViews
 * layout with the user name, a status text, an icon and the build time as hours and minutes. The
 * status is read fresh from TalkEnvironment, NetworkStateReceiver and Configuration on each build.
 * getNotification only builds one, showNotification posts one, and updateNotification rebuilds and
 * posts with a ticker. AppConfig.notificationEnabled blocks building in both getNotification and
 * updateNotification.
 */
package com.android.shuguotalk.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk_lib.netstate.NetworkStateReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.fenvavia.poc.configuration.Configuration;

public class TalkNotificationManager {

    private static TalkNotificationManager instance;
    private Context context;
    private NotificationManager notificationManager;
    private static final byte[] lock = new byte[0];

    private TalkNotificationManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * "registered" with a network gives busy or online, depending on the ISB flag, plus the online
     * icon. Registered without a network keeps the offline text and icon. "registering" gives the
     * logging text with the online icon. Any other state, null included, is offline.
     */
    @SuppressLint("NewApi")
    private Notification buildNotification(boolean isUpdate) {
        Notification.Builder builder = new Notification.Builder(context);
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.mynotification_layout);
        int iconResId = R.drawable.iconoffline;
        String statusTxt = context.getString(R.string.status_offline);
        String loginState = TalkEnvironment.getInstance().getLoginState();
        MLog.d("TalkNotification", "buildDefaultNotification " + loginState);
        if ("registered".equals(loginState)){
            if (NetworkStateReceiver.isNetworkAvailable()){
                boolean ISB = Configuration.getInstance().getISB();
                MLog.i("TalkNotification","buildDefaultNotification: ++++++" + ISB);
                if (!ISB) {
                    statusTxt = context.getString(R.string.status_online);
                }else {
                    statusTxt = context.getString(R.string.status_busy);
                }
                iconResId = R.drawable.icononline;
            }
        }else if ("registering".equals(loginState)){
            statusTxt = context.getString(R.string.status_logging);
            iconResId  = R.drawable.icononline;
        }else {
            statusTxt = context.getString(R.string.status_offline);
        }



        contentView.setTextViewText(R.id.notify_content_text, statusTxt);
        contentView.setImageViewResource(R.id.notify_icon, iconResId);
        String userName = Configuration.getInstance().getUserName();
        contentView.setTextViewText(R.id.notify_content_title, userName);
        contentView.setTextViewText(R.id.notify_time_text, formatTime());
        Intent intent = new Intent();
        // FLAG_UPDATE_CURRENT with request code 0 makes every build reuse and update the same
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing and never auto-cancelled, so it stays until id 4097 is cancelled. The small icon
        // follows the status icon.
        builder.setContent(contentView).setOngoing(true).setAutoCancel(false).setContentIntent(contentIntent).setSmallIcon(iconResId).setContentTitle("");
        if (isUpdate) {
            builder.setTicker(statusTxt);
        }
        return builder.build();

    }



    /**
     * Double-checked creation that keeps only the first caller's Context; later Context arguments
     * are ignored.
     */
    public static TalkNotificationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TalkNotificationManager(context);
                }
            }
        }
        return instance;
    }

    private String formatTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String currentTime = sdf.format(new Date());
        return currentTime;
    }



    public Notification getNotification() {
        MLog.d("TalkNotification", "getNotification");
        // Returns null when notifications are disabled, and showNotification ignores null, so the
        // result can be passed to it directly.
        if (!AppConfig.notificationEnabled) {
            return null;
        }
        return buildNotification(false);
    }

    public void showNotification(Notification notification) {
        MLog.d("TalkNotification", "show " + notification);
        if (notification != null)
            notificationManager.notify(4097, notification);
    }

    public void updateNotification() {
        MLog.d("TalkNotification", "updateNotification :" + AppConfig.notificationEnabled);
        if (AppConfig.notificationEnabled)
            showNotification(buildNotification(true));
    }


    public void dismissNotifications() {
        MLog.d("TalkNotification", "dismiss");
        // 4097 is this class's status notification and 4101 is MessageNotifier's message
        // notification. Ids 4098 to 4100 are cancelled as well.
        notificationManager.cancel(4097);
        notificationManager.cancel(4098);
        notificationManager.cancel(4099);
        notificationManager.cancel(4100);
        notificationManager.cancel(4101);
    }




}
