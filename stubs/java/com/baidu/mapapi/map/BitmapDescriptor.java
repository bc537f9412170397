// Stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map): a marker image (callers only pass null).
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
}
