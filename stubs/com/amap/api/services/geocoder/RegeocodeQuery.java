// Stand-in for the AMap search SDK 7.9 (com.amap.api.services): the served jar answers only from
// AMap's own servers, which cannot be reached here, so its calls go to this stand-in instead. The
// places it knows are fed by the caller (PoiSearch.deliverPlaces), as the map service would know them.
// Only the members this app calls.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

    final LatLonPoint mPoint;
    final float mRadius;

    /** The address of {@code point}, looked up within {@code radius} metres, in {@code latLonType}. */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        mPoint = point;
        mRadius = radius;
    }
}
