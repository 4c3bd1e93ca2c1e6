// Stand-in for SmartLocation's LocationGooglePlayServicesProvider: gets fixes from the platform
// LocationManager's GPS and network providers instead of Play Services. With a one-fix request,
// the newest last known location is handed on if there is one; otherwise (and for continuous
// requests) updates are requested on the main looper. Without location permission nothing is
// delivered.
package io.nlopez.smartlocation.location.providers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.location.config.LocationParams;

public class LocationGooglePlayServicesProvider {

    private static final String TAG = "SmartLocation";
    private static boolean settingsShown;

    private boolean checkLocationSettings;
    private boolean alwaysShow;

    /**
     * When set and no provider is enabled, the location settings screen is opened.
     */
    public void setCheckLocationSettings(boolean checkLocationSettings) {
        this.checkLocationSettings = checkLocationSettings;
    }

    /**
     * When set, the settings screen is opened each time it is needed, not only the first time.
     */
    public void setLocationSettingsAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    public void start(Context context, LocationParams params, boolean oneFix, OnLocationUpdatedListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        List<String> providers = new ArrayList<>();
        for (String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(name) && manager.isProviderEnabled(name)) providers.add(name);
        }
        if (providers.isEmpty()) {
            Log.w(TAG, "No location provider enabled");
            if (checkLocationSettings) showSettings(context);
            return;
        }
        try {
            if (oneFix) {
                Location last = null;
                for (String name : providers) {
                    Location location = manager.getLastKnownLocation(name);
                    if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
                }
                if (last != null) {
                    listener.onLocationUpdated(last);
                    return;
                }
            }
            LocationListener updates = new LocationListener() {
                private boolean done;

                @Override
                public void onLocationChanged(Location location) {
                    if (done) return;
                    if (oneFix) {
                        done = true;
                        manager.removeUpdates(this);
                    }
                    listener.onLocationUpdated(location);
                }

                // Abstract before API 30, so kept for older devices.
                @Override
                public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String name : providers) {
                manager.requestLocationUpdates(name, params.getInterval(), params.getDistance(), updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission", e);
        }
    }

    private void showSettings(Context context) {
        if (settingsShown && !alwaysShow) return;
        settingsShown = true;
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No location settings screen", e);
        }
    }
}
