/*
 * Handles the call-admin and SOS-down broadcasts by either reopening an admin call that is still
 * running or placing a new call to the admins. Three static fields carry the last admin call from
 * one broadcast to the next. callSessionId is filled in by callObserver after a new call starts,
 * and onReceive looks that session up on the next broadcast. A live session reopens TalkActivity
 * with the remembered uids. Otherwise the cached state is cleared, the observer is registered, and
 * the admin service's list is turned into uids for Navigator.startCallAdminTalk.
 */
package com.android.shuguotalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk_lib.admin.Admin;
import com.android.shuguotalk_lib.admin.IAdminService;
import com.android.shuguotalk_lib.api.API;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.PocCoreState;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallObserver;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.call.PocInviteState;

public class CallAdminReceiver extends BroadcastReceiver {
    /**
     * Set only while the remembered session is live; it keeps the block that places a new call
     * from running.
     */
    private static boolean adminCallActive = false;
    private static boolean repeatCallAdmin = false;
    private static long callSessionId = -1;
    /**
     * Uids from the last call, kept so a reopened TalkActivity gets the same list; it is replaced
     * by an empty list before a new call refills it, so uids do not pile up across calls.
     */
    private static ArrayList<String> adminUids = new ArrayList<>();
    private IAdminService adminService = null;

    @Override
    public void onReceive(Context arg0, Intent arg1) {
        String action = arg1.getAction();
        MLog.i("CallAdminReceiver", "onReceive: action = " + action);
        PocCoreState pocCoreState = NgnEngine.getInstance().getPocCoreState();
        MLog.i("CallAdminReceiver", "onReceive: pocCoreState = " + pocCoreState);
        // An OFFLINE or NONE core ends the broadcast with a login-first toast, before any service
        // is touched.
        if (PocCoreState.OFFLINE.equals(pocCoreState) || PocCoreState.NONE.equals(pocCoreState)) {
            Toast.makeText(arg0, R.string.tip_need_login_first, Toast.LENGTH_SHORT).show();
            return;
        }

        if ("android.intent.action.calladmin".equals(action) || "com.android.intent.sos.down".equals(action)) {
            API api = TalkEnvironment.getInstance().getApi();
            IPocCallService pocCallService = (IPocCallService) api.getService("PocCallService");
            // callSessionId stays -1 until callObserver records a session, so the first broadcast
            // looks up -1.
            final IPocSession session = pocCallService.getSession(callSessionId);
            MLog.i("CallAdminReceiver", "onReceive: session = " + session);
            // A found session that has not reached TERMINATED counts as the admin call still
            // running, so the activity is brought back instead of dialing again.
            if (session != null && session.getPocInviteState() != PocInviteState.TERMINATED) {
                adminCallActive = true;
                repeatCallAdmin = true;
                Intent intent = new Intent(arg0, TalkActivity.class);
                intent.putExtra("type", PocSessionType.convert2Int(session.getSessionType()));
                intent.putExtra("ids", adminUids);
                MLog.i("CallAdminReceiver", "onReceive: adminsList " + adminUids);
                intent.putExtra("sessionId", session.getId());
                intent.putExtra("isRepeatCallAdmin", repeatCallAdmin);
                intent.putExtra("isCallAdmin", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                arg0.startActivity(intent);
            } else {
                adminCallActive = false;
                repeatCallAdmin = false;
                adminUids = new ArrayList<>();
            }

            if (!adminCallActive) {
                // Registered before the call is started so the call's first handleCall can capture
                // its session id; -256L is the key, and the same key is used to unregister.
                pocCallService.registerObserver(-256L, callObserver);
                adminService = (IAdminService) api.getService("AdminService");
                List<Admin> admins = adminService.getAdmins();
                MLog.i("CallAdminReceiver", "onReceive: admins = " + admins);
                // A null admin list starts no call and leaves adminUids empty; an empty list still
                // reaches startCallAdminTalk with no uids.
                if (admins != null) {
                    for (Admin admin : admins) {
                        adminUids.add(admin.getuId());
                    }
                    MLog.i("CallAdminReceiver", "onReceive: adminsList = " + adminUids);
                    if (adminUids != null) {
                        Navigator.startCallAdminTalk(arg0, 2, adminUids);
                    }
                }
            }
        }
    }

    PocCallObserver callObserver = new PocCallObserver() {
        @Override
        public void handleCall(long sessionId, PocCallState state) {
            // Keeps the first session reported after registration and unregisters at once, so
            // later call events cannot overwrite callSessionId; the state argument is ignored.
            callSessionId = sessionId;
            MLog.i("CallAdminReceiver", "handleCall: sessionId = " + sessionId);
            NgnEngine.getInstance().getCallService().unRegisterObserver(-256L, callObserver);

        }

        @Override
        public void handleConferenceInfo(long sessionId, List<ConferenceInfoItem> infoItems) {

        }
    };
}
