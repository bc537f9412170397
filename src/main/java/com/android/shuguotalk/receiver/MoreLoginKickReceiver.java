/*
 * Logs the user out when the KICK action arrives. It stores a logged-out state, turns off
 * auto-login, unregisters from the server and finishes every activity held by ActivityStack. A
 * toast then gives the reason.
 */
package com.android.shuguotalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.manager.ActivityStack;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.poc.configuration.Configuration;

/**
 * 接收登陆踢出的广播
 */
public class MoreLoginKickReceiver extends BroadcastReceiver {

    private IPocRegisterService registerService = null;

    @Override
    public void onReceive(Context arg0, Intent arg1) {
        MLog.i("MoreLoginKickReceiver", "onReceive: " + arg1.getAction());
        if ("com.android.action.KICK".equals(arg1.getAction())) {
            // Both configuration values are written before unregistering, so the stored state
            // already reads logged-out during teardown.
            Configuration.getInstance().setLoginState("login_state_loginout");
            Configuration.getInstance().setPOCAutoLoginFlag(false);
            registerService = NgnEngine.getInstance().getRegisterService();
            registerService.unRegister();
            ActivityStack.finishAll();
            // The application Context is used for the toast because every activity has just been
            // finished.
            Toast.makeText(arg0.getApplicationContext(), R.string.name_is_login_others, Toast.LENGTH_SHORT).show();
        }
    }
}
