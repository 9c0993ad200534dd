/*
 * Receives location updates as a listener and copies each fix into static volatile fields, which
 * other code can read without a reference to the listener. The status and provider callbacks do
 * nothing.
 */
package alnolor.emr.com.alnolor.utils;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last location fix, and whether it came from a mock provider, in static fields.
 */
public class LocationTracker implements LocationListener {

    public static volatile double latitude;
    public static volatile double longitude;
    public static volatile boolean mockDetected;

    @Override
    public void onLocationChanged(Location location) {
        // Each update overwrites all three values, so the mock flag describes the latest fix
        // rather than any earlier one.
        mockDetected = location.isFromMockProvider();
        longitude = location.getLongitude();
        latitude = location.getLatitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
