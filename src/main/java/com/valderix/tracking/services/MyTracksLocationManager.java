package com.valderix.tracking.services;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.common.annotations.VisibleForTesting;
import com.valderix.tracking.data.Track;

/*
 * Wrapper around android.location.LocationManager that handles:
 * 1) Queries for availability of the GPS provider
 * 2) The user's global setting which enables/disables the use of location services
 *
 */

public class MyTracksLocationManager  {

    public interface GeofenceListener {
        public void onAddRegister(int statusCode,String[] fenceIds);
        public void onRemoveRegister(int statusCode, PendingIntent pendingIntent);
    }


    /**
     * Listens for changes to the user's global setting for location services.
     */
    private class GoogleSettingsObserver extends ContentObserver {
        public GoogleSettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Runs on the handler's looper. It refreshes the cached flag so isAllowed() needs no
            // query.
            isAllowed = isUseLocationForServicesOn(); //reload the use_location_for_services setting
        }
    }
    private static final String TAG = MyTracksLocationManager.class.getSimpleName();
    private LocationDelegator locationDelegator;

    private final Handler handler;
    private final LocationManager locationManager;
    private final ContentResolver contentResolver;
    private final GoogleSettingsObserver observer;
    //cache the setting status of use_location_for_sevices
    private boolean isAvailable;
    private boolean isAllowed;
    private Context context;
    private LocationListener requestLastLocation;

    //-----------------google services
    private static final String GOOGLE_SETTINGS_CONTENT_URI = "content://com.google.settings/partner";
    private static final String USE_LOCATION_FOR_SERVICES = "use_location_for_services";
    @VisibleForTesting
    static final String USE_LOCATION_FOR_SERVICES_ON = "1";
    private static final String NAME = "name";
    private static final String VALUE = "value";

    /**
     * Creates a new instance of this class.
     *
     * @param context the context
     * @param looper for receiving method calls
     * @param enableLocationClient unused
     */
    public MyTracksLocationManager(Context context, Looper looper, boolean enableLocationClient, GeofenceListener geofenceListener) {
        this.context = context;
        this.handler = new Handler(looper);
        // The delegator is chosen once here. Later changes in Play services or network state do
        // not switch it.
        this.locationDelegator =  LocationDelegator.Factory.getLocationDelegator(context,handler,geofenceListener);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.contentResolver = context.getContentResolver();

        observer = new GoogleSettingsObserver(handler);
        //copy the status of global location services
        isAvailable = GoogleLocationUtils.isAvailable(context);
        isAllowed = isUseLocationForServicesOn();

        //listen the google settings change,update the global location services now
        contentResolver.registerContentObserver(Uri.parse(GOOGLE_SETTINGS_CONTENT_URI + "/" + USE_LOCATION_FOR_SERVICES),
                false, observer);

    }

    /**
     * Closes this object.
     */
    public void close() {
        // Stops the delegator's registrations first, then stops observing the setting.
        locationDelegator.close();
        contentResolver.unregisterContentObserver(observer);
    }

    /**
     * Returns true if we can make use of location services. False if the user
     * has globally disabled the use of location services for the phone.
     */
    public boolean isAllowed() {

        return isAllowed;
    }

    /**
     * Returns true if the GPS provider exists and is enable.
     */
    public boolean isGpsProviderEnabled() {

        // Needs both the cached setting and the GPS provider. A missing provider counts as
        // disabled.
        if (isAllowed) {// check for system settings
            String providerName = LocationManager.GPS_PROVIDER;
            boolean providerExists = locationManager.getProvider(providerName) != null;
            if(providerExists) {
                return locationManager.isProviderEnabled(providerName);
            }
        }
        return false;
    }


    public void requestLastFreshLocation( Track track )  {
        Log.d(TAG, "request last know fresh location");
        this.locationDelegator.getLastKnowLocation(track);
    }

    //get a fresh location from intent ,it be the last know fresh location
    public Location getLocationFromIntent( Intent intent ) {
        Location location = null;
        Log.d(TAG, "get fresh location from intent");
        Bundle extras = intent.getExtras();
        // The Play services client puts the fix under this key, and LocationManager uses
        // KEY_LOCATION_CHANGED. Returns null if neither key holds a location.
        location = (Location) extras.get("com.google.android.location.LOCATION");
        if(location == null) { //try the location client key first, then the LocationManager key
            location = (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
        }

        if(location !=null) {
            Log.d(TAG, location.toString());
        }

        return  location;
    }

    //request geo fence register
    public void requestGeoFence(Track track) {
        Log.d(TAG, "request geofence register in trackingmanager");
        this.locationDelegator.requestGeoFence(track);
    }


    /**
     * Obtains whether location for services (or global system location) is on.
     */
    private boolean isUseLocationForServicesOn() {

        // Without the Google settings provider, location use is treated as allowed.
        if (!isAvailable) {
            return true;
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(Uri.parse(GOOGLE_SETTINGS_CONTENT_URI),
                    new String[] { VALUE }, NAME + "=?",
                    new String[] { USE_LOCATION_FOR_SERVICES }, null);
            if (cursor != null && cursor.moveToNext()) {
                // Only the value "1" counts as on.
                return USE_LOCATION_FOR_SERVICES_ON.equals(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to read use_location_for_services", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A missing row, a null cursor or a failed query all count as not allowed.
        return false;
    }

    public void removeGeoFence() {
        locationDelegator.removeGeoFence();
    }

}
