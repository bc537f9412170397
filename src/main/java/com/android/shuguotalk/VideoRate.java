package com.android.shuguotalk;

/**
 * Holds a video resolution with bit rate and frame rate as strings; the package-private fields are
 * set directly, and only width and height have getters.
 */
public class VideoRate {
    int height;
    int width;
    String bps;
    String fps;

    public VideoRate(){
    }

    public int getWidth() { return width;
    }
    public int getHeight() { return height; }

    @Override
    public String toString() {
        return "VideoRate{" +
                "fps='" + fps + '\'' +
                ", bps='" + bps + '\'' +
                ", width='" + width + '\'' +
                ", height='" + height + '\'' +
                '}';
    }
}
