// Stand-in for the Google Maps API (com.google.android.gms.maps.model), a renderer no registry
// serves in this API: a plain latitude/longitude pair.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept unclamped, unlike Google Maps' LatLng.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
