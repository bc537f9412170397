// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.camera;

/** Stand-in for the SopCast SDK's camera open callback. */
public interface CameraListener {
    void onOpenSuccess();

    void onOpenFail(int error);

    void onCameraChange();
}
