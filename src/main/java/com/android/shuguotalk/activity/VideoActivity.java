/*
 * Hosts a single video fragment, built from the launching intent, that either pushes the local
 * camera or plays a remote stream. onCreate adds the fragment only on a first start. buildFragment
 * picks the mode from the extras in a fixed order: player first, then task video, then a plain
 * group or user video. Key events go to that fragment first and reach the activity only when it
 * doesn't consume them. A static instance lets other code reach the live screen. VideoManager
 * holds the shared video state that isRecording and tryFinish read and stop.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.android.shuguotalk.R;
import com.android.shuguotalk.fragment.BaseVideoFragement;
import com.android.shuguotalk.fragment.ComingVideoFragment;
import com.android.shuguotalk.manager.ActivityStack;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk.manager.VideoState;

/**
 * Live video screen: pushes the camera ("is_recording" true) or plays "stream_uri", through
 * ComingVideoFragment, which also takes the screen's keys. Extras: uid, group_id, talk_type,
 * auto_start, is_recording, stream_uri, and for a task video video_code/subtask/taskinfo.
 */
public class VideoActivity extends BaseFragmentActivity {
    /**
     * Set in onCreate and cleared in onDestroy only when it still points at this activity. A newer
     * screen created before an older one is destroyed therefore keeps its reference.
     */
    private static VideoActivity instance;

    public static VideoActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_video);
        // After recreation the fragment manager restores the fragment by itself, so adding it
        // again would stack a second one in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, buildFragment(getIntent())).commit();
        }
    }

    private ComingVideoFragment buildFragment(Intent intent) {
        String uid = intent.getStringExtra("uid");
        String groupId = intent.getStringExtra("group_id");
        // Defaults: talk_type 4 and no auto start when the extras are absent.
        int talkType = intent.getIntExtra("talk_type", 4);
        boolean autoStart = intent.getBooleanExtra("auto_start", false);
        String streamUri = intent.getStringExtra("stream_uri");
        // Playing needs is_recording explicitly false and a non-empty stream_uri. A missing
        // is_recording defaults to true, so an intent without it always pushes.
        if (!intent.getBooleanExtra("is_recording", true) && !TextUtils.isEmpty(streamUri)) {
            return ComingVideoFragment.newPlayer(groupId, uid, talkType, streamUri);
        }
        // the pushed video's intent: its reconnects read it, and the screen reopens with it
        VideoManager.getInstance().setVideoIntent(intent);
        String videoCode = intent.getStringExtra("video_code");
        String subCode = intent.getStringExtra("subtask");
        // Either code alone selects the task video. For example, video_code empty with subtask
        // "S1" still takes this branch.
        if (!TextUtils.isEmpty(videoCode) || !TextUtils.isEmpty(subCode)) {
            return ComingVideoFragment.newInstance(videoCode, subCode, autoStart, intent.getStringExtra("taskinfo"));
        }
        // Neither code was given, so this is a plain group or user video. The ad hoc session id is
        // -1 when the extra is absent.
        return ComingVideoFragment.newInstance(groupId, uid, talkType, autoStart, null,
                intent.getLongExtra(ComingVideoFragment.ADHOC_SESSIONID, -1L));
    }

    private BaseVideoFragement videoFragment() {
        // Returns null before the add transaction has executed, because commit only schedules it.
        // The key handlers check for that.
        return (BaseVideoFragement) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseVideoFragement f = videoFragment();
        // When the fragment is missing or returns false, the default key handling runs, so keys
        // such as back keep working.
        return (f != null && f.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BaseVideoFragement f = videoFragment();
        return (f != null && f.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    /**
     * True while the camera is being pushed.
     */
    public boolean isRecording() {
        return VideoManager.getInstance().getVideoState() == VideoState.VIDEO_RECORDING;
    }

    /**
     * Stops the video and closes the screen.
     */
    public void tryFinish() {
        VideoManager.getInstance().stopVideo();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        // Removes this screen from the app's ActivityStack.
        ActivityStack.remove(this);
    }
}
