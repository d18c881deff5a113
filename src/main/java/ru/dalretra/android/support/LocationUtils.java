/*
 * Keeps the newest device location fix in a static field and hands out copies no older than one
 * hour. Once a location permission is held, getLocation or onPermissionsGranted registers one
 * listener on the network and passive providers. Each getLocation also reads the last known fix of
 * every enabled provider. setLocation lets only a strictly newer fix replace the stored one, so
 * fixes read in any order keep the latest.
 */
package ru.dalretra.android.support;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import ru.dalretra.android.DalreTra;

/**
 * The device location that new transactions are tagged with. Fixes come from the network and
 * passive providers once location permission is granted.
 */
public class LocationUtils {
    // A fix older than this does not describe where the user is now.
    private static final long MAX_AGE = 60 * 60 * 1000;
    /**
     * Minimum time and distance between updates, passed to requestLocationUpdates.
     */
    private static final long UPDATE_INTERVAL = 5 * 60 * 1000;
    private static final float UPDATE_DISTANCE = 100;

    private static Location sLocation;
    private static boolean sListening;

    private static final LocationListener sListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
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

    /**
     * Called when location permission has just been granted: starts following the location.
     */
    public static void onPermissionsGranted() {
        startUpdates();
    }

    /**
     * The newest fix of the last hour, or null (no permission, no fix yet).
     */
    public static Location getLocation() {
        if (!hasPermission())
            return null;
        startUpdates();
        LocationManager manager = getLocationManager();
        for (String provider : manager.getProviders(true)) {
            // If a provider refuses between the permission check and this read, that provider is
            // skipped.
            try {
                setLocation(manager.getLastKnownLocation(provider));
            } catch (SecurityException ignored) {
            }
        }
        synchronized (LocationUtils.class) {
            if (sLocation != null && System.currentTimeMillis() - sLocation.getTime() <= MAX_AGE)
                return new Location(sLocation);
            return null;
        }
    }

    private static synchronized void setLocation(Location location) {
        // Drops null fixes and any fix not newer than the stored one; on equal times the first fix
        // stays.
        if (location != null && (sLocation == null || location.getTime() > sLocation.getTime()))
            sLocation = location;
    }

    private static synchronized void startUpdates() {
        // sListening is set only when a provider is present, so a device without either provider
        // tries again on the next call.
        if (sListening || !hasPermission())
            return;
        LocationManager manager = getLocationManager();
        try {
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, sListener, Looper.getMainLooper());
                    sListening = true;
                }
            }
        } catch (SecurityException e) {
            DalreTra.reportException(e);
        }
    }

    /**
     * Either coarse or fine permission is enough.
     */
    private static boolean hasPermission() {
        Context context = DalreTra.getContext();
        return ZenUtils.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || ZenUtils.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static LocationManager getLocationManager() {
        return (LocationManager) DalreTra.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
