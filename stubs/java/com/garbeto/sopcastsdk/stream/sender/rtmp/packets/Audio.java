// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.stream.sender.rtmp.packets;

/** Stand-in for the SopCast SDK's RTMP audio packet: its payload bytes. */
public class Audio {
    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
