/*
 * Schema constants for the trackstate table, which records time-stamped state entries belonging to
 * a track.
 */
package com.valderix.tracking.content;

import android.net.Uri;

public class TrackStateTableDef extends BaseTableDef
{
    public final static String TABLE_NAME = "trackstate";   
    public final static String TRACK_ID = "track_id";
    public final static String STATE = "state";
    public final static String TIME_STAMPE = "time_stampe";

    

    
    public final static Uri CONTENT_URI= Uri.parse("content://com.valderix.android.track/trackstate");
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.trackstate";
    public final static String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.trackstate";
   
   /**
    * track_id is required and its foreign key cascades, so deleting a track deletes its state
    * rows. The time stamp is stored as TEXT, so sorting by it compares strings, not times.
    */
   public final static String CREATE_SQL = "CREATE TABLE "+TABLE_NAME+" ( " +
   		""+ _ID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL"+
   		",track_id INTEGER NOT NULL"+
   		",time_stampe TEXT NOT NULL"+
   		",state VARCHAR(10) NOT NULL"+
   		",CONSTRAINT f_trackid FOREIGN KEY (" + TRACK_ID + ") REFERENCES "+TrackTableDef.TABLE_NAME+" (" +_ID+") ON DELETE CASCADE"+
   		")";   	
}
