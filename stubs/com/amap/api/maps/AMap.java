// Stand-in for the AMap 3D map SDK 7.x (com.amap.api.maps, not served on Maven Central; a map
// engine with native code): plain, only the members this app calls.
// Nothing is drawn. A caller (a test) plays the map and the device through deliverMapLoaded,
// deliverMyLocationChange (a location fix, passed on only while my-location is enabled) and
// deliverCameraChange (the user moved the map); moveCamera also reports the move, as the map does.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public final class AMap {

    private final MapView mMapView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<OnMyLocationChangeListener> mMyLocationChangeListeners = new ArrayList<>();
    private OnMapLoadedListener mOnMapLoadedListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private MyLocationStyle mMyLocationStyle;
    private boolean mMyLocationEnabled;
    private boolean mLoaded;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);

    AMap(MapView mapView) {
        mMapView = mapView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void addOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationChangeListeners.add(listener);
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mOnMapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        mMyLocationStyle = style;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(this, options);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Projection getProjection() {
        return new Projection(mCameraPosition, mMapView.getWidth(), mMapView.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : mCameraPosition.target;
        float zoom = update.zoom != null ? update.zoom : mCameraPosition.zoom;
        deliverCameraChange(new CameraPosition(target, zoom, mCameraPosition.tilt, mCameraPosition.bearing));
    }

    /** The map has finished loading (also sent once by MapView.onResume). */
    public void deliverMapLoaded() {
        if (mLoaded) {
            return;
        }
        mLoaded = true;
        if (mOnMapLoadedListener != null) {
            mOnMapLoadedListener.onMapLoaded();
        }
    }

    /** A location fix of the device; ignored while my-location is not enabled. */
    public void deliverMyLocationChange(Location location) {
        if (!mMyLocationEnabled) {
            return;
        }
        for (OnMyLocationChangeListener listener : new ArrayList<>(mMyLocationChangeListeners)) {
            listener.onMyLocationChange(location);
        }
    }

    /** The camera moved to {@code position} (by the user, or by moveCamera). */
    public void deliverCameraChange(CameraPosition position) {
        mCameraPosition = position;
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(position);
            mOnCameraChangeListener.onCameraChangeFinish(position);
        }
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }
}
