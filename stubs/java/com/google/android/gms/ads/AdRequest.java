/*
 * Stand-in for Google Play services, which no registry serves: only the members this app calls.
 */
package com.google.android.gms.ads;

/** An ad request; the stand-in asks no ad server. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
