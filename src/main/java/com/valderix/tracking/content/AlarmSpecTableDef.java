/*
 * Schema constants for the alarmspec table, whose rows hold a start time, an expire time and an
 * optional link to a rule.
 */
package com.valderix.tracking.content;

import android.net.Uri;

public class AlarmSpecTableDef extends BaseTableDef
{
    public final static String TABLE_NAME = "alarmspec";
    public final static String START_TIME = "start_time";
    public final static String EXPIRE_TIME = "expire_time";
    public final static String RULE_ID = "rule_id";
   

    public final static Uri CONTENT_URI= Uri.parse("content://com.valderix.android.track/alarmspec");
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.alarmspec";
    public final static String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.alarmspec";
   
   /**
    * rule_id may be null, and deleting the referenced rule sets it to NULL rather than deleting
    * the alarm row. The constraint name f_address is only a label and does not change which table
    * is referenced.
    */
   public final static String CREATE_SQL =  "CREATE TABLE "+TABLE_NAME+" ( " +
   		""+ _ID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL"+
    		",start_time TIME  NOT NULL"+ 
   		",expire_time INTEGER  NOT NULL"+
   		",rule_id INTEGER" +
   		",CONSTRAINT f_address FOREIGN KEY (" + RULE_ID + ") REFERENCES " + RuleTableDef.TABLE_NAME + " (_id) ON DELETE SET NULL"+
   
   		")";
   
       
}
