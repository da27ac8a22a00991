/*
 * Schema constants for the rulecontactrefs join table, which links rules to contact references
 * with one row per rule and contact pair.
 */
package com.valderix.tracking.content;

import android.net.Uri;

public class ContactRefRuleTableDef extends BaseTableDef
{
    public final static String TABLE_NAME = "rulecontactrefs";
    public final static String RULE_ID = "rule_id";
    

    public final static String CONTACT_REF_ID = "contact_ref_id";

    public final static Uri CONTENT_URI= Uri.parse("content://com.valderix.android.track/rulecontactrefs");
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.rulecontactrefs";
    public final static String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.rulecontactrefs";
   
   /**
    * Both foreign keys cascade, so deleting a rule or a contact reference also deletes the join
    * rows that point at it. No unique constraint covers the pair, so inserting the same pair again
    * adds a second row.
    */
   public final static String CREATE_SQL = "CREATE TABLE "+TABLE_NAME+" ( " +
                   ""+ _ID+ " INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT"+
                   ","+RULE_ID+" INTEGER  NOT NULL"+
                   ","+CONTACT_REF_ID+" INTEGER  NOT NULL"+  
                   ",CONSTRAINT f_rule_id FOREIGN KEY ("+RULE_ID+") REFERENCES "+RuleTableDef.TABLE_NAME+" (_ID) ON DELETE CASCADE"+
                   ",CONSTRAINT f_contact_ref_id FOREIGN KEY ("+CONTACT_REF_ID+") REFERENCES "+ContactRefTableDef.TABLE_NAME+" (_ID) ON DELETE CASCADE"+          
    		")";
   
  
}
