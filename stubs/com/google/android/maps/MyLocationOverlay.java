/*
 * Stand-in for the Maps add-on's MyLocationOverlay: takes fixes from LocationManager while
 * enabled, runs the first-fix task once and draws the device's place as a dot.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final MapView mapView;
    private GeoPoint myLocation;
    private Runnable firstFixTask;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.mapView = mapView;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Runs the task on the calling thread, either now or inside onLocationChanged, whereas the
     * Maps add-on runs first-fix tasks on a new thread.
     */
    public boolean runOnFirstFix(Runnable runnable) {
        if (myLocation != null) {
            runnable.run();
            return true;
        }
        firstFixTask = runnable;
        return false;
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    public boolean enableMyLocation() {
        boolean enabled = false;
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, this);
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                onLocationChanged(last);
            }
            enabled = true;
        }
        return enabled;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
        if (firstFixTask != null) {
            Runnable task = firstFixTask;
            firstFixTask = null;
            task.run();
        }
        mapView.invalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Draws only a blue dot of 8 pixels radius, without the accuracy circle the Maps add-on
        // draws.
        if (myLocation != null) {
            Point point = mapView.getProjection().toPixels(myLocation, null);
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            canvas.drawCircle(point.x, point.y, 8, paint);
        }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
