/*
 * Robolectric tests for ContactManager. They seed a contacts provider through Fixtures and check
 * what the manager reads back: a contact's name, its mobile numbers, a joined string of names for
 * ContactRef entries, and an email search cursor filtered by a constraint. Each test builds a
 * fresh manager in setUp, after the fixture provider is registered.
 */
package com.valderix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.valderix.tracking.data.ContactRef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    private Application app;
    private ContactManager contacts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Fixtures.registerContacts();
        contacts = new ContactManager(app);
    }

    /**
     * Only the native contact ref is filled in. The first test shows that this is enough for
     * getContacts to find the name.
     */
    private static ContactRef ref(Uri uri) {
        ContactRef ref = new ContactRef();
        ref.setNativeContactRef(uri.toString());
        return ref;
    }

    /**
     * A contact with only a home number yields an empty list, so getMobileNumber keeps only
     * mobile-typed numbers. getContacts follows every name with a space, including the last one,
     * and returns an empty string for an empty list.
     */
    @Test
    public void namesAndOnlyMobileNumbersAreRead() {
        Uri ann = Fixtures.addPhone(app, "Ann", "5550001", Phone.TYPE_MOBILE);
        Uri bob = Fixtures.addPhone(app, "Bob", "5550002", Phone.TYPE_HOME);

        assertEquals("Ann", contacts.getContactName(ann));
        assertEquals("[5550001]", contacts.getMobileNumber(ann).toString());
        assertTrue(contacts.getMobileNumber(bob).isEmpty());
        ArrayList<ContactRef> refs = new ArrayList<ContactRef>();
        refs.add(ref(ann));
        refs.add(ref(bob));
        assertEquals("Ann Bob ", contacts.getContacts(refs));
        assertEquals("", contacts.getContacts(new ArrayList<ContactRef>()));
    }

    @Test
    public void aContactTheProviderDoesNotAnswerForIsRefusedAndADeletedOneHasNoName() {
        // A data URI for a row that does not exist gives a null name. A URI the provider does not
        // answer for makes both the name and number lookups throw IllegalArgumentException.
        assertNull(contacts.getContactName(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 99)));
        Uri gone = Uri.parse("content://com.android.contacts/unknown/9");
        try {
            contacts.getContactName(gone);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            contacts.getMobileNumber(gone);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void emailSearchFiltersByTheConstraint() {
        // Each name is inserted directly as an email data row, so searchContacts has two candidate
        // rows.
        for (String[] row : new String[][] {{"Ann", "ann@example.com"}, {"Bob", "bob@example.com"}}) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.Contacts.DISPLAY_NAME, row[0]);
            values.put(Email.DATA, row[1]);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }

        // Only one row matches the constraint, so one row comes back. A null constraint applies no
        // filter and returns both rows, with the first-inserted row first.
        Cursor found = contacts.searchContacts("bo");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("bob@example.com", found.getString(found.getColumnIndexOrThrow(Email.DATA)));
        found.close();
        Cursor all = contacts.searchContacts(null);
        assertEquals(2, all.getCount());
        all.moveToFirst();
        assertEquals("Ann", all.getString(all.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
        all.close();
    }
}
