// Stand-in for the AMap search SDK 7.9 (com.amap.api.services): the served jar answers only from
// AMap's own servers, which cannot be reached here, so its calls go to this stand-in instead. The
// places it knows are fed by the caller (PoiSearch.deliverPlaces), as the map service would know them.
// Only the members this app calls.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public final class PoiResult {

    private final PoiSearch.Query mQuery;
    private final ArrayList<PoiItem> mPois;

    PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois) {
        mQuery = query;
        mPois = pois;
    }

    public PoiSearch.Query getQuery() {
        return mQuery;
    }

    public ArrayList<PoiItem> getPois() {
        return mPois;
    }
}
