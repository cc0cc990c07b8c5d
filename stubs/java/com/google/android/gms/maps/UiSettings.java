/*
 * Stand-in for Google Play services, which no registry serves: only the members this app calls.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    boolean gesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
