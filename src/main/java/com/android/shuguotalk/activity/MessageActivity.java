/*
 * Hosts a MessageFragment for either a one-to-one chat or a room chat, chosen from the launching
 * intent's extras, under a clickable title bar that closes the screen. The back key and refresh
 * requests are passed on to that fragment. refreshView sends a message to the activity's handler
 * so that the fragment redraws on the handler's thread rather than on the caller's.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.android.shuguotalk.R;
import com.android.shuguotalk.fragment.MessageFragment;
import com.android.shuguotalk.manager.ActivityStack;
import com.android.shuguotalk.view.ScrollForeverTextView;

import org.litepal.LitePalApplication;

public class MessageActivity extends BaseFragmentActivity implements MessageFragment.OnFragmentInteractionListener, View.OnClickListener {

    public static final String UID = "uid";
    public static final String TO_UID = "to_uid";
    public static final String ROOM_ID = "room_id";
    public static final String GROUP_ID = "group_id";
    public static final String TITLE = "title";

    private MessageFragment mMessageFragment;
    /**
     * The only message code the handler reacts to; any other what value is ignored.
     */
    private static final int MSG_FRESH = 0x1001;

    /**
     * Runs on the thread that created the activity. It assumes mMessageFragment is set, which
     * onCreate does for both a fresh and a restored fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FRESH:
                    mMessageFragment.refreshView();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The fragment gets the back key first, and the activity is popped only when the fragment
        // is missing or returns false.
        if (mMessageFragment == null || !mMessageFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
    @Override
    public void onClick(View view) {
        // The title view, with id R.id.home, doubles as the close control.
        if(view.getId() == R.id.home){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the LitePal database library with the application context before any
        // fragment is created.
        LitePalApplication.initialize(getApplicationContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message);
        ScrollForeverTextView title = (ScrollForeverTextView) findViewById(R.id.home);
        title.setOnClickListener(this);
        Intent intent;
        // On recreation the fragment manager restores the fragment itself, so adding again would
        // stack a second copy. mMessageFragment is looked up from the fragment manager in that case,
        // and the title text is not set again.
        if (savedInstanceState == null) {
            intent = getIntent();
            String ui = intent.getStringExtra(UID);
            String roomId = intent.getStringExtra(ROOM_ID);
            String groupId = intent.getStringExtra(GROUP_ID);
            String toUid = intent.getStringExtra(TO_UID);
            String showTitle = intent.getStringExtra(TITLE);
            // The room form is used only when roomId is non-null and groupId is non-empty. For
            // example, roomId "r1" with a null groupId falls back to the one-to-one form built
            // from toUid.
            if (roomId == null || TextUtils.isEmpty(groupId)) {
                mMessageFragment = MessageFragment.newInstance(toUid, ui);
            } else {
                mMessageFragment = MessageFragment.newInstance(roomId, groupId, ui);
            }
            title.setText(showTitle);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mMessageFragment).commit();
        } else {
            mMessageFragment = (MessageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops this activity from ActivityStack when it is destroyed.
        ActivityStack.remove(this);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Safe to call from a background thread, because the refresh is queued and runs later on the
     * handler's thread.
     */
    public void refreshView() {
        mHandler.sendEmptyMessage(MSG_FRESH);
    }
}
