/*
 * Stand-in for the Maps add-on's Projection: a plain equirectangular projection around the map
 * centre, 256 pixels for the whole world at zoom 0, doubling with each zoom level.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    private double pixelsPerDegree() {
        return 256.0 * Math.pow(2, mapView.getZoomLevel()) / 360.0;
    }

    public GeoPoint fromPixels(int x, int y) {
        GeoPoint center = mapView.getMapCenter();
        double lon = center.getLongitudeE6() / 1E6 + (x - mapView.getWidth() / 2) / pixelsPerDegree();
        double lat = center.getLatitudeE6() / 1E6 - (y - mapView.getHeight() / 2) / pixelsPerDegree();
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    public Point toPixels(GeoPoint in, Point out) {
        GeoPoint center = mapView.getMapCenter();
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(mapView.getWidth() / 2 + (in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * pixelsPerDegree());
        out.y = (int) Math.round(mapView.getHeight() / 2 - (in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * pixelsPerDegree());
        return out;
    }
}
