// Stand-in for the SopCast SDK (com.garbeto.sopcastsdk camera/RTMP streaming), which is not available: plain Java, no camera or RTMP.
package com.garbeto.sopcastsdk.utils;

/** Stand-in for the SopCast SDK's helper that runs work off the UI thread. */
public class SopCastUtils {
    public interface INotUIProcessor {
        void process();
    }

    public static void processNotUI(final INotUIProcessor processor) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                processor.process();
            }
        }, "SopCastNotUI").start();
    }
}
