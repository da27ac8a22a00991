/*
 * Registers a one-shot location request and a single enter-geofence for a track through the Play
 * services LocationClient, and delivers both to TrackingService through PendingIntents built by
 * ServiceIntentUtils. The request methods first store the intent and fence in fields. If the
 * client is already connected they register at once; otherwise they call connect, and onConnected
 * registers whatever has been stored by then. Registration results go to the GeofenceListener
 * passed in, and close removes the fence and location updates while still connected, then
 * disconnects.
 */
package com.valderix.tracking.services;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.valderix.tracking.GlobalConstant;
import com.valderix.tracking.data.Track;

import java.util.ArrayList;

public  class  LocationClientDelegator implements LocationDelegator {
	private static  final  String TAG = LocationClientDelegator.class.getSimpleName();

    /**
     * Created in the constructor but not connected there; the first request method that finds it
     * disconnected calls connect.
     */
    LocationClient locationClient;
    private Context context;
    private MyTracksLocationManager.GeofenceListener geofenceListener;
    /**
     * The most recently requested fence and its PendingIntent; each requestGeoFence call replaces
     * both, so at most one fence is held for registration.
     */
    private Geofence geofence;

    private PendingIntent geoFencePendingIntent;
    /**
     * Null until getLastKnowLocation runs; doLocationRegister and removeLocationUpdates do nothing
     * while it is null.
     */
    private PendingIntent locationUpdateIntent;

    //OnAddGeofenceResultListener will be called when add geofence is completed
    private final LocationClient.OnAddGeofencesResultListener onAddGeofencesResultListener =
            new LocationClient.OnAddGeofencesResultListener() {
                // The request ids reported here are the track ids that toGeofence set as decimal
                // strings.
                public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
                    Log.d(TAG, "calling geofenceLiseneter");
                    geofenceListener.onAddRegister(statusCode,geofenceRequestIds);
                }
            };

    LocationClient.OnRemoveGeofencesResultListener onRemoveGeofencesResultListener = new LocationClient.OnRemoveGeofencesResultListener() {
        @Override
        public void onRemoveGeofencesByRequestIdsResult(int statuscode, String[] requestIds) {
            // Only logs: removeGeoFence removes by PendingIntent, so its outcome arrives in the
            // callback below instead.
            Log.d(TAG, "remove geo fenceregister by requestsIDs");

        }

        @Override
        public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
            Log.d(TAG, "remove geo fenceregister by pendingrequest");
            geofenceListener.onRemoveRegister(statusCode,pendingIntent);
        }
    };

    LocationClientDelegator( Context context, Handler trackingHandler, MyTracksLocationManager.GeofenceListener geofenceListener) {
        this.context = context;
        this.geofenceListener = geofenceListener;
        this.locationUpdateIntent = null;

        // The client gets this class's connection callbacks, so a later connect leads to
        // onConnected and the deferred registrations.
        locationClient =  new LocationClient(context,connectionCallbacks,onConnectionFailedListener);
    }

    @Override
    public void getLastKnowLocation(Track track) {

        Log.d(TAG, "request last fresh location update from the locationDelegator client");

        //update the intent for the track
        this.locationUpdateIntent = ServiceIntentUtils.getLocationUpdatePendingIntent(track.getId(),context);

        //do the request location update
        if(locationClient!=null && locationClient.isConnected()) {
            // The update intent was just rebuilt for this track; with a connected client the
            // single-update request is made now, otherwise connect is called and onConnected makes
            // it.
            doLocationRegister(GlobalConstant.DEFAULT_INTERVAL, GlobalConstant.DEFAULT_FAST_INTERVAL, GlobalConstant.DEFAULT_DISPLACEMENT);
        } else {
            locationClient.connect();
        }
    }

    @Override
    public void close() {
        if(locationClient!=null) {
            // Removal comes before disconnect because removeGeoFence skips its client calls unless
            // the client is connected.
            removeGeoFence();
            locationClient.disconnect();
        }
    }

    private void doGeoFenceRegister() {
        // Needs the fence and intent stored by requestGeoFence plus a connected client; it is
        // called from both requestGeoFence and onConnected, so whichever runs with all three in
        // place does the add.
        if( this.geoFencePendingIntent !=null && this.geofence !=null && locationClient.isConnected() ) {
            ArrayList<Geofence> fences = new ArrayList<Geofence>();
            Log.d(TAG, "add the geofence");
            fences.add(geofence);
            locationClient.addGeofences(fences,geoFencePendingIntent,onAddGeofencesResultListener);
            Log.d(TAG,"geofence has been added");
        }

    }

    private void doLocationRegister(long interval,long fastInterval,float smallestDisplacement) {
        // With setNumUpdates(1) the request ends after the first fix, or once 2 *
        // GlobalConstant.MIN passes without one, so interval and fastInterval only matter until
        // that first fix.
        int UPDATE_TIMES = 1;
        if ( locationUpdateIntent != null  && locationClient.isConnected()  ) {
            LocationRequest request = new LocationRequest ()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(interval)
                    .setFastestInterval(fastInterval)
                    .setSmallestDisplacement(smallestDisplacement)
                    .setNumUpdates(UPDATE_TIMES)
                    .setExpirationDuration(2 * GlobalConstant.MIN);

            locationClient.requestLocationUpdates(request, locationUpdateIntent);

        }
    }

    @Override
    public void requestGeoFence(Track track) {

        Log.d(TAG, "request geofence register from the locationDelegator client");
        // Fence and intent are stored before the connection check so that onConnected can register
        // them if connect is needed.
        geofence = toGeofence(track);
        this.geoFencePendingIntent = ServiceIntentUtils.getGeoFencePendingIntent(track.getId(),context);


        // A connected client registers at once; otherwise the registrations are done once the
        // client is connected.
        if (locationClient.isConnected()) {
            doGeoFenceRegister();
        } else {
            Log.d(TAG, "locationclient connecting ......");
            locationClient.connect();
        }

    }

    //remove register
    private void removeLocationUpdates() {
        if (locationClient != null && locationClient.isConnected() && locationUpdateIntent != null) {
            locationClient.removeLocationUpdates(locationUpdateIntent);
        }
    }

    @Override
    public void removeGeoFence() {
        // Removes the fence registered with this PendingIntent; the result is reported to
        // onRemoveGeofencesByPendingIntentResult.
        if(locationClient != null && locationClient.isConnected() && geoFencePendingIntent!=null) {
            locationClient.removeGeofences(geoFencePendingIntent,onRemoveGeofencesResultListener);
        }

        //remove the location update: location update is temporal
        removeLocationUpdates();
    }




    //OnConnectionFailedListener will be called when location client connection is failed
    private final GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
        public void onConnectionFailed(ConnectionResult result) {
            Log.d(TAG, "location Client can not establish the connection");
            Log.d(TAG, "error code =>"+result.getErrorCode());

        }
    };

    //connectionCallbacks will be called when location client connected
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
        public void onDisconnected() {

            Log.d(TAG, "location client is disconnected");

        }
        public void onConnected(Bundle bundle) {
            // Both registrations run, and each checks its own fields, so only what was requested
            // before the connection is registered, and a stored location intent is requested again
            // on every connection.
            Log.d(TAG, "connected: prepare the FenenceRegister , location Register etc..");

            //do the fence register
            doGeoFenceRegister();

            //do the location update register

            doLocationRegister(GlobalConstant.DEFAULT_INTERVAL, GlobalConstant.DEFAULT_FAST_INTERVAL, GlobalConstant.DEFAULT_DISPLACEMENT);


        }
    };


    /**
     * The request id is the track id in decimal, so track 42 gives "42"; only entering the circle
     * of the track's radius around its destination triggers, and the fence expires after
     * getExpireDuration() * GlobalConstant.MIN.
     */
    public Geofence toGeofence(Track track) {
        return new Geofence.Builder()
                .setRequestId( ""+track.getId() )
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER )
                .setCircularRegion(
                        track.getDestLatitude(),
                        track.getDestLongtitue(),
                        track.getRadius())
                .setExpirationDuration(track.getExpireDuration() * GlobalConstant.MIN)
                .build();
    }

}
