/*
 * Opens the upload list on any broadcast it receives unless the login state is "unregistered". In
 * that case it sends the user to WelcomeActivity with a login-first toast.
 */
package com.android.shuguotalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.activity.UploadListActivity;
import com.android.shuguotalk.activity.WelcomeActivity;

public class FileUploadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = TalkEnvironment.getInstance().getLoginState();
        MLog.i("FileUploadReceiver", "onReceive: " + intent.getAction() + "state=" + state);
        // Any state other than exactly "unregistered" counts as logged in here, including
        // "unregistering".
        if (!state.equals("unregistered")) {
            Intent upload_intent = new Intent();
            // Starting an activity from a receiver's non-activity Context needs
            // FLAG_ACTIVITY_NEW_TASK.
            upload_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            upload_intent.setClass(context, UploadListActivity.class);
            context.startActivity(upload_intent);
        } else {
            Intent i = new Intent(context, WelcomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            Toast.makeText(context, R.string.tip_need_login_first, Toast.LENGTH_SHORT).show();
        }

    }
}
