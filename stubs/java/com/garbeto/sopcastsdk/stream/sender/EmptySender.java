// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.stream.sender;

/** Stand-in for the SopCast SDK's sender that drops everything (local recording only). */
public class EmptySender implements Sender {
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
