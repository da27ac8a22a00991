/*
 * Provides the fallback LocationDelegator on the platform LocationManager, used when the factory's
 * Play services and network checks fail. It reaches TrackingService through the same
 * ServiceIntentUtils PendingIntents. A proximity alert stands in for the geofence, and location
 * updates come from a provider chosen by fine-accuracy criteria. removeGeoFence tears both down,
 * and close only calls it.
 */
package com.valderix.tracking.services;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.util.Log;

import com.valderix.tracking.GlobalConstant;
import com.valderix.tracking.data.Track;

//if no google play service available
public class LocationManagerDelegator  implements  LocationDelegator {
    private static String TAG =  LocationManagerDelegator.class.getSimpleName();

    private PendingIntent geoFencePendingIntent;
    private PendingIntent locationUpdateIntent;
    private LocationManager locationManager;
    private Context context;


    public LocationManagerDelegator(Context context) {
        this.locationManager =  (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        this.context = context;
    }


    @Override
    public void getLastKnowLocation(Track track)  {
        Log.d(TAG, "request last fresh location update from locationManager");

        //update the intent for the track
        this.locationUpdateIntent = ServiceIntentUtils.getLocationUpdatePendingIntent(track.getId(),context);

        Criteria locationCriteria  = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationCriteria.setAltitudeRequired(false);
        locationCriteria.setBearingRequired(false);
        // Unlike the client version this is not one-shot: updates keep coming, at least
        // GlobalConstant.MIN and DEFAULT_DISPLACEMENT apart, until removeGeoFence removes them.
        locationManager.requestLocationUpdates(GlobalConstant.MIN, GlobalConstant.DEFAULT_DISPLACEMENT, locationCriteria, locationUpdateIntent);
    }

    @Override
    public void close() {
        removeGeoFence();

    }

    public void requestGeoFence(Track track)  {


        // Any exception from building the intent or adding the alert is printed and not rethrown;
        // the alert expires after the same getExpireDuration() * GlobalConstant.MIN product the
        // client geofence uses.
        try {


            Log.d(TAG, "request Geo fence");
            geoFencePendingIntent = ServiceIntentUtils.getGeoFencePendingIntent(track.getId(), context);

            //add geofence register
            locationManager.addProximityAlert(track.getDestLatitude(), track.getDestLongtitue(), track.getRadius(), track.getExpireDuration() * GlobalConstant.MIN, geoFencePendingIntent);
        } catch(Exception e)  {
            e.printStackTrace();
        }
    }



    //remove register
    private void removeLocationUpdates() {
       // Reached only after removeGeoFence has checked locationUpdateIntent for null.
       locationManager.removeUpdates(locationUpdateIntent);
    }


    @Override
    public void removeGeoFence() {

        try {
            Log.d(TAG, "remove Geo fence");
            if (geoFencePendingIntent != null) {
                locationManager.removeProximityAlert(geoFencePendingIntent);
            }

            //remove the location update :remove the temporal last know location update
            if ( locationUpdateIntent != null ) {
                removeLocationUpdates();
            }

        } catch (Throwable t) {
                t.printStackTrace();
        }
    }
}
