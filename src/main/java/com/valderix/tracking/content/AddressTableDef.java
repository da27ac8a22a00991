/*
 * Defines the address table's name, column names, content URIs and MIME types, and the SQL that
 * creates it with one label and one coordinate pair per row.
 */
package com.valderix.tracking.content;

import android.net.Uri;

public class AddressTableDef extends BaseTableDef
{
    public final static String TABLE_NAME = "address";
    public final static String LATITUDE = "latitude";
    public final static String LONGTITUDE = "longtitude";
    public final static String LABEL = "label";
    

    public final static Uri CONTENT_URI= Uri.parse("content://com.valderix.android.track/address");
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.address";
    public final static String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.address";
   
   /**
    * Columns are created as longtitude, latitude, autoincrement _id, label, and all four are NOT
    * NULL, so an insert must supply the label and both coordinates.
    */
   public final static String CREATE_SQL = "CREATE TABLE "+TABLE_NAME+" ( " +
    			""+ LONGTITUDE +" FLOAT  NOT NULL" +
                ", "+ LATITUDE+" FLOAT  NOT NULL"+
                ", "+ _ID+" INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT"+
                ", "+ LABEL+" TEXT  NOT NULL"+
                ")";
   
}
