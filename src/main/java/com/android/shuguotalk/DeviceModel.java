/*
 * Reports whether the device's Build.MODEL exactly matches one fixed model string.
 */
package com.android.shuguotalk;

import android.os.Build;

public class DeviceModel {
    
    /**
     * 是否为目标设备。
     */
    public static boolean isTargetDevice() {
        String targetModel = "instk8735_6ttb_c";
        String devModel = Build.MODEL;
        return targetModel.equals(devModel);
    }
}
