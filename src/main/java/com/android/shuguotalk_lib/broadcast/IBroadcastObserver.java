/*
 * Base class for broadcast observers; the callback does nothing unless overridden.
 */
package com.android.shuguotalk_lib.broadcast;

import java.util.Collection;

public abstract class IBroadcastObserver {

    public void onBroadcastGetEvent(int eventType, Collection<BroadcastItem> broadcasts, String tip) {
    }

}
