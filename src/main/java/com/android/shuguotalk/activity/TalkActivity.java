package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk.fragment.SessionMemberFragment;
import com.android.shuguotalk.manager.ActivityStack;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;

import java.util.ArrayList;

import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.sip.PocSessionType;

/**
 * Talk screen of one session. Extras: "type" (2 ad-hoc, 4 group, 5 large group), "ids" (the group
 * id, or the users of an ad-hoc call) and, for a session that already exists, "sessionId". Without
 * a session id a group's chat session is joined (or made), an ad-hoc call is placed to the users.
 * The session members are shown by SessionMemberFragment; the talk button asks for and releases
 * the floor, the exit button hangs the session up (an ad-hoc call is left) and closes the screen.
 */
public class TalkActivity extends BaseFragmentActivity implements SessionMemberFragment.OnSessionInfoChangeListener {
    private static final String TAG = "TalkActivity";
    /**
     * -1 means no session, and the talk button does nothing then.
     */
    private long mSessionId = -1;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk);
        mTitle = (TextView) findViewById(R.id.title_show);
        Button talkBtn = (Button) findViewById(R.id.talk_btn);
        talkBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                IPocTalkService talkService = (IPocTalkService) TalkEnvironment.getInstance().getApi()
                        .getService("PocTalkService");
                // Returning false leaves the touch to the button's own handling, such as its
                // pressed state.
                if (mSessionId < 0 || talkService == null) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    talkService.requestTalk(mSessionId);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // CANCEL also releases, so a touch taken away from the button never keeps the
                    // floor.
                    talkService.releaseTalk(mSessionId);
                }
                return false;
            }
        });
        findViewById(R.id.hangup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
                finish();
            }
        });
        showSession(getIntent());
    }

    private void hangUp() {
        IPocCallService callService = (IPocCallService) TalkEnvironment.getInstance().getApi()
                .getService("PocCallService");
        if (callService == null) {
            return;
        }
        IPocSession session = callService.getSession(mSessionId);
        // An ad-hoc call is left with reason 3. Every other session, or an unknown one, is hung
        // up.
        if (session != null && PocSessionType.adhoc == session.getSessionType()) {
            callService.hangUpAdHocCall(mSessionId, (short) 3);
        } else {
            callService.hangUpCall(mSessionId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the newest session request.
        setIntent(intent);
        showSession(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.remove(this);
    }

    private void showSession(Intent intent) {
        // With no "type" extra the screen treats the ids as a group.
        int type = intent.getIntExtra("type", 4);
        ArrayList<String> ids = intent.getStringArrayListExtra("ids");
        if (ids == null) {
            ids = new ArrayList<String>();
        }
        // A group is looked up only for types 4 and 5, by the first id.
        SGGroup group = (type == 4 || type == 5) && !ids.isEmpty()
                ? TalkEnvironment.getInstance().getApi().getGroupById(ids.get(0)) : null;
        if (group != null) {
            mTitle.setText(group.getDisplayName());
        }
        // A session id that is passed in wins. Only without one is a new session started.
        mSessionId = intent.getLongExtra("sessionId", -1);
        if (mSessionId < 0) {
            mSessionId = startSession(type, ids, group);
        }
        MLog.i(TAG, "showSession: type=" + type + ", ids=" + ids + ", sessionId=" + mSessionId);
        // Every showSession replaces the member fragment with one for the current session.
        SessionMemberFragment fragment = SessionMemberFragment.newInstance(type, mSessionId, ids);
        fragment.setOnSessionInfoChangeListener(this);
        // the message button opens the session's conversation, as the fragment handles it
        findViewById(R.id.message_btn).setOnClickListener(fragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Returns the session id, or -1 when nothing could be started. The group is the one a group
     * session (type 4 or 5) names in ids, null when there is none.
     */
    private long startSession(int type, ArrayList<String> ids, SGGroup group) {
        API api = TalkEnvironment.getInstance().getApi();
        IPocCallService callService = (IPocCallService) api.getService("PocCallService");
        // Without the call service or any ids there is nothing to start.
        if (callService == null || ids.isEmpty()) {
            return -1;
        }
        if (type == 4 || type == 5) {
            if (group == null) {
                return -1;
            }
            // An existing chat session of the room is reused. A new one is made only when the
            // lookup is negative.
            long sessionId = TalkUtil.getSessionId(group.getRoomId(), PocSessionType.chat);
            return sessionId >= 0 ? sessionId : callService.makeChatByRoomId(group.getRoomId());
        }
        // All ids become the members of one ad-hoc call.
        return callService.makeAdHoc(ids);
    }

    @Override
    public void onJoinInfoChange(int joinCount) {
    }

    @Override
    public void onSelectedChange(int selectedCount) {
    }
}
