// Stand-in for Google Play services (com.google.android.gms.location), which no registry serves:
// the request settings that LocationClient hands on to the platform LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Priority and interval start at 0 here, while Play services starts them at balanced power
     * accuracy and one hour.
     */
    int priority;
    long interval;
    float smallestDisplacement;
    int numUpdates = Integer.MAX_VALUE;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    // The platform LocationManager has no fastest interval: kept for the caller's chain only.
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    // The platform request ends when the update arrives or removeLocationUpdates is called.
    public LocationRequest setExpirationDuration(long millis) {
        return this;
    }
}
