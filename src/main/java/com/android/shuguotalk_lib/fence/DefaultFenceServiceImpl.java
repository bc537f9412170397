/*
 * Holds fences keyed by fence URI and runs a self-rescheduling position check on its own handler
 * thread. Fences are replaced wholesale by a server fetch, or edited one at a time through
 * saveFenceToDB and removeFenceFromDB. A check needs three things: start must have created the
 * thread, a location service must be registered, and at least one fence must exist; scheduleCheck
 * does nothing until all three hold. Each check asks the location service for a fix through a
 * callback and collects the fences that are active now and broken. It reports the ones not under a
 * silence to a snapshot of the observers. The fence map, broken set and silenced map are guarded
 * by the instance lock, and the observer list by its own lock.
 */
package com.android.shuguotalk_lib.fence;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.location.ILocationObserver;
import com.android.shuguotalk_lib.location.ILocationService;
import com.android.shuguotalk_lib.location.SGLocation;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the user's fences (loaded from MobileFence/findFenceByUid, changed by MQTT fence_diff
 * pushes) and, while any exist, checks the position through the location service at the shortest
 * fence frequency, telling observers of fences whose rule is broken inside their daily window.
 */
public class DefaultFenceServiceImpl implements IFenceService {

    private static final String TAG = "DefaultFenceServiceImpl";
    /**
     * Created lazily in getInstance under the class lock, so every caller shares one fence map and
     * one check loop.
     */
    private static DefaultFenceServiceImpl instance;

    private final Map<String, SGFence> fences = new LinkedHashMap<>();
    private final List<IFenceObserver> observers = new ArrayList<>();
    /** Fences the user chose to hear no more of, with the time their ten-minute silence ends. */
    private final Map<String, Long> silenced = new HashMap<>();
    /**
     * URIs of fences found active and broken at the latest check; keepSilentIntime silences
     * exactly these.
     */
    private final Set<String> broken = new HashSet<>();
    private ILocationService locationService;
    private HandlerThread thread;
    private Handler handler;

    public static synchronized IFenceService getInstance() {
        if (instance == null) {
            instance = new DefaultFenceServiceImpl();
        }
        return instance;
    }

    @Override
    public synchronized void start(Context context) {
        // A second start keeps the running thread. start does not schedule a check itself, so
        // fences loaded earlier wait for the next scheduleCheck call.
        if (thread == null) {
            thread = new HandlerThread("fence");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    @Override
    public synchronized void stop() {
        if (thread != null) {
            handler.removeCallbacksAndMessages(null);
            thread.quit();
            thread = null;
            handler = null;
        }
        // Only fences are cleared here; broken and silenced entries remain until the next check or
        // removal.
        fences.clear();
    }

    @Override
    public void registerLocationHandler(ILocationService locationService) {
        this.locationService = locationService;
        // If the thread and fences already exist, registering starts the check loop at once.
        scheduleCheck();
    }

    private synchronized void scheduleCheck() {
        if (handler == null || locationService == null || fences.isEmpty()) {
            return;
        }
        // Uses the shortest frequency, e.g. fences at 60 and 300 seconds give a check every 60
        // seconds; a frequency of 0 posts the next check with no delay.
        long seconds = Long.MAX_VALUE;
        for (SGFence f : fences.values()) {
            seconds = Math.min(seconds, f.getCheckFrequencySeconds());
        }
        // Removing before posting leaves one pending check, so calls from loading, saving and the
        // check itself do not stack up.
        handler.removeCallbacks(check);
        handler.postDelayed(check, seconds * 1000);
    }

    /**
     * Runs on the handler thread and schedules the next check right after asking for a location,
     * whether or not a fix arrives. The loop ends once the fence map is empty.
     */
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            locationService.getLocation(new ILocationObserver() {
                @Override
                public void NotifyLocation(SGLocation location) {
                    // A zero longitude is taken as no fix and skipped.
                    if (location != null && location.getLongitude() != 0) {
                        checkLocation(location.getLatitude(), location.getLongitude());
                    }
                }
            });
            scheduleCheck();
        }
    };

    private void checkLocation(double lat, double lon) {
        // Gives the time in the same six-digit form parseFence builds, e.g. 14:05:09 gives
        // "140509".
        String now = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
        List<SGFence> newlyBroken = new ArrayList<>();
        synchronized (this) {
            for (SGFence f : fences.values()) {
                boolean active = f.isActiveAt(now);
                // Leaving the daily window drops any silence, so the next window starts
                // unsilenced.
                if (!active) {
                    silenced.remove(f.getFenceUri());
                }
                if (active && f.isBrokenAt(lat, lon)) {
                    broken.add(f.getFenceUri());
                    Long until = silenced.get(f.getFenceUri());
                    // A silence counts as over once its end time is reached. A broken fence is
                    // recorded in broken even while silenced, and it is reported again at every
                    // check until it is silenced or unbroken.
                    if (until == null || until <= SystemClock.elapsedRealtime()) {
                        newlyBroken.add(f);
                    }
                } else {
                    broken.remove(f.getFenceUri());
                }
            }
        }
        // Observers are called outside the instance lock and from a copy, so they may register or
        // unregister inside the callback.
        if (!newlyBroken.isEmpty()) {
            for (IFenceObserver o : copyObservers()) {
                o.notifyFenceBroken(newlyBroken);
            }
        }
    }

    @Override
    public void updateFenceFromServer(String uid, Map<String, String> params) {
        // The caller's params are sent with user_id added to them.
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("user_id", uid);
        new AsyncHttpClient().post(HttpURLs.getAPIAddress("&mod=MobileFence&act=findFenceByUid"), requestParams,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        try {
                            JSONObject json = new JSONObject(content);
                            // A status other than 1 is reported through onError with the server's
                            // msg, and the current fences are kept.
                            if (json.getInt("status") != 1) {
                                notifyError(json.optString("msg"));
                                return;
                            }
                            JSONArray array = json.getJSONArray("data");
                            // Parsing into a separate map first means any parse error reaches
                            // onError before the current fences change. A repeated fence_id keeps
                            // its last entry.
                            Map<String, SGFence> loaded = new LinkedHashMap<>();
                            for (int i = 0; i < array.length(); i++) {
                                SGFence f = parseFence(array.getJSONObject(i));
                                loaded.put(f.getFenceUri(), f);
                            }
                            // Replacing fences does not clear broken or silenced entries for URIs
                            // that are gone.
                            synchronized (DefaultFenceServiceImpl.this) {
                                fences.clear();
                                fences.putAll(loaded);
                            }
                            scheduleCheck();
                            for (IFenceObserver o : copyObservers()) {
                                o.onGetFenceSucceed(loaded);
                            }
                        } catch (Exception e) {
                            notifyError(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        MLog.e(TAG, "updateFenceFromServer failed: " + error);
                        notifyError(content);
                    }
                });
    }

    private static SGFence parseFence(JSONObject o) throws Exception {
        SGFence fence = new SGFence();
        fence.setFenceUri(o.getString("fence_id"));
        fence.setDisplayName(o.getString("fence_name"));
        // Times are hour + minute + "01", e.g. "08" and "30" give "083001".
        fence.setStartTime(o.getString("start_hour") + o.getString("start_minute") + "01");
        fence.setEndTime(o.getString("end_hour") + o.getString("end_minute") + "01");
        // Rule and frequency are optional and become empty strings when absent, while a missing
        // name, time or locations field fails the whole load.
        fence.setFanceMemberRule(o.optString("fence_member_rule"));
        fence.setCheckFrequency(o.optString("fence_frequency"));
        JSONArray locations = o.getJSONArray("locations");
        for (int j = 0; j < locations.length(); j++) {
            JSONObject loc = locations.getJSONObject(j);
            fence.addPoint(new FencePoint(loc.getDouble("latitude"), loc.getDouble("longitude"), loc.getInt("displaySort")));
        }
        return fence;
    }

    private void notifyError(String message) {
        for (IFenceObserver o : copyObservers()) {
            o.onError(message);
        }
    }

    /**
     * Iterating over a copy avoids holding the observer lock while calling out.
     */
    private List<IFenceObserver> copyObservers() {
        synchronized (observers) {
            return new ArrayList<>(observers);
        }
    }

    @Override
    public synchronized Collection<String> getAllFenceID() {
        // Returns a copy, so callers see no later changes to the map.
        return new ArrayList<>(fences.keySet());
    }

    @Override
    public synchronized SGFence getFenceById(String fenceId) {
        return fences.get(fenceId);
    }

    @Override
    public void saveFenceToDB(SGFence fence) {
        synchronized (this) {
            // An existing fence with the same URI is replaced.
            fences.put(fence.getFenceUri(), fence);
        }
        scheduleCheck();
    }

    @Override
    public synchronized void removeFenceFromDB(String fenceId) {
        // No reschedule happens here; a pending check still runs, and the loop stops at its next
        // scheduleCheck if no fences remain.
        fences.remove(fenceId);
        broken.remove(fenceId);
        silenced.remove(fenceId);
    }

    @Override
    public void registerObserver(IFenceObserver observer) {
        synchronized (observers) {
            // Registering the same observer twice keeps one entry.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    @Override
    public void unRegisterObserver(IFenceObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /** Silences the fences broken now for ten minutes. */
    @Override
    public synchronized void keepSilentIntime() {
        // Uses elapsedRealtime, so wall-clock changes do not shorten the silence. For example, at
        // 1,000,000 ms the silence ends at 1,600,000 ms.
        for (String fenceId : broken) {
            silenced.put(fenceId, SystemClock.elapsedRealtime() + 10 * 60 * 1000);
        }
    }
}
