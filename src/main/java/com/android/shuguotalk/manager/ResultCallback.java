/*
 * Single callback reporting a result's type, code, description, data and system flag.
 */
package com.android.shuguotalk.manager;

public interface ResultCallback {
    public void onResult(String type, int code, String desc, String data, boolean isSystem);
}
