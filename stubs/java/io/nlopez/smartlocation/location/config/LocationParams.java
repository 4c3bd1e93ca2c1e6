// Stand-in for SmartLocation's LocationParams: how often and after how much movement to update.
package io.nlopez.smartlocation.location.config;

public class LocationParams {

    /** Frequent, fine updates: every 500 ms or 0 m. */
    public static final LocationParams NAVIGATION = new LocationParams(500, 0f);

    private final long interval;
    private final float distance;

    public LocationParams(long interval, float distance) {
        this.interval = interval;
        this.distance = distance;
    }

    public long getInterval() { return interval; }
    public float getDistance() { return distance; }
}
