/*
 * Holds the column names, content URI, MIME types and create statement for the track location
 * table. Each row is one latitude and longtitude point with a time_stampe, linked to a track row
 * through track_id.
 */
package com.valderix.tracking.content;

import android.net.Uri;

public class TrackLocationTableDef extends BaseTableDef
{

	public final static String TABLE_NAME = "tracklocation";
	public final static String LATITUDE = "latitude";
	public final static String LONGTITUDE = "longtitude";
	public final static String TRACK_ID = "track_id";
	/**
	 * The column keeps this spelling, so queries must use the constant.
	 */
	public final static String TIME_STAMPE = "time_stampe";

	/**
	 * This content URI addresses the table's rows. CONTENT_TYPE names a cursor of many rows and
	 * CONTENT_ITEMTYPE names a single row.
	 */
	public final static Uri CONTENT_URI = Uri
			.parse("content://com.valderix.android.track/tracklocation");
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.tracklocation";
	public final static String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.tracklocation";
	
	/**
	 * Each location belongs to the track given by track_id. time_stampe is stored as TEXT, so
	 * sorting by it compares strings.
	 */
	public final static String CREATE_SQL = "CREATE TABLE "+TABLE_NAME+" ( " +
			""+ _ID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL"+
			",track_id INTEGER NOT NULL"+
			",latitude FLOAT NOT NULL"+ 
	   		",longtitude FLOAT NOT NULL"+
	   		",time_stampe TEXT NOT NULL"+
	   		",CONSTRAINT f_trackid FOREIGN KEY (" + TRACK_ID + ") REFERENCES "+TrackTableDef.TABLE_NAME+" (" +_ID+") ON DELETE CASCADE"+
	   		")";   	
}
