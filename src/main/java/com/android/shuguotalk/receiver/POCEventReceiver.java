/*
 * Central receiver for push-to-talk keys, headset media buttons, boot, shutdown, connectivity
 * changes and background-login requests. PTT and media-button events become requestTalk and
 * releaseTalk calls on the primary talk session. Three static fields shared by all instances carry
 * the last talk session, the group-attach throttle and the headset toggle between broadcasts.
 * Shutdown unregisters and tears the environment down through registerObserver, and loss of
 * network marks the core OFFLINE. The services are fetched from the API on each broadcast before
 * the action is examined.
 */
package com.android.shuguotalk.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.activity.WelcomeActivity;
import com.android.shuguotalk.manager.ActivityStack;
import com.android.shuguotalk.manager.LoginManager;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.TalkNotificationManager;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk_lib.api.API;

import java.util.List;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.PocCoreState;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.register.PocRegisterObserver;
import org.fenvavia.poc.register.RegState;
import org.fenvavia.poc.talk.TBCPEventType;
import org.fenvavia.utils.utils;

public class POCEventReceiver extends BroadcastReceiver {
    private TalkEnvironment talkEnvironment = TalkEnvironment.getInstance();
    private IPocRegisterService registerService = null;

    /**
     * Session of the last requestTalk, with -1 meaning none; every release targets it rather than
     * the current primary id, so a key-up releases the session that was actually requested.
     */
    private static long lastTalkSessionId = -1;
    /**
     * Earliest time in milliseconds when attachDefaultGroups may run again; 0 lets the first
     * attempt through.
     */
    private static long lastAttachGroupsTime = 0;
    /**
     * Headset keys are handled only on ACTION_UP, so they work as a toggle: false means the next
     * press requests talk and true means it releases. A PTT key-up or an unstarted service resets
     * it to false.
     */
    private static boolean mBlPress = false;

    /**
     * Returns the class name of the top activity of the most recent task, or null if the list is
     * empty; on newer Android versions getRunningTasks may report only the caller's own tasks.
     */
    private String getTopActivityName(Context context) {
        ActivityManager am1 = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos1 = am1
                .getRunningTasks(1);
        if (runningTaskInfos1 != null && runningTaskInfos1.size() > 0) {
            ComponentName cn1 = runningTaskInfos1.get(0).topActivity;
            String currentActivity1 = cn1.getClassName();
            return currentActivity1;
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MLog.i("POCEventReceiver", "POCEventReceiver action = " + action);
        boolean clickTalkAttr = Configuration.getInstance().getClickTalkAttr();

        API api = TalkEnvironment.getInstance().getApi();
        // Kept in a field because the shutdown branch and registerObserver use it later.
        registerService = (IPocRegisterService) api.getService("PocRegisterService");
        IPocTalkService pocTalkService = (IPocTalkService) api.getService("PocTalkService");
        IPocCallService pocCallService = (IPocCallService) api.getService("PocCallService");

        if ("com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION".equals(action)

                || "android.intent.action.PPTEVEVT_ACTION_DOWN".equals(action)
                || "android.intent.action.PPTEVEVT_ACTION_UP".equals(action)
                || "com.android.intent.ptt.down".equals(action)
                || "com.android.intent.ptt.up".equals(action)
                ) {
            RegState regState = NgnEngine.getInstance().getRegisterService().getRegState();
            Boolean pocServiceStarted = talkEnvironment.isStarted();
            // The fromPttDown extra, default true, decides the direction only for the third-party
            // open action; the four explicit down and up actions override it.
            boolean isPttDown = intent.getBooleanExtra("fromPttDown", true);
            if ("com.android.intent.ptt.down".equals(action)) {
                isPttDown = true;
            } else if ("com.android.intent.ptt.up".equals(action)) {
                isPttDown = false;
            }
            if ("android.intent.action.PPTEVEVT_ACTION_DOWN".equals(action)) {
                isPttDown = true;
            }
            if ("android.intent.action.PPTEVEVT_ACTION_UP".equals(action)) {
                isPttDown = false;
            }

            MLog.i("POCEventReceiver", "register state = " + regState);
            // Before the service has started, a key-down opens WelcomeActivity with from_ptt_btn
            // set, and a key-up is ignored.
            if (!pocServiceStarted) {
                mBlPress = false;
                if (isPttDown) {
                    MLog.i("POCEventReceiver", "onReceive: is back");
                    Intent intent2 = new Intent();
                    intent2.putExtra("from_ptt_btn", true);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.setClass(context.getApplicationContext(), WelcomeActivity.class);
                    context.getApplicationContext().startActivity(intent2);
                }
            } else {
                // While not REGISTERED, PTT events are dropped without feedback.
                if (regState == RegState.REGISTERED) {
                    long sessionId = pocTalkService.getPrimarySessionId();
                    MLog.i("POCEventReceiver", "sessionId = " + sessionId);
                    String topActivityName = getTopActivityName(context);
                    MLog.i("POCEventReceiver", "POCEventReceiver topActivity = " + topActivityName);
                    if (!TextUtils.isEmpty(topActivityName)) {
                        if (TalkApplication.getInstance().isScreenOn() &&
                                TalkApplication.getInstance().getKeyguardManager().isKeyguardLocked()) {
                        }
                    }

                    if (isPttDown) {
                        // A missing or not CONNECTED primary session gives nothing to talk on, so
                        // the user is asked to pick a channel on every press, even when the
                        // throttle below skips the reattach.
                        if ((pocCallService.getSession(sessionId) == null)
                                || (pocCallService.getCallState(sessionId) != PocCallState.CONNECTED)) {
                            // retry attaching the default groups at most every 10 seconds
                            if (System.currentTimeMillis() > lastAttachGroupsTime) {
                                // For example, a press at t=1000 sets the limit to 11000, so a
                                // press at 5000 only toasts and one at 11001 attaches again.
                                lastAttachGroupsTime = System.currentTimeMillis() + 10000L;
                                if (pocCallService != null) {
                                    pocCallService.attachDefaultGroups();
                                }
                            }
                            Toast.makeText(context, R.string.msg_select_channle, Toast.LENGTH_LONG).show();
                        } else {
                            // With clickTalkAttr false, each key-down requests the floor and the
                            // key-up releases it; with it true, a press while GRANTED, TALKING or
                            // REQUESTING releases instead, and key-ups do nothing.
                            if (!clickTalkAttr) {
                                pocTalkService.requestTalk(sessionId);
                            } else {
                                TBCPEventType tbcpEventType = pocTalkService.getTalkState(sessionId);

                                if (tbcpEventType == TBCPEventType.GRANTED
                                        || tbcpEventType == TBCPEventType.TALKING
                                        || tbcpEventType == TBCPEventType.REQUESTING) {
                                    // The return skips the update below, so lastTalkSessionId
                                    // keeps pointing at the session just released.
                                    if (lastTalkSessionId >= 0) {
                                        pocTalkService.releaseTalk(lastTalkSessionId);
                                    }
                                    return;
                                }
                                pocTalkService.requestTalk(sessionId);
                            }
                            // Set only after a request, so the next release goes to this session.
                            lastTalkSessionId = sessionId;
                        }

                    } else {
                        mBlPress = false;
                        if (!clickTalkAttr) {
                            if (lastTalkSessionId >= 0) {
                                pocTalkService.releaseTalk(lastTalkSessionId);
                            }
                        }
                    }

                }
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Navigator.startWelcome(context);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            MLog.i("POCEventReceiver", "onReceive: receive a broadcast for shutting down the phone");
            // The state moves to unregistered right after unRegister returns, without waiting for
            // the server; the observer registered just before finishes teardown when UNREGISTERED
            // arrives.
            TalkEnvironment.getInstance().updateLoginState("unregistering");
            registerService.registerObserver(registerObserver);
            registerService.unRegister();
            TalkEnvironment.getInstance().updateLoginState("unregistered");
            TalkNotificationManager.getInstance(context.getApplicationContext()).updateNotification();
            ActivityStack.finishAll();
            VideoManager.getInstance().stopVideo();
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)
                || "android.net.conn.CONNECTIVITY_CHANGE_IMMEDIATE".equals(action)) {
            NetworkInfo network = utils.getConnectivityManager()
                    .getActiveNetworkInfo();
            // Only a missing active network is handled, by setting the core OFFLINE and refreshing
            // the notification; a network coming back changes nothing here.
            if (network == null) {
                NgnEngine.getInstance().setPocCoreState(PocCoreState.OFFLINE);
                TalkNotificationManager.getInstance(context).updateNotification();
                MLog.e("POCEventReceiver", "Failed to get Network information");
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int keyCode = event.getKeyCode();
            int keyAction = event.getAction();
            MLog.d("POCEventReceiver", "ACTION_MEDIA_BUTTON keyCode = " + keyCode + " keyAction = " + keyAction + "  mBlPress = " + mBlPress);
            // Only these four keys on ACTION_UP are acted on; key-downs and other keys are just
            // logged.
            if ((KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode ||
                    KeyEvent.KEYCODE_HEADSETHOOK == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode || KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) && keyAction == KeyEvent.ACTION_UP) {
                if (mBlPress) {
                    if (lastTalkSessionId >= 0) {
                        pocTalkService.releaseTalk(lastTalkSessionId);
                    }
                    mBlPress = false;
                } else {
                    // With no session for the primary id nothing is requested, but mBlPress still
                    // becomes true, so the next press sends a release to lastTalkSessionId if it
                    // is 0 or more.
                    long sessionId = pocTalkService.getPrimarySessionId();
                    if (pocCallService.getSession(sessionId) != null) {
                        pocTalkService.requestTalk(sessionId);
                        lastTalkSessionId = sessionId;
                    }
                    mBlPress = true;
                }
            }


        } else if ("com.android.shuguotalk.DO_LOGIN_BG".equals(action)) {
            String userName = Configuration.getInstance().getUserName();
            String pwd = Configuration.getInstance().getPassword();
            // Without a stored username and password, the login screen opens instead of a
            // background login.
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
                Intent intent1 = Navigator.buildLoginIntent(context);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            } else {
                // The background login runs only when AppUtil reports a login, repeating the full
                // step list from the token through the admin list.
                if (AppUtil.isLoggedIn()) {
                    final LoginManager.Step[] steps = new LoginManager.Step[]
                            {
                                    LoginManager.Step.getToken,
                                    LoginManager.Step.registerSip,
                                    LoginManager.Step.getConfig,
                                    LoginManager.Step.updateGroup,
                                    LoginManager.Step.updateGroupMember,
                                    LoginManager.Step.getLoginUserInfo,
                                    LoginManager.Step.getAdmins
                            };
                    LoginManager.getInstance().startLogin(steps);
                    MLog.i("POCEventReceiver", "重新登录");
                }
            }
        }

    }

    /**
     * Registered only by the shutdown branch; on UNREGISTERED it removes itself, clears the field
     * and then destroys TalkEnvironment, so later registration events cannot reach it.
     */
    private PocRegisterObserver registerObserver = new PocRegisterObserver() {
        @Override
        public void notifyRegistrationState(RegState state, int regStatusPhrase) {
            MLog.i("POCEventReceiver", "notifyRegistrationState = " + state);
            if (state == RegState.UNREGISTERED) {
                registerService.unRegisterObserver(this);
                registerObserver = null;
                TalkEnvironment.getInstance().destory();
            }
        }
    };
}
