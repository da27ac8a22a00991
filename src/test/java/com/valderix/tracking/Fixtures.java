/*
 * Helpers shared by the Robolectric tests that set up rows and drive the app the way a user or the
 * system would. The contacts helpers register a contacts provider and insert phone rows, and the
 * URIs they return become the contact references stored in rules. The address and rule helpers
 * write through TrackProviderUtils, so tests start from the same rows the app itself creates and
 * get back objects whose ids are filled in. waitUntil and clickMenu keep running main-looper
 * messages, because loader results, toasts and posted work only appear after those messages run.
 * enableSms replaces static TelephonyManager fields, so it has to run before code that looks up
 * the SMS service.
 */
package com.valderix.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.android.providers.contacts.ContactsProvider;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.ContactRef;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.TrackAddress;

import android.app.Activity;
import android.os.Looper;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

/** The host's part for tests: the contacts stand-in, and rules stored the way the app stores them. */
public class Fixtures {

    /**
     * A check that waitUntil polls; if it throws, the exception leaves waitUntil at once and fails
     * the test.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets background work (loaders, AsyncTasks, threads) finish, running the main looper meanwhile. */
    public static void waitUntil(Condition condition) throws Exception {
        // The condition is checked before the first sleep, so a condition that already holds costs
        // no wait; otherwise the loop polls at most 500 times, 10 ms apart, which gives about five
        // seconds plus the looper work.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(10);
            // Idling the main looper on each pass lets callbacks posted from background threads
            // run, so conditions that depend on them can become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is evaluated one more time, so a timeout fails as an assertion instead of
        // returning quietly; this means the condition must give the same answer when it is checked
        // twice.
        assertTrue(condition.holds());
    }

    /** Picks an item of the activity's options menu, as a tap on the action bar does. */
    public static void clickMenu(Activity activity, int itemId) {
        // The menu is built through the activity's own panel callback into a fresh RoboMenu, so
        // the items the activity adds exist when the shadow looks up the id.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity));
        // Fails the test when the shadow reports the item click as not handled.
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        // Runs the main-thread messages the click posted, so their effects can be seen by the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's SMS service, which Robolectric leaves out on this API level; its SmsManager records what is sent. */
    public static void enableSms() {
        // Turning the handle cache on makes TelephonyManager read the cached field set on the next
        // line instead of looking up a real service.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        // The proxy comes from ReflectionHelpers, which sets the private fields by name; a missing
        // field fails here instead of at send time.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", ReflectionHelpers.createNullProxy(ISms.class));
    }

    /**
     * Counts every row at the URI, with no projection, selection or sort order; the cursor is
     * closed before the count is returned.
     */
    public static int count(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static void registerContacts() {
        // Installs ContactsProvider under the contacts authority, so phone inserts and contact
        // lookups have a provider; addPhone depends on this having run first.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** A phone data row of the contacts stand-in; its URI is what the contact picker returns. */
    public static Uri addPhone(Context context, String name, String number, int type) {
        ContentValues values = new ContentValues();
        // The phone MIME type is what makes this generic data row a phone entry, so the name,
        // number and type columns are read as phone fields.
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        return context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    public static TrackAddress address(Context context, String label, float latitude, float longtitude) {
        TrackAddress address = new TrackAddress();
        address.setLabel(label);
        address.setLatitude(latitude);
        address.setLongtitude(longtitude);
        // Storing through TrackProviderUtils means the returned object carries whatever the insert
        // set on it, such as the id that later lookups compare against.
        TrackProviderUtils.Factory.get(context).insertAddress(address);
        return address;
    }

    /** Stores an active rule through TrackProviderUtils, with one contact per given URI. */
    public static Rule rule(Context context, String name, String startTime, int expire, Uri... contacts) {
        Rule rule = Rule.getEmptyRule();
        rule.setName(name);
        // Every rule gets radius 100 and its own newly stored "Office" address, so each call also
        // adds one address row.
        rule.setRadius(100);
        rule.getAlarm().setStartTime(startTime);
        rule.getAlarm().setExpireTime(expire);
        rule.setDestination(address(context, "Office", 43.65f, -79.38f));
        ArrayList<ContactRef> refs = new ArrayList<ContactRef>();
        // Each URI becomes its own ContactRef holding the URI string; with no URIs the rule is
        // stored with an empty contact list.
        for (Uri uri : contacts) {
            ContactRef ref = new ContactRef();
            ref.setNativeContactRef(uri.toString());
            refs.add(ref);
        }
        rule.setContactRefs(refs);
        // After the insert the rule's id is set, and tests pass it on to updateRule, item clicks
        // and intent checks.
        TrackProviderUtils.Factory.get(context).insertRule(rule);
        return rule;
    }
}
