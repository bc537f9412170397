// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.configuration;

/** Stand-in for the SopCast SDK's video encoder settings (size, frame rate, bit-rate range in kbps). */
public final class VideoConfiguration {
    public final int width;
    public final int height;
    public final int fps;
    public final int minBps;
    public final int maxBps;

    private VideoConfiguration(Builder builder) {
        width = builder.width;
        height = builder.height;
        fps = builder.fps;
        minBps = builder.minBps;
        maxBps = builder.maxBps;
    }

    @Override
    public String toString() {
        return "VideoConfiguration{" + width + "x" + height + "@" + fps + "fps, " + minBps + "-" + maxBps + "kbps}";
    }

    public static class Builder {
        private int width = 720;
        private int height = 1280;
        private int fps = 15;
        private int minBps = 400;
        private int maxBps = 1300;

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setBps(int minBps, int maxBps) {
            this.minBps = minBps;
            this.maxBps = maxBps;
            return this;
        }

        public VideoConfiguration build() {
            return new VideoConfiguration(this);
        }
    }
}
