// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.stream.sender.sendqueue;

/** Stand-in for the SopCast SDK's send queue; the RTMP sender stand-in sends nothing, so it holds nothing. */
public class NormalSendQueue {
}
