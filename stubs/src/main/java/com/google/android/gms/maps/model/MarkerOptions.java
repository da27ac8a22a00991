// Stand-in for the Google Maps API (com.google.android.gms.maps.model): what a new marker shows.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    String title;

    // Nothing is drawn, so the position is not kept: the camera follows the same point.
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Ignored; Google Maps makes the marker draggable.
     */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }
}
