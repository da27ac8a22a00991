// Stand-in for Google Play services' old LocationClient (com.google.android.gms.location), which
// no registry serves. It hands the work on to the platform LocationManager: a geofence becomes a
// proximity alert and a location request becomes platform updates, both sent to the caller's
// PendingIntent; results are reported to the given listeners.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements GooglePlayServicesClient {

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    private static final int SUCCESS = 0;
    private static final int ERROR = 1;

    private final LocationManager locationManager;
    private final ConnectionCallbacks connectionCallbacks;
    private boolean connected;

    /**
     * The failure listener is ignored, so a failed connection is never reported, unlike Play
     * services.
     */
    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        if (!connected) {
            connected = true;
            // onConnected runs at once inside connect, with a null bundle, while Play services
            // calls it later, asynchronously.
            connectionCallbacks.onConnected(null);
        }
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            connectionCallbacks.onDisconnected();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
            OnAddGeofencesResultListener listener) {
        List<String> ids = new ArrayList<String>();
        int status = SUCCESS;
        for (Geofence fence : geofences) {
            ids.add(fence.getRequestId());
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            status = ERROR;
        } else {
            try {
                for (Geofence fence : geofences) {
                    locationManager.addProximityAlert(fence.latitude, fence.longitude, fence.radius,
                            fence.expirationDuration, pendingIntent);
                }
            } catch (RuntimeException e) {
                status = ERROR;
            }
        }
        // The listener is called before addGeofences returns, while Play services reports the
        // result asynchronously.
        listener.onAddGeofencesResult(status, ids.toArray(new String[ids.size()]));
    }

    public void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener) {
        locationManager.removeProximityAlert(pendingIntent);
        listener.onRemoveGeofencesByPendingIntentResult(SUCCESS, pendingIntent);
    }

    public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        if (request.numUpdates == 1) {
            locationManager.requestSingleUpdate(criteria, callbackIntent);
        } else {
            locationManager.requestLocationUpdates(request.interval, request.smallestDisplacement,
                    criteria, callbackIntent);
        }
    }

    public void removeLocationUpdates(PendingIntent callbackIntent) {
        locationManager.removeUpdates(callbackIntent);
    }
}
