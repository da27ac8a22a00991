/*
 * Maps rules, addresses, contact refs, alarms, tracks, track locations and track states to and
 * from rows reached through a ContentResolver, with one content URI per table. A rule is spread
 * over the rule table, one alarm row keyed by rule_id, and link rows joining it to contact_ref
 * rows. Reading a rule rebuilds it by following address_id, the link rows and the alarm row.
 * Tracks are read back together with their location and state rows, matched by track_id. Inserts
 * take the new row id from the last path segment of the returned URI and set it on the object
 * passed in.
 */
package com.valderix.tracking.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.valderix.tracking.data.AlarmSpec;
import com.valderix.tracking.data.ContactRef;
import com.valderix.tracking.data.ContactRefRule;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.Track;
import com.valderix.tracking.data.TrackAddress;
import com.valderix.tracking.data.TrackLocation;
import com.valderix.tracking.data.TrackState;

import java.util.ArrayList;

public class TrackProviderUtilsImpl implements TrackProviderUtils {
	
	
	/**
	 * Every query, insert, update, delete and observer registration in this class goes through
	 * this resolver, which is set once by the constructor.
	 */
	private ContentResolver contentResolver;

	public TrackProviderUtilsImpl(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	@Override
	public Uri insertRule(Rule rule) {
		
		// The rule row is inserted first because its generated id is needed as rule_id for the
		// alarm row and the link rows.
		ContentValues ruleItem = createContentRuleItemValues(rule);
		Uri uri = insertIntoRuleTable(ruleItem);

		// A returned URI whose last segment is 12 gives ruleId 12. A non-numeric segment makes
		// parseLong throw NumberFormatException after the rule row already exists.
		String fragment = uri.getLastPathSegment();
		long ruleId = Long.parseLong(fragment);
		
		// The rule must carry an alarm and a contact ref list, because both are dereferenced
		// below.
		AlarmSpec alarm = rule.getAlarm();
		ContentValues alarmValues = createAlarmItemValues(alarm, ruleId);
		
		insertIntoAlarmTable(alarmValues);
		
		ArrayList<ContactRef> contactRefs = rule.getContactRefs();
		insertContactRefRule(contactRefs,ruleId);
		
		
		// The id is set on the rule only after the alarm and link inserts have returned.
		rule.setId(ruleId);
		return uri;
	}

	/**
	 * Each ContactRef gets one link row for this rule. The contact_ref row itself may be an
	 * existing one shared with other rules, because insertIntoContactRefTable reuses rows by URL.
	 * An empty list inserts nothing.
	 */
	private void insertContactRefRule(ArrayList<ContactRef> contactRefs,long ruleId) {
		
		for(int i=0;i< contactRefs.size();i++){
			ContactRef ref = contactRefs.get(i);
			ContentValues contactRefItem = new ContentValues();
			contactRefItem.put("native_contact_url",ref.getNativeContactRef());
			
			Uri contactRefUri = insertIntoContactRefTable(contactRefItem);
			
			// This segment is the id of either the reused contact_ref row or the newly inserted
			// one, so the link row points at the correct contact in both cases.
			String contactrefIdStr = contactRefUri.getLastPathSegment();   	
			long contactRefId = Long.parseLong(contactrefIdStr);
			
			
			ContentValues contactRefRule = new ContentValues();
			contactRefRule.put("contact_ref_id", contactRefId);
			contactRefRule.put("rule_id", ruleId);
			insertIntoRuleContactRefTable(contactRefRule);
			
		}		
	}

	/**
	 * Shared by insertRule and updateRule. The destination must already have an id, for example
	 * one set by insertAddress. is_active is read back in createRule as a nonzero int.
	 */
	private ContentValues createContentRuleItemValues(Rule rule) {
		ContentValues ruleItem = new ContentValues();
		
		ruleItem.put("is_active", rule.isActive());
		ruleItem.put("name", rule.getName());
		ruleItem.put("radius", rule.getRadius());
		ruleItem.put("address_id", rule.getDestination().getId());
		
		return ruleItem;
	}
	
	/**
	 * createAlarm reads start_time back as a string and expire_time as an int.
	 */
	private ContentValues createAlarmItemValues(AlarmSpec alarm,long ruleId) {
		ContentValues alarmValues = new ContentValues();
		
		alarmValues.put("rule_id",ruleId);
		alarmValues.put("start_time", alarm.getStartTime());
		alarmValues.put("expire_time", alarm.getExpireTime());
		
		return alarmValues;
	}

	private Cursor getRuleCursor(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return contentResolver.query(RuleTableDef.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);
	}
	
	private Uri insertIntoRuleContactRefTable(ContentValues values) {
		return contentResolver.insert(ContactRefRuleTableDef.CONTENT_URI,
				 values);
	}
	
	private Uri insertIntoAlarmTable(ContentValues values) {
		return contentResolver.insert(AlarmSpecTableDef.CONTENT_URI,
				 values);
	}

	private Uri insertIntoRuleTable(ContentValues values) {
		return contentResolver.insert(RuleTableDef.CONTENT_URI, values);
	}
	
	

	/**
	 * A negative id returns null without running a query, and so does an id with no matching row.
	 * Only the first row is used. The finally block closes the cursor even if createRule throws.
	 */
	@Override
	public Rule getRule(long id) {
		Rule rule = null;
		if (id >= 0) {
			Cursor cursor = null;
			try {

				cursor = getRuleCursor(null, "_id=?",
						new String[] { Long.toString(id) },
						"_id");

				if ((cursor != null) && (cursor.moveToNext())) {
					rule = createRule(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return rule;
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must position it first. Each
	 * call runs 3 + n more queries, one each for the address, the link rows and the alarm plus one
	 * per link. A rule with two contacts therefore costs five queries.
	 */
	@Override
	public Rule createRule(Cursor cursor) {
		
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		int addressIndex = cursor.getColumnIndexOrThrow("address_id");
		int idIsActiveIndex = cursor.getColumnIndexOrThrow("is_active");
		int idNameIndex = cursor.getColumnIndexOrThrow("name");
		int idRadiusIndex = cursor.getColumnIndexOrThrow("radius");

		Rule rule = new Rule();
		
		rule.setId(cursor.getLong(idIndex));
		rule.setActive(cursor.getInt(idIsActiveIndex)!=0);
		rule.setName(cursor.getString(idNameIndex));
		rule.setRadius(cursor.getInt(idRadiusIndex));
				
		long addressId = cursor.getLong(addressIndex);
		// Null when address_id matches no address row.
		TrackAddress address = getAddress(addressId);
		rule.setDestination(address );
		
		//getting the contact refs
		ArrayList<ContactRef> cr = getContactRefsByRuleId(rule.getId());
		rule.setContactRefs(cr);
		
		AlarmSpec alarm = getAlarm(rule.getId());
		rule.setAlarm(alarm);
		
		return rule;
	}

	/**
	 * Resolves each link row to its contact_ref row in link _id order. A link whose contact_ref
	 * row is missing adds a null entry.
	 */
	private ArrayList<ContactRef> getContactRefsByRuleId(long ruleId) {
		ArrayList<ContactRefRule> contactRefRuleList = getRuleContactRefs(ruleId);
		ArrayList<ContactRef> contactRefList  = new  ArrayList<ContactRef>();
		//getting all the contact refs for that rule
		for(ContactRefRule cr : contactRefRuleList){
			ContactRef cf = getContactRef(cr.getContactRefId());
			contactRefList.add(cf);
		}
		return contactRefList;
	}

	/**
	 * Same lookup pattern as getRule: a negative id or no matching row gives null.
	 */
	private ContactRef getContactRef(long contactRefId) {
		ContactRef rez = null;
		if (contactRefId >= 0) {
			Cursor cursor = null;
			try {

				cursor = getContactRefCursor(null, "_id=?",
						new String[] { Long.toString(contactRefId) },
						"_id");

				if ((cursor != null) && (cursor.moveToNext())) {
					rez = createContactRef(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return rez;
	}

	private ContactRef createContactRef(Cursor cursor) {
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		int nativeRefId = cursor.getColumnIndexOrThrow("native_contact_url");
		ContactRef ref = new ContactRef();
		
		ref.setId(cursor.getLong(idIndex));
		ref.setNativeContactRef(cursor.getString(nativeRefId));
		
		return ref;
	}
	
	private Cursor getContactRefCursor(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return contentResolver.query(ContactRefTableDef.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * A negative id returns null, not an empty list. Otherwise every link row for the rule is
	 * returned in _id order.
	 */
	private ArrayList<ContactRefRule> getRuleContactRefs(long id) {
		ArrayList<ContactRefRule> contactRefs = new  ArrayList<ContactRefRule>();
		if (id < 0) {
			contactRefs=null;
		}else{
			Cursor cursor = null;
			try {

				cursor = getContactRuleRefsCursor(null, "rule_id=?",
						new String[] { Long.toString(id) },
						"_id");

				while ((cursor != null) && (cursor.moveToNext())) {
					ContactRefRule ref = createRuleContactRefs(cursor);
					contactRefs.add(ref);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return contactRefs;
	}

	
	
	private Cursor getContactRuleRefsCursor(String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return contentResolver.query(ContactRefRuleTableDef.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);
	}
	
	private ContactRefRule createRuleContactRefs(Cursor cursor) {
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		int ruleIdIndex = cursor.getColumnIndexOrThrow("rule_id");
		int contactRefIndex = cursor.getColumnIndexOrThrow("contact_ref_id");
		
		ContactRefRule contactRefRule = new ContactRefRule();
		
		contactRefRule.setId(cursor.getLong(idIndex));
		contactRefRule.setRuleId(cursor.getLong(ruleIdIndex));
		contactRefRule.setContactRefId(cursor.getLong(contactRefIndex));
	
		
		return contactRefRule;
	}
	
	
	/**
	 * Gives null for a negative id or a missing row, and closes the cursor in all cases.
	 */
	public TrackAddress getAddress(long id) {
		TrackAddress address = null;
		if (id >= 0) {
			Cursor cursor = null;
			try {

				cursor = getAddressCursor(null, "_id=?",
						new String[] { Long.toString(id) },
						"_id");

				if ((cursor != null) && (cursor.moveToNext())) {
					address = createAddress(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return address;
	}
	
	/**
	 * Looks up by rule_id, not by the alarm's own _id. If several alarm rows share a rule_id, only
	 * the first row the cursor returns is used.
	 */
	public AlarmSpec getAlarm(long ruleId) {
		AlarmSpec alarm = null;
		if (ruleId >= 0) {
			Cursor cursor = null;
			try {

				cursor = getAlarmCursor(null, "rule_id=?",
						new String[] { Long.toString(ruleId) },
						"rule_id");

				if ((cursor != null) && (cursor.moveToNext())) {
					alarm = createAlarm(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return alarm;
	}
	
	private AlarmSpec createAlarm(Cursor cursor) {
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		int expireItemIndex = cursor.getColumnIndexOrThrow("expire_time");
		int startTimeIndex = cursor.getColumnIndexOrThrow("start_time");
		int ruleIdIndex = cursor.getColumnIndexOrThrow("rule_id");
		
		AlarmSpec alarm = new AlarmSpec();
		
		alarm.setId(cursor.getLong(idIndex));
		alarm.setRuleId(cursor.getLong(ruleIdIndex));
		alarm.setStartTime(cursor.getString(startTimeIndex));
		// expire_time is read as an int, while start_time is kept as a string.
		alarm.setExpireTime(cursor.getInt(expireItemIndex));
		
		return alarm;
	}
	
	private Cursor getAlarmCursor(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return contentResolver.query(AlarmSpecTableDef.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * The column is spelled longtitude, and every address read and write here uses that same name.
	 * Coordinates are read back as float.
	 */
	@Override
	public TrackAddress  createAddress(Cursor cursor) {
		
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		int latitudeIndex = cursor.getColumnIndexOrThrow("latitude");
		int longtitudeIndex = cursor.getColumnIndexOrThrow("longtitude");
		int labelIndex = cursor.getColumnIndexOrThrow("label");

		TrackAddress address = new TrackAddress();
		
		address.setId(cursor.getLong(idIndex));
		address.setLatitude(cursor.getFloat(latitudeIndex));
		address.setLongtitude(cursor.getFloat(longtitudeIndex));
		address.setLabel(cursor.getString(labelIndex));
		
		return address;
	}

	private Cursor getAddressCursor(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return contentResolver.query(AddressTableDef.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Any Throwable, including a failed id parse, is rethrown wrapped in IllegalArgumentException.
	 * The address id is set only after the insert succeeds.
	 */
	@Override
	public Uri insertAddress(TrackAddress address) {

		try {

			ContentValues addressItem = new ContentValues();
			addressItem.put("label", address.getLabel());
			addressItem.put("latitude", address.getLatitude());
			addressItem.put("longtitude", address.getLongtitude() );

			Uri uri = insertIntoAddressTable(addressItem);
			long addressId = getId(uri);
			address.setId(addressId);
			
			return uri;
		} catch (Throwable t) {
	
			throw new IllegalArgumentException(t);
		}
	}
	
	private Uri insertIntoAddressTable(ContentValues values) {
		return contentResolver.insert(AddressTableDef.CONTENT_URI,
				 values);
	}

	/**
	 * Goes through the reuse-by-URL path, so the returned URI may name an existing row rather than
	 * a new one. The id is not set on contactRef.
	 */
	@Override
	public Uri insertContactRef(ContactRef contactRef) {
		
		try {
			ContentValues contactRefItem = new ContentValues();
			contactRefItem.put("native_contact_url",contactRef.getNativeContactRef());
			
			return insertIntoContactRefTable(contactRefItem);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new IllegalArgumentException(t);
		}
	}

	/**
	 * Both the reused and the inserted branch return a URI ending in the row id, so callers can
	 * parse it the same way. If the URL matches row 7, the result is the table URI with 7 appended
	 * and nothing is inserted.
	 */
	private Uri insertIntoContactRefTable(ContentValues values) {
		
		// Reuse an existing row with the same native contact url
		final Cursor c = contentResolver.query(ContactRefTableDef.CONTENT_URI,
				null, "native_contact_url=?",
				new String[] { values.getAsString("native_contact_url") }, null);

		Uri uri = null;
		try {
			// Only the first matching row is reused when several share the URL.
			if (c.moveToNext()) {

				int idIndex = c.getColumnIndex("_id");
				long rowId = c.getLong(idIndex);
				uri = ContentUris.appendId(ContactRefTableDef.CONTENT_URI.buildUpon(), rowId)
						.build();
			} else {

				uri = contentResolver.insert(ContactRefTableDef.CONTENT_URI,
						values);
			}
		} finally {
			// The query cursor is closed in the finally block whichever branch ran.
			c.close();
		}
		return uri;
	}

	/**
	 * The alarm and link rows are deleted before the rule row itself. contact_ref rows are left in
	 * place because other rules may link to them.
	 */
	@Override
	public void deleteRule(long id) {
		this.deleteAlarmSpec(id);
		this.deleteContactRefRule(id);
		contentResolver.delete(RuleTableDef.CONTENT_URI, "_id=?",
				new String[] { Long.toString(id) });
		
	}

	/**
	 * Removes every link row of the rule. updateRule also uses this before it writes the new set
	 * of links.
	 */
	private void deleteContactRefRule(long id) {
		contentResolver.delete(ContactRefRuleTableDef.CONTENT_URI, "rule_id=?",
				new String[] { Long.toString(id) });
		
	}

	private void deleteAlarmSpec(long id) {
		contentResolver.delete(AlarmSpecTableDef.CONTENT_URI, "rule_id=?",
				new String[] { Long.toString(id) });
	
		
	}

	/**
	 * The rule row and the alarm row are updated in place, matched by _id and rule_id. If no alarm
	 * row exists, that update changes nothing and no row is created.
	 */
	@Override
	public void updateRule(Rule rule) {
		ContentValues ruleValues = createContentRuleItemValues(rule);
		AlarmSpec alarm = rule.getAlarm();
		ContentValues alarmValues = createAlarmItemValues(alarm, rule.getId());
		
		contentResolver.update(RuleTableDef.CONTENT_URI, ruleValues, "_id=?",
				new String[] { Long.toString(rule.getId()) });
		contentResolver.update(AlarmSpecTableDef.CONTENT_URI, alarmValues, "rule_id=?",
				new String[] { Long.toString(rule.getId()) });
		
		// Link rows are replaced as a whole: all are deleted, then the current list is inserted
		// again. The link _id values change on every update, while contact_ref rows are reused by
		// URL.
		this.deleteContactRefRule(rule.getId());
		ArrayList<ContactRef> contactRefs = rule.getContactRefs();
		insertContactRefRule(contactRefs,rule.getId());
	    
	}

	/**
	 * Loads every address in _id order into memory, closing the cursor in the finally block.
	 */
	@Override
	public ArrayList<TrackAddress> getAddressList() {
		ArrayList<TrackAddress> rez = new ArrayList<TrackAddress>();
		Cursor cursor =  getAddressCursor(null,null,null,"_id");
		
		try {
			while( cursor.moveToNext()){
				TrackAddress addr = createAddress(cursor);
				rez.add(addr);
			}
		} finally {
			cursor.close();
		}
		return rez;
		
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	@Override
	public Cursor getAddressesCursor() {
		return getAddressCursor(null,null,null,"_id");
	}
	
	/**
	 * Shared by insertTrack and updateTrack, so an update rewrites every one of these columns.
	 * Column names such as dest_longtitue must match the track table as spelled. Locations and
	 * states are not part of this row.
	 */
	private ContentValues createContentTrackItemValues(Track track) {
		ContentValues trackItem = new ContentValues();
		trackItem.put("contacts", track.getContacts());
		trackItem.put("alarm_start_time", track.getStartTime());
		trackItem.put("dest_latitude", track.getDestLatitude());
		trackItem.put("dest_longtitue", track.getDestLongtitue());
		trackItem.put("expire_duration", track.getExpireDuration());
		trackItem.put("rule_id", track.getRuleId());
		trackItem.put("end_track_time", track.getEndTimeStamp());
		trackItem.put("memo", track.getMemo());
		trackItem.put("radius", track.getRadius());
		trackItem.put("address_label", track.getAddressLabel());
		trackItem.put("last_known_latitude",track.getLastKnownLatitude());
		trackItem.put("last_known_longtitude",track.getLastKnownLongitude());
		trackItem.put("last_known_time",track.getLastKnownTime());
			
		return trackItem;
	}
	
	
	/**
	 * Track locations are never inserted here, only states, and only when withStates is true and
	 * the list is not null.
	 */
	@Override
	public Uri insertTrack(Track track,boolean withStates) {

		try {
			
			ContentValues trackItem = createContentTrackItemValues(track);

			Uri uri = insertIntoTrackTable(trackItem);
			long trackid = getId(uri);
			
			if(withStates){
				
				ArrayList<TrackState> states = track.getTrackStates();
				if( states != null){
					for( TrackState s : states){
						// Each state gets the new track id before its insert, which replaces any
						// id it carried before.
						s.setTrackId(trackid);
						insertTrackState(s);
					}
				}
			}
			
			// The track id is set last. If a state insert throws, the track row already exists but
			// the object keeps its old id.
			track.setId(trackid);
		

			return uri;
		} catch (Throwable t) {
			t.printStackTrace();
			// The stack trace is printed, then the failure is rethrown as
			// IllegalArgumentException.
			throw new IllegalArgumentException(t);
		}
	}

	/**
	 * Parses the last path segment of an insert URI. A non-numeric segment throws
	 * NumberFormatException.
	 */
	public static long getId(Uri uri) {
		return Long.parseLong(uri.getLastPathSegment());
	}
	
	private Uri insertIntoTrackTable(ContentValues values) {
		return contentResolver.insert(TrackTableDef.CONTENT_URI,
				 values);
	}

	/**
	 * The caller must set the track id on the location beforehand. The timestamp goes to the
	 * column spelled time_stampe.
	 */
	@Override
	public Uri insertTrackLocation(TrackLocation location) {
		
		try {

			ContentValues trackLocationItem = new ContentValues();
			trackLocationItem.put("track_id", location.getTrackId());
			trackLocationItem.put("latitude", location.getLatitude());
			trackLocationItem.put("longtitude", location.getLongtitue());
			trackLocationItem.put("time_stampe", location.getTimeStamp());
			
			return insertIntoTrackLocation(trackLocationItem);
		} catch (Throwable t) {
		
			throw new IllegalArgumentException(t);
		}
	}
	
	private Uri insertIntoTrackLocation(ContentValues values) {
		return contentResolver.insert(TrackLocationTableDef.CONTENT_URI,
				 values);
	}


	/**
	 * Like insertTrackLocation, this needs the track id already set. insertTrack sets it for each
	 * state.
	 */
	@Override
	public Uri insertTrackState(TrackState state) {
		try {

			ContentValues trackStateItem = new ContentValues();
			trackStateItem.put("track_id", state.getTrackId());
			trackStateItem.put("state", state.getState());
			trackStateItem.put("time_stampe", state.getTimeStamp());
			
			return insertIntoTrackState(trackStateItem);
		} catch (Throwable t) {
		
			throw new IllegalArgumentException(t);
		}
	}

	private Uri insertIntoTrackState(ContentValues values) {
		return contentResolver.insert(TrackStateTableDef.CONTENT_URI,
				 values);
	}

	/**
	 * Same pattern as getRule: a negative id or no matching row gives null, and the cursor is
	 * always closed.
	 */
	@Override
	public Track getTrack(long trackId) {
		Track track = null;
		if (trackId >= 0) {
			Cursor cursor = null;
			try {

				cursor = getTrackCursor(null, "_id=?",
						new String[] { Long.toString(trackId) },
						"_id");

				if ((cursor != null) && (cursor.moveToNext())) {
					track = createTrack(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return track;
	}
	
	/**
	 * Builds a Track from the current row. It also runs two more queries, one for the locations
	 * and one for the states, while this cursor is still open.
	 */
	private Track createTrack(Cursor cursor) {
		
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		int alarmStartTimeIndex = cursor.getColumnIndexOrThrow("alarm_start_time");
		int contactsIndex = cursor.getColumnIndexOrThrow("contacts");
		int destLatitudeIndex = cursor.getColumnIndexOrThrow("dest_latitude");
		int destLongTitudeIndex = cursor.getColumnIndexOrThrow("dest_longtitue");
		int expireDurationIndex = cursor.getColumnIndexOrThrow("expire_duration");
		int ruleIdIndex = cursor.getColumnIndexOrThrow("rule_id");
		// memo, radius and last_known_time use getColumnIndex, which returns -1 instead of
		// throwing when the column is absent. The other columns use getColumnIndexOrThrow.
		int memoIndex = cursor.getColumnIndex("memo");
		int endTimeIndex = cursor.getColumnIndexOrThrow("end_track_time");
		int radiusIndex = cursor.getColumnIndex("radius");
		int addressLabelIndex = cursor.getColumnIndexOrThrow("address_label");
		int lastKnownLatitudeIndex = cursor.getColumnIndexOrThrow("last_known_latitude");
		int lastKnownLongtitudeIndex = cursor.getColumnIndexOrThrow("last_known_longtitude");
		int lastKnownTimeIndex = cursor.getColumnIndex("last_known_time");
		
		Track track = new Track();
		
		track.setId(cursor.getLong(idIndex));
		track.setContacts(cursor.getString(contactsIndex));
		track.setDestLatitude(cursor.getFloat(destLatitudeIndex));
		track.setDestLongtitue(cursor.getFloat(destLongTitudeIndex));
		track.setStartTime(cursor.getString(alarmStartTimeIndex));
		track.setExpireDuration(cursor.getInt(expireDurationIndex));
		track.setRuleId(cursor.getLong(ruleIdIndex));
		ArrayList<TrackLocation> trackLocations = getTrackLocations(track.getId());
		track.setTrackLocations(trackLocations);
		ArrayList<TrackState> trackStates = getTrackStates(track.getId());
		track.setTrackStates(trackStates);
		track.setMemo(cursor.getString(memoIndex));
		track.setEndTimeStamp(cursor.getLong(endTimeIndex));
		track.setRadius(cursor.getInt(radiusIndex));
		track.setAddressLabel(cursor.getString(addressLabelIndex));
		track.setLastKnownLatitude(cursor.getFloat(lastKnownLatitudeIndex));
		track.setLastKnownLongitude(cursor.getFloat(lastKnownLongtitudeIndex));
		track.setLastKnownTime(cursor.getLong(lastKnownTimeIndex));
		
		return track;
	}

	/**
	 * Returns states in _id order, or an empty list for a negative id or when there are no rows.
	 */
	private ArrayList<TrackState> getTrackStates(long trackId) {
		ArrayList<TrackState>  rez  = new ArrayList<TrackState>();
		if (trackId >= 0) {
			Cursor cursor = null;
			try {

				cursor = getTrackStatesCursor(null, "track_id=?",
						new String[] { Long.toString(trackId) },
						"_id");

				while ((cursor != null) && (cursor.moveToNext())) {
					TrackState trackState = createTrackState(cursor);
					rez.add(trackState);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return rez;
	}

	private TrackState createTrackState(Cursor cursor) {
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		int trackIdIndex = cursor.getColumnIndexOrThrow("track_id");
		int trackStampeIndex = cursor.getColumnIndexOrThrow("time_stampe");
		int trackStateIndex = cursor.getColumnIndexOrThrow("state");
		
		TrackState trackState = new TrackState();
		
		trackState.setId(cursor.getLong(idIndex));
		trackState.setTrackId(cursor.getLong(trackIdIndex));
		trackState.setTimeStamp(cursor.getLong(trackStampeIndex));
		trackState.setState(cursor.getString(trackStateIndex));
		
		
		return trackState;
	}

	private Cursor getTrackStatesCursor(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return contentResolver.query(TrackStateTableDef.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Returns locations in _id order, or an empty list for a negative id or when there are no
	 * rows.
	 */
	private ArrayList<TrackLocation> getTrackLocations(long trackId) {
		ArrayList<TrackLocation>  rez  = new ArrayList<TrackLocation>();
		if (trackId >= 0) {
			Cursor cursor = null;
			try {

				cursor = getTrackLocationCursor(null, "track_id=?",
						new String[] { Long.toString(trackId) },
						"_id");

				while ((cursor != null) && (cursor.moveToNext())) {
					TrackLocation trackLocation = createTrackLocation(cursor);
					rez.add(trackLocation);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return rez;
	}
	
	private Cursor getTrackLocationCursor(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return contentResolver.query(TrackLocationTableDef.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);
	}

	private TrackLocation createTrackLocation(Cursor cursor) {
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		int trackIdIndex = cursor.getColumnIndexOrThrow("track_id");
		int trackLatitudeIndex = cursor.getColumnIndexOrThrow("latitude");
		int trackLongtitudeIndex = cursor.getColumnIndexOrThrow("longtitude");
		int trackStampeIndex = cursor.getColumnIndexOrThrow("time_stampe");
		
		TrackLocation trackLocation = new TrackLocation();
		
		trackLocation.setId(cursor.getLong(idIndex));
		trackLocation.setLatitude(cursor.getFloat(trackLatitudeIndex));
		trackLocation.setLongtitue(cursor.getFloat(trackLongtitudeIndex));
		trackLocation.setTrackId(cursor.getLong(trackIdIndex));
		// Location timestamps are read as strings, while state timestamps are read as longs.
		trackLocation.setTimeStamp(cursor.getString(trackStampeIndex));
		
		return trackLocation;
	}

	private Cursor getTrackCursor(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return contentResolver.query(TrackTableDef.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Passing true for notifyForDescendants means changes reported on URIs below the rule table
	 * URI also reach the observer. Alarm and link table URIs are not registered here.
	 */
	@Override
	public void registerRuleObserver(ContentObserver observer) {
		contentResolver.registerContentObserver(RuleTableDef.CONTENT_URI, true, observer);
		
	}

	@Override
	public void unregisterRuleObserver(ContentObserver observer) {
		// Removes the observer from every URI it was registered on.
		contentResolver.unregisterContentObserver(observer);
		
	}

	/**
	 * Returns all rules in _id order. The caller owns and closes the cursor, and can turn each row
	 * into a Rule with createRule.
	 */
	@Override
	public Cursor getRules() {
		
		return getRuleCursor(null, null, null, "_id");
	}

	/**
	 * Only the track row is rewritten, matched by _id, so the track needs an id from insertTrack
	 * or getTrack. Location and state rows are not touched.
	 */
	@Override
	public void updateTrack(Track track) {
		ContentValues trackItems = createContentTrackItemValues(track);
		contentResolver.update(TrackTableDef.CONTENT_URI, trackItems, "_id=?",
				new String[] { Long.toString(track.getId()) });
		
	}

}
