/*
 * Schema constants for the track table. A row holds the destination coordinates, radius, address
 * label, contacts text, alarm start time and expire duration for a rule, plus the last known
 * position and time.
 */
package com.valderix.tracking.content;

import android.net.Uri;

public class TrackTableDef extends BaseTableDef
{
	public final static String TABLE_NAME = "track";
	public final static String DEST_LATITUDE = "dest_latitude";
	/**
	 * The value must stay equal to the dest_longtitue column name written out in CREATE_SQL, so
	 * the two change together.
	 */
	public final static String DEST_LONTITUDE = "dest_longtitue";
	public final static String RULE_ID = "rule_id";
	public final static String CONTACTS = "contacts";
	public final static String ALARM_STARTIME = "alarm_start_time";
	public final static String EXPIRE_DURATION = "expire_duration";
	public final static String END_TRACK_TIME = "end_track_time";
	public final static String MEMO = "memo";
	public final static String RADIUS = "radius";
	public final static String ADDRESSLABEL = "address_label";

	public final static String LASTKNOWNLATITUDE = "last_known_latitude";
	public final static String LASTKNOWNLONGTITUDE = "last_known_longtitude";
	public final static String LASTKNOWNTIME = "last_known_time";
	public final static Uri CONTENT_URI = Uri
			.parse("content://com.valderix.android.track/track");
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.track";
	public final static String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.track";
	
	/**
	 * rule_id is NOT NULL but has no foreign key, so deleting a rule leaves its tracks in place.
	 * end_track_time, memo and the three last_known columns are nullable, and every other column
	 * must be supplied on insert.
	 */
	public final static String CREATE_SQL = "CREATE TABLE "+TABLE_NAME+" ( " +
			""+ _ID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL"+
			",dest_latitude FLOAT  NOT NULL"+ 
	   		",dest_longtitue FLOAT  NOT NULL"+
	   		",rule_id INTEGER NOT NULL"+
	   		",contacts TEXT NOT NULL"+
	   		",alarm_start_time TIME NOT NULL"+
	   		",expire_duration INT NOT NULL"+
	   		",end_track_time LONG "+
	   		",memo TEXT "+
	   		",radius INTEGER NOT NULL"+
	   		", address_label TEXT NOT NULL"+
	   		",last_known_latitude FLOAT"+
			",last_known_longtitude FLOAT"+
			",last_known_time LONG" +
	   		")";   	
}
