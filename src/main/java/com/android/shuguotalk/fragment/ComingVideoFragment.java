/*
 * Runs a video screen in one of two modes chosen by its arguments: with no streaming uri it
 * previews the shared camera view held by VideoManager and publishes it over RTMP to a path built
 * by VideoController, and with a uri it plays that stream in an IjkVideoView. updateArgument
 * resolves a POC session from the arguments so the talk button and both observers can drive
 * push-to-talk while video runs. Sender events reach mSenderListener and are posted as messages to
 * VideoHandler, which changes the layout on the thread that created it in onCreateView. Stopping
 * is asynchronous: stopComingStream stops the view, and the later stopSuccess callback posts
 * MSG_STREAM_STOPPED, which either applies a pending setting change and restarts or finishes the
 * activity. The camera view, sender, stream state and user-record flag live in the VideoManager
 * singleton, so a stream can outlive this fragment in the float or background view.
 */
package com.android.shuguotalk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk.DeviceModel;
import com.android.shuguotalk.account.AccountInfo;
import com.android.shuguotalk.activity.VideoActivity;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk.feature.FeatureSwitch;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk.manager.VideoState;
import com.android.shuguotalk.manager.RtmpRenderListener;
import com.android.shuguotalk.view.AutoFocusCrossHair;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.netstate.NetworkStateReceiver;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.video.VideoController;
import com.garbeto.sopcastsdk.camera.CameraListener;
import com.garbeto.sopcastsdk.configuration.CameraConfiguration;
import com.garbeto.sopcastsdk.configuration.VideoConfiguration;
import com.garbeto.sopcastsdk.entity.Frame;
import com.garbeto.sopcastsdk.stream.packer.rtmp.RtmpPacker;
import com.garbeto.sopcastsdk.stream.sender.rtmp.RtmpSender;
import com.garbeto.sopcastsdk.ui.CameraLivingView;
import com.garbeto.sopcastsdk.utils.SopCastLog;
import com.garbeto.sopcastsdk.video.OnPickScreenListener;
import com.quanonor.libmediastream.player.media.IjkVideoView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.nsq.INsqSession;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallObserver;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.talk.PocTalkObserver;
import org.fenvavia.poc.talk.TBCPEventType;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Fragment that publishes the camera as a live stream, or plays a received
 * stream when a streaming uri is given.
 */
public class ComingVideoFragment extends BaseVideoFragement implements SurfaceHolder.Callback
        , VideoController.VideoListener, OnPickScreenListener {
    /**
     * Argument key for the ad hoc session id; it is written by the group newInstance and read back
     * in updateArgument only when the talk type is 2.
     */
    public static final String ADHOC_SESSIONID = "adhoc_sessionId";
    // the fragment initialization parameters
    private static final String ARG_GROUP_ID = "group_id";
    private static final String ARG_UID = "uid";
    private static final String ARG_AUTO_START = "auto_start";
    /**
     * Argument keys for the task video code and sub code; updateArgument defaults both to an empty
     * string, and a non-empty one makes startComingStream build the publish path with videoCodeUri
     * instead of chatRoomUri.
     */
    private static final String ARG_VIDEO_CODE = "video_code";
    private static final String ARG_VIDEO_SUB_CODE = "subtask";
    private static final String ARG_TALK_ACTION = "talk_action";
    private static final String ARG_IS_RECORDING = "is_recording";
    private static final String ARG_STREAMING_URI = "streaming_uri";
    private static final String ARG_TALK_TYPE = "talk_type";
    /**
     * Argument key for the task info text, which the task info button parses as a JSON object.
     */
    private static final String ARG_TASK_INFO = "taskinfo";
    protected static final int PERMISSION_REQUEST_CAMERA_AUDIOREC = 1;
    private static final String TAG = "ComingVideoFragment";
    /**
     * What code for MessageHandler; handleTalk and updateArgument send the literal 2 rather than
     * this constant, so the two must stay equal.
     */
    private static final int UPDATE_UI_MSG = 2;
    /**
     * What codes handled by VideoHandler; the sender listener posts the start, stop and disconnect
     * codes with a 500 ms delay, and onPublishFail and onDisConnected remove a pending
     * MSG_STREAM_STARTED so a late start message cannot show the live controls after a failure.
     */
    private static final int MSG_STREAM_STARTED = 1000;
    private static final int MSG_STREAM_STOPPED = 1001;
    private static final int MSG_STREAM_DISCONNECTED = 1002;
    private static final int MSG_LOCAL_STARTED = 1003;
    private static final int MSG_LOCAL_STOPPED = 1004;
    private static final int MSG_LIVE_RECONNECTING = 1005;
    private static final String CALLEE = "callee";
    /**
     * Set to the configuration's maximum bit rate on each onConnected.
     */
    private int mCurrentBps;

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    public boolean isRecording = false;
    /**
     * Counts publish failures since the last onConnected, which resets it to 0; it climbs by one
     * per failure until it reaches 1000, after which every further failure shows the retry-failed
     * toast instead.
     */
    private int reConnnectViewFlag = 0;
    /**
     * Loaded from Configuration in onCreate; false means hold-to-talk (request on press, release
     * on lift) and true means each press toggles between request and release.
     */
    private Boolean blsupportClickTalk = false;

    /**
     * Which change waits for the running stream to stop; MSG_STREAM_STOPPED applies it, restarts
     * the stream and resets the value to action_none.
     */
    enum SettingAction {
        action_none,
        action_setting_camera_ratio,
        action_settting_orientation
    }

    private GestureDetector mGestureDetector;
    /**
     * Poll counters for mWaitingPlayerStartRunnable and mWaitingStopRunnable; the first is reset
     * in releaseVideoPlayer, the second is never reset here.
     */
    private int mWaitingPlayerStartCount = 0;
    private int mWaitingStopCount = 0;
    /**
     * Makes startVideoPlayer call toggleAspectRatio only on its first run for this fragment
     * instance.
     */
    private boolean toggled = false;
    /**
     * Tracks whether the resolution panel is open; the settings button flips it and choosing a
     * resolution clears it, while other buttons only hide the panel.
     */
    boolean isVideoSettingShown = false;

    /**
     * Main-thread handler for the MSG_* codes, built in onCreateView and dropped in onDestroy;
     * because the sender listener and stopSuccess only post here, all view changes for stream
     * events happen in this switch.
     */
    class VideoHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Stream is live: close the wait dialog, make sure the screenshot folder exists
                // before pickScreen can save into it, show the screenshot, minimise and float
                // buttons, and start the elapsed-time display.
                case MSG_STREAM_STARTED:
                    mActivity.hideProgressDialog(R.string.str_wait_stream_start);
                    AppConfig.DIR_CAPTURE.mkdirs();
                    pick_screen_layout.setVisibility(View.VISIBLE);
                    mBtnMinView_layout.setVisibility(View.VISIBLE);
                    mBtnFloatView_layout.setVisibility(View.VISIBLE);
                    startChronometer();
                    mLFLiveView.hideTryingTip();
                    isRecording = true;
                    break;
                // The live link dropped; the offline tip appears only when VideoManager has
                // switched to local recording, and the live-state text is hidden either way.
                case MSG_STREAM_DISCONNECTED:
                    MLog.i(TAG, "MSG_STREAM_DISCONNECTED local started ?" + mVideoMgr.isLocalRecordStarted());
                    if (mVideoMgr.isLocalRecordStarted()) {
                        mOfflineText.setVisibility(View.VISIBLE);
                    }
                    mLiveVideoText.setVisibility(View.GONE);
                    break;
                // The camera view finished stopping. When the stop button set mNeedFinish the
                // activity is closed; otherwise a pending setting is applied and the stream
                // restarted. Example: choosing a new resolution while recording sets
                // action_setting_camera_ratio and calls stopComingStream; stopSuccess posts this
                // message 500 ms later, which calls setVideoQuality and then startComingStream.
                case MSG_STREAM_STOPPED:
                    mActivity.hideProgressDialog(R.string.str_wait_stream_stop);
                    pick_screen_layout.setVisibility(View.INVISIBLE);
                    mBtnMinView_layout.setVisibility(View.INVISIBLE);
                    mBtnFloatView_layout.setVisibility(View.INVISIBLE);
                    stopChronometer();
                    ComingVideoFragment.this.isRecording = false;
                    if (!mNeedFinish) {
                        if (mSettingAction == SettingAction.action_setting_camera_ratio) {
                            setVideoQuality();
                            startComingStream();
                        } else if (mSettingAction == SettingAction.action_settting_orientation) {
                            switchCameraOrientation();
                            startComingStream();
                        }
                        mSettingAction = SettingAction.action_none;
                    } else {
                        if (mActivity != null) {
                            mActivity.finish();
                        }
                    }
                    break;
                case MSG_LOCAL_STARTED:
                    if (mVideoMgr.isLocalRecordStarted()) {
                        mOfflineText.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_LOCAL_STOPPED:
                    mOfflineText.setVisibility(View.GONE);
                    break;
                // The sender is retrying the live link; show the restart text until
                // MSG_STREAM_STARTED or startChronometer hides it.
                case MSG_LIVE_RECONNECTING:
                    mLiveVideoText.setText(R.string.str_restart_video);
                    mLiveVideoText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private VideoActivity mActivity;
    /**
     * Base publish path; startComingStream appends "-" plus the current room id to form mUrl, and
     * stopComingStream checks it for the sub code.
     */
    private String mStreamPath = null;
    private String mUrl;
    private IjkVideoView mVideoView;
    private LinearLayout mProcessLayout;
    private TextView mLoadingText;
    private ImageView mVideoSetting;
    private ImageView mVideoCapture;
    private ImageView pick_screen;
    private ImageView mBtnFloatView;
    private ImageView mBtnMinView;
    private View mBtnMinView_layout;
    private View mBtnFloatView_layout;
    private View pick_screen_layout;

    private ImageView screen_shot_preview;
    private Toast retryTosst;

    private ImageView mVideoTalk;
    private TextView mTalkState;
    private Chronometer mStreamingDuration;
    private ImageView mBtnTaskInfoView;
    private View mBtntaskInfoView_layout;
    private String mGroupId;
    /**
     * True in publish mode and false in player mode, set in onStart; releaseVideoPlayer shows its
     * finished toast only when it is false, and mWaitingPlayerStartRunnable stops polling when it
     * is true.
     */
    public boolean mStreaming;
    protected boolean mIsChronometerStarted;
    protected Timer mTimer;
    private String mUid;
    /**
     * Auto-start request from the arguments; the camera open callback starts the stream only while
     * this is set, and startComingStream clears it once it gets past the offline check.
     */
    private boolean mIsForceStart;
    /**
     * Talk type from the arguments, which updateArgument may change to 4 when it falls back to a
     * chat room; it is also passed to PocSessionType.valueOf in session lookups and talk state
     * text.
     */
    private int mTalkType;
    /**
     * Stream to play; non-null selects player mode in onStart and makes talk events change the
     * talk stream volume.
     */
    private String mStreamAddress = null;
    private String mVideoCode = null;
    private String mVideoSubCode = null;
    private String mTalkAction = null;
    /**
     * Text of the chosen resolution entry, parsed by updateVideoConfig and persisted under the
     * quality key; it must equal an entry of the resolution array exactly for that button to be
     * drawn green.
     */
    private String mDefaultVideoSetting = "1280x720,20 fps,1024 Kbps";
    /**
     * Id of the POC session used for push-to-talk; it stays -1 until updateArgument or a CONNECTED
     * call event sets it, and while it is -1 talk events are ignored and hold-to-talk presses do
     * nothing.
     */
    private long mSessionId = -1;
    private long mSessionStartTime = -1;
    private IPocCallService mPOCCallService = null;
    private IPocTalkService mPOCTalkService = null;
    private API api = null;
    /**
     * Suffix counter for initUrl: the first call appends "-0", the next "-1", and so on.
     */
    private int mStreamCount = 0;

    private ImageButton mOrientationBtn = null;
    private ImageButton mCameraSwitchBtn = null;
    private TextView mOfflineText = null;
    private TextView mLiveVideoText = null;
    /**
     * Null until onCreateView and again after onDestroy, so stopSuccess checks it before posting.
     */
    protected Handler mMainHandler = null;
    private CameraLivingView mLFLiveView;
    private FrameLayout mLayoutVideoSettings;
    private RadioGroup mRadioGroup;
    private View mRootView = null;
    private boolean isPaused = false;

    private VideoConfiguration mVideoConfiguration;
    private AutoFocusCrossHair mAutoFocusCrossHair;
    private Animation mAutoFocusAnimation;
    private ScrollView mVideoSettingScroll;
    AudioManager mAm = null;
    /**
     * Time of the last back press that only showed the press-again toast; onKeyUp compares against
     * it.
     */
    private long exitTime = 0;
    /**
     * Room identity used by chatRoomUri and by chat session lookups; updateArgument fills it from
     * the primary session, a default group, the group's room id or the ad hoc group id.
     */
    private String mChatRoom = null;
    private VideoController mController;

    private VideoManager mVideoMgr = null;


    /**
     * True when the task differs from the last one VideoManager saw, so setupView stops any
     * existing stream and startComingStream builds a new url; false lets a returning screen reuse
     * the stream already running.
     */
    private boolean mBlRestart = true;
    /**
     * Set only by the stop button's confirm; it makes MSG_STREAM_STOPPED, onDisConnected and
     * mWaitingStopRunnable finish the activity instead of restarting.
     */
    private boolean mNeedFinish = false;
    private SettingAction mSettingAction = SettingAction.action_none;
    private String mTaskInfo = null;
    private boolean mHomeKeyPress = false;
    /**
     * Keeps the screen bright while connecting; acquired in startComingStream before the connect
     * call and released on onStreamStarted or in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Fragments need this public no-argument constructor so the framework can recreate them; it
     * only looks up the two singletons, and all arguments arrive through the Bundle.
     */
    public ComingVideoFragment() {
        // Required empty public constructor
        mController = VideoController.getInstance();
        mVideoMgr = VideoManager.getInstance();
    }

    private RtmpSender createNewSender() {
        // Builds the sender parameters from the shared sender: 1280x720 in portrait and 720x1280
        // in landscape, audio at 44100 Hz with 16-bit samples, and this fragment's listener for
        // stream events.
        int width = 1280;
        int height = 720;
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            height = 1280;
            width = 720;
        }
        RtmpSender rtmpSender = mVideoMgr.getRTmpSender();
        rtmpSender.setVideoParams(width, height);
        rtmpSender.setAudioParams(44100, 16, false);
        rtmpSender.setSenderListener(mSenderListener);
        return rtmpSender;
    }

    private String getTimeTag() {
        // Removes spaces, colons and dashes from the current time string and appends
        // getCurrentTime() modulo 1000, so a time string "12:30:05" with a remainder of 42 gives
        // "12300542".
        return TimeUtils.getCurrentTimeString().replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "")
                + TimeUtils.getCurrentTime() % 1000;
    }

    private void hideFloatView() {
        // The float view belongs to the shared camera view, so this hides any float window left
        // from an earlier screen before the camera view is shown here again.
        if (mLFLiveView != null) {
            mLFLiveView.hideFloatView();
        }
    }

    private RtmpSender mRtmpSender;

    /**
     * Prepares the shared camera view for one orientation; switchCameraOrientation calls it again
     * on each flip. updateVideoConfig must run first because the camera preview size is taken from
     * the new mVideoConfiguration.
     */
    private void initLiveView(boolean landscape) {
        MLog.i(TAG, "isLandScape?" + landscape + "," + mDefaultVideoSetting);
        SopCastLog.isOpen(false);
        mLFLiveView.init();
        updateVideoConfig(landscape);
        CameraConfiguration.Builder cameraBuilder = new CameraConfiguration.Builder();
        cameraBuilder.setOrientation(landscape ? CameraConfiguration.Orientation.LANDSCAPE : CameraConfiguration.Orientation.PORTRAIT)
                .setFacing(CameraConfiguration.Facing.BACK)
                .setPreview(mVideoConfiguration.height, mVideoConfiguration.width);
        CameraConfiguration cameraConfiguration = cameraBuilder.build();
        mLFLiveView.setCameraConfiguration(cameraConfiguration);
        mLFLiveView.setVideoConfiguration(mVideoConfiguration);
        mLFLiveView.setCameraOpenListener(new CameraListener() {
            @Override
            public void onOpenSuccess() {
                MLog.i(TAG, "onOpenSuccess " + mIsForceStart + ",isRecording=" + isRecording);
                // Auto-start happens here rather than in onCreate because streaming needs an open
                // camera; since startComingStream clears mIsForceStart, later reopens on the same
                // screen do not start again unless startComingStream returned early offline.
                if (mIsForceStart && !isRecording) {
                    startComingStream();
                }

            }

            @Override
            public void onOpenFail(int error) {
                MLog.e(TAG, "onOpenFail " + error);
            }

            @Override
            public void onCameraChange() {

            }
        });
        // Touches go to the gesture detector, and returning false leaves the camera view free to
        // handle them as well.
        mGestureDetector = new GestureDetector(getActivity(), new GestureListener());
        mLFLiveView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);

                return false;
            }
        });


        //CameraView setup
        mRtmpSender = mVideoMgr.getRTmpSender();
        // A new packer and the sender settings are installed only while nothing is recording, so
        // returning to a screen whose stream is still running keeps that stream's sender wiring
        // untouched.
        if (mVideoMgr.getVideoState() == VideoState.VIDEO_RECORD_STOP) {
            RtmpPacker packer = new RtmpPacker();
            packer.initAudioParams(44100, 16, false);
            mLFLiveView.setPacker(packer);
            mRtmpSender.setVideoParams(mVideoConfiguration.width, mVideoConfiguration.height);
            mRtmpSender.setAudioParams(44100, 16, false);
            mLFLiveView.setSender(mRtmpSender);
        }
        // Removing before adding keeps exactly one registration of this listener when initLiveView
        // runs several times.
        mVideoMgr.RmRtmpRenderListener(mSenderListener);
        mVideoMgr.AddRtmpRenderListener(mSenderListener);
        mLFLiveView.setLivingStartListener(new CameraLivingView.LivingStartListener() {
            @Override
            public void startSuccess() {

            }

            @Override
            public void startError(int error) {
                MLog.i(TAG, "startError: " + error);
            }

            @Override
            public void stopSuccess() {
                MLog.i(TAG, "stopSuccess" );
                if(mMainHandler != null) {
                    mMainHandler.sendEmptyMessageDelayed(MSG_STREAM_STOPPED, 500);
                    mVideoMgr.setVideoState(VideoState.VIDEO_RECORD_STOP);
                }
            }
        });
    }

    private void initUrl() {
        // Builds a url from VideoController's path for the current work mode plus the mStreamCount
        // suffix, which increases on every call.
        mStreamPath = mController.uri(AppUtil.isWorkMode(TalkApplication.getContext()));
        mUrl = mStreamPath + "-" + mStreamCount++;
    }

    private void initVideoSetting() {
        MLog.i(TAG, "initVideoSetting");
        String[] values = getResources().getStringArray(R.array.video_resolution_less);
        initVideoSettingRadioGroup(values);

    }

    /**
     * Rebuilds one radio button per entry; five or fewer entries let the scroll view wrap its
     * content, more fix it to camera_setting_height so the list scrolls. The entry equal to
     * mDefaultVideoSetting is coloured green and every other entry white.
     */
    private void initVideoSettingRadioGroup(String[] values) {
        MLog.i(TAG, "initVideoSettingRadioGroup ,mDefaultVideoSetting=" + mDefaultVideoSetting);
        mRadioGroup.removeAllViews();
        if (values.length <= 5) {
            mVideoSettingScroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            mVideoSettingScroll.getLayoutParams().height = (int) getResources().getDimension(R.dimen.camera_setting_height);
        }
        for (int i = 0; i < values.length; i++) {
            RadioButton rbutton = (RadioButton) LayoutInflater.from(mActivity).inflate(R.layout.play_activity_radio_button, null);
            MLog.i(TAG, "initVideoSettingRadioGroup ,values[i]" + i + "=" + values[i]);
            rbutton.setVisibility(View.VISIBLE);
            rbutton.setText(values[i]);
            if (!values[i].equals(mDefaultVideoSetting)) {
                rbutton.setTextColor(Color.rgb(255, 255, 255));
            } else {
                rbutton.setTextColor(Color.rgb(0, 255, 0));
            }
            mRadioGroup.addView(rbutton);
        }
    }

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @return A new instance of ComingVideoFragment.
     */
    public static ComingVideoFragment newInstance(String groupId, String uid, int talkType, boolean autoStart, String action, Long sessionId) {
        ComingVideoFragment fragment = new ComingVideoFragment();
        VideoController.getInstance().setGroupId(groupId);
        MLog.i(TAG, "newInstance groupId = " + groupId + "  uid = " + uid);
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        args.putString(ARG_UID, uid);
        args.putString(CALLEE, action);
        args.putInt(ARG_TALK_TYPE, talkType);
        args.putBoolean(ARG_IS_RECORDING, true);
        args.putLong(ADHOC_SESSIONID, sessionId);
        args.putBoolean(ARG_AUTO_START, autoStart);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for task video; with no group id in the arguments, updateArgument falls back to the
     * primary session or the first default group, and actionTag becomes the task info JSON.
     */
    public static ComingVideoFragment newInstance(String videoCode, String VideoSubCode, boolean b, String actionTag) {
        ComingVideoFragment fragment = new ComingVideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_CODE, videoCode);
        args.putString(ARG_VIDEO_SUB_CODE, VideoSubCode);
        args.putBoolean(ARG_AUTO_START, b);
        args.putString(ARG_TASK_INFO, actionTag);
        fragment.setArguments(args);
        MLog.i(TAG, "ComingVideoFragment start video code:" + videoCode);
        return fragment;
    }

    /**
     * Factory for player mode: the streaming uri is set and auto start is false, so onStart plays
     * the uri instead of publishing.
     */
    public static ComingVideoFragment newPlayer(String groupId, String uid, int talkType, String streamingUri) {
        MLog.i(TAG, "newPlayer: " + streamingUri);
        ComingVideoFragment fragment = new ComingVideoFragment();
        VideoController.getInstance().setGroupId(groupId);
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        args.putString(ARG_UID, uid);
        args.putInt(ARG_TALK_TYPE, talkType);
        args.putBoolean(ARG_IS_RECORDING, false);
        args.putBoolean(ARG_AUTO_START, false);
        args.putString(ARG_STREAMING_URI, streamingUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops, releases and forgets the player; called before each new playback and from onDestroy.
     * The finished toast shows only in player mode, where mStreaming is false, and the start poll
     * counter is reset.
     */
    private void releaseVideoPlayer() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
            mVideoView = null;
            if (!mStreaming) {
                Toast.makeText(mActivity, R.string.tip_video_stream_finish, Toast.LENGTH_LONG).show();
            }
            mWaitingPlayerStartCount = 0;
        }
    }

    /**
     * Receives sender and local-record events from VideoManager; it stays registered there until
     * onDestroy removes it and sets it to null.
     */
    private RtmpRenderListener mSenderListener = new RtmpRenderListener() {

        @Override
        public void onStreamStarted() {
            // Also called directly by startComingStream when a stream is already running, so the
            // started message and VIDEO_RECORDING state are set again without a new connect.
            SopCastLog.d(TAG, "onStreamStarted " + isResumed());
            MLog.i(TAG, "onStreamStarted handle = " + mMainHandler + " this = " + ComingVideoFragment.this);
            mMainHandler.sendEmptyMessageDelayed(MSG_STREAM_STARTED, 500);
            mVideoMgr.setVideoState(VideoState.VIDEO_RECORDING);
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }

        @Override
        public void onNetGood() {

        }

        @Override
        public void onNetBad() {

        }

        @Override
        public void onPublishFail() {
            MLog.i(TAG, "onPublishFail: ");
            stopChronometer();
            mMainHandler.removeMessages(MSG_STREAM_STARTED);
            isRecording = false;
            if (mTalkType == 2) {
                PocCallState callState = mPOCCallService.getCallState(mSessionId);
                if (!PocCallState.CONNECTED.equals(callState)) {
                    MLog.e(TAG, "current is Adhoc session and call state is " + callState);
                    return;
                }
            }
            // Example: from 998 the next two failures raise the counter to 999 and then 1000; the
            // failure after that shows the restart-failed toast and hides the trying tip, and so
            // does every later one until onConnected resets the counter.
            if (reConnnectViewFlag >= 1000) {
                if (retryTosst != null) {
                    retryTosst.setText(R.string.str_restart_video_fail);
                    retryTosst.show();
                }
                mLFLiveView.hideTryingTip();
            } else {
                reConnnectViewFlag = reConnnectViewFlag + 1;
            }
            mMainHandler.sendEmptyMessageDelayed(MSG_STREAM_DISCONNECTED, 500);
            MLog.i(TAG, "onPublishFail: reConnnectViewFlag===" + reConnnectViewFlag);
        }

        @Override
        public void onConnected() {
            MLog.i(TAG, "onConnected: ");
            if (retryTosst != null) retryTosst.cancel();
            reConnnectViewFlag = 0;
            mCurrentBps = mVideoConfiguration.maxBps;
        }

        @Override
        public void onConnecting() {
            MLog.i(TAG, "onConnecting: ");
        }

        @Override
        public void onDisConnected() {
            MLog.i(TAG, "onDisConnected: " + mTalkType);
            stopChronometer();
            isRecording = false;
            mMainHandler.removeMessages(MSG_STREAM_STARTED);
            if (mTalkType != 2) {
                if (!mNeedFinish) {
                    mMainHandler.sendEmptyMessageDelayed(MSG_STREAM_DISCONNECTED, 500);
                } else {
                    getActivity().finish();
                }
            } else
                MLog.e(TAG, "current is Adhoc session ");
        }

        @Override
        public void onDiscard(ArrayBlockingQueue<Frame> msg) {

        }

        // Local recording events are posted without delay so the offline tip follows
        // VideoManager's recording state.
        @Override
        public void LocalVideoStop() {
            mMainHandler.sendEmptyMessage(MSG_LOCAL_STOPPED);
        }

        @Override
        public void LocalVideoStart() {
            mMainHandler.sendEmptyMessage(MSG_LOCAL_STARTED);
        }

        @Override
        public void LiveVideoReconnecting() {
            mMainHandler.sendEmptyMessage(MSG_LIVE_RECONNECTING);
        }
    };

    private void setupView(View view) {
        // The camera view comes from VideoManager, so it is the same object across fragment
        // instances; when the task changed, any stream it still runs is stopped first, and the
        // IllegalStateException means nothing was streaming.
        mLFLiveView = mVideoMgr.getCameraView();
        try {
            if (mBlRestart) {
                mLFLiveView.stop();
            }
        } catch (IllegalStateException e) {
            //No streaming in progress, normal
        }
        mVideoSetting = (ImageView) view.findViewById(R.id.video_setting);
        mVideoCapture = (ImageView) view.findViewById(R.id.video_capture);
        pick_screen = (ImageView) view.findViewById(R.id.pick_screen);
        mBtnFloatView = (ImageView) view.findViewById(R.id.btn_floatview);
        mBtnMinView = (ImageView) view.findViewById(R.id.btn_minview);
        mBtnTaskInfoView = (ImageView) view.findViewById(R.id.task_info);
        pick_screen_layout = view.findViewById(R.id.pick_screen_layout);
        mBtnMinView_layout = view.findViewById(R.id.btn_minview_layout);
        mBtnFloatView_layout = view.findViewById(R.id.btn_floatview_layout);
        mBtntaskInfoView_layout = view.findViewById(R.id.task_info_layout);
        screen_shot_preview = (ImageView) view.findViewById(R.id.screen_shot_preview);
        screen_shot_preview.setScaleX(0.8f);
        screen_shot_preview.setScaleY(0.8f);
        mProcessLayout = (LinearLayout) view.findViewById(R.id.video_loading);
        mLoadingText = (TextView) view.findViewById(R.id.video_loading_text);
        mVideoTalk = (ImageView) view.findViewById(R.id.video_talk);
        mTalkState = (TextView) view.findViewById(R.id.talk_state);
        mTalkState.setText(R.string.str_idel);
        mStreamingDuration = (Chronometer) view.findViewById(R.id.chronometer);
        mOrientationBtn = (ImageButton) view.findViewById(R.id.orientation_change);
        mCameraSwitchBtn = (ImageButton) view.findViewById(R.id.camera_change);
        mOfflineText = (TextView) view.findViewById(R.id.offline_video_tip);
        mLiveVideoText = (TextView) view.findViewById(R.id.live_video_state);
        // Talk type 5 hides the talk button and talk state text.
        if (mTalkType == 5) {
            mVideoTalk.setVisibility(View.GONE);
            mTalkState.setVisibility(View.GONE);
        }
        mOrientationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                MLog.i(TAG, "onClick: " + isRecording);
                if (isVideoSettingShown) {
                    mLayoutVideoSettings.setVisibility(View.GONE);
                }

                // Without a user recording the orientation flips at once; otherwise the user must
                // confirm, and the flip happens only after the stream stops, in
                // MSG_STREAM_STOPPED, which then restarts the stream.
                if (!mVideoMgr.getUserRecordAction()) {
                    switchCameraOrientation();
                    return;
                }
                ConfirmDialog2 dialog = new ConfirmDialog2(mActivity);
                dialog.showContent(getString(R.string.str_msg_video_reconnect), getString(R.string.dialog_msg_title), true);
                dialog.showButtons(getString(R.string.str_msg_video_confirm_restart), getString(R.string.menu_cancel));
                dialog.setActionListener(new BaseDialog.DialogListener() {
                    @Override
                    public void onDialogDismiss(boolean confirm) {

                    }

                    @Override
                    public boolean onNagitiveClick() {
                        return true;
                    }

                    @Override
                    public boolean onPositiveClick() {
                        mSettingAction = SettingAction.action_settting_orientation;
                        stopComingStream();
                        return true;
                    }
                });

            }
        });
        pick_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured bitmap arrives later through onPickScreen.
                mLFLiveView.pickScreen(ComingVideoFragment.this);
            }
        });


        mCameraSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MLog.d(TAG, "mCameraSwitchBtn onClick... mStreaming = " + mStreaming);
                mLFLiveView.switchCamera();
                if (isVideoSettingShown) {
                    mLayoutVideoSettings.setVisibility(View.GONE);
                }

            }
        });
        mVideoSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MLog.i(TAG, " isVideoSettingShown = " + isVideoSettingShown);
                if (isVideoSettingShown) {
                    mLayoutVideoSettings.setVisibility(View.GONE);
                } else {
                    mRadioGroup.clearCheck();
                    mLayoutVideoSettings.setVisibility(View.VISIBLE);
                }
                isVideoSettingShown = !isVideoSettingShown;
            }
        });


        mVideoTalk.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hold mode requests the floor on press and releases it on lift, doing nothing
                // while mSessionId is negative. Toggle mode releases when the talk state is
                // GRANTED, TALKING or REQUESTING and requests in every other state. Returning true
                // consumes each event so the lift is delivered to this listener.
                if (mVideoTalk == v) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isVideoSettingShown) {
                            mLayoutVideoSettings.setVisibility(View.GONE);
                        }
                        if (!blsupportClickTalk) {
                            MLog.i(TAG, "onTouch: mVideoTalk===" + mSessionId);
                            if (!(mSessionId < 0)) {
                                mPOCTalkService.requestTalk(mSessionId);
                            } else
                                return true;
                        } else {
                            TBCPEventType talkState = mPOCTalkService.getTalkState(mSessionId);
                            if (talkState == TBCPEventType.GRANTED || talkState == TBCPEventType.TALKING ||
                                    talkState == TBCPEventType.REQUESTING) {
                                mPOCTalkService.releaseTalk(mSessionId);
                            } else mPOCTalkService.requestTalk(mSessionId);
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!blsupportClickTalk) {
                            if (!(mSessionId < 0)) {
                                mPOCTalkService.releaseTalk(mSessionId);
                            }
                        }
                    }
                }
                return true;
            }
        });
        mVideoCapture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stop button: after confirming, mNeedFinish and the cleared user-record flag make
                // the stop path finish the activity, and mWaitingStopRunnable finishes it after
                // about five seconds even if the stop callback never arrives.
                if (isVideoSettingShown) {
                    mLayoutVideoSettings.setVisibility(View.GONE);
                }
                MLog.i(TAG, "onClick: click is up");
                ConfirmDialog2 dialog = new ConfirmDialog2(mActivity);
                dialog.showContent(getString(R.string.str_msg_video_stop_prompt), getString(R.string.dialog_msg_title), true);
                dialog.hideViews(false, false);
                dialog.showButtons(getString(R.string.menu_ok), getString(R.string.menu_cancel));
                dialog.setActionListener(new BaseDialog.DialogListener() {
                    @Override
                    public void onDialogDismiss(boolean confirm) {

                    }

                    @Override
                    public boolean onNagitiveClick() {
                        return true;
                    }

                    @Override
                    public boolean onPositiveClick() {
                        mNeedFinish = true;
                        mVideoMgr.setUserRecordAction(false);
                        stopComingStream();
                        mMainHandler.post(mWaitingStopRunnable);
                        pick_screen_layout.setVisibility(View.INVISIBLE);
                        mBtnMinView_layout.setVisibility(View.INVISIBLE);
                        mBtnFloatView_layout.setVisibility(View.INVISIBLE);
                        return true;
                    }
                });

            }
        });
        mBtnTaskInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Task info comes from the JSON passed as actionTag; an empty string, bad JSON or
                // a missing key among TaskNo, ProduceOrgName, ProdName and CheckPlanName raises
                // JSONException, and no dialog is shown.
                try {
                    ConfirmDialog2 dialog = new ConfirmDialog2(mActivity);
                    JSONObject object = new JSONObject(mTaskInfo);
                    StringBuffer taskInfoStringBuffer = new StringBuffer();
                    taskInfoStringBuffer.append(getString(R.string.str_msg_task_no) + object.get("TaskNo") + "\n")
                            .append(getString(R.string.str_msg_checked_firm) + object.get("ProduceOrgName") + "\n")
                            .append(getString(R.string.str_msg_product_name) + object.get("ProdName") + "\n")
                            .append(getString(R.string.str_msg_checked_plan) + object.get("CheckPlanName") + "\n")
                            .append(getString(R.string.str_lib_version) + "V1.13_0604");
                    dialog.showContent(taskInfoStringBuffer.toString(), getString(R.string.dialog_msg_title), true);
                    dialog.hideViews(false, true);
                    dialog.showButtons(getString(R.string.menu_ok), getString(R.string.menu_cancel));

                } catch (JSONException e) {
                    // malformed task info: no dialog is shown
                }
            }
        });
        mLayoutVideoSettings = (FrameLayout) view.findViewById(R.id.video_layout);
        mVideoSettingScroll = (ScrollView) view.findViewById(R.id.video_setting_scrollview);

        mRadioGroup = (RadioGroup) mLayoutVideoSettings.findViewById(R.id.radio_group);
        mRadioGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });
        // clearCheck in the settings button fires this listener with -1, which the first guard
        // ignores, and the second ignores changes while the panel is closed.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId < 0) {
                    return;
                }
                if (!isVideoSettingShown) return;

                mLayoutVideoSettings.setVisibility(View.GONE);
                isVideoSettingShown = false;
                // Without a user recording the chosen text becomes mDefaultVideoSetting and is
                // applied at once through setVideoQuality; otherwise it is applied after
                // confirmation by stopping the stream and letting MSG_STREAM_STOPPED call
                // setVideoQuality and restart.
                if (!mVideoMgr.getUserRecordAction()) {
                    int radioButtonId = mRadioGroup.getCheckedRadioButtonId();
                    int childCount = mRadioGroup.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        RadioButton button = (RadioButton) mRadioGroup.getChildAt(i);
                        if (button.getId() == radioButtonId) {
                            button.setTextColor(Color.rgb(0, 255, 0));
                            mDefaultVideoSetting = button.getText().toString();
                            MLog.e(TAG, "mDefaultVideoSetting: " + mDefaultVideoSetting);
                        } else {
                            button.setTextColor(Color.rgb(255, 255, 255));
                        }
                    }
                    MLog.i(TAG, "mRadioGroup onCheckedChanged");
                    setVideoQuality();
                    return;
                }
                ConfirmDialog2 dialog = new ConfirmDialog2(mActivity);
                dialog.showContent(getString(R.string.str_msg_video_reconnect), getString(R.string.dialog_msg_title), true);
                dialog.showButtons(getString(R.string.str_msg_video_confirm_restart), getString(R.string.menu_cancel));
                dialog.setActionListener(new BaseDialog.DialogListener() {
                    @Override
                    public void onDialogDismiss(boolean confirm) {

                    }

                    @Override
                    public boolean onNagitiveClick() {
                        return true;
                    }

                    @Override
                    public boolean onPositiveClick() {
                        mSettingAction = SettingAction.action_setting_camera_ratio;
                        int radioButtonId = mRadioGroup.getCheckedRadioButtonId();
                        int childCount = mRadioGroup.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            RadioButton button = (RadioButton) mRadioGroup.getChildAt(i);
                            if (button.getId() == radioButtonId) {
                                button.setTextColor(Color.rgb(0, 255, 0));
                                mDefaultVideoSetting = button.getText().toString();
                                MLog.e(TAG, "mDefaultVideoSetting: " + mDefaultVideoSetting);
                            } else {
                                button.setTextColor(Color.rgb(255, 255, 255));
                            }
                        }
                        stopComingStream();
                        return true;
                    }
                });

            }
        });


        initVideoSetting();
        mAutoFocusCrossHair = (AutoFocusCrossHair) view.findViewById(R.id.af_cross_hair);
        mAutoFocusAnimation = AnimationUtils.loadAnimation(this.mActivity, R.anim.auto_focus_anim);
        mAutoFocusAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAutoFocusCrossHair.clearBackground();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Target devices lose the orientation and camera switch buttons, and a locked camera
        // setting hides the settings and camera switch buttons; the views stay in the layout as
        // INVISIBLE.
        if (DeviceModel.isTargetDevice()) {
            mOrientationBtn.setVisibility(View.INVISIBLE);
            mCameraSwitchBtn.setVisibility(View.INVISIBLE);
        }
        if(FeatureSwitch.isCameraSettingLocked()){
            mVideoSetting.setVisibility(View.INVISIBLE);
            mCameraSwitchBtn.setVisibility(View.INVISIBLE);
        }
        // Float and minimise move the shared camera view into a float window or background button,
        // then finish the activity; the stream keeps running because onDestroy skips the teardown
        // while the user-record flag is set.
        mBtnFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFloatView();
                getActivity().finish();
            }
        });
        mBtnMinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundFlag();
                getActivity().finish();
            }
        });
    }

    /**
     * Only while a user recording runs and the activity is not finishing: the camera view is
     * detached from its parent first, because a view can have one parent, then handed with a
     * 100x100 animated recording icon to showBackgroudButton.
     */
    private void showBackgroundFlag() {

        if (mVideoMgr.getUserRecordAction() && !mActivity.isFinishing()) {
            ViewGroup parentView = (ViewGroup) mLFLiveView.getParent();
            if (parentView != null) {
                parentView.removeView(mLFLiveView);
            }
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.video_recording_close_xml);
            imageView.setImageResource(R.drawable.recording_anim);
            AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
            mLFLiveView.showBackgroudButton(imageView, 100, 100);
            animation.start();
        }
    }

    /**
     * On Android M and later without overlay permission, this opens the overlay settings screen
     * with request code 100 and returns without floating; with permission, the camera view is
     * detached from its parent and shown as a float window.
     */
    private void showFloatView() {
        MLog.e(TAG, "showFloatView " + isRecording + "," + mActivity.isFinishing());
        if (!mVideoMgr.getUserRecordAction() || mActivity.isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(TalkApplication.getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + TalkApplication.getContext().getPackageName()));
                startActivityForResult(intent, 100);
                return;
            }
        }
        ViewGroup parentView = (ViewGroup) mLFLiveView.getParent();
        if (parentView != null) {
            parentView.removeView(mLFLiveView);
        }
        mLFLiveView.showFloatView();

    }

    /**
     * Polls once per second from startPlayerMonitor until mStreaming turns true or the counter
     * reaches 30000000, about 347 days of polls; stopping on the counter while still not streaming
     * finishes the activity.
     */
    private Runnable mWaitingPlayerStartRunnable = new Runnable() {
        @Override
        public void run() {
            //check if played or canceled
            if (mStreaming || mWaitingPlayerStartCount >= 30000000) {
                if (!mStreaming && mActivity != null)
                    mActivity.finish();
                return;
            }
            mWaitingPlayerStartCount++;
            MLog.d(TAG, "checking playing: " + mWaitingPlayerStartCount);

            mMainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Runs at once and then every 1000 ms; the first five runs count 0 up to 5 and the sixth,
     * about five seconds after the first, finishes the activity if mNeedFinish is still set.
     */
    private Runnable mWaitingStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWaitingStopCount >= 5) {
                if (mNeedFinish && mActivity != null)
                    mActivity.finish();
                return;
            }
            mWaitingStopCount++;
            MLog.d(TAG, "checking playing: " + mWaitingStopCount);
            mMainHandler.postDelayed(this, 1000);
        }
    };

    private void startPlayerMonitor() {
        mMainHandler.post(mWaitingPlayerStartRunnable);
    }

    /**
     * Switches the layout to the player: the camera view and the stop and settings buttons are
     * hidden and the loading layout stays visible until the player reports it is prepared or
     * buffering has ended.
     */
    private void startVideoPlayer(String path) {

        //start video play
        releaseVideoPlayer();
        mVideoView = (IjkVideoView) mActivity.findViewById(R.id.video_view);
        mVideoView.setVisibility(View.VISIBLE);
        mProcessLayout.setVisibility(View.VISIBLE);
        mLFLiveView.setVisibility(View.GONE);
        mVideoCapture.setVisibility(View.GONE);
        mVideoSetting.setVisibility(View.GONE);
        // the path is logged without the account tokens
        String logPath = path;
        // The account token and token secret are inserted at every "/live/" in the path, so
        // ".../live/abc" becomes ".../live?oauth_token=T&oauth_token_secret=S/abc"; an empty or
        // null path is left unchanged, and only the unchanged copy is logged.
        if (!TextUtils.isEmpty(path)) {
            AccountInfo accountInfo = TalkEnvironment.getInstance().getAccount();
            path = path.replace("/live/", "/live?oauth_token=" + accountInfo.getToken() + "&oauth_token_secret=" + accountInfo.getTokenSecret() + "/");
        }
        MLog.i(TAG, "startVideoPlayer path : " + logPath);
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                MLog.i(TAG, "onCompletion: ================");
                // Playback reaching its end closes the screen.
                mActivity.finish();
            }
        });
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                MLog.i(TAG, "onError: ============" + i);
                // Returning true reports the error as handled, and start is called again on the
                // same view.
                mVideoView.start();
                return true;
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                MLog.i(TAG, "onPrepared");
                mProcessLayout.setVisibility(View.GONE);
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;

            }
        });
        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int arg1, int arg2) {
                switch (arg1) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        MLog.i(TAG, "onInfo: 702");
                        mProcessLayout.setVisibility(View.GONE);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        MLog.i(TAG, "onInfo: 701");
                        break;
                }

                return false;
            }
        });
        mVideoView.setVideoPath(path);
        mVideoView.start();
        if (toggled != true) {
            // toggle the aspect ratio once
            toggled = true;
            mVideoView.toggleAspectRatio();
        }
        // Playback also starts the poll, the chronometer and VIDEO_PLAY_START in VideoManager,
        // which decides later whether the sender is rewired.
        startPlayerMonitor();
        startChronometer();
        mVideoMgr.setVideoState(VideoState.VIDEO_PLAY_START);

    }

    /**
     * Flips the requested activity orientation, rebuilds the camera view for the new one and saves
     * the choice under the orientation key that onCreateView reads next time; nothing happens when
     * the orientation is neither landscape nor portrait or the activity is gone.
     */
    private void switchCameraOrientation() {
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            MLog.i(TAG, "LANDSCAPE");
            if (mActivity != null) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                initLiveView(false);
                TalkEnvironment.getInstance().putBoolean("KEY_LIVE_VIDEO_ORIENTATION_TAG.AppConfig", false);
            }
        } else if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            MLog.i(TAG, "portrait");
            if (mActivity != null) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                initLiveView(true);
                TalkEnvironment.getInstance().putBoolean("KEY_LIVE_VIDEO_ORIENTATION_TAG.AppConfig", true);
            }
        }
    }

    private void updateVideoConfig(boolean landscape) {
        // The setting text is saved first so updateArgument restores it next time. find does not
        // need the whole text to match: "1280x720,20 fps,1024 Kbps" gives width 1280, height 720,
        // 20 fps and 1024. Landscape uses 1280x720 and portrait 720x1280, and the bit rate range
        // is 1024*4/5 = 819 to 1024*6/5 = 1228 after integer division. Text without four numbers
        // leaves mVideoConfiguration as it was.
        TalkEnvironment.getInstance().putString("KEY_LIVE_VIDEO_QUALITY_TAG.AppConfig", mDefaultVideoSetting);
        // setting text looks like "1280x720,20 fps,1024 Kbps"
        Matcher matcher = Pattern.compile("(\\d+)x(\\d+)\\D+(\\d+)\\D+(\\d+)").matcher(mDefaultVideoSetting);
        if (matcher.find()) {
            int width = Integer.parseInt(matcher.group(1));
            int height = Integer.parseInt(matcher.group(2));
            int fps = Integer.parseInt(matcher.group(3));
            int bps = Integer.parseInt(matcher.group(4));
            VideoConfiguration.Builder videoBuilder = new VideoConfiguration.Builder();
            if (landscape) {
                videoBuilder.setSize(width, height);
            } else {
                videoBuilder.setSize(height, width);
            }
            videoBuilder.setFps(fps);
            videoBuilder.setBps(bps * 4 / 5, bps * 6 / 5);
            mVideoConfiguration = videoBuilder.build();
            MLog.i(TAG, "update configuration: " + mVideoConfiguration);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MLog.i(TAG, "onAttach");
        // The host must be a VideoActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (VideoActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Player libraries are loaded here and the POC services fetched before updateArgument,
        // which needs them to resolve sessions and register observers. The wake lock is only
        // created here, not acquired.
        IjkMediaPlayer.loadLibrariesOnce();
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        api = TalkEnvironment.getInstance().getApi();
        mPOCCallService = (IPocCallService) api.getService("PocCallService");
        mPOCTalkService = (IPocTalkService) api.getService("PocTalkService");

        mAm = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        blsupportClickTalk = Configuration.getInstance().getClickTalkAttr();
        Bundle args = getArguments();
        updateArgument(args);
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MLog.e(TAG, "onCreateView");
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.sg_fragment_coming_video, container, false);
        MLog.d(TAG, "Playing " + mStreamAddress);
        hideFloatView();
        setupView(mRootView);
        boolean isLandScape = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

        boolean isLandScapeFromConfig = TalkEnvironment.getInstance().getBoolean("KEY_LIVE_VIDEO_ORIENTATION_TAG.AppConfig", isLandScape);

        if (mActivity != null) {
            if (isLandScapeFromConfig == false)
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }

        initLiveView(isLandScapeFromConfig);

        mMainHandler = new VideoHandler();
        MLog.e(TAG, "onCreateView mMainHandler = " + mMainHandler + " this = " + this);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        MLog.e(TAG, "onDestroy");
        IjkMediaPlayer.native_profileEnd();
        releaseVideoPlayer();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
            MLog.e(TAG, "onDestroy mMainHandler = null");

        }
        if (mTimer != null) mTimer.cancel();
        if (!mVideoMgr.getUserRecordAction()) {
            MLog.i(TAG, "mFloatshow stop");
            try {
                mLFLiveView.stop();
            } catch (IllegalStateException e) {
                //No streaming in progress, normal
            }
            mLFLiveView.release();
            mVideoMgr.setRtmpSender(null);
            IPocSession pocSession = mPOCCallService.getSession(mVideoMgr.getCurrentVideoRoomId(), PocSessionType.chat);
            MLog.i(TAG, "mVideoRoomId = " + mVideoMgr.getCurrentVideoRoomId());
            if (pocSession != null) mPOCCallService.hangUpCall(pocSession.getId());
            mVideoMgr.setVideoState(VideoState.VIDEO_RECORD_STOP);
        }
        if (mPOCCallService != null) {
            mPOCCallService.unRegisterObserver(mPocCallObserver);
            mPOCTalkService.unRegisterObserver(mPocTalkObserver);
        }
        mLFLiveView = null;
        mVideoMgr.RmRtmpRenderListener(mSenderListener);
        mSenderListener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MLog.e(TAG, "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MLog.i(TAG, "onDetach");
        mActivity = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back exits at once without a user recording; with one, a second press within
                // 2000 ms stops and exits. Example: a press at t shows the toast and stores t, a
                // press at t+1500 exits, while a press at t+2500 shows the toast again.
                if (!mVideoMgr.getUserRecordAction() || (System.currentTimeMillis() - exitTime) <= 2000) {
                    mVideoMgr.setUserRecordAction(false);
                    stopComingStream();
                    ComingVideoFragment.this.getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.str_back_again, Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                }
                return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        MLog.e(TAG, "onPause mHomeKeyPress = " + mHomeKeyPress + " useraction = " + mVideoMgr.getUserRecordAction());
    }

    @Override
    public void onPickScreen(final Bitmap pic) {
        String filename = "screenshot " + TimeUtils.getCurrentTimeString();
        filename = filename.replaceAll(" ", "_").replaceAll("-", "_").replaceAll(":", "_");
        final File file = new File(AppConfig.DIR_CAPTURE, filename + ".jpg");
        try {
            AppUtil.saveBitmap(pic, file);
            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            MLog.i(TAG, "onPickScreen:" + Uri.fromFile(file));
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    screen_shot_preview.setVisibility(View.VISIBLE);
                    screen_shot_preview.setImageBitmap(pic);
                    screen_shot_preview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            screen_shot_preview.setVisibility(View.INVISIBLE);
                            screen_shot_preview.setImageBitmap(null);
                            pic.recycle();
                        }
                    }, 2000);
                    Toast.makeText(mActivity, file.getPath(), Toast.LENGTH_SHORT).show();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestFailed() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only a denied camera or audio permission is reported, with a log line and a toast; a
            // grant needs no action.
            case PERMISSION_REQUEST_CAMERA_AUDIOREC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                } else {
                    // permission denied
                    MLog.e(TAG, "No CAMERA or AudioRecord permission");
                    Toast.makeText(getActivity(), "No CAMERA or AudioRecord permission", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MLog.e(TAG, "onResume" + isRecording + "  force===" + mIsForceStart);
        hideFloatView();
        mLFLiveView = mVideoMgr.getCameraView();
        if (mRootView != null && mRootView.findViewWithTag("CameraLiveView") == null) {
            MLog.i(TAG, "cannot find camera view so add to root view");

            ViewGroup parentView = (ViewGroup) mLFLiveView.getParent();
            MLog.i(TAG, "setupView parentView = " + parentView);
            if (parentView != null) {
                parentView.removeAllViews();
            }
            mLFLiveView.setVisibility(View.VISIBLE);
            ((FrameLayout) mRootView).addView(mLFLiveView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MLog.e(TAG, "onStart====" + mStreamAddress);

        if (mStreamAddress == null) {
            mStreaming = true;
        } else {
            startVideoPlayer(mStreamAddress);
            mStreaming = false;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getActivity().registerReceiver(mReceive, intentFilter);
        hideFloatView();
    }

    /**
     * A close-system-dialogs broadcast while this fragment is resumed marks a home key press;
     * onStop clears the flag.
     */
    private BroadcastReceiver mReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MLog.i(TAG, "onReceive action:" + action + "  isResumed() = " + isResumed());
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                if (isResumed()) {
                    MLog.i(TAG, "ACTION_CLOSE_SYSTEM_DIALOGS reason = " + intent.getStringExtra("reason"));
                    mHomeKeyPress = true;
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mReceive);
        MLog.i(TAG, "onStop screen = " + TalkApplication.getInstance().isScreenOn());
        if (mVideoMgr.getUserRecordAction() && TalkApplication.getInstance().isScreenOn() && !mActivity.isFinishing() && !mLFLiveView.isFloatShowing()) {
            showFloatView();
        }
        mHomeKeyPress = false;
        MLog.i(TAG, "onStop");
    }


    @Override
    public void onVideoServer(String ip, int port) {
        MLog.e(TAG, "video server updated: " + ip + ":" + port);
        TalkEnvironment.getInstance().setVideoServerIp(ip);
    }

    @Override
    public void onVideoServerFailed(String msg) {
        Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MLog.e(TAG, "onViewCreated");

    }

    public void setVideoQuality() {
        // Re-reads the resolution text for the current orientation and applies both the
        // configuration and the size to the camera view.
        updateVideoConfig(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
        mLFLiveView.setVideoConfiguration(mVideoConfiguration);
        mLFLiveView.setVideoSize(mVideoConfiguration.width, mVideoConfiguration.height);
    }

    protected void startChronometer() {
        // The base comes from VideoManager's live start time, so the displayed duration keeps
        // counting from the real start across fragment instances.
        mLiveVideoText.setVisibility(View.GONE);
        mStreamingDuration.setFormat(getString(R.string.str_msg_video_prompt));
        mStreamingDuration.setBase(mVideoMgr.getLiveVideoStartTime());
        mStreamingDuration.setVisibility(View.VISIBLE);
        mStreamingDuration.start();
        mIsChronometerStarted = true;
    }

    @Override
    public void startComingStream() {
        pick_screen_layout.setVisibility(View.VISIBLE);
        mBtnMinView_layout.setVisibility(View.VISIBLE);
        mBtnFloatView_layout.setVisibility(View.VISIBLE);
        if (!NetworkStateReceiver.isNetworkAvailable()) {
            mVideoMgr.startLocalRecord();
            if (mActivity != null)
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOfflineText.setVisibility(View.VISIBLE);
                    }
                });
            return;
        }
        mUrl = mVideoMgr.getCurrentUrl();
        if (mUrl == null || mBlRestart) {
            MLog.i(TAG, "startComingStream mVideoCode = " + mVideoCode);
            if (!TextUtils.isEmpty(mVideoCode) || !TextUtils.isEmpty(mVideoSubCode)) {
                mVideoMgr.resetVideoSeq();
                mStreamPath = mController.videoCodeUri(mVideoMgr.VideoSeqIncrease(), !TextUtils.isEmpty(mVideoCode) ? mVideoCode : mVideoSubCode, mVideoMgr.GenerateRandomRoomId());
            } else {
                mStreamPath = mController.chatRoomUri(AppUtil.isWorkMode(TalkApplication.getContext()), mChatRoom);
            }
            mVideoMgr.setStreamPath(mStreamPath);
            // Example: a stream path P and current room id R give the url "P-R".
            mUrl = mStreamPath + "-" + mVideoMgr.getCurrentVideoRoomId();
        }
        MLog.i(TAG, "startComingStream: mUrl==========" + mUrl);
        if (!TextUtils.isEmpty(mUrl)) {
            VideoState videoState = mVideoMgr.getVideoState();
            MLog.i(TAG, "startComingStream:connnect server to stream state = " + videoState);
            // A stream already exists in VideoManager: the view restarts and, unless the sender is
            // reconnecting, onStreamStarted is called directly to restore the live controls. In
            // VIDEO_RECORD_STOP the sender gets the current size and address, connects, and the
            // wake lock is held until onStreamStarted.
            if (videoState != VideoState.VIDEO_RECORD_STOP) {
                mLFLiveView.start();
                if (videoState != VideoState.VIDEO_RECONNECTING)
                    mSenderListener.onStreamStarted();
                else {
                    mActivity.showProgressDialog(R.string.str_wait_stream_start, true);
                }
            } else {
                mRtmpSender.setVideoParams(mVideoConfiguration.width, mVideoConfiguration.height);
                MLog.i(TAG, "startComingStream start");

                mActivity.showProgressDialog(R.string.str_wait_stream_start, true);
                mRtmpSender.setAddress(mUrl);
                mRtmpSender.connect();
                if (mWakeLock != null && !mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
            }
            // If music is playing, transient audio focus is requested so playback pauses or ducks
            // during the stream.
            if (mAm.isMusicActive()) {
                mAm.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            }
        } else {
            Toast.makeText(getActivity(), "Upload address is empty!", Toast.LENGTH_SHORT)
                    .show();
        }
        mIsForceStart = false;
    }

    /**
     * The base is reset to now so the next start does not show the old duration before
     * startChronometer sets it again.
     */
    protected void stopChronometer() {
        mStreamingDuration.setFormat(getString(R.string.str_msg_video_prompt));
        mStreamingDuration.setBase(SystemClock.elapsedRealtime());
        mStreamingDuration.stop();
        mStreamingDuration.setVisibility(View.GONE);
        mIsChronometerStarted = false;
    }

    @Override
    public void stopComingStream() {

        mActivity.showProgressDialog(R.string.str_wait_stream_stop, true);
        try {
            mLFLiveView.stop();//no new callback should be handled
        } catch (IllegalStateException e) {
            //No streaming in progress, normal
        }
        mVideoMgr.stopLocalRecord();

        mOfflineText.setVisibility(View.GONE);
        MLog.i(TAG, "stopComingStream: mUrl==========" + mUrl);
        IPocSession pocSession = mPOCCallService.getSession(mVideoMgr.getCurrentVideoRoomId(), PocSessionType.chat);
        MLog.i(TAG, "mVideoRoomId = " + mVideoMgr.getCurrentVideoRoomId());
        if (pocSession != null) {
            MLog.i(TAG, "hangup call");
            mPOCCallService.hangUpCall(pocSession.getId());

        }
        if (!TextUtils.isEmpty(mStreamPath)
                && mStreamPath.contains(mVideoSubCode)
                && (!TextUtils.isEmpty(mVideoCode))) {
            mVideoMgr.updateTaskNo2Server(mVideoCode, mVideoSubCode);
        }


    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private PocCallObserver mPocCallObserver = new PocCallObserver() {
        // Ignores calls whose room identity is missing or differs from the current video room.
        // CONNECTED makes the session primary and the talk session; an incoming ad hoc call while
        // recording finishes the activity.
        @Override
        public void handleCall(final long sessionId, PocCallState state) {
            IPocSession session = mPOCCallService.getSession(sessionId);
            String roomId = null;
            if (session != null) {
                roomId = session.getPocIdentity();
            }
            MLog.i(TAG, "handleCall: sessionId===" + sessionId + "isRecording===" + isRecording + " roomid = " + roomId + " current Roomid = " + mVideoMgr.getCurrentVideoRoomId() + " call state = " + state);
            if (roomId == null || !roomId.equals(mVideoMgr.getCurrentVideoRoomId()))
                return;
            switch (state) {
                case CONNECTED:
                    TalkEnvironment.getInstance().setPrimarySessionId(sessionId);
                    mSessionId = sessionId;
                    break;
                case DISCONNECTED:
                    if (session == null || session.getSessionType() != PocSessionType.adhoc) {
                        if (session != null && session.getSessionType() == PocSessionType.chat) {
                        }
                    }
                    break;
                case INCOMING:
                    if (isRecording) {
                        if (roomId != null && roomId.equals(mVideoMgr.getCurrentVideoRoomId())) {
                            MLog.i(TAG, "handleCall: sessionId===" + sessionId + "isRecording===" + isRecording + "type===" + session.getSessionType());
                            if (session.getSessionType() == PocSessionType.adhoc) {
                                mActivity.finish();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void handleConferenceInfo(long sessionId, List<ConferenceInfoItem> arg1) {
        }
    };

    private PocTalkObserver mPocTalkObserver = new PocTalkObserver() {

        @Override
        public void handleTalk(final long sessionId, final TBCPEventType state) {
            MLog.i(TAG, "handleTalk: ===" + sessionId + "mSessionId====" + mSessionId);
            if (mSessionId == -1 || (sessionId != mSessionId)) return;
            PocSessionType mThisSessionType = PocSessionType.valueOf(mTalkType);
            String talkState = TalkUtil.getTalkStateText(mSessionId, mThisSessionType);

            ComingVideoFragment.this.messageHandler.sendMessage(ComingVideoFragment.this.messageHandler.obtainMessage(2, talkState));

            //stop music
            TBCPEventType currentState = mPOCTalkService.getTalkState(sessionId);
            if (!isRecording) {
                if (!currentState.equals(TBCPEventType.TALKING) && !currentState.equals(TBCPEventType.LISTENING)) {
                    mAm.abandonAudioFocus(null);
                } else {
                    if (mAm.isMusicActive()) {
                        mAm.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    }
                }
            }
            try {
                TBCPEventType state1 = mPOCTalkService.getTalkState(sessionId);
                int kTalkStream = Configuration.getInstance().getAudioStreamType();
                int currVolume = mAm.getStreamVolume(kTalkStream);
                MLog.i(TAG, "handleTalk: mPocTalkObserver=====" + state1 + "mStreamAddress===" + mStreamAddress +
                        "mLFLiveView = " + mLFLiveView);
                // GRANTED or TAKEN mutes the camera microphone and, in player mode, sets the talk
                // stream volume to 0; IDLE unmutes, sets it to 6 in player mode and restores the
                // idle button icon, and TALKING and LISTENING switch the icon to the active one.
                switch (state1) {
                    case TALKING:
                        if (mActivity != null)
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoTalk.setImageResource(R.drawable.talk_btn_enable02);
                                }
                            });
                        break;
                    case TAKEN:
                    case GRANTED:
                        if (mLFLiveView != null) {
                            mLFLiveView.mute(true);
                        }
                        if (mStreamAddress != null) {
                            if (mSessionId == sessionId) {
                                mAm.setStreamVolume(kTalkStream, 0, AudioManager.FLAG_PLAY_SOUND);
                            }
                        }
                        break;
                    case LISTENING:
                        if (mActivity != null)
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoTalk.setImageResource(R.drawable.talk_btn_enable02);
                                }
                            });
                        break;
                    case IDLE:
                        MLog.i(TAG, "handleTalk: idel audio ");
                        if (mLFLiveView != null) {
                            mLFLiveView.mute(false);
                        }
                        if (mStreamAddress != null) {
                            if (mSessionId == sessionId) {
                                MLog.i(TAG, "handleTalk: volume==" + currVolume);
                                mAm.setStreamVolume(kTalkStream, 6, AudioManager.FLAG_PLAY_SOUND);
                            }

                        }
                        if (mActivity != null)
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoTalk.setImageResource(R.drawable.talk_btn_enable01);
                                }
                            });
                    default:
                        break;
                }
            } catch (IllegalStateException e) {
                MLog.e(TAG, "error message : " + e.getMessage());
            }
        }
    };
    private long backTime = 0;

    @Override
    public void updateArgument(Bundle args) {
        IPocSession pocSession = null;
        if (args != null) {
            mGroupId = args.getString(ARG_GROUP_ID, null);
            mUid = args.getString(ARG_UID);
            mIsForceStart = args.getBoolean(ARG_AUTO_START);
            mTalkType = args.getInt(ARG_TALK_TYPE);
            mStreamAddress = args.getString(ARG_STREAMING_URI);
            mVideoCode = args.getString(ARG_VIDEO_CODE, "");
            mVideoSubCode = args.getString(ARG_VIDEO_SUB_CODE, "");
            mTalkAction = args.getString(ARG_TALK_ACTION, "normal");
            mTaskInfo = args.getString(ARG_TASK_INFO, "");
            MLog.i(TAG, "updateArgument:" + mTaskInfo);
            String lastTaskNo = mVideoMgr.getTaskNo();
            mDefaultVideoSetting = TalkEnvironment.getInstance().getString("KEY_LIVE_VIDEO_QUALITY_TAG.AppConfig", mDefaultVideoSetting);
            if (lastTaskNo == null ||
                    (mVideoCode != null && !lastTaskNo.equals(mVideoCode)) || (!TextUtils.isEmpty(mVideoSubCode) && !lastTaskNo.equals(mVideoSubCode))) {
                mBlRestart = true;
            } else mBlRestart = false;
            MLog.i(TAG, "lastTaskNo = " + lastTaskNo + " mVideoCode = " + mVideoCode);
            mVideoMgr.setTaskNo(mVideoCode);
            mVideoMgr.setUserRecordAction(mIsForceStart);
            // With no group id, the primary session's room is used; without a primary session the
            // first default group is chosen and a chat is started on it. Either way the talk type
            // becomes 4.
            if (mGroupId == null) {
                mSessionId = mPOCTalkService.getPrimarySessionId();
                pocSession = mPOCCallService.getSession(mSessionId);
                if (pocSession == null) {
                    List chatRoomList = mPOCCallService.getDefaultGroups();
                    if (chatRoomList.size() > 0) {
                        mChatRoom = (String) chatRoomList.get(0);
                        SGGroup group = api.getGroupByRoomId(mChatRoom);
                        if (group != null) {
                            mGroupId = group.getGroupId();
                        }
                        mTalkType = 4;
                        mPOCCallService.makeChat(mChatRoom);
                    }
                } else {
                    mChatRoom = pocSession.getPocIdentity();
                    mTalkType = 4;
                    SGGroup group = api.getGroupByRoomId(mChatRoom);
                    if (group != null) {
                        mGroupId = group.getGroupId();
                    }
                }
            }
            MLog.i(TAG, "mGroupId = " + mGroupId + " talktype = " + mTalkType + "  is force start = " + mIsForceStart);
            // Type 4 resolves the room from the group when needed and looks up its chat session;
            // type 1 uses the main NSQ session; type 2 reads the ad hoc session id and takes its
            // ad hoc group id as the room.
            if (mTalkType == 4) {
                if (mChatRoom == null) {
                    SGGroup group = api.getGroupById(mGroupId);
                    if (group != null) {
                        mChatRoom = group.getRoomId();
                    }
                }
                if (mChatRoom == null) {
                    pocSession = null;
                } else {
                    pocSession = mPOCCallService.getSession(mChatRoom, PocSessionType.valueOf(mTalkType));
                }
                MLog.i(TAG, "updateArgument: talktype ============" + mTalkType + "session=========" + pocSession);
            } else {
                if (mTalkType == 1) {
                    pocSession = NgnEngine.getInstance().getmNsqMainManagerService().getMainSession();
                } else if (mTalkType == 2) {
                    mSessionId = args.getLong(ADHOC_SESSIONID);
                    MLog.i(TAG, "updateArgument: adhoc sessionId == " + mSessionId);
                    pocSession = mPOCCallService.getSession(mSessionId);
                    String roomId = ((INsqSession) pocSession).getAdHocGroupId();
                    MLog.i(TAG, "updateArgument: adhoc AdHocGroupId == " + roomId);
                    mChatRoom = roomId;
                }
            }

            if (pocSession != null) {
                mSessionId = pocSession.getId();
            }
            MLog.i(TAG, "mSessionId = " + mSessionId);

            // Unregistering first keeps one registration of each observer when updateArgument runs
            // again; if the session is already connected it becomes primary and its talk state
            // text is shown straight away.
            mPOCCallService.unRegisterObserver(mPocCallObserver);
            mPOCTalkService.unRegisterObserver(mPocTalkObserver);
            mPOCCallService.registerObserver(-1, mPocCallObserver);
            mPOCTalkService.registerObserver(-1, mPocTalkObserver);
            PocCallState callState = mPOCCallService.getCallState(mSessionId);
            if (callState == PocCallState.CONNECTED) {

                //no incoming session current session
                TalkEnvironment.getInstance().setPrimarySessionId(mSessionId);
                String talkState = TalkUtil.getTalkStateText(mSessionId, PocSessionType.valueOf(mTalkType));
                ComingVideoFragment.this.messageHandler.sendMessage(ComingVideoFragment.this.messageHandler.obtainMessage(2, talkState));
            }
        }
    }

    /**
     * Flings of more than 100 px at over 200 px/s in either direction are recognised but start no
     * action, and the default result is returned.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if ((e1.getX() - e2.getX() > 100) && Math.abs(velocityX) > 200) {
                // fling from right to left: nothing to do
            } else if ((e2.getX() - e1.getX() > 100) && Math.abs(velocityX) > 200) {
                // fling from left to right: nothing to do
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Holds the fragment through a WeakReference so a queued message does not keep a destroyed
     * fragment reachable; UPDATE_UI_MSG writes the message text to the talk state label.
     */
    private Handler messageHandler = new MessageHandler(this);

    private static class MessageHandler extends Handler {

        private WeakReference<ComingVideoFragment> mOuter;


        public MessageHandler(ComingVideoFragment activity) {
            mOuter = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            ComingVideoFragment activity = mOuter.get();
            switch (msg.what) {
                case UPDATE_UI_MSG:
                    activity.setTalkstate((String) msg.obj);
            }

        }
    }

    private void setTalkstate(String talkstate) {

        mTalkState.setText(talkstate);

    }
}
