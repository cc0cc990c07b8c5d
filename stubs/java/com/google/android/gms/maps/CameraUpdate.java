/*
 * Stand-in for Google Play services, which no registry serves: only the members this app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: to a point at a zoom, or to frame bounds with padding (which needs the map's
 * size, so it throws before the map view is laid out).
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition positionFor(int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target, zoom);
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0: the map view is not laid out yet");
        }
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double worldPixels = 256 * density;
        double lngZoom = log2((width - 2 * padding) * 360 / (worldPixels * (bounds.northeast.longitude - bounds.southwest.longitude)));
        double latZoom = log2((height - 2 * padding) * 360 / (worldPixels * (bounds.northeast.latitude - bounds.southwest.latitude)));
        return new CameraPosition(center, (float) Math.max(2, Math.min(21, Math.min(lngZoom, latZoom))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
