/*
 * Posts and cancels a single message notification under the fixed id 4101, using the system
 * NotificationManager taken from the application context and a lazily created shared instance.
 * Each call to showMessageNotification replaces the notification already posted under that id, and
 * cancelMessageNotification removes it. The messageId field is only stored and returned; building
 * the notification never reads it.
 */
package com.android.shuguotalk.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;

public class MessageNotifier {
    private long messageId;
    private Context context;
    private NotificationManager notificationManager;
    private static MessageNotifier instance;
    private static final byte[] lock = new byte[0];

    private MessageNotifier() {
        // The application context is used, so callers never pass a Context.
        context = TalkApplication.getContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static MessageNotifier getInstance(){
        if (instance == null){
            synchronized (lock){
                instance = new MessageNotifier();
            }
        }
        return instance;
    }


    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void showMessageNotification(String title, String text) {
        Notification.Builder builder = new Notification.Builder(context);
        // The ticker joins title and text with a tab. Auto-cancel removes the notification when it
        // is tapped. The content intent wraps an empty Intent with request code 0.
        builder.setWhen(System.currentTimeMillis()).setAutoCancel(true).setTicker(title + "\t" + text).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text).setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
        notificationManager.notify(4101, builder.build());
    }

    public void cancelMessageNotification() {
        notificationManager.cancel(4101);
    }

    public long getMessageId() {
        return messageId;
    }

}
