package com.android.shuguotalk_lib.fence;

import java.util.List;
import java.util.Map;

/**
 * Fences loaded from the server, load errors, and fences whose rule the current position breaks.
 */
public interface IFenceObserver {

    void onGetFenceSucceed(Map<String, SGFence> fences);

    void onError(String message);

    void notifyFenceBroken(List<SGFence> fences);
}
