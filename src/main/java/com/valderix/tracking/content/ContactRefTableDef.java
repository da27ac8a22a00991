/*
 * Schema constants for the contactrefs table, which stores one native contact reference string per
 * row.
 */
package com.valderix.tracking.content;

import android.net.Uri;

public class ContactRefTableDef extends BaseTableDef
{
    public final static String TABLE_NAME = "contactrefs";
    public final static String NATIVE_CONTACT_REF = "native_contact_url";
    
 

    
  
    public final static Uri CONTENT_URI= Uri.parse("content://com.valderix.android.track/contactrefs");
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.contactrefs";
    public final static String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.contactrefs";
   
 
   /**
    * Here _id has no AUTOINCREMENT, unlike the other tables, so SQLite may reuse the id of a
    * deleted row for a later insert.
    */
   public final static String CREATE_SQL = "CREATE TABLE "+TABLE_NAME+" ( " +
                   
                   ""+ _ID+ " INTEGER  NOT NULL PRIMARY KEY"+
                   ","+NATIVE_CONTACT_REF+" TEXT  NOT NULL"+                                                   
    		")";
   
  
}
