// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java over
// the framework's camera; no RTMP.
package com.garbeto.sopcastsdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SopCast SDK's camera preview and live-stream view. Once shown (or asked for its
 * preview) it opens the device's camera: with none, it says so on the view and reports the failure
 * to its camera listener, and start() reports an error. With a camera, start() starts its packer
 * (stop() stops it; sub-packers are started by whoever adds them), encodes its picture (a plain
 * grey one: no image comes from the stand-in camera) as H.264 of uncompressed (I_PCM)
 * macroblocks, ten key frames a second, and hands the frames to its packer and sub-packers after
 * the codec headers (SPS/PPS, and the AAC configuration of the audio, which sends no samples).
 * The view itself (tips, buttons, screenshots) works.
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
    private final List<Packer> mSubPackers = new CopyOnWriteArrayList<Packer>();
    private Watermark mWatermark;
    private TextView mTip;
    private Camera mCamera;
    private volatile Thread mEncoder;
    private ByteBuffer mVideoHeader;
    private ByteBuffer mAudioHeader;
    /** The stand-in encodes a small picture: 64x48, 12 macroblocks. */
    private static final int MB_WIDTH = 4, MB_HEIGHT = 3;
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
        // Stored, and read back for the float window's height, but the encoded picture stays 64x48
        // at about ten frames a second, whatever size, frame rate or bit rate this names; the
        // SDK's encoder follows it.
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
        // Stored only: the watermark is never drawn into the picture, as the SDK draws it.
        mWatermark = watermark;
    }

    public void setPacker(Packer packer) {
        mPacker = packer;
    }

    public Packer getPacker() {
        return mPacker;
    }

    public void setSender(Sender sender) {
        // Stored only: start() and stop() never start or stop the sender, so nothing is sent,
        // while the SDK starts and stops it with the stream.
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

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPreview();
    }

    public void startPreview() {
        if (mCamera != null) {
            return;
        }
        if (Camera.getNumberOfCameras() == 0) {
            showTryingTip("No camera");
            if (mCameraListener != null) {
                mCameraListener.onOpenFail(NO_CAMERA);
            }
            return;
        }
        // Camera.open() takes the first back-facing camera and ignores the camera configuration;
        // the SDK opens the facing and preview size it names.
        mCamera = Camera.open();
        if (mCameraListener != null) {
            mCameraListener.onOpenSuccess();
        }
    }

    public void start() {
        if (mCamera == null) {
            if (mLivingStartListener != null) {
                mLivingStartListener.startError(NO_CAMERA);
            }
            return;
        }
        if (mEncoder != null) {
            return;
        }
        if (mPacker != null) {
            mPacker.start();
        }
        mVideoHeader = ByteBuffer.wrap(H264.parameterSets(MB_WIDTH, MB_HEIGHT));
        // AAC LC, 44100 Hz, mono
        mAudioHeader = ByteBuffer.wrap(new byte[]{0x12, 0x08});
        for (Packer p : packers()) {
            mVideoHeader.position(0);
            p.onVideoData(mVideoHeader, getVideoMediaInfo());
            mAudioHeader.position(0);
            p.onAudioData(mAudioHeader, getAudioMediaInfo());
        }
        final long start = System.nanoTime();
        mEncoder = new Thread("CameraEncoder") {
            @Override
            public void run() {
                for (int n = 0; mEncoder == this; n++) {
                    byte[] frame = H264.pcmPicture(MB_WIDTH, MB_HEIGHT, n);
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, frame.length, (System.nanoTime() - start) / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    for (Packer p : packers()) {
                        p.onVideoData(ByteBuffer.wrap(frame), info);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mEncoder.start();
        if (mLivingStartListener != null) {
            mLivingStartListener.startSuccess();
        }
    }

    private List<Packer> packers() {
        List<Packer> list = new ArrayList<Packer>(mSubPackers);
        if (mPacker != null) {
            list.add(0, mPacker);
        }
        return list;
    }

    public boolean isStreaming() {
        return mEncoder != null;
    }

    /**
     * Does nothing here; the SDK pauses the stream.
     */
    public void pause() {
    }

    public void stop() {
        Thread encoder = mEncoder;
        mEncoder = null;
        if (encoder != null) {
            encoder.interrupt();
            try {
                encoder.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (mPacker != null) {
                mPacker.stop();
            }
            if (mLivingStartListener != null) {
                mLivingStartListener.stopSuccess();
            }
        }
    }

    public void release() {
        stop();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Does nothing here, so the same camera stays open; the SDK switches between the front and
     * back cameras.
     */
    public void switchCamera() {
    }

    public void mute(boolean mute) {
        // Only stored: no audio samples are sent in any case, so muting changes nothing, while the
        // SDK silences the audio it sends.
        mMute = mute;
    }

    public void enableTimeDisplay(boolean enable) {
        mTimeDisplay = enable;
    }

    /** The codec headers of the last start, null before any. */
    public ByteBuffer getVideoHeaderByteBuffer() {
        return mVideoHeader;
    }

    public MediaCodec.BufferInfo getVideoMediaInfo() {
        return header(mVideoHeader);
    }

    public ByteBuffer getAudioHeaderByteBuffer() {
        return mAudioHeader;
    }

    public MediaCodec.BufferInfo getAudioMediaInfo() {
        return header(mAudioHeader);
    }

    private static MediaCodec.BufferInfo header(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, b.capacity(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        return info;
    }

    /** H.264 baseline of I_PCM macroblocks: no prediction or transform, so no encoder is needed. */
    static final class H264 {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int bits, count;

        static byte[] parameterSets(int mbWidth, int mbHeight) {
            H264 sps = new H264();
            sps.u(8, 66).u(8, 0xc0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(mbWidth - 1).ue(mbHeight - 1)
                    .u(1, 1).u(1, 1).u(1, 0).u(1, 0).trailing();
            H264 pps = new H264();
            pps.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0)
                    .trailing();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            nal(o, 0x67, sps.out.toByteArray());
            nal(o, 0x68, pps.out.toByteArray());
            return o.toByteArray();
        }

        /** An IDR picture, grey (every sample 128). */
        static byte[] pcmPicture(int mbWidth, int mbHeight, int n) {
            H264 slice = new H264();
            slice.ue(0).ue(7).ue(0).u(4, 0).ue(n & 0xffff).u(1, 0).u(1, 0).se(0);
            for (int mb = 0; mb < mbWidth * mbHeight; mb++) {
                slice.ue(25);
                while (slice.count != 0) {
                    slice.u(1, 0);
                }
                for (int i = 0; i < 384; i++) {
                    slice.u(8, 128);
                }
            }
            slice.trailing();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            nal(o, 0x65, slice.out.toByteArray());
            return o.toByteArray();
        }

        private static void nal(ByteArrayOutputStream o, int header, byte[] rbsp) {
            o.write(0);
            o.write(0);
            o.write(0);
            o.write(1);
            o.write(header);
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros >= 2 && (b & 0xff) <= 3) {
                    o.write(3);
                    zeros = 0;
                }
                o.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
        }

        H264 u(int n, int v) {
            for (int i = n - 1; i >= 0; i--) {
                bits = (bits << 1) | ((v >>> i) & 1);
                if (++count == 8) {
                    out.write(bits);
                    bits = 0;
                    count = 0;
                }
            }
            return this;
        }

        H264 ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        H264 se(int v) {
            return ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        void trailing() {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
        }
    }

    /** Shown on the main thread, from whichever thread asks. */
    public void showTryingTip(final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mTip == null) {
                    mTip = new TextView(getContext());
                    addView(mTip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
                mTip.setText(text);
                mTip.setVisibility(VISIBLE);
            }
        });
    }

    public void hideTryingTip() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mTip != null) {
                    mTip.setVisibility(GONE);
                }
            }
        });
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
