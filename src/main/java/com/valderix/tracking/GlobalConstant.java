package com.valderix.tracking;

/**
 * Intent actions, extra keys and location-update defaults shared across the app.
 */
public class GlobalConstant {
	public static final String TAG = "com.valderix.tracking";
	public static final String START_TRACK_ACTION = "START_TRACK";
	
	/**
	 * Extra key for the TrackAddress returned from the location editor, read in
	 * EditRuleActivity.getLocation.
	 */
	public static final String ADDRESS_ITEM = "ADDRESS_INTENT_ITEM";
	public static final String PREFERENCES_NAME = "tracking";
	
	// allow maximum 3 minutes latency in delivering location updates
	public static final long DEFAULT_INTERVAL = 180000L;
	
	// fast interval of one minute
	public static final long DEFAULT_FAST_INTERVAL = DEFAULT_INTERVAL / 3;
	
	// set update distance of 10 meters
	public static final float DEFAULT_DISPLACEMENT = 10.0f;
	
	public static final String LOCATION_UPDATE_ACTION = "LOCATION_UPDATE_ACTION";
	public static final String PRE_TRACK_ID = "TrackID";
	public static final String ENTER_GEOFENCE_DATE = "ENTER_GEOFENCE_DATE";
	
	public static final String SET_TRACKTIMEOUT_ACTION = "SET_TRACKTIMEOUT__ACTION";
	
	/**
	 * Milliseconds in one minute: 60 * 1000 = 60000.
	 */
	public static final int MIN = 60 * 1000;
	
	// used to set repeating alarm when a rule is saved
	public static final String SET_TRACK_ALARM_ACTION = "SET_TRACK_ALARM_ACTION";
	
	// put id into map for editing an address
	public static final String EDIT_RULE_ADDRESS = "EDIT_RULE_ADDRESS";
	// put id into for passing rule
	public static final String EDIT_RULE_ID = "EDIT_RULE_ID";
	
	// register for geofences with timeout
	public static final String GEO_FENCE_ACTION = "GEO_FENCE_ACTION";
	// To show that the geo fence registration has succeeded
	public static final String GEO_FENCE_REG_OK = "GEO_FENCE_REG_OK";
	
	// To show that the geo fence registacation has failed
	public static final String GEO_FENCE_REG_FAILURE = "GEO_FENCE_REG_FAILURE";
	
	// delimiter
	public static final String PHONE_DIVIDER = ":";
}
