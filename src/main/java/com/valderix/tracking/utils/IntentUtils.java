/*
 * Builds the intents the app uses to pick a contact's phone number and to open the rule and map
 * editors, and reads a row id back from a content URI.
 */
package com.valderix.tracking.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.valderix.tracking.EditMapActivity;
import com.valderix.tracking.EditRuleActivity;
import com.valderix.tracking.content.AddressTableDef;

public class IntentUtils {
	public static Intent getPickupPhoneIntent(Context context){
		
		Intent intent = new Intent();		
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		return intent;
	}
	public static Intent getStartEditRuleIntent(Context context){
		Intent intent = new Intent();
		intent.setClass(context, EditRuleActivity.class);
		return intent;
		
	}
	
	public static Intent getStartEditMapIntent(Context context,long addressId){
		Intent intent = new Intent();
		// The address travels as a content URI ending in its id: for id 7, "/7" is appended to
		// AddressTableDef.CONTENT_URI, and getId recovers 7 from that last segment.
		intent.setAction("EDIT_RULE_ADDRESS");
		Uri.Builder builder = AddressTableDef.CONTENT_URI.buildUpon();
		Uri uri =ContentUris.appendId(builder, addressId).build();
		intent.setData(uri);
		intent.setClass(context, EditMapActivity.class);
		return intent;
		
	}
	
	public static Intent getStartEditRuleIntent(Context context,long ruleId){
		Intent intent = new Intent();
		intent.setClass(context, EditRuleActivity.class);
		// Unlike the one-argument overload, this one carries the rule id as the long extra
		// EDIT_RULE_ID.
		intent.putExtra("EDIT_RULE_ID", ruleId);
		return intent;
		
	}
	
	public static long getId(Uri uri) {
		// Throws NumberFormatException when the last path segment is missing or not a number, for
		// example a URI ending in "abc".
		return Long.parseLong(uri.getLastPathSegment());
	}
}
