/*
 * Contract of the fence service: start with a Context and stop, take a location service, load a
 * user's fences from the server, look them up by id, save or remove them locally, and report to
 * observers.
 */
package com.android.shuguotalk_lib.fence;

import android.content.Context;

import com.android.shuguotalk_lib.location.ILocationService;

import java.util.Collection;
import java.util.Map;

public interface IFenceService {

    void start(Context context);

    void stop();

    void registerLocationHandler(ILocationService locationService);

    void updateFenceFromServer(String uid, Map<String, String> params);

    Collection<String> getAllFenceID();

    SGFence getFenceById(String fenceId);

    void saveFenceToDB(SGFence fence);

    void removeFenceFromDB(String fenceId);

    void registerObserver(IFenceObserver observer);

    void unRegisterObserver(IFenceObserver observer);

    void keepSilentIntime();
}
