// Stand-in for the Google Maps API (com.google.android.gms.maps.model): a marker kept by the
// GoogleMap stand-in.
package com.google.android.gms.maps.model;

public class Marker {
    private final String title;

    public Marker(MarkerOptions options) {
        this.title = options.title;
    }

    public String getTitle() {
        return title;
    }

    // Nothing is drawn, so there is no info window to show.
    public void showInfoWindow() {
    }
}
