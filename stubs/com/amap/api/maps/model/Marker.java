// Stand-in for the AMap 3D map SDK 7.x (com.amap.api.maps, not served on Maven Central; a map
// engine with native code): plain, only the members this app calls.
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.animation.Animation;

/**
 * A marker on the map. After setPositionByPixels it stays on that screen point, so its position
 * is the place under that point for the current camera.
 */
public final class Marker {

    private final AMap mMap;
    private LatLng mPosition;
    private Point mScreenPoint;
    private float mZIndex;
    private Animation mAnimation;
    private boolean mRemoved;

    public Marker(AMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.position;
    }

    public LatLng getPosition() {
        if (mScreenPoint != null) {
            return mMap.getProjection().fromScreenLocation(mScreenPoint);
        }
        return mPosition;
    }

    public void setPositionByPixels(int x, int y) {
        mScreenPoint = new Point(x, y);
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void setAnimation(Animation animation) {
        mAnimation = animation;
    }

    /** The jump animation ends where it started, so the marker keeps its place. */
    public boolean startAnimation() {
        return mAnimation != null;
    }

    public void remove() {
        mRemoved = true;
    }
}
