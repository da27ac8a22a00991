// Stand-in for Google Play services (com.google.android.gms.location), which no registry serves:
// a circular fence that LocationClient hands on to the platform as a proximity alert.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        expirationDuration = builder.expirationDuration;
    }

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = -1;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        // Only entering is watched: a platform proximity alert reports the entry.
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * Builds without checks, unlike Play services, whose build throws when the request id,
         * transition types, region or expiration is unset.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
