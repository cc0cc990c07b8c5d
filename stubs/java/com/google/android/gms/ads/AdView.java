/*
 * Stand-in for Google Play services, which no registry serves: only the members this app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain view that shows nothing: loadAd and destroy do no ad work, they only mark whether a
 * request is under way.
 */
public class AdView extends View {

    private boolean loading;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        loading = true;
    }

    public boolean isLoading() {
        return loading;
    }

    public void destroy() {
        loading = false;
    }
}
