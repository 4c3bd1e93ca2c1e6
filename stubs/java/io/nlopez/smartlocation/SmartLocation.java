// Stand-in for SmartLocation's SmartLocation: the fluent entry point,
// with(context).location(provider).config(params).oneFix().start(listener).
package io.nlopez.smartlocation;

import android.content.Context;

import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider;

public class SmartLocation {

    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    /**
     * Accepts only this provider, unlike SmartLocation, whose location() takes any
     * LocationProvider.
     */
    public LocationControl location(LocationGooglePlayServicesProvider provider) {
        return new LocationControl(context, provider);
    }

    public static class LocationControl {

        private final Context context;
        private final LocationGooglePlayServicesProvider provider;
        /**
         * Defaults to NAVIGATION, unlike SmartLocation, which starts from BEST_EFFORT.
         */
        private LocationParams params = LocationParams.NAVIGATION;
        private boolean oneFix;

        LocationControl(Context context, LocationGooglePlayServicesProvider provider) {
            this.context = context;
            this.provider = provider;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        /**
         * Stops after the first fix instead of updating on.
         */
        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        public void start(OnLocationUpdatedListener listener) {
            provider.start(context, params, oneFix, listener);
        }
    }
}
