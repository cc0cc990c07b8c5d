package com.renvenix.subway.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

/**
 * A map fragment that tells its activity, which must implement MapCallbacks, when the user has
 * dragged the map.
 */
public class CustomMapFragment extends MapFragment {

    public interface MapCallbacks {
        void onMapDragged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        // The wrapper sees each touch after the map has handled it, so on the lift of a drag the
        // camera has already moved.
        FrameLayout wrapper = new FrameLayout(inflater.getContext()) {
            private boolean moved;

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                boolean handled = super.dispatchTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    moved = false;
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && moved) {
                    ((MapCallbacks) getActivity()).onMapDragged();
                }
                return handled;
            }
        };
        wrapper.addView(mapView);
        return wrapper;
    }
}
