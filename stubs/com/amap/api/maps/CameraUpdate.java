// Stand-in for the AMap 3D map SDK 7.x (com.amap.api.maps, not served on Maven Central; a map
// engine with native code): plain, only the members this app calls.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/** A camera move: a new centre, a new zoom, or both (null keeps the current one). */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
