package com.valderix.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListRulesActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Fixtures.registerContacts();
    }

    static ListView waitForRows(ListRulesActivity activity, int rows) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.rules_listview);
        for (int i = 0; i < 500 && list.getChildCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getChildCount());
        return list;
    }

    @Test
    public void showsEachStoredRule() throws Exception {
        Uri ann = Fixtures.addPhone(app, "Ann", "5550001", Phone.TYPE_MOBILE);
        Fixtures.rule(app, "Morning", "07:30AM", 45, ann);

        ListRulesActivity activity = Robolectric.buildActivity(ListRulesActivity.class).setup().get();
        View row = waitForRows(activity, 1).getChildAt(0);

        assertEquals("Morning", ((TextView) row.findViewById(R.id.contact_item_name)).getText().toString());
        assertEquals("Office (100 m)", ((TextView) row.findViewById(R.id.contact_item_desc)).getText().toString());
        assertEquals("Starts at 07:30AM, expires after 45 min",
                ((TextView) row.findViewById(R.id.contact_item_Alarm)).getText().toString());
        assertEquals("Contacts: Ann ", ((TextView) row.findViewById(R.id.contact_item_contact)).getText().toString());
    }
}
