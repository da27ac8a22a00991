/*
 * Builds the explicit Intents and PendingIntents that route tracking events to TrackingService or
 * TrackReceiver, and matches incoming action strings against them. Each intent carries one action
 * string and a content URI whose last segment is a track or rule id. That lets getId recover the
 * id from intent data, and it makes intents for different ids distinct PendingIntents despite the
 * shared request code 0. The is... predicates compare an action against the same literals the
 * builders set.
 */
package com.valderix.tracking.services;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.common.annotations.VisibleForTesting;
import com.valderix.tracking.content.RuleTableDef;
import com.valderix.tracking.content.TrackTableDef;

public class ServiceIntentUtils {



    /**
     * Data is the track table URI with the id appended, so id 7 gives CONTENT_URI/7; the explicit
     * class routes the intent to TrackingService.
     */
    public static Intent getTrackStartIntent( long trackId , Context context ){

        Intent intent = new Intent();

        intent.setAction("START_TRACK");

        Uri contentUri = TrackTableDef.CONTENT_URI;
        Uri trackUri = ContentUris.appendId(contentUri.buildUpon(), trackId).build();
        intent.setData(trackUri);

        intent.setClass(context, TrackingService.class);


        return intent;
    }

    @VisibleForTesting
    public static Intent getGeoFenceIntent( long trackId, Context context ) {
        Intent intent = new Intent();

        intent.setAction("GEO_FENCE_ACTION");

        Uri contentUri = TrackTableDef.CONTENT_URI;
        Uri trackUri = ContentUris.appendId(contentUri.buildUpon(), trackId).build();
        intent.setData(trackUri);

        intent.setClass(context, TrackingService.class);


        return intent;
    }


    /**
     * FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching this intent (same action,
     * data and class) before creating a new one, so each request for a track invalidates the one
     * made before it.
     */
    public static PendingIntent getGeoFencePendingIntent( long  trackId, Context context) {
        Intent intent = getGeoFenceIntent(trackId,context);
        // Return a PendingIntent that starts the TrackingService.
         return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @VisibleForTesting
    public static Intent getLocationUpdateIntent( long trackId, Context context ) {
        Intent intent = new Intent();

        intent.setAction("LOCATION_UPDATE_ACTION");

        Uri contentUri = TrackTableDef.CONTENT_URI;
        Uri trackUri = ContentUris.appendId(contentUri.buildUpon(), trackId).build();
        intent.setData(trackUri);

        intent.setClass(context, TrackingService.class);


        return intent;
    }

    /**
     * Follows the same FLAG_CANCEL_CURRENT rule as the geofence intent; the two never match each
     * other because their actions differ.
     */
    public static PendingIntent getLocationUpdatePendingIntent(long trackId, Context context) {

        Intent intent  = getLocationUpdateIntent(trackId,context);

        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    }

    //action intent
    public static Intent getSetTrackAlarmIntent(long ruleId, Context context) {
        Intent intent = new Intent();

        intent.setAction("SET_TRACK_ALARM_ACTION");

        Uri contentUri = RuleTableDef.CONTENT_URI;
        Uri trackUri = ContentUris.appendId(contentUri.buildUpon(), ruleId).build();
        intent.setData(trackUri);

        intent.setClass(context, TrackReceiver.class);


        return intent;
    }

    /**
     * Broadcasts to TrackReceiver rather than starting the service. FLAG_UPDATE_CURRENT returns
     * the existing PendingIntent for the same rule id, which lets RuleScheduler cancel a rule's
     * old alarm with a freshly built one.
     */
    public static  PendingIntent getSetTrackAlarmPendingIntent(long ruleId,Context context) {


        Intent intent  = getSetTrackAlarmIntent(ruleId,context);

        return PendingIntent.getBroadcast(context, 0 , intent , PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Also uses FLAG_UPDATE_CURRENT, so a PendingIntent built later for the same track matches one
     * built earlier.
     */
    public static PendingIntent getTrackTimeoutPendingIntent(long trackId ,Context context) {

        Intent intent  = getTrackTimeoutIntent(trackId,context);

        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    @VisibleForTesting
    public static Intent getTrackTimeoutIntent(long trackId, Context context) {
        Intent intent = new Intent();

        // The action literal, with its double underscore, must stay identical to the one
        // isTimeoutIntent compares against.
        intent.setAction("SET_TRACKTIMEOUT__ACTION");

        Uri contentUri = TrackTableDef.CONTENT_URI;
        Uri trackUri = ContentUris.appendId(contentUri.buildUpon(), trackId).build();
        intent.setData(trackUri);

        intent.setClass(context, TrackingService.class);


        return intent;
    }

    /**
     * Expects the last path segment to be a decimal id, as every builder here appends it; a URI
     * ending in /42 returns 42, and a non-numeric or missing segment makes parseLong throw
     * NumberFormatException.
     */
    public static long getId(Uri uri) {


        return Long.parseLong(uri.getLastPathSegment());

    }

    /**
     * action must be non-null because equals is called on it; a null action throws
     * NullPointerException, and the same holds for each is... check below.
     */
    public static boolean isStartingIntent(String action) {
        return action.equals("START_TRACK");
    }

    public static boolean isTimeoutIntent(String action) {
        return action.equals("SET_TRACKTIMEOUT__ACTION");
    }

    public static boolean isLocationUpdateIntent(String action) {
        return action.equals("LOCATION_UPDATE_ACTION");
    }


    public static boolean isGeoFenceIntent(String action) {
        return action.equals("GEO_FENCE_ACTION");
    }

    /**
     * trackId arrives as a string because geofence request ids are built from the track id as text
     * in toGeofence; it is parsed back to a long, and non-numeric input throws
     * NumberFormatException.
     */
    public static Intent getGeoFenceRegisterSuccefulIntent(Context context, String trackId) {
        Intent intent = new Intent();

        intent.setAction("GEO_FENCE_REG_OK");

        Uri contentUri = TrackTableDef.CONTENT_URI;
        Uri trackUri = ContentUris.appendId(contentUri.buildUpon(), Long.parseLong(trackId) ).build();
        intent.setData(trackUri);

        intent.setClass(context, TrackingService.class);


        return intent;
    }

    /**
     * Same as the success intent except for the action, so isGeofenceRegisterFailureIntent and
     * isGeofenceRegisterOKIntent can tell the two apart.
     */
    public static Intent getGeoFenceRegisterFailureIntent(Context context, String trackId) {
        Intent intent = new Intent();

        intent.setAction("GEO_FENCE_REG_FAILURE");

        Uri contentUri = TrackTableDef.CONTENT_URI;
        Uri trackUri = ContentUris.appendId(contentUri.buildUpon(), Long.parseLong(trackId) ).build();
        intent.setData(trackUri);

        intent.setClass(context, TrackingService.class);


        return intent;
    }

    public static boolean isGeofenceRegisterFailureIntent(String action) {
        return action.equals("GEO_FENCE_REG_FAILURE");
    }

    public static boolean isGeofenceRegisterOKIntent(String action) {
        return action.equals("GEO_FENCE_REG_OK");
    }



}
