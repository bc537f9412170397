// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.stream.packer;

/** Stand-in for the SopCast SDK's H.264 Annex-B helper: only its NALU listener is used here. */
public class AnnexbHelper {
    public interface AnnexbNaluListener {
        void onSpsPps(byte[] sps, byte[] pps);

        void onVideo(byte[] data, boolean isKeyFrame);
    }
}
