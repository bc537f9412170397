// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbeto.sopcastsdk.camera.CameraListener;
import com.garbeto.sopcastsdk.configuration.CameraConfiguration;
import com.garbeto.sopcastsdk.configuration.VideoConfiguration;
import com.garbeto.sopcastsdk.entity.Watermark;
import com.garbeto.sopcastsdk.stream.packer.Packer;
import com.garbeto.sopcastsdk.stream.sender.Sender;
import com.garbeto.sopcastsdk.video.OnPickScreenListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SopCast SDK's camera preview and live-stream view. There is no camera or video
 * encoder here: the preview reports that the camera failed to open and start() reports an error,
 * so nothing is ever streamed. The view itself (tips, buttons, screenshots) works.
 */
public class CameraLivingView extends FrameLayout {
    /** Error code given to the listeners: no camera/encoder pipeline. */
    public static final int NO_CAMERA = 1;

    public interface LivingStartListener {
        void startSuccess();

        void startError(int error);

        void stopSuccess();
    }

    private CameraConfiguration mCameraConfiguration;
    private VideoConfiguration mVideoConfiguration;
    private CameraListener mCameraListener;
    private LivingStartListener mLivingStartListener;
    private Packer mPacker;
    private Sender mSender;
    private final List<Packer> mSubPackers = new ArrayList<Packer>();
    private Watermark mWatermark;
    private TextView mTip;
    private boolean mFloatShowing;
    private boolean mMute;
    private boolean mTimeDisplay;

    public CameraLivingView(Context context) {
        super(context);
    }

    public CameraLivingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
    }

    public void setCameraConfiguration(CameraConfiguration configuration) {
        mCameraConfiguration = configuration;
    }

    public void setVideoConfiguration(VideoConfiguration configuration) {
        mVideoConfiguration = configuration;
    }

    public VideoConfiguration getVideoConfiguration() {
        return mVideoConfiguration;
    }

    public void setVideoSize(int width, int height) {
        mVideoConfiguration = new VideoConfiguration.Builder().setSize(width, height).build();
    }

    public void setCameraOpenListener(CameraListener listener) {
        mCameraListener = listener;
    }

    public void setLivingStartListener(LivingStartListener listener) {
        mLivingStartListener = listener;
    }

    public void setWatermark(Watermark watermark) {
        mWatermark = watermark;
    }

    public void setPacker(Packer packer) {
        mPacker = packer;
    }

    public Packer getPacker() {
        return mPacker;
    }

    public void setSender(Sender sender) {
        mSender = sender;
    }

    public void addSubPacker(Packer packer) {
        mSubPackers.add(packer);
    }

    public void removeSubPacker(Packer packer) {
        mSubPackers.remove(packer);
    }

    public boolean hasSubPacker(Packer packer) {
        return mSubPackers.contains(packer);
    }

    public void startPreview() {
        if (mCameraListener != null) {
            mCameraListener.onOpenFail(NO_CAMERA);
        }
    }

    public void start() {
        if (mLivingStartListener != null) {
            mLivingStartListener.startError(NO_CAMERA);
        }
    }

    public boolean isStreaming() {
        return false;
    }

    public void pause() {
    }

    public void stop() {
    }

    public void release() {
    }

    public void switchCamera() {
    }

    public void mute(boolean mute) {
        mMute = mute;
    }

    public void enableTimeDisplay(boolean enable) {
        mTimeDisplay = enable;
    }

    /** No encoder ran, so there are no codec headers. */
    public ByteBuffer getVideoHeaderByteBuffer() {
        return null;
    }

    public MediaCodec.BufferInfo getVideoMediaInfo() {
        return null;
    }

    public ByteBuffer getAudioHeaderByteBuffer() {
        return null;
    }

    public MediaCodec.BufferInfo getAudioMediaInfo() {
        return null;
    }

    public void showTryingTip(String text) {
        if (mTip == null) {
            mTip = new TextView(getContext());
            addView(mTip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        mTip.setText(text);
        mTip.setVisibility(VISIBLE);
    }

    public void hideTryingTip() {
        if (mTip != null) {
            mTip.setVisibility(GONE);
        }
    }

    public void showBackgroudButton(ImageView button, int width, int height) {
        if (button.getParent() == null) {
            addView(button, new LayoutParams(width, height, Gravity.CENTER));
        }
    }

    /** The SDK's floating window, which shows this view over the other screens. */
    private final VideoFloatViewManager mFloatWindow = VideoFloatViewManager.getInstance(getContext().getApplicationContext());

    public void showFloatView() {
        mFloatShowing = true;
        int width = mFloatWindow.getFloatWidth();
        int height = mVideoConfiguration == null ? width : width * mVideoConfiguration.height / mVideoConfiguration.width;
        mFloatWindow.showView(this, width, height, true);
    }

    public void hideFloatView() {
        mFloatShowing = false;
        if (mFloatWindow.getParent() != null) {
            mFloatWindow.hideView();
        }
    }

    public boolean isFloatShowing() {
        return mFloatShowing;
    }

    /** A screenshot of what the view draws. */
    public void pickScreen(OnPickScreenListener listener) {
        if (getWidth() > 0 && getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            listener.onPickScreen(bitmap);
        }
    }
}
