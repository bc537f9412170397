/*
 * Muxes encoded H.264 video and AAC audio into an MP4 stream or file through the native Streamer.
 * start() records a microsecond time base and prepares a Streamer from the stored URL and
 * video/audio parameters. Codec configuration data, taken from MediaCodec config buffers or passed
 * to initAvHeaderData, is handed to the streamer, and the container header is written only once
 * both audio and video configs are set. Video frames that arrive before then are kept in a list;
 * afterwards every frame is copied and posted to a Handler that calls writeAVPacket with a
 * timestamp relative to start().
 */
package com.garbeto.sopcastsdk.stream.packer.mp4;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.garbeto.sopcastsdk.stream.packer.AnnexbHelper;
import com.garbeto.sopcastsdk.stream.packer.Packer;
import com.garbeto.sopcastsdk.utils.SopCastLog;
import com.quanonor.libmediastream.streamer.ff.Streamer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes video from two paths, MediaCodec buffers through onVideoData and byte arrays through
 * onVideo from the AnnexbHelper listener, and both feed the same pre-header list and Handler
 * queue.
 */
public class Mp4Packer implements Packer, AnnexbHelper.AnnexbNaluListener {

    private static final String TAG = "Mp4Packer";
    /**
     * Wall-clock time in microseconds taken from getmicTime() in start(); each packet timestamp is
     * the current getmicTime() minus this value.
     */
    private long mStartTime;

    private Streamer mFFmpeg = null;
    private String outputUrl;
    /**
     * Each of these two flags is set only when its config has been given to an existing streamer;
     * writeAVHeader() runs once both are true.
     */
    private boolean mAudioMetaReady = false;
    private boolean mVideoMetaReady = false;
    private boolean mIsHeaderWritten = false;
    /**
     * Holds every video frame received before the header is written, not only key frames;
     * writeAVHeader() posts them to the handler in arrival order.
     */
    private List<WritePacketData> firstVideoKeyFrame;
    /**
     * Time of the last handleMessage log line, so that line is printed at most about once every
     * five seconds.
     */
    private long mLogTime = 0;

    private byte[] videoConfig;
    private byte[] audioConfig;

    private ByteBuffer mH264KeyFrameByteBuffer;

    int audioSampleRate;
    int audioBitRate;

    int width;
    int height;
    int bitrate;
    int fps;


    private static final int MSG_WRITE_VIDEO_FRAME = 1;
    private static final int MSG_WRITE_AUDIO_FRAME = 2;


    /**
     * Values are read by getAVOptions() during start(), so they must be set before start() to
     * reach the streamer.
     */
    public void initVideoParams(int width, int height, int fps, int bitrate) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
    }

    public void initAudioParams(int sampleRate, int bitRate) {
        this.audioSampleRate = sampleRate;
        this.audioBitRate = bitRate;
    }

    /**
     * Lets a caller supply configs directly instead of through codec config buffers; each is
     * passed to the streamer only if start() has already created one, and the call is ignored only
     * when both arrays are null.
     */
    public void initAvHeaderData(byte[] audioHeader, byte[] videoData, int keyframlength) {
        if (audioHeader == null && videoData == null) {
            MLog.i(TAG, "initAvHeaderData param error");
            return;
        }

        // Audio
        MLog.i(TAG, "initAvHeaderData audioHeader");
        this.audioConfig = audioHeader;
        if (mFFmpeg != null && audioConfig != null) {
            mFFmpeg.setAudioConfig(audioConfig, audioConfig.length);

            mAudioMetaReady = true;
        }

        // Video
        MLog.i(TAG, "initAvHeaderData videoData");
        // The buffer is sized by keyframlength, so a videoData longer than that makes put() throw
        // a BufferOverflowException.
        mH264KeyFrameByteBuffer = ByteBuffer.allocateDirect(keyframlength);
        this.videoConfig = videoData;
        mH264KeyFrameByteBuffer.position(0);
        if (videoConfig != null) {
            mH264KeyFrameByteBuffer.put(videoConfig);
        }
        if (mFFmpeg != null && videoConfig != null) {
            MLog.i(TAG, "initAvHeaderData videoData");
            mFFmpeg.setVideoConfig(videoConfig, videoConfig.length);
            mVideoMetaReady = true;
        }

        MLog.i(TAG, "initAvHeaderData writeAVHeader");
        if (mVideoMetaReady && mAudioMetaReady) {
            writeAVHeader();
        }

    }


    public void setOutputUrl(String url) {
        this.outputUrl = url;
    }


    @Override
    public void setPacketListener(OnPacketListener listener) {

    }

    @Override
    public void start() {
        // Resetting the flags and the list here means a restarted packer waits for fresh configs
        // before writing a new header.
        mStartTime = getmicTime();
        mIsHeaderWritten = false;
        mAudioMetaReady = false;
        mVideoMetaReady = false;
        firstVideoKeyFrame = new ArrayList<>();
        initFFMPEG();

    }

    /**
     * Returns true when a streamer already exists or when the URL is empty and none is created;
     * returns false and leaves mFFmpeg null only when prepare() reports a negative code.
     */
    public boolean initFFMPEG() {
        MLog.i(TAG, "initFFMPEG=" + mFFmpeg);

        if (mFFmpeg == null) {
            if (!TextUtils.isEmpty(outputUrl)) {

                if (mFFmpeg == null) {
                    mFFmpeg = new Streamer();
                }
                int ret = mFFmpeg.prepare(getAVOptions());
                if (ret < 0) {
                    MLog.i(TAG, "native_setup " + ret);
                    mFFmpeg = null;
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void stop() {
        MLog.i(TAG, "stop=" + mFFmpeg);
        if (mFFmpeg != null) {
            // Writes the container trailer before the reference is dropped; queued messages are
            // then removed, so frames not yet handled are discarded rather than sent to a later
            // streamer.
            mFFmpeg.stopAndWirteAVTail();
        }
        mFFmpeg = null;
        if (mHandler != null) {
            mHandler.removeMessages(MSG_WRITE_AUDIO_FRAME);
            mHandler.removeMessages(MSG_WRITE_VIDEO_FRAME);
        }
        MLog.i(TAG, "stop=" + mFFmpeg + "finsih");
    }

    @Override
    public void onVideoData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        if (SopCastLog.DEBUG) {
            MLog.i(TAG, "onVideoData this.mFFmpeg = " + mFFmpeg + "   bi.flags = " + bi.flags + " mIsHeaderWritten = " + mIsHeaderWritten);
        }
        // A config buffer is treated as metadata only before the header is written; after that, a
        // buffer with this flag takes the frame path below.
        if (!mIsHeaderWritten && (bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            captureH264MetaData(bb, bi);
            if (mFFmpeg != null) {
                mFFmpeg.setVideoConfig(videoConfig, videoConfig.length);
                mVideoMetaReady = true;
            }

            if (mVideoMetaReady && mAudioMetaReady) {
                writeAVHeader();
            }
        } else {
            // As with audio, no frame is kept while there is no streamer: its header could never
            // be written.
            if (mFFmpeg == null) {
                return;
            }
            boolean isKeyframe = (bi.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            if (SopCastLog.DEBUG) {
                MLog.i(TAG, "onVideoData isKeyFrame?" + isKeyframe + ",mIsHeaderWritten=" + mIsHeaderWritten);
            }
            // Example: with start at 1,000,000 µs and now at 1,033,400 µs, the frame is stamped
            // 33,400 µs.
            long sampleTime = getmicTime() - mStartTime;

            // The packet is written later on the handler's thread, so the bytes are copied out of
            // the codec's buffer into a new direct buffer of bi.size bytes.
            ByteBuffer bb2 = ByteBuffer.allocateDirect(bi.size);
            byte[] mData = new byte[bi.size];
            bb.get(mData);
            bb2.put(mData);

            WritePacketData packetData = new WritePacketData(bb2, bi.size, sampleTime, cBoolean(true), cBoolean(!isKeyframe));

            // Once the header exists frames go straight to the queue; before that they wait in the
            // list so none reach the muxer ahead of the header.
            if (mIsHeaderWritten) {
                if (this.mFFmpeg != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WRITE_VIDEO_FRAME, packetData));
                }
            } else {
                firstVideoKeyFrame.add(packetData);
            }

        }
    }

    @Override
    public void onAudioData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        if (SopCastLog.DEBUG) {
            MLog.i(TAG, "onAudioData this.mFFmpeg = " + mFFmpeg + "   bi.flags = " + bi.flags);
        }
        // Mirrors the video branch: the AAC config is captured and handed to the streamer, and the
        // header is written if video is already ready.
        if (!mIsHeaderWritten && (bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            captureAACMetaData(bb, bi);
            if (mFFmpeg != null) {
                mFFmpeg.setAudioConfig(this.audioConfig, this.audioConfig.length);
                mAudioMetaReady = true;
            }
            if (mVideoMetaReady && mAudioMetaReady) {
                writeAVHeader();
            }
        } else {
            if (mFFmpeg == null) {
                return;
            }
            // Unlike video, audio frames are not held back by header state here; each one is
            // posted to the handler as soon as a streamer exists.
            long sampleTime = getmicTime() - mStartTime;

            ByteBuffer bb2 = ByteBuffer.allocateDirect(bi.size);
            byte[] mData = new byte[bi.size];
            bb.get(mData);
            bb2.put(mData);

            WritePacketData packetData = new WritePacketData(bb2, bi.size, sampleTime, cBoolean(false), 1);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_WRITE_AUDIO_FRAME, packetData));
        }
    }

    /**
     * Queues an audio frame for writing once the header has been written.
     *
     * @param data
     */
    public void onAudio(byte[] data) {
        // Audio that arrives before the header or without a streamer is dropped, not buffered.
        if (!mIsHeaderWritten || mFFmpeg == null) {
            return;
        }
        long sampleTime = getmicTime() - mStartTime;

        ByteBuffer bb2 = ByteBuffer.allocateDirect(data.length);
        bb2.put(data);

        WritePacketData packetData = new WritePacketData(bb2, data.length, sampleTime, cBoolean(false), 1);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_WRITE_AUDIO_FRAME, packetData));
    }

    /**
     * Carries the arguments for one writeAVPacket call from the producing thread to the handler;
     * isVideo is 1 for video and 0 for audio.
     */
    public static class WritePacketData {
        public WritePacketData(ByteBuffer bb, int size, long sampleTime, int isVideo, int isKeyframe) {
            this.bb = bb;
            this.size = size;
            this.compositionTime = sampleTime;
            this.isVideo = isVideo;
            this.isKeyframe = isKeyframe;
        }

        ByteBuffer bb;
        int size;
        long compositionTime;
        int isVideo;
        int isKeyframe;
    }

    /**
     * Created with the no-argument constructor, so messages run on the Looper of the thread that
     * constructs this packer, which serialises all packet writes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The log line is printed only when more than 5000 ms have passed since mLogTime, e.g.
            // at 5001 ms but not at 5000 ms.
            boolean flush = System.currentTimeMillis() - mLogTime <= 5000;
            if (!flush) {
                MLog.i(TAG, "Mp4Packer handleMessage msg.obj = " + msg.obj + "  mFFmpeg = " + mFFmpeg);
                mLogTime = System.currentTimeMillis();
            }
            if (msg.obj != null) {
                // Checked again here because stop() may clear the streamer between posting and
                // handling a message.
                if (mFFmpeg != null) {
                    WritePacketData data = (WritePacketData) msg.obj;
                    int rc = mFFmpeg.writeAVPacket(data.bb, data.size, data.compositionTime, data.isVideo, data.isKeyframe);
                    if (SopCastLog.DEBUG) {
                        MLog.i(TAG, "write frame =" + msg.what + ",rc=" + rc);
                    }
                }
            }
        }
    };

    private void captureH264MetaData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        MLog.i(TAG, "H264MetaData buffer size = " + bi.size + " offset = " + bi.offset);
        // Allocates a buffer of the whole codec buffer's capacity, then reads bi.size bytes from
        // bb's current position.
        mH264KeyFrameByteBuffer = ByteBuffer.allocateDirect(bb.capacity());
        videoConfig = new byte[bi.size];
        // This copies bi.size bytes into videoConfig, beginning at array index 0.
        bb.get(videoConfig, 0, bi.size);
        mH264KeyFrameByteBuffer.position(0);
        mH264KeyFrameByteBuffer.put(videoConfig);
    }


    private void captureAACMetaData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        MLog.i(TAG, "AACMetaData");
        // If the read throws, audioConfig stays a zero-filled array of bi.size bytes and is still
        // sent to the streamer.
        audioConfig = new byte[bi.size];
        try {
            bb.get(audioConfig, 0, bi.size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeAVHeader() {
        if (this.mFFmpeg != null) {
            // The flag is set before the native header write, so any frame arriving from now on
            // goes to the handler instead of the list.
            this.mIsHeaderWritten = true;
            MLog.i(TAG, "mp4 packer writeHeader  time: " + System.currentTimeMillis());
            int ret = mFFmpeg.writetAVHeader();
            MLog.i(TAG, "mFFmpeg.writetAVHeader() = " + ret);
            // Messages are posted in list order, ahead of any frame queued later, so buffered
            // frames keep their original ordering.
            if (firstVideoKeyFrame.size() > 0) {
                for (WritePacketData wp : firstVideoKeyFrame) {

                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WRITE_VIDEO_FRAME, wp));

                }
            }
        }
    }

    @Override
    public void onSpsPps(byte[] sps, byte[] pps) {

    }

    @Override
    public void onVideo(byte[] video, boolean isKeyFrame) {
        if (SopCastLog.DEBUG) {
            MLog.i(TAG, "onVideo isKeyFrame?" + isKeyFrame + ",mIsHeaderWritten=" + mIsHeaderWritten);
        }
        // As in onVideoData, nothing is kept while there is no streamer.
        if (mFFmpeg == null) {
            return;
        }
        // The timestamp is taken at arrival, not at write time, so queueing delay in the handler
        // does not shift it.
        long sampleTime = getmicTime() - mStartTime;


        ByteBuffer bb2 = ByteBuffer.allocateDirect(video.length);
        bb2.put(video);

        WritePacketData packetData = new WritePacketData(bb2, video.length, sampleTime, cBoolean(true), cBoolean(!isKeyFrame));
        if (mIsHeaderWritten) {
            if (mFFmpeg != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_WRITE_VIDEO_FRAME, packetData));
            }
        } else {
            firstVideoKeyFrame.add(packetData);
        }
    }

    private int cBoolean(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Combines wall-clock milliseconds with the sub-millisecond part of nanoTime to give a
     * microsecond value.
     */
    public long getmicTime() {
        long now = System.currentTimeMillis() * 1000;
        long nanoTime = System.nanoTime();
        long dd = nanoTime / 1000000;
        // Example: millis 1000 gives 1,000,000; nanoTime 5,123,456,789 gives dd = 5123, remainder
        // 456,789 ns, so 456 µs is added for 1,000,456.
        now += ((nanoTime - dd * 1000000) / 1000) % 1000;
        return now;
    }

    /**
     * 获取 AVOptions (用于初始化 AVContext)
     * AVOptions 参数说明
     * outputFormatName 视频封装格式
     * outputUrl 视频推流URL/输出的文件全路径
     * videoWidth  视频推流尺寸-宽度
     * videoHeight 视频推流尺寸-高度
     * videoFps 视频帧率
     * videoBitRate 视频码率
     * audioSampleRate 音频采样率
     * audioBitRate 音频的编码码率
     *
     * @return
     */

    public Streamer.AVOptions getAVOptions() {
        Streamer.AVOptions opts = new Streamer.AVOptions();
        opts.outputFormatName = "mp4";
        opts.outputUrl = outputUrl;

        //video options
        opts.videoWidth = width;
        opts.videoHeight = height;
        opts.videoFps = fps;//设置ffmpeg编码中video帧率
        opts.videoBitRate = bitrate;

        //audio options
        opts.audioSampleRate = audioSampleRate;//音频采样率
        // The channel count is fixed at one, regardless of the audio parameters passed to
        // initAudioParams.
        opts.audioNumChannels = 1;//音频声道数
        opts.audioBitRate = audioBitRate;

        MLog.i(TAG, "opts.videoFps: " + opts.videoFps + ", opts.videoBitRate: " + opts.videoBitRate + ",opts.videoHeight " + opts.videoHeight + ",opts.videoWidth" + opts.videoWidth);
        MLog.i(TAG, "opts.audioBitRate: " + opts.audioBitRate + ", opts.audioSampleRate: " + opts.audioSampleRate);
        return opts;
    }
}
