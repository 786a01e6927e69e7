/*
 * Stand-in for the Maps add-on's MapController: moves the map centre and sets the zoom at once.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        mapView.setZoom(zoomLevel);
        return zoomLevel;
    }
}
