/*
 * Turns incoming chat messages and commands into one system notification that opens the matching
 * conversation. init builds a single instance, and its constructor registers a MessageController
 * listener whose callbacks both end in showMessage, which builds and posts the notification.
 * Messages flagged for work mode are dropped while the app is outside work mode, but commands are
 * not filtered. Every notification is posted under the same id, so a newer message replaces the
 * earlier one instead of stacking.
 */
package com.android.shuguotalk.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.activity.MessageActivity;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.message.Command;
import com.android.shuguotalk_lib.message.MessageController;
import com.android.shuguotalk_lib.message.data.Message;

public class NotificationHelper {
    private static NotificationHelper instance = null;
    private Context context;
    private NotificationManager notificationManager;
    private MessageController.MessageListener messageListener;

    private NotificationHelper(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        messageListener = new MessageController.MessageListener() {
            @Override
            protected void onNewCommand(Command command, Message message) {
                showMessage(message);
            }

            @Override
            protected void onNewMessage(Message message) {
                // A work mode value other than "yes", including null, always passes through.
                if (!AppUtil.isWorkMode(TalkApplication.getContext()) && "yes".equals(message.getWorkmode())) {
                    return;
                }
                showMessage(message);
            }

            @Override
            public void onRequestFailed() {
            }
        };

        // Registered once, because init only constructs on its first call; this class never
        // removes the listener.
        MessageController.getInstance().addListener(messageListener);
    }

    public static void init(Context ctx) {
        if (instance == null) {
            instance = new NotificationHelper(ctx);
        }
    }

    /**
     * Returns null when the message names a group the API does not know, and showMessage then
     * posts nothing; an empty group id means a direct message from the sender.
     */
    private Notification buildNotification(Message message) {
        MLog.i("MessageNotification", "buildNotify:" + message);
        Intent intent = new Intent(this.context, MessageActivity.class);
        API api = TalkEnvironment.getInstance().getApi();
        SGGroup group = api.getGroupById(message.getGroupId());
        String content = message.getContent();
        if (group == null) {
            if (!TextUtils.isEmpty(message.getGroupId())) {
                MLog.e("MessageNotification", "error group id in message: " + message);
                return null;
            }
            // Direct message: the sender is the peer and the sender's real name is the title.
            intent.putExtra("to_uid", message.getFromUid());
            intent.putExtra("uid", api.getCurrentUid());
            intent.putExtra("title", AppUtil.getRealName(message.getFromUid()));
        } else {
            // Group message: room and group ids are passed and the group's display name is the
            // title. uid is the current user in both branches.
            intent.putExtra("room_id", group.getRoomId());
            intent.putExtra("group_id", group.getGroupId());
            intent.putExtra("uid", api.getCurrentUid());
            intent.putExtra("title", group.getDisplayName());
        }
        String type = message.getType();
        if ("video".equals(type) || "doc".equals(type) || "unknown".equals(type)) {
            String[] parts = content.split(",");
            if (parts.length == 2) {
                content = parts[1];
            }
        }

        // The title fills new_message with the same name used for the title extra; the body is a
        // fixed hint, and a tap dismisses the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                .setSmallIcon(R.drawable.icononline)
                .setContentTitle(context.getString(R.string.new_message, group == null ? AppUtil.getRealName(message.getFromUid()) : group.getDisplayName()))
                .setContentText(context.getString(R.string.im_notification_tips)).setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        TaskStackBuilder stackBuilder = TaskStackBuilder
                .create(this.context);
        // Puts the parent stack declared for MessageActivity beneath it, so Back from the opened
        // conversation goes to that parent screen.
        stackBuilder.addParentStack(MessageActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap opens the latest message's conversation.
        builder.setContentIntent(stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT));

        return builder.build();
    }

    public void showMessage(Message message) {
        // AUDIO_PLAY commands never raise a notification; any other command does unless the group
        // lookup fails.
        switch (message.getCommand()) {
            case AUDIO_PLAY:
                break;
            default:
                Notification notification = buildNotification(message);
                if (notification == null) return;
                notificationManager.notify(4098, notification);
                break;
        }

    }
}
