/*
 * Abstract fragment contract for video screens: subclasses supply key down and up handling, report
 * whether recording is running, accept new argument bundles and start or stop an incoming stream,
 * with no behavior defined here.
 */
package com.android.shuguotalk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

public abstract class BaseVideoFragement extends Fragment {
    public abstract boolean onKeyDown(int keyCode, KeyEvent event);
    public abstract boolean onKeyUp(int keyCode, KeyEvent event);
    public abstract boolean isRecording();
    public abstract void updateArgument(Bundle args);
    public abstract void startComingStream();
    public abstract void stopComingStream();
}
