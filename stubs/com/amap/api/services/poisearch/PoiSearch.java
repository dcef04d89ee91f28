// Stand-in for the AMap search SDK 7.9 (com.amap.api.services): the served jar answers only from
// AMap's own servers, which cannot be reached here, so its calls go to this stand-in instead. The
// places it knows are fed by the caller (PoiSearch.deliverPlaces), as the map service would know them.
// Only the members this app calls.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Searches the fed places: those within the bound's radius of its centre whose title or address
 * holds the keyword (all of them for an empty keyword), nearest first, one page of the query's
 * size. The result reaches the listener on the main thread, as the SDK delivers it.
 */
public class PoiSearch {

    private static final List<PoiItem> sPlaces = new ArrayList<>();
    private static int sErrorCode = AMapException.CODE_AMAP_SUCCESS;

    private final Query mQuery;
    private OnPoiSearchListener mListener;
    private SearchBound mBound;

    public PoiSearch(Context context, Query query) {
        mQuery = query;
    }

    /** The places the map service knows (replaces the ones fed before). */
    public static synchronized void deliverPlaces(List<PoiItem> places) {
        sPlaces.clear();
        sPlaces.addAll(places);
    }

    /**
     * The service's answer code for the searches that follow: any other code than CODE_AMAP_SUCCESS
     * (e.g. no network) delivers that code with no result, as the SDK does.
     */
    public static void deliverErrorCode(int code) {
        sErrorCode = code;
    }

    /** The fed places within {@code radius} metres of {@code center}, nearest first. */
    public static synchronized List<PoiItem> placesNear(LatLonPoint center, double radius) {
        List<PoiItem> near = new ArrayList<>();
        for (PoiItem place : sPlaces) {
            if (distance(center, place.getLatLonPoint()) <= radius) {
                near.add(place);
            }
        }
        Collections.sort(near, Comparator.comparingDouble(p -> distance(center, p.getLatLonPoint())));
        return near;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        mListener = listener;
    }

    public SearchBound getBound() {
        return mBound;
    }

    public void setBound(SearchBound bound) {
        mBound = bound;
    }

    public void searchPOIAsyn() {
        ArrayList<PoiItem> page = new ArrayList<>();
        if (mBound != null) {
            String key = mQuery.mQueryString == null ? "" : mQuery.mQueryString;
            List<PoiItem> found = new ArrayList<>();
            for (PoiItem place : placesNear(mBound.mCenter, mBound.mRadius)) {
                if (key.isEmpty() || place.getTitle().contains(key) || place.getSnippet().contains(key)) {
                    found.add(place);
                }
            }
            int from = Math.min(found.size(), mQuery.mPageNum * mQuery.mPageSize);
            page.addAll(found.subList(from, Math.min(found.size(), from + mQuery.mPageSize)));
        }
        int code = sErrorCode;
        PoiResult result = code == AMapException.CODE_AMAP_SUCCESS ? new PoiResult(mQuery, page) : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                mListener.onPoiSearched(result, code);
            }
        });
    }

    private static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    public static class Query {

        final String mQueryString;
        private boolean mCityLimit;
        int mPageSize = 20;
        int mPageNum;

        /** A search for {@code query} of type {@code ctgr} in {@code city} ("" = nationwide). */
        public Query(String query, String ctgr, String city) {
            mQueryString = query;
        }

        public void setCityLimit(boolean limit) {
            mCityLimit = limit;
        }

        public int getPageSize() {
            return mPageSize;
        }

        public void setPageSize(int size) {
            mPageSize = size;
        }

        public int getPageNum() {
            return mPageNum;
        }

        public void setPageNum(int num) {
            mPageNum = num;
        }
    }

    public static class SearchBound {

        final LatLonPoint mCenter;
        final int mRadius;

        /** The circle of {@code radiusInMeters} around {@code center}; results sorted by distance. */
        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            mCenter = center;
            mRadius = radiusInMeters;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
