/*
 * Runs ContentResolver queries against the contacts provider. searchContacts returns a filtered
 * email cursor, and the caller owns that cursor and must close it. getContactName, getMobileNumber
 * and getContacts read their rows and close their own cursors before returning. getContacts builds
 * on getContactName, resolving each ContactRef's stored URI to a display name.
 */
package com.valderix.tracking;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.valderix.tracking.data.ContactRef;

import java.util.ArrayList;

public class ContactManager {

	/**
	 * Contacts used most often come first, then names in alphabetical order, with the row id
	 * breaking any remaining ties so the order is stable.
	 */
	protected static final String SORT_ORDER = ContactsContract.Contacts.TIMES_CONTACTED + " DESC, " +
	             ContactsContract.Contacts.DISPLAY_NAME + ", " + ContactsContract.Data._ID;
	
	protected static final String MOBILE_PHONE_SORT_ORDER = SORT_ORDER;
	
	protected static final String[] EMAIL_PROJECTION = {
        ContactsContract.Data._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA,
        ContactsContract.Data.CONTACT_ID
    };
	
	/**
	 * Row id, display name, phone number and phone type, which are the columns that
	 * getMobileNumber reads by name.
	 */
	public static final String[] MOBILE_PHONE_PROJECTION = { ContactsContract.Data._ID,
        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE};
	
    private Context mContext;
	
	public ContactManager(Context context){
		mContext = context;
		
	}
	
    public Cursor searchContacts(CharSequence constraint) {
        // A null constraint becomes an empty filter, so the encoded path segment is empty rather
        // than the text "null".
        String filter = (constraint == null) ? "" : constraint.toString();

        // The base URI for searching for a query.
        Uri baseUri;

        // Sets the base URI to the CommonDataKinds.Email provider
            baseUri = ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI;

        // Appends the search string to the base URI. Always
        // encode search strings to ensure they're in proper format.
        Uri searchUri = Uri.withAppendedPath(baseUri, Uri.encode(filter));

        // Queries the Contacts database and returns  a cursor containing the results.

        Cursor cursor = mContext.getContentResolver().query(searchUri, EMAIL_PROJECTION, null,
            null, SORT_ORDER);
        if (cursor != null){
        	// Makes the query run right away.
        	cursor.getCount();
        }
        // The cursor may be null if the provider returns none, and a non-null cursor stays open
        // for the caller.
        return cursor;
    }
    
    /**
     * Reads only the first row of the URI's result. A null cursor is reported as an
     * IllegalArgumentException instead of being returned.
     */
    public String getContactName(Uri uri){
    	Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
    	if (cursor == null){
    		throw new IllegalArgumentException("Contact URI" + uri.toString() + "can not be found");
    	}
    	// A contact deleted since it was picked has no row, and its name is null.
    	String primaryName = null;
    	if (cursor.moveToNext()) {
    		int index = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
    		primaryName = cursor.getString(index);
    	}
    	cursor.close();
    	return primaryName;
    }
    
    /**
     * Returns only the numbers whose type is TYPE_MOBILE. For example, rows (home, 555-1),
     * (mobile, 555-2) give [555-2], and a URI with no mobile rows gives an empty list.
     */
    public ArrayList<String> getMobileNumber(Uri uri){
    	Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
    	ArrayList<String> list = new ArrayList<String>();
    	if (cursor == null){
    		throw new IllegalArgumentException("Contact URI" + uri.toString() + "can not be found");
    	}
    	// Both column lookups throw IllegalArgumentException if the URI's rows do not carry phone
    	// number and type columns.
    	int phoneIndex=cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
    	int typeIndex=cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);

        while(cursor.moveToNext()) {
            String phone=cursor.getString(phoneIndex);
            if (cursor.getInt(typeIndex) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE){
            	list.add(phone);
            }
        }
    	cursor.close();
    	return list;
    }
    
    /**
     * Joins the display names with a trailing space after each one, so two refs named A and B give
     * "A B ". An empty list gives "".
     */
    public String getContacts(ArrayList<ContactRef> list){
    	StringBuffer buf = new StringBuffer();
    	for (ContactRef r: list){
    		String n = r.getNativeContactRef();
    		String name = getContactName(Uri.parse(n));
    		buf.append(name);
    		buf.append(" ");
    		
    	}
    	return buf.toString();
    	
    }

}
