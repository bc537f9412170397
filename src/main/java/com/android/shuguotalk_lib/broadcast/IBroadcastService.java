/*
 * Contract for a broadcast store: observer registration, a server fetch for a user, and lookups of
 * the cached broadcasts as a collection, a map, or by id.
 */
package com.android.shuguotalk_lib.broadcast;

import com.android.shuguotalk_lib.Startable;

import java.util.Collection;
import java.util.Map;

public interface IBroadcastService extends Startable {

    void registerObserver(IBroadcastObserver observer);

    void unregisterObserver(IBroadcastObserver observer);

    void getBroadcastFromServer(String userId, Map<String, String> extra);

    Collection<BroadcastItem> getBroadcasts();
    Map<Integer,BroadcastItem > getAllBroadcastMap();

    BroadcastItem getBroadcastById(int broadcastId);
}
