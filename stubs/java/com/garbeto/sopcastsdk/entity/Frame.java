// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.entity;

/** Stand-in for the SopCast SDK's queued frame: type (1 audio, 2 key video, 3 video) and packet. */
public class Frame {
    public int frameType;
    public Object data;
}
