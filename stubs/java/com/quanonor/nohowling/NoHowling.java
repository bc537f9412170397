// Stand-in for the device's native anti-howling audio filter (com.quanonor.nohowling): the on/off switch is kept
// (the threshold has no filter to act on), and read() hands on the microphone audio from the AudioRecord into the frame unfiltered.
package com.quanonor.nohowling;

import android.media.AudioRecord;
import android.util.Log;

import java.nio.ByteBuffer;

public class NoHowling {
    public static boolean DEBUG;
    private static volatile boolean enabled;

    private final AudioRecord record;
    private final ByteBuffer frame;

    private NoHowling(AudioRecord record, ByteBuffer frame) {
        this.record = record;
        this.frame = frame;
    }

    public static NoHowling from(AudioRecord record, int sampleRate, ByteBuffer frame) {
        return new NoHowling(record, frame);
    }

    /** Reads one frame of microphone audio into the frame buffer; returns the bytes read or a negative error. */
    public int read() {
        return record.read(frame, frame.capacity());
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setPowerThreshold(double threshold) {
    }

    public static void Log(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }
}
