/*
 * Toggles live video from a broadcast. If VideoActivity is recording and the broadcast has no
 * "from" extra, the recording is finished. Otherwise any action except cam.down starts streaming
 * for the primary talk session. The floating camera preview is hidden first. The session's type
 * decides the call type and talkee passed to Navigator.startStreamingActivity.
 */
package com.android.shuguotalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.activity.VideoActivity;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk.manager.Navigator;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;

public class LiveVideoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = TalkEnvironment.getInstance().getLoginState();
        MLog.i("LiveVideoReceiver", "onReceive: " + intent.getAction() + "state=" + state);

        VideoActivity vActvivy = VideoActivity.getInstance();
        boolean videoing = false;
        // getInstance() can return null when no video screen exists, and then recording counts as
        // off.
        if (vActvivy != null) {
            videoing = vActvivy.isRecording();
        }
        MLog.i("LiveVideoReceiver", "isRecording ? " + videoing);
        // a broadcast without "from" while recording stops the recording
        if (TextUtils.isEmpty(intent.getStringExtra("from")) && videoing) {
            vActvivy.tryFinish();
            return;
        }
        // A cam.down broadcast that did not stop a recording does nothing further.
        if (!"com.android.intent.cam.down".equals(intent.getAction())) {
            MLog.i("LiveVideoReceiver", "start recording");
            long sessionId = TalkEnvironment.getInstance().getPrimarySessionId();
            IPocCallService mCallService = NgnEngine.getInstance().getCallService();
            final IPocSession session = mCallService.getSession(sessionId);
            PocSessionType attr = null;
            List talkee = null;
            int type = -1;
            talkee = new ArrayList<>();
            if(VideoManager.getInstance().getCameraView().isFloatShowing())
            {
                VideoManager.getInstance().getCameraView().hideFloatView();
            }

            // With no primary session, type stays -1 and talkee stays empty, yet streaming is
            // still started with those values.
            if (session != null) {
                attr = session.getSessionType();
                // Non-adhoc sessions pass the session's own identity with type 4; adhoc sessions
                // pass the caller's from URI with type 2.
                if (PocSessionType.adhoc != attr) {
                    talkee.add(session.getPocIdentity());
                    type = 4;
                } else {
                    type = 2;
                    talkee.add(session.getFromUri());
                }
            }

            // The trailing true and the primary session id go to Navigator unchanged for every
            // branch above.
            Navigator.startStreamingActivity(context, type, talkee, sessionId, true);
        }
    }
}
