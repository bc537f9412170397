/*
 * Shows an incoming push-to-talk call over the lock screen, with ringing and vibration, until the
 * user accepts or rejects it or 30 seconds pass. onCreate registers a user observer and a call
 * observer, reads the caller details from the launching intent, resolves the matching IPocSession
 * and starts ringing; onNewIntent runs the same intent parsing again. Accepting starts
 * TalkActivity with the call type, ids and session id and then accepts the call, while rejecting
 * or timing out hangs up the session with a reason code. The call observer closes the screen once
 * the tracked session reaches CONNECTED or DISCONNECTED, and onDestroy unregisters the observers,
 * cancels the timeout and stops ringing.
 */
package com.android.shuguotalk.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.view.RoundImageView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.user.IUserObserver;
import com.android.shuguotalk_lib.user.SGUser;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallObserver;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.configuration.Configuration;

public class InCallActivity extends BaseActivity {
    /**
     * The message code the handler treats as "the incoming call went unanswered".
     */
    private static final int EVENT_TIMEOUT = 1;
    /**
     * The timeout in milliseconds: 30 * 1000 = 30000, so the call is dropped after 30 seconds
     * without an answer.
     */
    private static final int MAX_INCOMING_TIME = 30 * 1000;
    public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
    private static final String TAG = "InCallActivity";
    public static final String CALL_TYPE_INCOMING = "incoming";
    public static final String CALL_TYPE_OUTGOING = "outgoing";

    private TextView callerView = null;
    private TextView typeView = null;
    private TextView groupView = null;
    private View mIncomingView = null;
    private ImageButton mAcceptBtn = null;
    private ImageButton mRejectBtn = null;

    private Vibrator vibrator;

    private RoundImageView contactIcon;

    private IPocCallService callService;
    private API api;

    /**
     * The caller id from the intent; onUserGet compares it with user ids, and setupDisplayString
     * uses it for the name and photo.
     */
    private String callerUri = null;
    private PocSessionType sessionType ;
    private ArrayList<String> adHocList = null;
    private ArrayList<String> identityList = null;
    /**
     * -1 means no session id is known yet; getSession may replace it with the id of the session it
     * resolves.
     */
    private long sessionId = -1;
    /**
     * The cache for getSession; resetSession clears it whenever a new intent arrives.
     */
    private IPocSession mSession = null;
    private boolean mIsVibrator = false;

    /**
     * Removes the timeout first, so the handler cannot hang up the same session a second time
     * after a manual reject.
     */
    private void RejectCall() {
        mHandle.removeMessages(EVENT_TIMEOUT);
        IPocSession session = getSession();
        if (null != session) {
            // reason code 1 for a rejected call
            NgnEngine.getInstance().getCallService().hangUpAdHocCall(session.getId(), (short) 1);
        }
    }

    /**
     * Stores the session as the primary one in TalkEnvironment before accepting. The pending
     * timeout is removed so the accepted call is not hung up 30 seconds later.
     */
    private void acceptCall() {
        mHandle.removeMessages(EVENT_TIMEOUT);
        IPocSession session = getSession();
        MLog.i(TAG, "accept call session = " + session);
        if (null != session) {
            TalkEnvironment.getInstance().setPrimarySessionId(session.getId());
            NgnEngine.getInstance().getCallService().acceptCall(session.getId());
        }
    }

    /**
     * Built with no Looper, so it runs on the thread that creates the activity. The timeout hangs
     * up by the sessionId field, which holds any id that getSession has resolved.
     */
    private Handler mHandle = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_TIMEOUT:
                    // reason code 2 for an unanswered call
                    NgnEngine.getInstance().getCallService().hangUpAdHocCall(sessionId, (short) 2);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private IUserObserver userObserver = new IUserObserver() {
        @Override
        public void onUserGet(int code, SGUser user,String msg) {
            MLog.i(TAG, "onUserGet:" + code + ",msg=" + msg + "," + user);
            // Only a successful reply (code 0) for the user whose id equals callerUri changes the
            // view, so replies about other users are ignored.
            if (0 == code && user != null && callerUri != null && callerUri.equals(user.getuId())) {
                contactIcon.setImageUrl(InCallActivity.this, user.getPhoto(),R.mipmap.default_icon_user);
                callerView.setText(user.getRname());
            }
        }
    };

    private PocCallObserver callObserver = new PocCallObserver() {
        public void handleCall(long sid, PocCallState state) {

            boolean terminated = false;
            // Events for other sessions are ignored. Either CONNECTED or DISCONNECTED on this
            // session ends the ringing screen.
            if (sessionId == sid) {
                if ((PocCallState.CONNECTED.equals(state)) || (PocCallState.DISCONNECTED.equals(state))) {
                    terminated = true;
                }
                if (terminated) {
                	finish();
                }
            }

        }

        @Override
        public void handleConferenceInfo(long sid, List<ConferenceInfoItem> list) {

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = TalkEnvironment.getInstance().getApi();
        api.registerObserver(userObserver);
        callService = (IPocCallService) api.getService("PocCallService");
        callService.registerObserver(-1, callObserver);
        // These window flags let the screen appear over the keyguard, dismiss it and turn the
        // display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        setContentView(R.layout.incoming_layout);
        setupView();
        // When parsing fails, getIntentInfoAndUpdate has already called finish, so no ringing
        // starts.
        if (getIntentInfoAndUpdate(getIntent())) {
            IPocSession session = getSession();
            // The call may already be gone by the time the activity starts. Then the screen closes
            // at once instead of ringing.
            if (null == session || NgnEngine.getInstance().getCallService().getCallState(session.getId()) == PocCallState.DISCONNECTED) {
                finish();
                return;
            } else {
                mIsVibrator = Configuration.getInstance().isVibrator();
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                startRingAndVibrator();
            }
        }
        // Posted even on the early-finish paths; onDestroy removes it again.
        mHandle.sendEmptyMessageDelayed(EVENT_TIMEOUT, MAX_INCOMING_TIME);
    }

    @Override
    protected void onDestroy() {

        // If the device is still locked when this screen goes away, SGKeyguardActivity is started
        // so that a lock screen is shown again.
        final KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (manager.isKeyguardLocked()) {
            startActivity(new Intent(this,SGKeyguardActivity.class));
        }
        super.onDestroy();
        MLog.d(TAG, "onDestroy");
        api.unregisterObserver(userObserver);
        callService.unRegisterObserver(callObserver);
        mHandle.removeMessages(EVENT_TIMEOUT);
        stopRingAndVibrator();
    }

    /**
     * Returns true only for a non-null intent whose "user" list is not empty. Missing extras fall
     * back to a sessionId of -1 and a type of 1. On failure it calls finish itself.
     */
    private boolean getIntentInfoAndUpdate(Intent intent) {
        // Clears the cached session so that a new intent never reuses the session resolved for the
        // previous one.
        resetSession();
        if (null != intent) {
            identityList = intent.getStringArrayListExtra("user");
            callerUri = intent.getStringExtra("caller");
            adHocList = intent.getStringArrayListExtra("adHocList");
            sessionId = intent.getLongExtra("sessionId",-1);
            int sType = intent.getIntExtra("type", 1);
            MLog.i(TAG, "identityList = " + identityList + ", talk type = " + sType + ", sessionId = " + sessionId);
            sessionType = PocSessionType.valueOf(sType);

            if (!isErrorData()) {
                // The result is discarded here, but the call fills mSession and may correct
                // sessionId for later use.
                getSession();
                setupDisplayString();
            }else {
                finish();
                MLog.e(TAG, "identityList is null");
                return false;
            }
        } else {
            finish();
            return false;
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        getIntentInfoAndUpdate(intent);
    }

    /**
     * Returns the cached session if there is one. Otherwise it looks the session up by id and,
     * failing that, scans the incoming sessions. For a one2one call with identities it matches
     * both the type and the first identity; for other types it takes the first session of the same
     * type. Example: sessionId -1, one2one, identities ["x"] gives the first incoming one2one
     * session whose poc identity equals "x". A null result is not cached, so the next call
     * searches again.
     */
    private IPocSession getSession(){
        if (null == mSession) {
            IPocSession session = NgnEngine.getInstance().getCallService().getSession(sessionId);
            if (null == session) {
                List<IPocSession> incomingSessions = NgnEngine.getInstance().getCallService().getInCommingSessions();
                MLog.i(TAG, "getSession: incomingSessions = " + incomingSessions);
                if (null == incomingSessions) {
                    return null;
                }
                for (int i = 0; i < incomingSessions.size(); ++i) {
                    if (identityList != null && identityList.size() > 0 && sessionType == PocSessionType.one2one) {
                        if (incomingSessions.get(i).getSessionType() == sessionType && incomingSessions.get(i).getPocIdentity().equals(identityList.get(0))) {
                            session = incomingSessions.get(i);
                            break;
                        }
                    } else {
                        if (sessionType == incomingSessions.get(i).getSessionType()) {
                            session = incomingSessions.get(i);
                            break;
                        }
                    }
                }
            }
            mSession = session;
            if (null != session) {
                // Keeps sessionId in step with the resolved session, because the timeout hang-up
                // and the TalkActivity extra both read this field.
                sessionId = session.getId();
            }
        };
        return mSession;
    }


    private boolean isErrorData() {
        if (identityList == null || identityList.size() == 0) {
            MLog.i(TAG, "error data");
           return true;
        }
        return false;
    }


    private void resetSession() {
        mSession = null;
        sessionId = -1;
    }

    /**
     * chat and prearranged calls set no text. adhoc calls show the name for callerUri. Any other
     * type shows the name for the first identity, or the "unknown" string when that name is empty.
     * The photo is loaded from callerUri whenever it is set.
     */
    private void setupDisplayString() {
        String identity = identityList.get(0);
        if ((sessionType == PocSessionType.chat) || (sessionType == PocSessionType.prearranged)) {

        } else if (sessionType == PocSessionType.adhoc) {

            if (callerUri != null) {
                String contactName = AppUtil.getRealName(callerUri);
                MLog.i(TAG, "callerUri ==" + callerUri + ", contactName ==" + contactName);
                callerView.setText(contactName);

                typeView.setText(getString(R.string.str_incoming_calltype) + ": " + getString(R.string.str_incoming_adhoc));
            }
        } else {

            // The name is looked up by the user name that NgnUriUtils extracts from the first
            // identity.
            String contactName = AppUtil.getRealName(NgnUriUtils.getUserName(identity));

            if (callerView != null) {
                if (TextUtils.isEmpty(contactName)) {
                    callerView.setText(R.string.name_unknow);
                } else {
                    callerView.setText(contactName);
                }
                typeView.setText(getString(R.string.str_incoming_calltype) + ": " + getString(R.string.str_incoming_one2one));
            }

        }

        String uid = callerUri;
        MLog.i(TAG, "setupDisplayString:callerUri==" + callerUri + "uid==" + uid);
        if (null != uid) {
            contactIcon.setImageUrl(this, AppUtil.getUserPhoto(uid),R.mipmap.default_icon_user);
        }
    }

    /**
     * Both buttons get a ButtonClick instance, and onClick tells them apart by comparing the
     * clicked view's reference.
     */
    private void setupView() {
        contactIcon = (RoundImageView) findViewById(R.id.contact_icon);
        callerView = (TextView) findViewById(R.id.incoming_caller);
        typeView = (TextView) findViewById(R.id.incoming_type);
        groupView = (TextView) findViewById(R.id.incoming_group);
        mIncomingView = (View) findViewById(R.id.incoming_call);
        mAcceptBtn = (ImageButton) findViewById(R.id.accept_btn);
        mRejectBtn = (ImageButton) findViewById(R.id.reject_btn);

        mAcceptBtn.setOnClickListener(new ButtonClick());
        mRejectBtn.setOnClickListener(new ButtonClick());

    }

    /**
     * Set by startRingTone and set back to null by stopRingTone.
     */
    protected Ringtone mRingtonePlayer;

    class ButtonClick implements OnClickListener {
        @Override
        public void onClick(View arg0) {
            // Ringing stops first, whichever button was pressed.
            stopRingAndVibrator();
            if (arg0 == mAcceptBtn) {
                MLog.i(TAG, "onClick: sessionType ==" + sessionType);

                ArrayList<String> userList = new ArrayList<String>();

                // The ids list is filled only for adhoc calls, from the intent's adHocList; other
                // types send an empty list.
                if (sessionType == PocSessionType.adhoc) {
                    MLog.i(TAG, "onClick: userID = " + Configuration.getInstance().getUserID()
                        + "callerUri == " + callerUri);
                    userList.addAll(adHocList);
                }

                // TalkActivity is started before acceptCall runs, and then this screen finishes.
                Intent idIntent = new Intent(InCallActivity.this,TalkActivity.class);
                idIntent.putExtra("type", PocSessionType.convert2Int(sessionType));
                idIntent.putExtra("ids", userList);
                idIntent.putExtra("sessionId", sessionId);
                startActivity(idIntent);
                acceptCall();
                finish();
            } else if (arg0 == mRejectBtn) {
                RejectCall();
                finish();
            }
        }
    }

    /**
     * Menu, headset hook, media play and media pause accept the call; back rejects it. None of
     * these calls finish here, so closing the screen is left to callObserver.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event){
        MLog.i(TAG, "incall onKeyUp keyCode = " + keyCode);

        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode || KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) {
            acceptCall();
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
            RejectCall();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming HOME here means that key is not passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty so back never closes the screen on its own; back is handled in onKeyUp as a
     * reject.
     */
    public void onBackPressed() {
    }

    /**
     * Makes the focused view half-transparent blue (alpha 128 of 255) and clears the background
     * when focus leaves.
     */
    class FocuseChangeListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                v.setBackgroundColor(Color.TRANSPARENT);
            } else {
                v.setBackgroundColor(Color.argb(128, 0, 0, 128));
            }
        }
    }

    protected void onStop() {
        super.onStop();
        MLog.d(TAG, "onStop");
    }

    protected void onResume() {
        super.onResume();
        MLog.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MLog.d(TAG, "onPause");
    }

    /**
     * No ringtone is configured when the stored URI is empty, so there is no sound. Any exception
     * while loading the ringtone returns without playing. The ringtone is played on the music
     * stream.
     */
    public void startRingTone() {
        try {
            String ringtoneUri = Configuration.getInstance().getRingtone();
            if (TextUtils.isEmpty(ringtoneUri)) {
                mRingtonePlayer = null;
            } else {
                mRingtonePlayer = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));
                mRingtonePlayer.setStreamType(AudioManager.STREAM_MUSIC);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (mRingtonePlayer != null) {
            // Locks on the player object, the same lock that stopRingTone takes before it stops
            // and clears the player.
            synchronized (mRingtonePlayer) {
                mRingtonePlayer.play();
            }
        }

    }

    private void startRingAndVibrator() {
        startRingTone();
        if (mIsVibrator) {
            // Vibrator reads this as off 800 ms, on 400 ms, off 800 ms, on 400 ms.
            long[] pattern = {
                    800, 400, 800, 400
            };
            // A repeat index of 2 restarts the pattern at its third value, so after the first pass
            // it cycles 800 ms off and 400 ms on until cancel.
            vibrator.vibrate(pattern, 2);
        }
    }

    private void stopRingAndVibrator() {
        stopRingTone();
        // Cancels only when vibration was enabled in onCreate, because vibrator is assigned only
        // on that path.
        if (mIsVibrator) {
            vibrator.cancel();
        }
    }

    private void stopRingTone() {
        if (null != mRingtonePlayer) {
            synchronized (mRingtonePlayer) {
                if (mRingtonePlayer.isPlaying()) {
                    mRingtonePlayer.stop();
                }
                // Cleared so that a second stop, for example a button click followed by onDestroy,
                // does nothing.
                mRingtonePlayer = null;
            }
        }
    }

}
