/*
 * Runs one shared live-video session: it pushes the camera stream to an RTMP address, keeps the
 * stream alive with timed reconnects, and falls back to writing an MP4 file locally when the link
 * drops or frames are discarded, then queues that file for upload. restartComingStream builds the
 * address from the stored Intent's extras and connects the sender; the sender listener's callbacks
 * then move mState through setVideoState, which tells the registered VideoCallbacks and
 * RtmpRenderListeners. Reconnects, forced restarts and local start/stop all go through one Handler
 * on a private thread, so those steps run in message order. The shared state is mState,
 * mBlUserRecord, mLocalPacker, mReserveFreame and the sound ids. setVideoIntent and getCameraView
 * must be called before a stream starts, because most methods read the Intent extras or use
 * mCameraView without building them.
 */
package com.android.shuguotalk.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.activity.OfflineVideoListActivity;
import com.android.shuguotalk.activity.VideoActivity;
import com.android.shuguotalk.activity.VideoListActivity;
import com.android.shuguotalk_lib.Task.UserTaskInfo;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.message.utils.FileUtils;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;
import com.android.shuguotalk_lib.netstate.NetChangeObserver;
import com.android.shuguotalk_lib.netstate.NetworkStateReceiver;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;
import com.android.shuguotalk_lib.utils.FileSizeUtil;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.video.VideoController;
import com.garbeto.sopcastsdk.configuration.VideoConfiguration;
import com.garbeto.sopcastsdk.entity.Frame;
import com.garbeto.sopcastsdk.stream.packer.Packer;
import com.garbeto.sopcastsdk.stream.packer.mp4.Mp4Packer;
import com.garbeto.sopcastsdk.stream.packer.rtmp.RtmpPacker;
import com.garbeto.sopcastsdk.stream.sender.rtmp.RtmpSender;
import com.garbeto.sopcastsdk.stream.sender.rtmp.packets.Audio;
import com.garbeto.sopcastsdk.stream.sender.rtmp.packets.Video;
import com.garbeto.sopcastsdk.stream.sender.sendqueue.NormalSendQueue;
import com.garbeto.sopcastsdk.ui.CameraLivingView;
import com.garbeto.sopcastsdk.utils.SopCastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.register.PocRegisterObserver;
import org.fenvavia.poc.register.RegState;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton: the private constructor is reached only through getInstance, and the handler
 * thread, the sound player and both observers are set up once there for the life of the process.
 */
public class VideoManager {

    // Intent 中传过来的参数。
    private static final String ARG_GROUP_ID = "group_id";
    private static final String ARG_VIDEO_CODE = "video_code";
    /**
     * The sub-task code is read from the same extras as the video code. It is matched against
     * mStreamPath on disconnect and stored with each offline upload.
     */
    private static final String ARG_VIDEO_SUB_CODE = "subtask";

    private final static String TAG = "VideoManager";
    /**
     * Public and static, but it is filled lazily by getInstance, so it stays null until that first
     * call.
     */
    public static VideoManager instance;
    private CameraLivingView mCameraView = null;
    private Intent mVideoIntent = null;
    private RtmpSender mRtmpSender = null;
    private String mUrl;
    /**
     * One Toast is built on the first reconnect and shown again on each later one, so repeated
     * retries do not build new Toast objects.
     */
    private Toast retryTosst = null;
    /**
     * This is the base stream path only; the address actually dialled is this value plus '-' plus
     * mVideoRoomId, built in restartComingStream.
     */
    private String mStreamPath = null;
    // 最大重试次数
    public final static int MAX_RETRY_TIMES = 1000;
    private int mRestartCount = 0;
    /**
     * Volatile because the handler thread, the sender callbacks and UI callers all read and write
     * it.
     */
    private volatile VideoState mState = VideoState.VIDEO_RECORD_STOP;
    /**
     * An elapsedRealtime mark, set on stream start, disconnect and publish failure; the
     * local-record stop check measures its 120-second window from here.
     */
    private long mStartTime = 0;
    /**
     * Wall-clock time of the last onDiscard; local recording keeps going while this is less than
     * 60 seconds old.
     */
    private long mDisCardTime = 0;
    /**
     * Cleared as a whole when setRtmpSender(null) detaches the sender, so listeners must register
     * again for the next session.
     */
    private ArrayList<RtmpRenderListener> mRenderListenerList = null;
    /**
     * Set by GenerateRandomRoomId. It is appended to the stream address and used to find or open
     * the chat session for the live room.
     */
    private String mVideoRoomId = null;
    //连续视频使用的命令ID
    private int mLiveSeq = 0;
    //一次连续视频开始录制时的序列号。
    private int mLocalStartSeq = 0;
    private AudioManager mAm = null;
    private String mTaskNo = null;
    private NormalSendQueue mSendQueue = null;

    private Mp4Packer mLocalPacker = null;
    private String mLocalPath = null;
    /**
     * All MSG_EVENT_* messages are handled on this thread, so a local start, a stop check and a
     * restart never overlap one another.
     */
    private HandlerThread mHandlethread = new HandlerThread("localpacker");
    private Handler mHandler = null;
    private String mThirdPartUserNo = null;
    private String mThirdPartUserName = null;
    /**
     * True while the user wants the live video. The restart, force-restart and keep-recording
     * checks all require it, and stopVideo clears it before tearing down.
     */
    private boolean mBlUserRecord = false;
    private final static int MSG_EVENT_STOP_LOCAL_RECORD = 1;
    private final static int MSG_EVENT_RESTART_STREAM = 2;
    private final static int MSG_EVENT_FORCE_RESTART = 3;
    private final static int MSG_EVENT_START_LOCAL_RECORD = 4;
    private API mApi = null;
    private NetworkStateReceiver mNetworkReceiver = null;
    private IPocRegisterService registerService = null;
    //记录存盘是否已经启动。
    private boolean mIsLocalStarted = false;

    /**
     * Holds frames the sender dropped, until the local packer replays them. It is bounded at
     * MAX_DATA_RESERVE_SIZE with fair ordering, and put waits for space once that many frames are
     * held.
     */
    private ArrayBlockingQueue<Frame> mReserveFreame = null;
    private static final int MAX_DATA_RESERVE_SIZE = 800;
    private List<VideoCallback> callbacks = new ArrayList<>();

    // 是否为离线模式
    private boolean mBlOfflineMode = false;

    private VideoController mController;

    private SoundPoolPlayer mSoundPlayer = null;
    /**
     * Each sound id is -1 when nothing is playing. Callers check for < 0 before starting a sound
     * and set -1 again after stopping it.
     */
    private int mSndLiveId = -1;
    private int mSndOfflineId = -1;
    private int mSndRecontId = -1;

    /**
     * The thread must be started before its Looper is passed to the Handler. The Handler must also
     * exist before the observers are registered, because the registration callback posts to it.
     */
    private VideoManager() {
        mController = VideoController.getInstance();
        mAm = (AudioManager) TalkApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        mRenderListenerList = new ArrayList<RtmpRenderListener>();
        mSendQueue = new NormalSendQueue();
        mReserveFreame = new ArrayBlockingQueue<Frame>(MAX_DATA_RESERVE_SIZE, true);
        mApi = TalkEnvironment.getInstance().getApi();
        mHandlethread.start();
        mSoundPlayer = SoundPoolPlayer.getInstance();
        mSoundPlayer.loadSounds();
    
        mHandler = new Handler(mHandlethread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Local recording starts here, on the handler thread, whether the message came
                // from a disconnect or from discarded frames.
                if (msg.what == MSG_EVENT_START_LOCAL_RECORD) {
                    startLocalRecord();
                } else if (msg.what == MSG_EVENT_STOP_LOCAL_RECORD) {
                    MLog.i(TAG, "handle MSG_EVENT_STOP_LOCAL_RECORD");
                    // With no packer there is no file to finish, so the message does nothing, and
                    // the reserve is left as it is.
                    if (mLocalPacker != null) {
                        CameraLivingView view = mCameraView;
                        // The milliseconds since the last start or disconnect mark, compared in
                        // seconds below.
                        long time = SystemClock.elapsedRealtime() - mStartTime;
                    
                        long timeD = System.currentTimeMillis() - mDisCardTime;
                        MLog.i(TAG, "MSG_EVENT_STOP_LOCAL_RECORD time = " + time + "mState == " + mState
                                + "  getUserRecordAction = " + getUserRecordAction() + " isStreaming = "
                                + (view != null && view.isStreaming()) + " timeD = " + timeD);
                        // Recording is kept only while the user still records and the view still
                        // streams. One of these must also hold: live for under 120 s, a discard
                        // within 60 s, reconnecting, or stopped. Example: live and connected 90 s
                        // ago gives 90 < 120, so it checks again in 60 s; at 150 s with the last
                        // discard 70 s back, no branch holds and the file is closed.
                        if (getUserRecordAction() && view != null && view.isStreaming() && ((mState == VideoState.VIDEO_RECORDING && time / 1000 < 120)
                                || ((timeD / 1000) < 60) || (mState == VideoState.VIDEO_RECONNECTING)
                                || (mState == VideoState.VIDEO_RECORD_STOP))) {
                            //60秒之后再检查一次，如果是在推流，则继续存盘，否则停止。
                            mHandler.sendEmptyMessageDelayed(MSG_EVENT_STOP_LOCAL_RECORD, 60000);
                        } else {
                            // Leaving offline mode, the offline loop stops and the live loop
                            // resumes only when the stream is back and no live sound is already
                            // playing.
                            mSoundPlayer.removeLoop(mSndOfflineId);
                            mSndOfflineId = -1;
                            if (getUserRecordAction() && mState == VideoState.VIDEO_RECORDING 
                                    && mSndLiveId < 0) {
                                mSndLiveId = mSoundPlayer.playSoundLoop(SoundPoolPlayer.SOUND.video_live, 30000);
                            }
                            Toast.makeText(TalkApplication.getContext(), R.string.str_msg_video_offline_finish, Toast.LENGTH_SHORT).show();
                            //停止存盘
                            if (view != null) {
                                // The packer is detached from the view before it is stopped, so no
                                // more frames are fed to a closed file; the null check on the
                                // snapshot covers a view that stopVideo already released.
                                view.removeSubPacker(mLocalPacker);
                            }
                            mLocalPacker.stop();
                            mIsLocalStarted = false;
                            mLocalPacker = null;
                            //上传视频
                            uploadOfflineVideo(mLocalPath);
                            for (int i = 0; i < mRenderListenerList.size(); i++) {
                                mRenderListenerList.get(i).LocalVideoStop();
                            }
                            //通知界面修改按钮的状态。
                            if (mState == VideoState.VIDEO_RECORD_STOP) {
                                Iterator<VideoCallback> iterator = callbacks.iterator();
                                while (iterator.hasNext()) {
                                    VideoCallback callback = iterator.next();
                                    callback.liveVideoOff();
                                }
                            }
                        }
                        mReserveFreame.clear();
                    }
                } else if (msg.what == MSG_EVENT_RESTART_STREAM) {
                    // A restart happens only when the network is up, the state is stopped and the
                    // user still records. Setting RECONNECTING right after means a second queued
                    // restart message finds the state is no longer stopped and does nothing.
                    boolean retFlag = NetworkStateReceiver.isNetworkAvailable();
                    MLog.i(TAG, "handle MSG_EVENT_RESTART_STREAM isNetworkAvailable?" + retFlag);
                    if (NetworkStateReceiver.isNetworkAvailable() && mState == VideoState.VIDEO_RECORD_STOP
                            && getUserRecordAction()) {
                        restartComingStream();
                        setVideoState(VideoState.VIDEO_RECONNECTING);
                    }

                } else if (msg.what == MSG_EVENT_FORCE_RESTART) {
                    MLog.i(TAG, "MSG_EVENT_FORCE_RESTART mBlUserRecord = " +
                        mBlUserRecord + " mstate = " + mState);
                    // This is the 30-second watchdog scheduled in onConnecting. If the user still
                    // records and the stream never reached RECORDING, the sender is stopped and a
                    // fresh connect is made.
                    if (mBlUserRecord && mState != VideoState.VIDEO_RECORDING) {
                        MLog.w(TAG, "MSG_EVENT_FORCE_RESTART stop rtmp");
                        getRTmpSender().stop();
                        MLog.w(TAG, "MSG_EVENT_FORCE_RESTART stop rtmp finish");
                        restartComingStream();
                        setVideoState(VideoState.VIDEO_RECONNECTING);
                    }
                }
            }
        };

        // Registration events are watched so that a REGISTERED notice can restart a stopped stream
        // the user still wants.
        startNetStateObserver();
        registerService = NgnEngine.getInstance().getRegisterService();
        registerService.registerObserver(mRegisterObserver);
    }
    
    private NetChangeObserver mNetObserver = new NetChangeObserver() {
        public void onConnect(int type) {
        }
    
        public void onDisConnect() {
            super.onDisConnect();
        }
    };

    private RtmpSender.OnSenderListener mSenderListener = new RtmpSender.OnSenderListener() {

        @Override
        public void onConnecting() {
            MLog.i(TAG, "onConnecting: ");
            // Any earlier watchdog is removed first, so only one 30-second force-restart timer is
            // pending per connect attempt.
            mHandler.removeMessages(MSG_EVENT_FORCE_RESTART); //先去掉，放在最后启动。
            mHandler.sendEmptyMessageDelayed(MSG_EVENT_FORCE_RESTART, 30000);
        }

        @Override
        public void onConnected() {
            // A connection resets the failure count, so MAX_RETRY_TIMES counts only failures in a
            // row.
            mRestartCount = 0;
            MLog.i(TAG, "onConnected: ");
            mHandler.removeMessages(MSG_EVENT_FORCE_RESTART);
            Packer packer = mCameraView.getPacker();
            if (mCameraView != null) {
                // If the camera is already streaming, its packer and the sender are restarted;
                // otherwise starting the camera begins the flow.
                if (mCameraView.isStreaming()) {
                    if (packer != null) {
                        packer.start();
                    }

                    if (mRtmpSender != null) {
                        mRtmpSender.start();
                    }
                } else {
                    mCameraView.start();
                }
            }

            if (mRtmpSender != null) {
                mCameraView.setSender(mRtmpSender);
            }

            // The stored codec header buffers are rewound with position(0) and fed first, so the
            // new connection gets the stream headers before any frames; without the rewind an
            // earlier read would leave nothing to send.
            if (packer != null) {
                if (mCameraView.getVideoHeaderByteBuffer() != null) {
                    mCameraView.getVideoHeaderByteBuffer().position(0);
                    packer.onVideoData(mCameraView.getVideoHeaderByteBuffer(),
                         mCameraView.getVideoMediaInfo());
                }

                if (mCameraView.getAudioHeaderByteBuffer() != null) {
    	            mCameraView.getAudioHeaderByteBuffer().position(0);
    	            packer.onAudioData(mCameraView.getAudioHeaderByteBuffer(),
                        mCameraView.getAudioMediaInfo());
                }
            }

            for (int i = 0; i < mRenderListenerList.size(); i++) {
                mRenderListenerList.get(i).onConnected();
            }

            // If a local file is being written when the link returns, it is closed after 5
            // minutes. The hasMessages check keeps an earlier timer from being pushed back.
            if (mLocalPacker != null) {
                //视频连接上了，5分钟之后停止存盘
                if (!mHandler.hasMessages(MSG_EVENT_STOP_LOCAL_RECORD)) {
                    MLog.i(TAG, "stream connected send MSG_EVENT_STOP_LOCAL_RECORD delay 5min");
                    mHandler.sendEmptyMessageDelayed(MSG_EVENT_STOP_LOCAL_RECORD, 60 * 5 * 1000);
                }
            }
        }

        @Override
        public void onDisConnected() {
            MLog.i(TAG, "onDisConnected: ");
            mHandler.removeMessages(MSG_EVENT_FORCE_RESTART);
            // The mark is reset so the local-record stop check measures time from the drop.
            mStartTime = SystemClock.elapsedRealtime();
            for (int i = 0; i < mRenderListenerList.size(); i++) {
                mRenderListenerList.get(i).onDisConnected();
            }
            mUrl = null;
            IPocCallService pcs = (IPocCallService) TalkEnvironment.getInstance().getApi().getService("PocCallService");
            IPocSession session = pcs.getSession(mVideoRoomId, PocSessionType.chat);
            MLog.i(TAG, "mVideoRoomId = " + mVideoRoomId);
           
            // The live room's chat session is hung up, and onStreamStarted opens it again by
            // makeChat when the stream returns.
            if (session != null) {
                MLog.i(TAG, "hangup call");
                pcs.hangUpCall(session.getId());
            }
            // The state is set to stopped before local recording is queued, so startLocalRecord
            // sees a stopped state and plays the offline sound.
            setVideoState(VideoState.VIDEO_RECORD_STOP);
            getRTmpSender().stop();
            mHandler.sendEmptyMessage(MSG_EVENT_START_LOCAL_RECORD);
            Packer packer = mCameraView.getPacker();
            if (packer != null) {
                packer.stop();
            }
            //检查离线模式下的任务或子任务是否更新成功了，如果没有，则上报一次实时的流路径
            if (mVideoIntent != null) {
                Bundle b = mVideoIntent.getExtras();
                String strVideoCode = b.getString(ARG_VIDEO_CODE, "");
                String strVideoSubCode = b.getString(ARG_VIDEO_SUB_CODE, "");
                if (!TextUtils.isEmpty(mStreamPath) 
                        && mStreamPath.contains(strVideoSubCode)
                        && (!TextUtils.isEmpty(strVideoCode))) {
                    updateTaskNo2Server(strVideoCode, strVideoSubCode);
                }
            }

            //启动重连机制。
            boolean retFlag = NetworkStateReceiver.isNetworkAvailable();
            // The first reconnect is queued 2 s later, and any pending one is removed first so
            // only one restart stays queued.
            if (retFlag) {
                mHandler.removeMessages(MSG_EVENT_RESTART_STREAM);
                mHandler.sendEmptyMessageDelayed(MSG_EVENT_RESTART_STREAM, 2000);
            }

            MLog.i(TAG, "onDisConnected: mSndLiveId = " + mSndLiveId + "   mSndRecontId = " + mSndRecontId);
            //停止播放提示音
            if (mSndLiveId >= 0) {
                mSoundPlayer.removeLoop(mSndLiveId);
                mSndLiveId = -1;
            }

            if (mSndRecontId >= 0) {
                mSoundPlayer.stopSound(mSndRecontId);
                mSndRecontId = -1;
            }
        }

        @Override
        public void onPublishFail() {
            boolean retFlag = NetworkStateReceiver.isNetworkAvailable();
            MLog.i(TAG, "onPublishFail: network available?:" + retFlag);
            mHandler.removeMessages(MSG_EVENT_FORCE_RESTART);
            mStartTime = SystemClock.elapsedRealtime();

            // After MAX_RETRY_TIMES failures in a row, the float view's camera is released when it
            // is showing and the state is set to stopped without queuing another restart.
            if (mRestartCount >= MAX_RETRY_TIMES) {
                if (mCameraView.isFloatShowing()) {
                    mCameraView.hideFloatView();
                    mCameraView.stop();
                    mCameraView.release();
                    mCameraView = null;
                }
                setVideoState(VideoState.VIDEO_RECORD_STOP);
            } else {
                getRTmpSender().stop();
                Packer packer = mCameraView.getPacker();
                if (packer != null) {
                    packer.stop();
                }
                setVideoState(VideoState.VIDEO_RECORD_STOP);
                // The count rises only when a retry is actually queued, so failures while the
                // network is down do not use up the limit. Example: at count 999 with the network
                // up, it becomes 1000 and the next failure takes the branch above.
                retFlag = NetworkStateReceiver.isNetworkAvailable();
                if (retFlag) {
                    mRestartCount++;
                    mHandler.removeMessages(MSG_EVENT_RESTART_STREAM);
                    mHandler.sendEmptyMessageDelayed(MSG_EVENT_RESTART_STREAM, 2000);
                }
            }

            for (int i = 0; i < mRenderListenerList.size(); i++) {
                mRenderListenerList.get(i).onPublishFail();
            }

            //停止播放提示音
            if (mSndLiveId >= 0) {
                mSoundPlayer.removeLoop(mSndLiveId);
                mSndLiveId = -1;
            }

            if (mSndRecontId >= 0) {
                mSoundPlayer.stopSound(mSndRecontId);
                mSndRecontId = -1;
            }
        }

        @Override
        public void onNetGood() {
            for (int i = 0; i < mRenderListenerList.size(); i++) {
                mRenderListenerList.get(i).onNetGood();
            }
        }

        @Override
        public void onNetBad() {
            MLog.i(TAG, "onNetBad: ");
            for (int i = 0; i < mRenderListenerList.size(); i++) {
                mRenderListenerList.get(i).onNetBad();
            }
        }

        @Override
        public void onStreamStarted() {
            MLog.i(TAG, "onStreamStarted: ");
            mHandler.removeMessages(MSG_EVENT_FORCE_RESTART);
            // The live start is marked here, so the 120-second window in the local stop check
            // counts from this moment.
            mStartTime = SystemClock.elapsedRealtime();
            for (int i = 0; i < mRenderListenerList.size(); i++) {
                mRenderListenerList.get(i).onStreamStarted();
            }
            // getInstance returns this same object, so this is the manager's own state change, and
            // it fires liveVideoOn.
            VideoManager.getInstance().setVideoState(VideoState.VIDEO_RECORDING);

            // A chat session for the room is opened only if none exists, which reopens the one
            // that onDisConnected hung up.
            if (mVideoRoomId != null) {
                IPocCallService pcs = (IPocCallService) TalkEnvironment.getInstance().getApi()
                        .getService("PocCallService");
                IPocSession session = pcs.getSession(mVideoRoomId, PocSessionType.chat);
                if (session == null) {
                    MLog.i(TAG, "onStreamStarted: make chat ");
                    pcs.makeChat(mVideoRoomId);
                }
            }
            mCameraView.hideTryingTip();
            //停止播放提示音
            mSoundPlayer.stopSound(mSndRecontId);
            mSndRecontId = -1;
            mSoundPlayer.removeLoop(mSndLiveId);
            mSndLiveId = -1;
            mSoundPlayer.removeLoop(mSndOfflineId);
            mSndOfflineId = -1;
            //播放直播提示音
            if (mSndLiveId < 0) {
                mSndLiveId = mSoundPlayer.playSoundLoop(SoundPoolPlayer.SOUND.video_live, 30000);
            }
        }

        @Override
        public void onDiscard(ArrayBlockingQueue<Frame> frames) {
            MLog.i(TAG, "onDiscard queue size : " + frames.size() + " mLocalPacker = " + mLocalPacker);
            int nd = frames.size();
            mDisCardTime = System.currentTimeMillis();
            if (nd > 0 && mLocalPacker == null) {
                //直接存起来
                mReserveFreame.clear();
                Iterator<Frame> iterator = frames.iterator();
                while (iterator.hasNext()) {
                    Frame f = iterator.next();
                    try {
                        mReserveFreame.put(f);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                // The start message runs on the handler thread; the 5-minute stop is added only if
                // none is pending, so the earlier deadline is kept.
                mHandler.sendEmptyMessage(MSG_EVENT_START_LOCAL_RECORD);
                if (!mHandler.hasMessages(MSG_EVENT_STOP_LOCAL_RECORD)) {
                    MLog.i(TAG, "find onDiscard data, so start local record and delay 5min stop");
                    mHandler.sendEmptyMessageDelayed(MSG_EVENT_STOP_LOCAL_RECORD, 60 * 5 * 1000);
                }
            }
        }
    };

    private PocRegisterObserver mRegisterObserver = new PocRegisterObserver() {
        
        @Override
        public void notifyRegistrationState(RegState state, int errCode) {
            if (state == RegState.REGISTERED) {
                MLog.i(TAG, "RegState.REGISTERED mBlUserRecord = " + mBlUserRecord
                        + "   mState = " + mState);
                // Re-registration restarts the stream only when the user still records and nothing
                // is live or reconnecting.
                if (mBlUserRecord && mState == VideoState.VIDEO_RECORD_STOP) {
                    mHandler.sendEmptyMessage(MSG_EVENT_RESTART_STREAM);
                }
            }
        }
    };

    /**
     * Synchronized, so two threads racing on the first call cannot build two managers, two handler
     * threads or two sets of observers.
     */
    public static synchronized VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    public String getCurrentVideoRoomId() {
        return mVideoRoomId;
    }

    public Intent getVideoIntent() {
        return mVideoIntent;
    }

    public void setVideoIntent(Intent intent) {
        mVideoIntent = intent;
    }

    public String getCurrentUrl() {
        return mUrl;
    }

    public void setMute(boolean mute) {
        if (mCameraView != null) {
            mCameraView.mute(mute);
        }
    }

    public long getLiveVideoStartTime() {
        return mStartTime;
    }

    /**
     * Pre-increments the sequence: after resetVideoSeq the first call returns 1, then 2, and so
     * on.
     */
    public int VideoSeqIncrease() {
        mLiveSeq++;
        return mLiveSeq;
    }

    /**
     * A new stream path starts its sequence again from 0.
     */
    public void resetVideoSeq() {
        mLiveSeq = 0;
    }

    /**
     * With a group_id extra, the group's room id is used; otherwise it is the primary talk
     * session's identity. It returns null when there is no Intent, no extras or no session.
     */
    private String getRoomId() {
        String roomId = null;

        Intent i = getVideoIntent();
        Bundle b = i == null ? null : i.getExtras();
        if (b != null) {
            API _api = TalkEnvironment.getInstance().getApi();

            String groupId = b.getString(ARG_GROUP_ID, null);
            if (groupId != null) {
                //指定了群组时使用群组的房间号
                roomId = _api.getGroupById(groupId).getRoomId();
            } else {
                //普通一对一对讲
                IPocCallService pcs = (IPocCallService) _api.getService("PocCallService");
                IPocTalkService ptt = (IPocTalkService) _api.getService("PocTalkService");
                IPocSession session = pcs.getSession(ptt.getPrimarySessionId());
                roomId = session == null ? null : session.getPocIdentity();
            }
        }
        return roomId;
    }

    /**
     * Strips spaces, colons and dashes from the current time string, then appends the current time
     * in milliseconds modulo 1000, giving a compact digits-only tag.
     */
    private String getTimeTag() {
        return TimeUtils.getCurrentTimeString().replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "")
                + TimeUtils.getCurrentTime() % 1000;
    }

    public static Uri getUri(Context ctx, String path) {
        File file = new File(path);
        Uri uri = null;
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(file);
        } else {
            /*
             * 把文件路径换成content://xxx.xx.fileprovider样式的URI
             */
            try {
                uri = FileProvider.getUriForFile(ctx
                        , "com.itownet.eim.platform.fileprovider", file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    public void setUserRecordAction(boolean flag) {
        mBlUserRecord = flag;
    }

    public boolean getUserRecordAction() {
        return mBlUserRecord;
    }

    public void setthirdPartUserName(String name) {
        mThirdPartUserName = name;
    }

    public String getthirdPartUserName() {
        return mThirdPartUserName;
    }

    public void setThirdPartUserNo(String number) {
        mThirdPartUserNo = number;
    }

    public String getThirdPartUserNo() {
        return mThirdPartUserNo;
    }

    /**
     * Callbacks fire only on a real change, so setting the same state twice notifies once. The old
     * value is kept before the write for that comparison.
     */
    public void setVideoState(VideoState state) {
        VideoState tmpState = mState;
        mState = state;
        MLog.i(TAG, "setVideoState state = " + state);
        if (mState != tmpState) {
            switch (state) {
                case VIDEO_RECORDING:
                    for (VideoCallback callback : callbacks) {
                        callback.liveVideoOn(mTaskNo);
                    }
                    break;
                case VIDEO_RECORD_STOP:
                    // While a local file is still being written, liveVideoOff is withheld, so the
                    // UI keeps showing video on until the handler closes the file.
                    if (mLocalPacker == null) {
                        for (VideoCallback callback : callbacks) {
                            callback.liveVideoOff();
                        }
                    }
                    MLog.i(TAG, "VIDEO_RECORD_STOP mBlUserRecord = " + mBlUserRecord);
                    // Once the user has stopped, the upload manager starts after a 1000 ms delay
                    // and every prompt sound is cleared.
                    if (!mBlUserRecord) {
                        OfflineVideoUploadManager mgr = OfflineVideoUploadManager.getInstance();
                        MLog.i(TAG, "UploadOfflineVideoMgr = " + mgr);
                        mgr.startUpload(1000);
                        mSoundPlayer.removeLoop(mSndOfflineId);
                        mSoundPlayer.removeLoop(mSndLiveId);
                        mSoundPlayer.stopSound(mSndRecontId);
                        mSndOfflineId = -1;
                        mSndLiveId = -1;
                        mSndRecontId = -1;
                    }
                    break;
                case VIDEO_RECONNECTING:
                    for (VideoCallback callback : callbacks) {
                        callback.liveVideoReconnect(mTaskNo);
                    }
                    break;
                case VIDEO_PLAY_START:
                    for (VideoCallback callback : callbacks) {
                        callback.videoPlayOn();
                    }
                    break;
                case VIDEO_PLAY_STOP:
                    for (VideoCallback callback : callbacks) {
                        callback.liveVideoOff();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Synchronized, and duplicates are ignored, so a callback registered twice is notified once.
     */
    public synchronized void registerCallback(VideoCallback callback) {
        if (callbacks.contains(callback) == false) {
            callbacks.add(callback);
        }
    }

    public synchronized void unRegisterCallback(VideoCallback callback) {
        if (callbacks.contains(callback) == true) {
            callbacks.remove(callback);
        }
    }

    public VideoState getVideoState() {
        return mState;
    }

    /**
     * Built lazily and cached. stopVideo releases and nulls it, so the next call builds a fresh
     * view.
     */
    public CameraLivingView getCameraView() {
        if (mCameraView == null) {
            mCameraView = new CameraLivingView(TalkApplication.getContext());
            mCameraView.init();
            mCameraView.enableTimeDisplay(true);
            mCameraView.setTag("CameraLiveView");
        }

        return mCameraView;
    }

    public void setTaskNo(String taskNo) {
        mTaskNo = taskNo;
    }

    public void setStreamPath(String path) {
        mStreamPath = path;
    }

    public String getTaskNo() {
        return mTaskNo;
    }

    /**
     * The id is "000" plus the current milliseconds. It is stored as the room id, so later
     * addresses and chat lookups use it.
     */
    public String GenerateRandomRoomId() {
        String id = "000" + System.currentTimeMillis();
        MLog.i(TAG, "GenerateRandomRoomId" + id);
        mVideoRoomId = id;
        return id;
    }

    /**
     * Passing null detaches the listener from the old sender and drops all render listeners; a
     * non-null sender simply replaces the field.
     */
    public void setRtmpSender(RtmpSender sender) {
        if (sender == null && mRtmpSender != null) {
            mRtmpSender.setSenderListener(null);
            mRenderListenerList.clear();
        }
        mRtmpSender = sender;
    }

    /**
     * A new sender gets the shared send queue. The listener is set again on every call, so a
     * sender passed in from outside also reports to this manager.
     */
    public RtmpSender getRTmpSender() {
        if (mRtmpSender == null) {
            mRtmpSender = new RtmpSender();
            mRtmpSender.setSendQueue(mSendQueue);
        }
        mRtmpSender.setSenderListener(mSenderListener);

        return mRtmpSender;
    }

    public void AddRtmpRenderListener(RtmpRenderListener listener) {
        mRenderListenerList.add(listener);
    }

    public void RmRtmpRenderListener(RtmpRenderListener listener) {
        mRenderListenerList.remove(listener);
    }

    /**
     * The prompt sounds switch to the reconnect one, the stream path is rebuilt from the Intent
     * extras, and the connect itself runs through the library's non-UI processor.
     */
    public void restartComingStream() {
        if (retryTosst == null) {
            retryTosst = Toast.makeText(TalkApplication.getContext(), R.string.str_restart_video, Toast.LENGTH_SHORT);
        }
        //停止播放提示音
        mSoundPlayer.removeLoop(mSndLiveId);
        mSndLiveId = -1;
        mSoundPlayer.removeLoop(mSndOfflineId);
        mSndOfflineId = -1;
        //播放重接提示音，循环直到连接上为止。
        if (mSndRecontId < 0) {
            mSndRecontId = mSoundPlayer.playSound(SoundPoolPlayer.SOUND.video_reconnect, -1);
        }

        String streamPath = null;
        String chatroomId = getRoomId();

        Intent i = getVideoIntent();
        Bundle b = i == null ? null : i.getExtras();
        String strVideoCode = b == null ? null : b.getString(ARG_VIDEO_CODE, "");
        String strVideoSubCode = b == null ? null : b.getString(ARG_VIDEO_SUB_CODE, "");
        MLog.i(TAG, "videoCode = " + strVideoCode);
        // An empty video code ("" by default when the extra is absent) selects the chat-room
        // address built from the work mode and the room id.
        if (strVideoCode.length() <= 0) {
            streamPath = mController.chatRoomUri(AppUtil.isWorkMode(TalkApplication.getContext()), chatroomId);
            mStreamPath = streamPath;
        } else {
            if (mVideoRoomId == null) {
                GenerateRandomRoomId();
            }

            // In this branch the video code is non-empty, so tmpCode is the video code; the
            // sub-task code is never used for the address here.
            if (!TextUtils.isEmpty(strVideoCode) || !TextUtils.isEmpty(strVideoSubCode)) {
                String tmpCode = TextUtils.isEmpty(strVideoCode) ? strVideoSubCode : strVideoCode;
                streamPath = mController.videoCodeUri(
                     VideoSeqIncrease(), tmpCode, mVideoRoomId);
                mStreamPath = streamPath;
            }
        }
        retryTosst.show();
        
        if (mRtmpSender == null) {
            getRTmpSender();
        }

        SopCastUtils.processNotUI(new SopCastUtils.INotUIProcessor() {
            public void process() {
                mCameraView.showTryingTip(TalkApplication.getContext().getString(R.string.str_restart_video));
                
                for (int i = 0; i < mRenderListenerList.size(); i++) {
                    mRenderListenerList.get(i).LiveVideoReconnecting();
                }

                //开始连接。
                mUrl = mStreamPath + '-' + mVideoRoomId;
                MLog.i(TAG, "restartComingStream: mUrl==========" + mUrl);
                mRtmpSender.setAddress(mUrl);
                // A new RtmpPacker is made for each attempt and set on the view before connect, so
                // onConnected finds a packer ready to take the headers.
                RtmpPacker packer = new RtmpPacker();
                packer.initAudioParams(44100, 16, false);
                mCameraView.setPacker(packer);
                mRtmpSender.connect();
                // Transient audio focus is requested only when music is playing, so the stream's
                // audio is not mixed with it.
                if (mAm.isMusicActive()) {
                    mAm.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            }
        });
    }

    /**
     * The "task_ref" preferences act as a pending list. A failure stores taskNo to subTaskNO
     * unless the task is already listed, keeping the first value, and a later success removes the
     * entry.
     */
    public void updateTaskNo2Server(final String taskNo, final String subTaskNO) {
        AsyncHttpClient http = new AsyncHttpClient();
        String url = HttpURLs.getAPIAddress("&mod=MobileUserMediaFile&act=updateTempStreamingTask");
        RequestParams params = new RequestParams();
        params.put("taskno", taskNo);
        params.put("subTaskno", subTaskNO);
        params.put("oauth_token", TalkEnvironment.getInstance().getAccount().getToken());
        params.put("oauth_token_secret", TalkEnvironment.getInstance().getAccount().getTokenSecret());
        MLog.i(TAG, "updateTaskNo2Server taskNo = " + taskNo + " subTaskNO = " + subTaskNO);
        final SharedPreferences pref = TalkApplication.getContext().getSharedPreferences("task_ref", Context.MODE_PRIVATE);
        http.post(url, params, new AsyncHttpResponseHandler() {
            public void onSuccess(String content) {
                MLog.i(TAG, "updateTaskNo2Server success content = " + content + "  taskNo = " + taskNo + " subTaskNO:" + subTaskNO);
                pref.edit().remove(taskNo).commit();
            }

            public void onFailure(Throwable e, String strMsg) {
                MLog.i(TAG, "updateTaskNo2Server failed");
                if (!pref.contains(taskNo)) {
                    pref.edit().putString(taskNo, subTaskNO).commit();
                }
            }
        });
    }

    /**
     * The local DB is updated and the change is sent to the server first; then every stored
     * offline upload whose state is -1 or 2 and that has a task number is retried.
     */
    public void updateOfflineVideoInfo(String taskId, String subTaskId) {
        mApi.updateOfflineVideoTask(taskId, subTaskId);
        Map<Long, UploadOfflineVideoInfo> tmpMap = mApi.loadOfflineVideoUploadDB();
        List<UploadOfflineVideoInfo> result = new ArrayList<UploadOfflineVideoInfo>(tmpMap.values());
        MLog.i(TAG, "updateOfflineVideoInfo taskNo:" + taskId + "   subTaskNO:" + subTaskId);
        updateTaskNo2Server(taskId, subTaskId);

        //更新Intent中的参数
        if (!TextUtils.isEmpty(taskId) && TextUtils.isEmpty(subTaskId)
               && mVideoIntent.getExtras().getString(ARG_VIDEO_SUB_CODE, "").equals(subTaskId)) {
            setTaskNo(taskId);
            mVideoIntent.putExtra(ARG_VIDEO_CODE, taskId);
            MLog.i(TAG, "updateOfflineVideoInfo taskNo=" 
                    + mVideoIntent.getExtras().getString(ARG_VIDEO_CODE, ""));
        }
        MLog.i(TAG, "updateOfflineVideoInfo size = " + result.size());
        for (int i = 0; i < result.size(); i++) {
            UploadOfflineVideoInfo record = result.get(i);
            if ((record.getState() == -1) || (record.getState() == 2)) {
                MLog.i(TAG, "video manager uploadFile task = " + record.getTaskNo());
                MLog.i(TAG, "video manager uploadFile subtask = " + record.getSubTaskNo());
                String strTaskId = record.getTaskNo();
                if (strTaskId != null && strTaskId.length() > 0) {
                    mApi.retryUpload(record, false);
                }
            }
            
            MLog.i(TAG, "video manager uploadFile task = " + record.getTaskNo());
            MLog.i(TAG, "video manager uploadFile subtask = " + record.getSubTaskNo());
        }
    }

    

    public boolean getOfflineMode() {
        return mBlOfflineMode;
    }

    /**
     * The offline flag and the Intent are stored before the activity launches, so
     * restartComingStream and the upload code read the same extras.
     */
    public void startVideoFullScreen(Intent intent) {
        mBlOfflineMode = intent.getBooleanExtra("isoffline", false);
        setVideoIntent(intent);
        intent.setClass(TalkApplication.getContext(), VideoActivity.class);
        TalkApplication.getContext().startActivity(intent);
    }

    /**
     * The argument is not used; the float view is shown on the cached camera view, which is built
     * if needed.
     */
    public void startVideoFloatWindow(Intent intent) {
        /**显示视频浮窗 */
        VideoManager.getInstance().getCameraView().showFloatView();
    }

    public void startHistoryVideoList(Intent intent) {
        intent.setClass(TalkApplication.getContext(), VideoListActivity.class);
        TalkApplication.getContext().startActivity(intent);
    }

    public void startOfflineVideoList(Intent intent) {
        intent.setClass(TalkApplication.getContext(), OfflineVideoListActivity.class);
        TalkApplication.getContext().startActivity(intent);
    }

    /**
     * A packer that exists but is no longer attached to the view is stopped and dropped, so the
     * code below opens a new file instead of treating recording as running.
     */
    public void startLocalRecord() {
    	if (mLocalPacker != null && !mCameraView.hasSubPacker(mLocalPacker)) {
    		MLog.i(TAG, "startLocalRecord maybe there is somethine wrong,so just reset and restart");
    		mLocalPacker.stop();
    		mLocalPacker = null;
    	}

        if (mLocalPacker == null) {
            long free_size = FileSizeUtil.getAvailableExternalMemorySize();
            MLog.i(TAG, "start mLocalPacker mState :" + mState + "free space = " + free_size);
            // Free-space limits: under 10 MiB it shows a toast and records nothing; under 300 MiB
            // it warns and records anyway. Example: 200 MiB free gives the warning and then a new
            // file.
            if (free_size < 10 * 1024 * 1024) {
                //存储空间不足，不存盘。
                Toast.makeText(TalkApplication.getContext(), R.string.str_video_local_memory_failed, Toast.LENGTH_SHORT).show();
                return;
            } else if (free_size < 300 * 1024 * 1024) {
                //提示空间不足
                Toast.makeText(TalkApplication.getContext(), R.string.str_memory_alert, Toast.LENGTH_SHORT).show();
            }
            //停止播放提示音
            mSoundPlayer.removeLoop(mSndLiveId);
            mSndLiveId = -1;
            mSoundPlayer.stopSound(mSndRecontId);
            mSndRecontId = -1;
            //播放离线提示音
            if (mState != VideoState.VIDEO_RECORDING
                    && mState != VideoState.VIDEO_RECONNECTING) {
                mSndOfflineId = mSoundPlayer.playSoundLoop(SoundPoolPlayer.SOUND.video_offline, 30000);
            }
            Toast.makeText(TalkApplication.getContext(), R.string.str_offline_video_start, Toast.LENGTH_SHORT).show();
            //初始化离线视频存盘模块
            mLocalPacker = new Mp4Packer();
            mLocalPacker.initAudioParams(44100, 65536);
            // The MP4 video size follows the camera's configured width and height.
            VideoConfiguration c = mCameraView.getVideoConfiguration();
            mLocalPacker.initVideoParams(c.width, c.height, 20, 2048000);
            // Starting the camera if it is idle makes frames reach the new sub-packer.
            if (!mCameraView.isStreaming()) {
            	mCameraView.start();
            }
            String videoPath = Environment.getExternalStorageDirectory() + "/QuanoNor/";
            File file = new File(videoPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The file name holds the millisecond time, so each recording gets its own file under
            // /QuanoNor/.
            mLocalPath = videoPath + "sg_vd_" + System.currentTimeMillis() + ".mp4";
            mLocalPacker.setOutputUrl(mLocalPath);
            // The flag goes up before start(), so isLocalRecordStarted reports true as soon as the
            // file is set up.
            mIsLocalStarted = true;
            mLocalPacker.start();
            // The range start is taken as the file opens; uploadOfflineVideo pairs it with
            // mLiveSeq at close.
            mLocalStartSeq = mLiveSeq;
            // The codec headers are rewound and written before the packer joins the view, so the
            // file starts with stream headers and then frames.
            if (mCameraView.getVideoHeaderByteBuffer() != null) {
                mCameraView.getVideoHeaderByteBuffer().position(0);
                mLocalPacker.onVideoData(mCameraView.getVideoHeaderByteBuffer(), mCameraView.getVideoMediaInfo());
            }
            if (mCameraView.getAudioHeaderByteBuffer() != null) {
    	        mCameraView.getAudioHeaderByteBuffer().position(0);
    	        mLocalPacker.onAudioData(mCameraView.getAudioHeaderByteBuffer(), mCameraView.getAudioMediaInfo());
            }
            mCameraView.addSubPacker(mLocalPacker);
            //将录制开始之前的数据按照正常顺序传递给打包器。
            Thread proc = new Thread() {
                public void run() {
                    Iterator<Frame> iterator = mReserveFreame.iterator();
                    while (iterator.hasNext()) {
                         Frame f = iterator.next();
                         if (f != null) {
                             MLog.i(TAG, "local packer take reserve data");
                             // Frame types 2 and 3 hold Video data, and type 2 is passed with
                             // true, type 3 with false; type 1 holds Audio. Other types are
                             // skipped.
                             if ((f.frameType == 2) || (f.frameType == 3)) {
                                 Video v = (Video) f.data;
                                 MLog.i(TAG, "local packer on video");
                                 if (f.frameType != 2) {
                                     mLocalPacker.onVideo(v.getData(), false);
                                 } else {
                                     mLocalPacker.onVideo(v.getData(), true);
                                 }
                             } else if (f.frameType == 1) {
                                Audio a = (Audio) f.data;
                                mLocalPacker.onAudio(a.getData());
                             }
                         }
                     }
                    // The reserve is cleared after the replay, so the next discard starts from an
                    // empty queue.
                    mReserveFreame.clear();
                }
            };
            proc.start();
            for (int i = 0; i < mRenderListenerList.size(); i++) {
                mRenderListenerList.get(i).LocalVideoStart();
            }
            
            // liveVideoOn is sent here as well, so the UI shows video on while only the local file
            // is recording.
            for (VideoCallback callback : callbacks) {
                callback.liveVideoOn(mTaskNo);
            }
        } else {
        	// Recording is already running, so the only step is to make sure the camera is feeding
        	// it.
        	if (!mCameraView.isStreaming()) {
        		mCameraView.start();
        	}
            MLog.i(TAG, "local video already start");
        }
    }

    public void stopLocalRecord() {
        // Any delayed stop is swapped for an immediate one. The handler still runs its
        // keep-recording test, so the file closes at once only when that test fails.
        mHandler.removeMessages(MSG_EVENT_STOP_LOCAL_RECORD);
        //立即停止存盘。
        mHandler.sendEmptyMessage(MSG_EVENT_STOP_LOCAL_RECORD);
        // When the user is recording, the pending force-restart watchdog is cancelled as well.
        if (mBlUserRecord) {
            mHandler.removeMessages(MSG_EVENT_FORCE_RESTART);
        }
    }

    public boolean isLocalRecordStarted() {
        return mIsLocalStarted;
    }

    public void stopVideo() {
        MLog.i(TAG, "stopVideo mState = " + mState);
        // Teardown order matters: clearing mBlUserRecord first makes the queued stop check fail
        // its keep-recording test, so the file is closed. mState is then written directly, so no
        // state callbacks fire.
        if (mState != VideoState.VIDEO_RECORD_STOP) {
            if (VideoActivity.getInstance() != null) {
                MLog.i(TAG, "VideoActivity exist");
            }
            //释放camera和新建的surfaceview
            setUserRecordAction(false);
            stopLocalRecord();
            MLog.i(TAG, "mCameraView.hideFloatView()");
            mCameraView.hideFloatView();
            MLog.i(TAG, " mCameraView.stop();");
            mCameraView.stop();
            MLog.i(TAG, "  mCameraView.release();");
            mCameraView.release();
            mCameraView = null;
            mUrl = null;
            mStreamPath = null;
            mVideoIntent = null;
            mState = VideoState.VIDEO_RECORD_STOP;
            MLog.i(TAG, "   setRtmpSender(null);");
            setRtmpSender(null);
            //释放离线视频上传管理
            OfflineVideoUploadManager.getInstance().release();
        }
        MLog.i(TAG, "stopVideo finish ");
    }

    /**
     * The receiver is fetched once, then registered with the app context and given the observer.
     */
    private void startNetStateObserver() {
        if (mNetworkReceiver == null) {
            mNetworkReceiver = NetworkStateReceiver.getReceiver();
        }
        mNetworkReceiver.registerNetworkStateReceiver(TalkApplication.getContext());
        mNetworkReceiver.registerObserver(mNetObserver);
    }

    /**
     * Only the observer is removed; the receiver's registration with the context stays.
     */
    private void stopNetStateObserver() {
        if (mNetworkReceiver != null) {
            mNetworkReceiver.removeRegisterObserver(mNetObserver);
        }
    }

    /**
     * The local task table is written first; when a row exists, that stored row is rewritten,
     * otherwise the given task is added. The full task is then posted to the server.
     */
    public void updateCustomerTask(UserTaskInfo taskInfo) {
        IDBService dbService = (IDBService) mApi.getService("db");
        UserTaskInfo record = dbService.getTaskInfo(taskInfo.mTaskNo);
        if (record != null) {
            dbService.updateTask(record);
        } else {
            dbService.addNewTask(taskInfo);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        String url = HttpURLs.getAPIAddress("&mod=MobileUserMediaFile&act=synStreamingTask");
        RequestParams params = new RequestParams();
        params.put("taskNo", taskInfo.mTaskNo);
        params.put("produceOrganCode", taskInfo.mProduceOrgCode);
        params.put("produceOrganName", taskInfo.mProduceOrgName);
        params.put("prodCode", taskInfo.mProdCode);
        params.put("prodName", taskInfo.mProdName);
        params.put("checkPlanNo", taskInfo.mCheckPlanNo);
        params.put("checkPlanName", taskInfo.mCheckPlanName);
        params.put("planOrgCode", taskInfo.mPlanOrgCode);
        params.put("planOrgCode", taskInfo.mPlanOrgCode);
        params.put("status", Integer.toString(taskInfo.mState));
        params.put("is_del", Integer.toString(taskInfo.mDelete));
        params.put("produceOrganAdress", taskInfo.mProdAddr);
        params.put("oauth_token", TalkEnvironment.getInstance().getAccount().getToken());
        params.put("oauth_token_secret", TalkEnvironment.getInstance().getAccount().getTokenSecret());
        MLog.i(TAG, "updateTask taskNo:" + taskInfo.mTaskNo);
        client.post(url, params, updateTalkResp);
    }

    /**
     * On success the server's data.taskNo row is deleted locally, so the table holds only tasks
     * not yet acknowledged. A JSON error leaves the row.
     */
    private AsyncHttpResponseHandler updateTalkResp = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(Throwable error, String content) {
            MLog.i(TAG, "task info update failed:" + content);
        }

        @Override
        public void onSuccess(String content) {
            MLog.i(TAG, "updateTalkResp content:" + content);
            try {
                JSONObject root = new JSONObject(content);
                JSONObject dataObj = root.getJSONObject("data");
                String strTaskno = dataObj.getString("taskNo");
                IDBService dbService = (IDBService) mApi.getService("db");
                dbService.deleteTask(strTaskno);
                MLog.i(TAG, "task info update succuss");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Records with state -1 or 2 and a task number are retried. State 1 files are deleted and
     * their ids collected, so the DB rows are removed in one call at the end.
     */
    public void tryUploadOfflineVideo() {
        Map<Long, UploadOfflineVideoInfo> tmpMap = mApi.loadOfflineVideoUploadDB();
        List<UploadOfflineVideoInfo> result = new ArrayList<UploadOfflineVideoInfo>(tmpMap.values());
        ArrayList<Long> successList = new ArrayList<Long>();
        for (int i = 0; i < result.size(); i++) {
            UploadOfflineVideoInfo record = result.get(i);
            MLog.i(TAG, "video state = " + record.getState());
            if ((record.getState() == -1) || (record.getState() == 2)) {
                MLog.i(TAG, "video manager uploadFile = " + record.getLocalPath());
                MLog.i(TAG, "video manager uploadFile type = " + record.getUploadType());
                String strTaskId = record.getTaskNo();
                if (strTaskId != null && strTaskId.length() > 0) {
                    mApi.retryUpload(record, false);
                }
            } else if (record.getState() == 1) {
                MLog.i(TAG, "the file is upload success,so just delete it:" + record.getFileId());
                successList.add(record.getFileId());
                String localPath = record.getLocalPath();
                Uri uri = Uri.parse(localPath);
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    TalkApplication.getContext().getContentResolver().delete(uri, null, null);
                } else {
                    File file = new File(ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : localPath);
                    file.delete();
                }
            }
        }
        mApi.deleteOfflineVideo(successList);
    }

    //上传视频。
    private void uploadOfflineVideo(String videoPath) {
        Uri tmpUri = insertToDB(videoPath);
        if (tmpUri == null) {
            tmpUri = getUri(TalkApplication.getContext(), videoPath);
        }
        MLog.i(TAG, "Do uploadOfflineVideo path = " + videoPath + "  uri = " + tmpUri);

        IDBService dbService = (IDBService) mApi.getService("db");
        UserTaskInfo record = dbService.getTaskInfo(mTaskNo);
        if (record != null) {
            updateCustomerTask(record);
        }

        File tmpFile = new File(videoPath);
        long fileSize = tmpFile.length();
        if (fileSize > 0) {
            long duration = FileUtils.durationFromUri(videoPath);
            UploadOfflineVideoInfo upInfo = new UploadOfflineVideoInfo();
            upInfo.setUploadType(4);
            // The create time is moved back by the clip length, so it marks when recording began:
            // a 90000 ms clip closed now is stamped 90 s earlier.
            upInfo.setCreateTime(TimeUtils.formatDate(System.currentTimeMillis() - duration)); 
            upInfo.setCurrentByte(0);
            if (tmpUri != null) {
                upInfo.setLocalPath(tmpUri.toString());
            }
            upInfo.setLocaluploadFilePath(videoPath);
            upInfo.setFileSize(fileSize);
            upInfo.setuId(Configuration.getInstance().getUserID());
            upInfo.setDuration(duration);
            File file = new File(videoPath);
            upInfo.setDes(file.getName());
            upInfo.setReferUserCode(mThirdPartUserNo);
            upInfo.setReferUserName(mThirdPartUserName);
            upInfo.setTaskNo(mTaskNo);
            if (mVideoRoomId != null) {
                upInfo.setReferLiveName(mApi.getCurrentUid() + "-" + mVideoRoomId);
                // The live-sequence range runs from the value at file open to the current one.
                // Example: opened at 3 with the current value 5 gives "3-5".
                if (mLocalStartSeq <= mLiveSeq) {
                    upInfo.setLiveseq(mLocalStartSeq + "-" + mLiveSeq);
                } else {
                    upInfo.setLiveseq(mLocalStartSeq + "-" + (mLiveSeq - 1));
                }
            }
            Intent intent = mVideoIntent;
            upInfo.setSubTaskNo(intent == null ? null : intent.getStringExtra(ARG_VIDEO_SUB_CODE));
            // The offline flag comes from the Intent's "isoffline" extra when an Intent exists;
            // otherwise the stored mode is used, stored as 1 or 0.
            upInfo.setModeOffline((intent != null ? intent.getBooleanExtra("isoffline", false) : mBlOfflineMode) ? 1 : 0);
            mApi.newOfflineVideoUpload(upInfo);
        } else {
            MLog.i(TAG, "warning offline video file size is 0");
        }
    }

    /**
     * The title is the text after the last '/', so "/a/b/c.mp4" gives "c.mp4", and a path with no
     * slash is used whole. The row is stamped with the current time.
     */
    public static Uri insertToDB(String filePath) {
        ContentValues contentValues = new ContentValues();
        ContentResolver resolver = TalkApplication.getContext().getContentResolver();
        contentValues.put(MediaStore.Video.Media.DATA, filePath);
        int index = filePath.lastIndexOf("/");
        String videoName = filePath.substring(index + 1);
        contentValues.put(MediaStore.Video.Media.TITLE, videoName);
        contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        try {
            return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        } catch (IllegalArgumentException e) {
            // scoped storage (Android 10 on) takes no file path or wildcard type: the caller falls back
            MLog.i(TAG, "insertToDB refused: " + e.getMessage());
            return null;
        }
    }
}
