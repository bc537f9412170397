/*
 * Records MP4 video from a camera preview view with the user's name drawn in as a watermark, and
 * hands the saved file path back to the calling activity. onCreate finds the views, sets the
 * watermark and listeners, then initLiveConfig picks portrait or landscape sizes for the camera,
 * the video and the MP4 packer. The record button toggles between startVideo, which creates a
 * timestamped file and starts the view and a chronometer, and stopVideo, which stops and releases
 * the view and shows confirm and cancel controls. Confirm returns the path with RESULT_OK; cancel
 * reapplies the stored configurations and restarts the preview. The isRecording flag blocks camera
 * and orientation switching while recording.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.DeviceModel;
import com.android.shuguotalk.R;
import com.android.shuguotalk.storage.StoragePaths;
import com.garbeto.sopcastsdk.configuration.CameraConfiguration;
import com.garbeto.sopcastsdk.configuration.VideoConfiguration;
import com.garbeto.sopcastsdk.entity.Watermark;
import com.garbeto.sopcastsdk.stream.packer.mp4.Mp4Packer;
import com.garbeto.sopcastsdk.stream.sender.EmptySender;
import com.garbeto.sopcastsdk.ui.CameraLivingView;
import com.garbeto.sopcastsdk.utils.SopCastLog;

import java.io.File;
import java.io.IOException;

import org.fenvavia.poc.configuration.Configuration;

public class TakeVideoActivity extends BaseActivity {

    private static final String TAG = "TakeVideoActivity";
    private ImageButton mBtnCameraSwitch;// 前置后置摄像头切换
    private ImageButton mBtnOrientationSwitch;// 横竖屏切换
    /**
     * Kept after initLiveConfig so the cancel button can apply the same camera and video settings
     * again before restarting the preview.
     */
    private CameraConfiguration cameraConfiguration;
    private VideoConfiguration mVideoConfiguration;
    private ImageView mIvVideoPlay, mIvCancle, mIvSelect;
    private CameraLivingView mVideo;
    /**
     * Set only in startVideo; the confirm button reads its path, and that button is shown only
     * after stopVideo.
     */
    private File mTakePhotoFile;
    /**
     * True between startVideo and stopVideo; the record button uses it to choose which of the two
     * to call.
     */
    private boolean isRecording;
    private RelativeLayout mRlVideoOkOrCancel;
    private Chronometer mTvDuring;
    /**
     * Replaced on every initLiveConfig call, so startVideo sets the output path on the packer of
     * the latest orientation.
     */
    private Mp4Packer packer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
        setContentView(R.layout.activity_take_video);
        SopCastLog.isOpen(true);
        initView();
        mVideo.init();
        // The user name is rendered by textToBitmap into a 300 by 120 bitmap, which the view
        // overlays on the recording.
        Watermark watermark = new Watermark (textToBitmap (Configuration.getInstance().getUserName()), 200, 50, 4, 0, 0);
        mVideo.setWatermark (watermark);
        initListener();
        // The first configuration follows the orientation the activity is already in, so a
        // landscape start gets the 1280 by 720 setup.
        initLiveConfig(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop throws IllegalStateException when nothing is being recorded; catching it lets
        // release still run.
        try {
            mVideo.stop();
        } catch (IllegalStateException e) {
            //No streaming in progress, normal
        }
        mVideo.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MLog.i(TAG, "onStop: ");
    }

    private void initView() {
        mVideo = (CameraLivingView) findViewById(R.id.take_video);
        mBtnCameraSwitch = (ImageButton) findViewById(R.id.camera_change);
        mBtnOrientationSwitch = (ImageButton) findViewById(R.id.orientation_change_video);
        mIvVideoPlay = (ImageView) findViewById(R.id.video_play);
        mIvCancle = (ImageView) findViewById(R.id.video_cancel);
        mIvSelect = (ImageView) findViewById(R.id.video_select);
        mRlVideoOkOrCancel = (RelativeLayout) findViewById(R.id.rl_video_select);
        mTvDuring = (Chronometer) findViewById(R.id.video_duration);
        // On the target device both switch buttons are hidden, so the camera and orientation stay
        // at the back camera and the orientation chosen in onCreate.
        if (DeviceModel.isTargetDevice()) {
            mBtnCameraSwitch.setVisibility(View.INVISIBLE);
            mBtnOrientationSwitch.setVisibility(View.INVISIBLE);
        }
    }

    private void initListener() {
        mBtnCameraSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isRecording) {
                    mVideo.switchCamera();
                } else {
                    Toast.makeText(TakeVideoActivity.this, R.string.tip_cannot_change_while_session_started, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //横竖屏操作
        mBtnOrientationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRecording) {
                    MLog.i(TAG, "onClick:=== " + getResources().getConfiguration().orientation);
                    // If the current orientation is not the portrait value, the activity is forced
                    // to portrait and rebuilt with portrait sizes; otherwise it goes to landscape.
                    if (getResources().getConfiguration().orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        MLog.i(TAG, "onClick:=== " + getResources().getConfiguration().orientation);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        initLiveConfig(false);
                    } else {
                        MLog.i(TAG, "onClick:=== " + getResources().getConfiguration().orientation);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        initLiveConfig(true);
                    }

                } else {
                    Toast.makeText(TakeVideoActivity.this, R.string.tip_cannot_change_while_session_started, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //设置开始存视频
        mIvVideoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRecording) {
                    startVideo();
                } else {
                    stopVideo();
                }
            }
        });

        //选择确定和取消的按钮
        mIvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the record button and hides the confirm row, then returns the recorded
                // file's path under the extra "file_path" and finishes.
                mRlVideoOkOrCancel.setVisibility(View.GONE);
                mIvVideoPlay.setVisibility(View.VISIBLE);
                MLog.i(TAG, "onClick: " + mTakePhotoFile.getPath());
                Intent intent = new Intent();
                intent.setClass(TakeVideoActivity.this, UploadDetailActivity.class);
                intent.putExtra("file_path", mTakePhotoFile.getPath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        mIvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopVideo released the view, so the stored configurations are applied again
                // before startPreview to let the user record anew.
                mVideo.setCameraConfiguration(cameraConfiguration);
                mVideo.setVideoConfiguration(mVideoConfiguration);
                mVideo.startPreview();
                mRlVideoOkOrCancel.setVisibility(View.GONE);
                mIvVideoPlay.setVisibility(View.VISIBLE);
            }
        });
    }

    // 按横屏或竖屏配置摄像头、视频尺寸和MP4打包参数
    private void initLiveConfig(boolean isLandscapeLive) {
        // Makes sure the videos directory exists before startVideo creates a file in it.
        StoragePaths.videosDir.mkdirs();
        CameraConfiguration.Builder cameraBuilder = new CameraConfiguration.Builder();
        VideoConfiguration.Builder videoBuilder = new VideoConfiguration.Builder();
        cameraBuilder.setFacing(CameraConfiguration.Facing.BACK);
        packer = new Mp4Packer();
        packer.initAudioParams(44100, 64 * 1024);
        // Portrait uses 720 wide by 1280 high and landscape swaps them to 1280 by 720; the video
        // builder and the packer get the same width and height.
        if (!isLandscapeLive) {
            videoBuilder.setSize(720, 1280);
            packer.initVideoParams(720, 1280, 20, 2048 * 1000);
            cameraBuilder.setOrientation(CameraConfiguration.Orientation.PORTRAIT);
        } else {
            videoBuilder.setSize(1280, 720);
            packer.initVideoParams(1280, 720, 20, 2048 * 1000);
            cameraBuilder.setOrientation(CameraConfiguration.Orientation.LANDSCAPE);
        }
        mVideo.setPacker(packer);
        cameraConfiguration = cameraBuilder.build();
        mVideoConfiguration = videoBuilder.build();
        mVideo.setCameraConfiguration(cameraConfiguration);
        mVideo.setVideoConfiguration(mVideoConfiguration);
    }

    //保存视频录像
    private void startVideo() {
        // The name is the current time in milliseconds, for example 1700000000000.mp4, inside the
        // videos directory.
        String fileName = System.currentTimeMillis() + ".mp4";
        mTakePhotoFile = new File(StoragePaths.videosDir, fileName);
        MLog.i(TAG, "mTakePhotoFile=" + mTakePhotoFile.getPath());
        try {
            // A failed create is only printed; recording still starts with that path as the packer
            // output.
            mTakePhotoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        packer.setOutputUrl(mTakePhotoFile.getPath());
        mVideo.setSender(new EmptySender());
        mVideo.start();
        timeStart();
        mIvVideoPlay.setImageResource(R.drawable.video_recording_f);
        isRecording = true;
    }

    //停止录像
    private void stopVideo() {
        // Pause, stop and release run in this order; afterwards the view needs its configurations
        // set again, which the cancel button does.
        mVideo.pause();
        mVideo.stop();
        mVideo.release();
        mTvDuring.stop();
        mTvDuring.setVisibility(View.GONE);
        mIvVideoPlay.setImageResource(R.drawable.video_recording);
        isRecording = false;
        mRlVideoOkOrCancel.setVisibility(View.VISIBLE);
        mIvVideoPlay.setVisibility(View.GONE);//设置设置开始存视频不可见
    }

    public Bitmap textToBitmap(String text) {
        // Draws the text in white at 40 pixels with its baseline at x 30, y 80 over a black fill
        // with alpha 96 of 255; text wider than the 300 pixel bitmap is cut off.
        Bitmap bitmap = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(96, 0, 0, 0);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40f);
        canvas.drawText(text, 30, 80, textPaint);
        return bitmap;
    }

    public void timeStart() {
        mTvDuring.setVisibility(View.VISIBLE);
        mTvDuring.setBase(SystemClock.elapsedRealtime());
        // The base was just set to now, so this is 0 minutes and the format becomes "00:" followed
        // by the chronometer's own time text.
        int mwhichChronometer = (int) ((SystemClock.elapsedRealtime() - mTvDuring.getBase()) / 1000 / 60);
        mTvDuring.setFormat("0" + String.valueOf(mwhichChronometer) + ":%s");
        mTvDuring.start();
    }

}
