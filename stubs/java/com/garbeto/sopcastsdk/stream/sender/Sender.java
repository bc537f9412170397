// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.stream.sender;

/** Stand-in for the SopCast SDK's sender contract: where the camera view's packets go. */
public interface Sender {
    void start();

    void stop();
}
