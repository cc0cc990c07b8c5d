/*
 * Stand-in for Google Play services, which no registry serves: only the members this app calls.
 */
package com.google.android.gms.maps.model;

/** A marker's icon; the stand-in map draws none. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
