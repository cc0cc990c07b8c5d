/*
 * Stand-in for Google Play services, which no registry serves: only the members this app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: it draws no tiles, but keeps the markers and polylines added to it until clear()
 * and where its camera is. Its view pans the camera when dragged with gestures on. With
 * my-location on, it takes the device's location from the platform's LocationManager.
 * getMarkers and getPolylines are the stand-in's own, so a run can show what the map holds.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context) {
        view = new View(context) {
            private float lastX;
            private float lastY;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (!uiSettings.gesturesEnabled) {
                    return false;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    pan(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }
        };
    }

    /** Moves the camera so that the map follows a drag of dx, dy pixels (256 dp a world at zoom 0). */
    private void pan(float dx, float dy) {
        double degreesPerPixel = 360 / (256 * view.getResources().getDisplayMetrics().density * Math.pow(2, cameraPosition.zoom));
        LatLng target = cameraPosition.target;
        double lat = target.latitude + dy * degreesPerPixel * Math.cos(Math.toRadians(target.latitude));
        cameraPosition = new CameraPosition(new LatLng(lat, target.longitude - dx * degreesPerPixel), cameraPosition.zoom);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.positionFor(view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    /** Moves at once; the callback, if any, hears that the move has finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled) {
            myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        } else if (!enabled && myLocationEnabled) {
            locationManager.removeUpdates(locationListener);
            myLocation = null;
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }
}
