/*
 * Holds one fence's polygon, daily window and rule, and decides whether a position breaks it.
 * Corners stay sorted by displaySort, so contains walks the edges in that order. isBrokenAt turns
 * the result of contains into a verdict according to the rule.
 */
package com.android.shuguotalk_lib.fence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A geo-fence: a polygon, a daily time window ("HHmmss" start and end) and a member rule: "BanIn"
 * forbids being inside during the window, any other rule forbids being outside.
 */
public class SGFence {

    private String fenceUri;
    private String displayName;
    private String startTime;
    private String endTime;
    private String fanceMemberRule;
    private String checkFrequency;
    private final List<FencePoint> points = new ArrayList<>();

    public String getFenceUri() {
        return fenceUri;
    }

    public void setFenceUri(String fenceUri) {
        this.fenceUri = fenceUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getFanceMemberRule() {
        return fanceMemberRule;
    }

    public void setFanceMemberRule(String fanceMemberRule) {
        this.fanceMemberRule = fanceMemberRule;
    }

    public void setCheckFrequency(String checkFrequency) {
        this.checkFrequency = checkFrequency;
    }

    /** Seconds between checks; 60 when the server gave none. */
    long getCheckFrequencySeconds() {
        try {
            // A value below 1, such as "0", gives 1; null or non-numeric text makes parseLong
            // throw, which gives 60.
            return Math.max(1, Long.parseLong(checkFrequency));
        } catch (Exception e) {
            return 60;
        }
    }

    public void addPoint(FencePoint point) {
        points.add(point);
        // The sort is stable, so corners with equal displaySort keep their insertion order.
        Collections.sort(points, new Comparator<FencePoint>() {
            @Override
            public int compare(FencePoint a, FencePoint b) {
                return a.displaySort - b.displaySort;
            }
        });
    }

    /** Whether "HHmmss" lies in the daily window. */
    boolean isActiveAt(String hhmmss) {
        if (startTime == null || endTime == null) {
            return true;
        }
        // Start after end means the window crosses midnight: "220000" to "060000" covers "230000"
        // and "050000" but not "120000". Plain string order works because both sides are six
        // digits.
        if (startTime.compareTo(endTime) > 0) {
            return hhmmss.compareTo(startTime) >= 0 || hhmmss.compareTo(endTime) <= 0;
        }
        return hhmmss.compareTo(startTime) >= 0 && hhmmss.compareTo(endTime) <= 0;
    }

    /** Ray casting over the polygon's corners. */
    boolean contains(double lat, double lon) {
        boolean inside = false;
        // j trails i, so the first edge joins the last corner to the first; with no corners the
        // loop never runs and the point is outside.
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            FencePoint a = points.get(i);
            FencePoint b = points.get(j);
            // Only edges that cross the point's longitude count, which also keeps the divisor
            // non-zero; an odd number of crossings above the point's latitude means inside.
            if ((a.longitude > lon) != (b.longitude > lon)
                    && lat < (b.latitude - a.latitude) * (lon - a.longitude) / (b.longitude - a.longitude) + a.latitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    boolean isBrokenAt(double lat, double lon) {
        boolean inside = contains(lat, lon);
        // A point inside a "BanIn" fence is broken; the same point inside a fence with any other
        // rule, including null, is not.
        return "BanIn".equals(fanceMemberRule) ? inside : !inside;
    }
}
