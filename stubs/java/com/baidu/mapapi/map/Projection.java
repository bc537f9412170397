// Stand-in for the Baidu map SDK's Projection (com.baidu.mapapi.map): maps a screen point to a coordinate by Web
// Mercator around the map target at the view's centre (256 px tiles, scale 2^zoom).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    private final LatLng target;
    private final float zoom;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double size = 256 * Math.pow(2, zoom);
        double cx = (target.longitude + 180) / 360 * size;
        double sin = Math.sin(Math.toRadians(target.latitude));
        double cy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        double x = cx + point.x - width / 2.0, y = cy + point.y - height / 2.0;
        double lon = x / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, lon);
    }
}
