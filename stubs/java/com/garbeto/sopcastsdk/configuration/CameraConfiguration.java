// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.configuration;

/** Stand-in for the SopCast SDK's camera settings (facing, orientation, preview size). */
public final class CameraConfiguration {
    public enum Facing { FRONT, BACK }

    public enum Orientation { LANDSCAPE, PORTRAIT }

    public final Facing facing;
    public final Orientation orientation;
    public final int height;
    public final int width;

    private CameraConfiguration(Builder builder) {
        facing = builder.facing;
        orientation = builder.orientation;
        height = builder.height;
        width = builder.width;
    }

    public static class Builder {
        private Facing facing = Facing.FRONT;
        private Orientation orientation = Orientation.PORTRAIT;
        private int height = 1280;
        private int width = 720;

        public Builder setFacing(Facing facing) {
            this.facing = facing;
            return this;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setPreview(int height, int width) {
            this.height = height;
            this.width = width;
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
