/*
 * Starts the app's own lock screen, SGKeyguardActivity, on any broadcast it receives, after four
 * checks. The keyguard setting must be on and the user logged in. No incoming talk session may be
 * pending, and no ordinary phone call may be in progress. Each failed check returns early, so the
 * activity starts only when all of them pass.
 */
package com.android.shuguotalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk.activity.SGKeyguardActivity;

import java.util.List;

import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.poc.configuration.Configuration;

public class KeyguardLaunchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean set = Configuration.getInstance().getKeyguardSetting(false);
        MLog.i("SGKeyguardReceiver",
                "onReceive "
                        + intent.getAction()
                        + ", enable poc keyguard:"
                        + set
                        + "");

        boolean lgdIn = AppUtil.isLoggedIn();

        // The logged-in and setting checks come first because they need no service lookup.
        if (!lgdIn || !set) {
            return;
        }

        IPocCallService s = (IPocCallService) TalkEnvironment.getInstance().
                getApi().getService("PocCallService");
        List<IPocSession> list = s.getInCommingSessions();
        // Even one pending incoming session stops the lock screen; a null list is treated like an
        // empty one.
        if(list!=null && list.size()>0){
            MLog.i("SGKeyguardReceiver", "has incoming session ");
            return;
        }
        // Ordinary phone calls are checked separately from talk sessions through TalkUtil.
        boolean isCalling = TalkUtil.isInCall(context);
        if(isCalling){
            MLog.i("SGKeyguardReceiver", "isInNormalCall");
            return;
        }

        Intent mIntent = new Intent(context, SGKeyguardActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }
}
