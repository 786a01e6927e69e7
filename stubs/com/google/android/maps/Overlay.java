/*
 * Stand-in for the Maps add-on's Overlay: something a MapView draws over the map and passes
 * touches to.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
