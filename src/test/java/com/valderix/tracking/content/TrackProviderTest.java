/*
 * Checks TrackProvider through TrackProviderUtils and the raw ContentResolver. Rules are stored
 * and read back with their alarm, destination and contact links, and updates and deletes must
 * leave the link tables consistent while contact refs are shared by URL. Addresses and tracks are
 * stored and read back in order, with a track's states and locations attached. Unknown URLs,
 * unsupported operations and rows missing required columns are refused with
 * IllegalArgumentException and leave no rows behind. The last test opens a separate database file
 * through DatabaseHelper and uses plain SQL to check column sorting and foreign-key cascades.
 */
package com.valderix.tracking.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valderix.tracking.Fixtures;
import com.valderix.tracking.data.ContactRef;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.Track;
import com.valderix.tracking.data.TrackAddress;
import com.valderix.tracking.data.TrackLocation;
import com.valderix.tracking.data.TrackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackProviderTest {

    private ContentResolver resolver;
    /**
     * TrackProviderUtils bound to the test application; the helpers below store through it, so
     * each stored object gets its id.
     */
    private TrackProviderUtils utils;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        utils = TrackProviderUtils.Factory.get(RuntimeEnvironment.getApplication());
    }

    /**
     * Every address uses the same coordinates, so only the label tells them apart.
     */
    private TrackAddress address(String label) {
        TrackAddress address = new TrackAddress();
        address.setLabel(label);
        address.setLatitude(43.5f);
        address.setLongtitude(-79.25f);
        utils.insertAddress(address);
        return address;
    }

    private static ContactRef ref(String url) {
        ContactRef ref = new ContactRef();
        ref.setNativeContactRef(url);
        return ref;
    }

    /**
     * Each call also stores a new "Office" address, and the given refs are linked in the order
     * they are passed.
     */
    private Rule rule(String name, ContactRef... refs) {
        Rule rule = Rule.getEmptyRule();
        rule.setName(name);
        rule.setRadius(200);
        rule.getAlarm().setStartTime("07:30AM");
        rule.getAlarm().setExpireTime(30);
        rule.setDestination(address("Office"));
        rule.setContactRefs(new ArrayList<ContactRef>(Arrays.asList(refs)));
        utils.insertRule(rule);
        return rule;
    }

    /**
     * Counts all rows at a table URI through the shared fixture helper.
     */
    private static int count(Uri uri) {
        return Fixtures.count(RuntimeEnvironment.getApplication(), uri);
    }

    @Test
    public void aRuleIsStoredWithItsAlarmAddressAndContactsAndReadBack() {
        Rule stored = rule("Morning", ref("content://com.android.contacts/data/1"),
                ref("content://com.android.contacts/data/2"));

        // getRule rebuilds the rule from its rule, alarm, address and link rows.
        Rule rule = utils.getRule(stored.getId());

        assertEquals("Morning", rule.getName());
        assertEquals(200, rule.getRadius());
        assertEquals(true, rule.isActive());
        assertEquals("07:30AM", rule.getAlarm().getStartTime());
        assertEquals(30, rule.getAlarm().getExpireTime());
        assertEquals("Office", rule.getDestination().getLabel());
        assertEquals(43.5f, rule.getDestination().getLatitude(), 0);
        assertEquals(-79.25f, rule.getDestination().getLongtitude(), 0);
        assertEquals(2, rule.getContactRefs().size());
        // Contact refs come back in the order they were linked, so the second URL is at index 1.
        assertEquals("content://com.android.contacts/data/2", rule.getContactRefs().get(1).getNativeContactRef());
        // The id one past the stored rule has no row, so getRule returns null instead of throwing.
        assertNull(utils.getRule(stored.getId() + 1));
    }

    @Test
    public void updateReplacesTheLinksAndDeleteRemovesAlarmAndLinksButKeepsSharedContactRefs() {
        ContactRef shared = ref("content://com.android.contacts/data/1");
        Rule first = rule("Morning", shared);
        rule("Evening", ref("content://com.android.contacts/data/1"));
        // Both rules name the same URL, yet contactrefs holds one row, so refs with the same URL
        // are reused and not stored twice.
        assertEquals(1, count(ContactRefTableDef.CONTENT_URI));

        first.setName("Early");
        first.setActive(false);
        first.getAlarm().setExpireTime(10);
        first.setContactRefs(new ArrayList<ContactRef>(Arrays.asList(ref("content://com.android.contacts/data/3"))));
        utils.updateRule(first);
        Rule updated = utils.getRule(first.getId());
        assertEquals("Early", updated.getName());
        assertEquals(false, updated.isActive());
        assertEquals(10, updated.getAlarm().getExpireTime());
        assertEquals(1, updated.getContactRefs().size());
        assertEquals("content://com.android.contacts/data/3", updated.getContactRefs().get(0).getNativeContactRef());
        // Two links remain: Evening's link to data/1 and the updated rule's new link to data/3, so
        // the first rule's old link was replaced.
        assertEquals(2, count(ContactRefRuleTableDef.CONTENT_URI));

        utils.deleteRule(first.getId());
        assertNull(utils.getRule(first.getId()));
        // Deleting the first rule removes its alarm spec and its link, leaving only Evening's.
        assertEquals(1, count(AlarmSpecTableDef.CONTENT_URI));
        assertEquals(1, count(ContactRefRuleTableDef.CONTENT_URI));
        // Both contact refs, data/1 and data/3, stay stored after the delete, even though data/3
        // is no longer linked.
        assertEquals(2, count(ContactRefTableDef.CONTENT_URI));
        Cursor rules = utils.getRules();
        assertEquals(1, rules.getCount());
        rules.close();
    }

    @Test
    public void addressesAreListedInOrderAndReadFromTheirCursor() {
        address("Home");
        TrackAddress office = address("Office");

        assertEquals(2, utils.getAddressList().size());
        // getAddressList keeps the order of insertion, so Office, stored second, is at index 1.
        assertEquals("Office", utils.getAddressList().get(1).getLabel());
        Cursor cursor = utils.getAddressesCursor();
        cursor.moveToLast();
        // createAddress reads the row at the cursor's current position, so after moveToLast it
        // builds Office.
        assertEquals(office.getId(), utils.createAddress(cursor).getId());
        cursor.close();
    }

    @Test
    public void aTrackIsStoredWithItsStatesAndLocationsAndUpdated() {
        Track track = new Track();
        track.setRuleId(7);
        track.setContacts("5550001:5550002");
        track.setStartTime("07:30AM");
        track.setExpireDuration(30);
        track.setRadius(200);
        track.setAddressLabel("Office");
        track.setDestLatitude(43.5f);
        track.setDestLongtitue(-79.25f);
        TrackState start = new TrackState();
        start.setState("START");
        start.setTimeStamp(1000L);
        track.setTrackStates(new ArrayList<TrackState>(Arrays.asList(start)));
        // The insert sets the track's id, which the location row and the reads below use.
        utils.insertTrack(track, true);
        TrackLocation location = new TrackLocation();
        location.setTrackId(track.getId());
        location.setLatitude(43.6f);
        location.setLongtitue(-79.3f);
        location.setTimeStamp("07:31AM");
        utils.insertTrackLocation(location);
        track.setMemo("arrived");
        track.setEndTimeStamp(2000L);
        // The update writes the memo and end time; the counts below show it adds no state or
        // location rows.
        utils.updateTrack(track);

        Track read = utils.getTrack(track.getId());

        assertEquals("5550001:5550002", read.getContacts());
        assertEquals(7, read.getRuleId());
        assertEquals("Office", read.getAddressLabel());
        assertEquals(-79.25f, read.getDestLongtitue(), 0);
        assertEquals("arrived", read.getMemo());
        assertEquals(2000L, read.getEndTimeStamp());
        assertEquals(1, read.getTrackStates().size());
        assertEquals("START", read.getTrackStates().get(0).getState());
        assertEquals(1000L, read.getTrackStates().get(0).getTimeStamp());
        // Each state is read back with its owning track's id.
        assertEquals(track.getId(), read.getTrackStates().get(0).getTrackId());
        assertEquals(1, read.getTrackLocations().size());
        assertEquals("07:31AM", read.getTrackLocations().get(0).getTimeStamp());
    }

    @Test
    public void unknownUrlsAndMissingColumnsAreRefused() {
        Uri unknown = Uri.parse("content://com.valderix.android.track/unknown");
        // An unknown path is refused by the resolver.
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Delete by a single rule id URL is refused.
            resolver.delete(RuleTableDef.CONTENT_URI.buildUpon().appendPath("1").build(), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Update on the track state table is refused.
            resolver.update(TrackStateTableDef.CONTENT_URI, new ContentValues(), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        ContentValues noRadius = new ContentValues();
        noRadius.put("name", "Morning");
        try {
            // A rule insert without a radius is refused, and the count below shows nothing was
            // written.
            resolver.insert(RuleTableDef.CONTENT_URI, noRadius);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, count(RuleTableDef.CONTENT_URI));
        TrackAddress unlabelled = new TrackAddress();
        try {
            // An address without a label is refused the same way when it goes through
            // TrackProviderUtils.
            utils.insertAddress(unlabelled);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, count(AddressTableDef.CONTENT_URI));
    }

    @Test
    public void longitudesSortAsNumbersAndForeignKeysNameRealTablesAndCascade() {
        // 9.5 comes first only if the column compares numbers; compared as text, "10.5" would sort
        // before "9.5".
        for (float longtitude : new float[] {9.5f, 10.5f}) {
            ContentValues location = new ContentValues();
            location.put("track_id", 1);
            location.put("latitude", 43.6f);
            location.put("longtitude", longtitude);
            location.put("time_stampe", "07:31AM");
            resolver.insert(TrackLocationTableDef.CONTENT_URI, location);
        }
        Cursor sorted = resolver.query(TrackLocationTableDef.CONTENT_URI, null, null, null, "longtitude");
        sorted.moveToFirst();
        assertEquals(9.5f, sorted.getFloat(sorted.getColumnIndexOrThrow("longtitude")), 0);
        sorted.close();

        // A separate keys.db file is created through the provider's helper, so the same schema can
        // be reached with raw SQL without touching the provider's own data.
        SQLiteDatabase db = new TrackProvider.DatabaseHelper(RuntimeEnvironment.getApplication(), "keys.db")
                .getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys=ON");
        // The rows are chained: a rule, a contact ref and the link between them, then a track for
        // the rule with one state and one location.
        db.execSQL("INSERT INTO rule (_id, radius, name) VALUES (1, 200, 'Morning')");
        db.execSQL("INSERT INTO contactrefs (_id, native_contact_url) VALUES (1, 'content://com.android.contacts/data/1')");
        db.execSQL("INSERT INTO rulecontactrefs (rule_id, contact_ref_id) VALUES (1, 1)");
        db.execSQL("INSERT INTO track (_id, dest_latitude, dest_longtitue, rule_id, contacts, alarm_start_time,"
                + " expire_duration, radius, address_label) VALUES (1, 43.5, -79.25, 1, '5550001', '07:30AM', 30, 200, 'Office')");
        db.execSQL("INSERT INTO trackstate (track_id, time_stampe, state) VALUES (1, '1000', 'START')");
        db.execSQL("INSERT INTO tracklocation (track_id, latitude, longtitude, time_stampe) VALUES (1, 43.6, -79.3, '07:31AM')");
        // With enforcement on, an insert fails when a foreign key names a table that does not
        // exist; deleting the contact ref and the track must then cascade to the link, the state
        // and the location.
        db.delete("contactrefs", null, null);
        db.delete("track", null, null);
        // Each child table must be empty after the two parent deletes, and the table name is given
        // as the assertion message.
        for (String table : new String[] {"rulecontactrefs", "trackstate", "tracklocation"}) {
            Cursor rows = db.query(table, null, null, null, null, null, null);
            assertEquals(table, 0, rows.getCount());
            rows.close();
        }
        db.close();
    }
}
