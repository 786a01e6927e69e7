/*
 * Stand-in for the Maps add-on's MapView (a map renderer that can't be had here): a plain view
 * with no map tiles that draws its overlays through a simple projection and passes touches to
 * them, last added first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    void setZoom(int zoom) {
        zoomLevel = zoom;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        return true;
    }
}
