/*
 * Schema constants for the rule table: a named rule with a radius, an active flag and an optional
 * link to an address.
 */
package com.valderix.tracking.content;

import android.net.Uri;

public class RuleTableDef extends BaseTableDef
{
    public final static String TABLE_NAME = "rule";
    public final static String NAME = "name";
    public final static String RADIUS = "radius";
    public final static String ISACTIVE = "is_active";

    public final static String ADDRESS_ID = "address_id";
  
    public final static Uri CONTENT_URI= Uri.parse("content://com.valderix.android.track/rule");
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.rule";
    public final static String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.rule";
   
   /**
    * address_id may be null, and deleting the referenced address sets it to NULL while keeping the
    * rule. SQLite stores VARCHAR(40) and BOOLEAN by type affinity and does not enforce the length.
    */
   public final static String CREATE_SQL = "CREATE TABLE "+TABLE_NAME+" ( " +
   		""+ _ID+" INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL"+
    		",radius INTEGER  NOT NULL"+ 
   		",name VARCHAR(40)  NOT NULL"+
   		",address_id INTEGER" +  
   		",is_active BOOLEAN"+
   		",CONSTRAINT f_address FOREIGN KEY (" + ADDRESS_ID + ") REFERENCES "+AddressTableDef.TABLE_NAME+" (" +_ID+") ON DELETE SET NULL"+
   		")";   	
}
