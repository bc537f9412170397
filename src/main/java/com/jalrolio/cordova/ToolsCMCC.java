package com.jalrolio.cordova;

/**
 * State SharePlugin keeps between its calls: whether the video account is logged in, and the
 * live module's last state.
 */
public class ToolsCMCC {
    /**
     * Static, so it lives as long as the process and is not persisted.
     */
    public static boolean isLogin = false;
    public static int mLiveModuleState;
}
