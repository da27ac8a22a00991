/*
 * Holds the _id column name shared by each table definition, which also serves as their default
 * sort order.
 */
package com.valderix.tracking.content;

public class BaseTableDef
{
 
    public final static String _ID = "_id";
    public final static String DEFAULT_SORT_ORDER = _ID;
}
