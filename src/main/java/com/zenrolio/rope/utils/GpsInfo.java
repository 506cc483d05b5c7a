package com.zenrolio.rope.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device's position for the SOS texts and accident records. Callers poll getLatitude and
 * getLongitude and never wait, so every call answers at once from the newest fix known: the last
 * known location of the GPS and network providers, or a fix delivered to the update listener.
 * Without a fix, or without the location permission, both read 0.
 *
 * To keep the fix fresh, the first instance that is allowed to asks both providers for updates
 * on the main looper; the registration is shared by the whole process and never removed.
 */
public class GpsInfo {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long MIN_TIME_MS = 10 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private static volatile Location updatedFix;
    private static boolean listening;

    private static final LocationListener LISTENER = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updatedFix = location;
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
    };

    private final LocationManager locationManager;

    public GpsInfo(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        requestUpdates(locationManager);
    }

    private static synchronized void requestUpdates(LocationManager manager) {
        if (listening) {
            return;
        }
        for (String provider : PROVIDERS) {
            try {
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, LISTENER, Looper.getMainLooper());
                listening = true;
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission yet (a later instance tries again) or no such provider.
                IMLog.e("GpsInfo requestLocationUpdates " + provider + ": " + e.getMessage());
            }
        }
    }

    /** True while the GPS or the network provider is switched on. */
    public boolean canGetLocation() {
        return isGPSEnableState() || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** True while the GPS provider is switched on. */
    public boolean isGPSEnableState() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Latitude of the newest fix, 0 without one. */
    public double getLatitude() {
        Location fix = getFix();
        return fix == null ? 0 : fix.getLatitude();
    }

    /** Longitude of the newest fix, 0 without one. */
    public double getLongitude() {
        Location fix = getFix();
        return fix == null ? 0 : fix.getLongitude();
    }

    private Location getFix() {
        Location best = updatedFix;
        for (String provider : PROVIDERS) {
            Location last = null;
            try {
                last = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: no fix from it.
            }
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        return best;
    }
}
