/*
 * Robolectric tests for EditMapActivity, the screen that picks, labels and stores a map address
 * and returns it to its caller. Each test opens the activity through IntentUtils or a search
 * Intent, then drives the map's click, marker and info-window listeners and the options menu
 * directly. It answers the label dialog, then reads the result Intent and the stored address list
 * through TrackProviderUtils. DeviceGeocoder answers geocoder lookups, and Fixtures.waitUntil
 * waits for work that completes after the triggering call returns.
 */
package com.valderix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.valderix.tracking.content.SearchSuggestionProvider;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.TrackAddress;
import com.valderix.tracking.utils.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * Naming DeviceGeocoder as a shadow makes every Geocoder the activity builds answer from
 * DeviceGeocoder.ADDRESSES.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class EditMapActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The list is static, so clearing it stops one test's search answers from leaking into the
        // next test.
        DeviceGeocoder.ADDRESSES.clear();
    }

    /**
     * An addressId of 0 opens the screen with no stored address chosen. A stored id opens it with
     * that address selected, as openedWithARulesAddressItIsSelectedAndReturnedAtOnce shows.
     */
    private EditMapActivity open(long addressId) {
        return Robolectric.buildActivity(EditMapActivity.class, IntentUtils.getStartEditMapIntent(app, addressId))
                .setup().get();
    }

    /**
     * Reaches the map held by the fragment with id mapId. The tests read its markers and camera,
     * and call its registered listeners the way a user tap would.
     */
    private static GoogleMap map(EditMapActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapId)).getMap();
    }

    private static Marker onlyMarker(EditMapActivity activity) {
        // Asserting the count first makes a test fail on a missing or extra marker instead of
        // silently reading the wrong one.
        assertEquals(1, map(activity).getMarkers().size());
        return map(activity).getMarkers().get(0);
    }

    /** Types the label into the open label dialog and presses OK. */
    private static void label(String text) {
        // Idling the main looper lets the dialog posted by the last action be shown before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.confirm_map_dialog_label)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets work posted by the OK click run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TrackAddress returned(final Activity activity) throws Exception {
        // The save and finish happen after the click returns, so the helper polls until the
        // activity is finishing before it reads the result.
        Fixtures.waitUntil(new Fixtures.Condition() {
            public boolean holds() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra(GlobalConstant.ADDRESS_ITEM);
    }

    private static RoboMenu preparedMenu(Activity activity) {
        // Both panel calls are made, creation first, so the menu holds its items plus whatever the
        // activity's prepare step changes, just as a shown menu would.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    @Test
    public void aTappedPointIsLabelledStoredAndReturned() throws Exception {
        EditMapActivity activity = open(0);
        // With no last-known fix set, the camera starts at latitude 43.7.
        assertEquals(43.7, map(activity).getCameraTarget().latitude, 0);

        // A tap adds one marker at the tapped point. Done then opens the label dialog instead of
        // finishing, because the point has no label yet.
        map(activity).getOnMapClickListener().onMapClick(new LatLng(43.66, -79.39));
        assertEquals("Click me to add a new address", onlyMarker(activity).getTitle());
        Fixtures.clickMenu(activity, R.id.edit_map_action_done);
        label("Gym");

        TrackAddress address = returned(activity);
        assertEquals("Gym", address.getLabel());
        // The returned coordinates are floats, so the tapped doubles come back as 43.66f and
        // -79.39f.
        assertEquals(43.66f, address.getLatitude(), 0);
        assertEquals(-79.39f, address.getLongtitude(), 0);
        // The address is both stored and returned, and the two copies carry the same row id.
        TrackAddress stored = TrackProviderUtils.Factory.get(app).getAddressList().get(0);
        assertEquals(stored.getId(), address.getId());
        assertEquals("Gym", stored.getLabel());
    }

    @Test
    public void aTappedPointStillGetsItsLabelAfterTheScreenIsRecreated() throws Exception {
        ActivityController<EditMapActivity> controller = Robolectric.buildActivity(EditMapActivity.class,
                IntentUtils.getStartEditMapIntent(app, 0)).setup();
        map(controller.get()).getOnMapClickListener().onMapClick(new LatLng(43.66, -79.39));
        Fixtures.clickMenu(controller.get(), R.id.edit_map_action_done);

        // Recreating after done but before typing the label checks that both the open dialog and
        // the tapped point survive into the new activity instance.
        controller.recreate();
        label("Gym");

        TrackAddress address = returned(controller.get());
        assertEquals("Gym", address.getLabel());
        assertEquals(-79.39f, address.getLongtitude(), 0);
    }

    @Test
    public void aBlankLabelIsRefusedAndCancelReturnsNothing() throws Exception {
        EditMapActivity activity = open(0);
        map(activity).getOnMapClickListener().onMapClick(new LatLng(43.66, -79.39));

        // Clicking the marker opens the same label dialog that done opens.
        map(activity).getOnMarkerClickListener().onMarkerClick(onlyMarker(activity));
        // A label of only spaces is refused with a toast: the screen stays open and nothing is
        // stored.
        label("  ");

        assertEquals("address label can not be empty.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(TrackProviderUtils.Factory.get(app).getAddressList().isEmpty());
        // Cancel finishes with RESULT_CANCELED and sets no result Intent.
        Fixtures.clickMenu(activity, R.id.edit_map_action_cancel);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void withNoLocationProviderTheScreenCloses() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Disabling GPS, with the network provider also not enabled, leaves no provider, so the
        // activity finishes during setup.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        assertTrue(open(0).isFinishing());
    }

    @Test
    public void theMapStartsAtTheFixOfTheProviderThatHasOne() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is enabled and has a fix, so the camera's starting latitude
        // comes from that fix rather than 43.7.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(43.66);
        fix.setLongitude(-79.39);
        fix.setTime(1000L);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        assertEquals(43.66, map(open(0)).getCameraTarget().latitude, 0);
    }

    @Test
    public void previousAndNextStepThroughStoredAddressesAndWrapAround() throws Exception {
        // With no stored addresses, both stepping items are disabled.
        RoboMenu none = preparedMenu(open(0));
        assertFalse(none.findItem(R.id.edit_map_previous_address).isEnabled());
        assertFalse(none.findItem(R.id.edit_map_next_address).isEnabled());
        Fixtures.address(app, "Home", 43.6f, -79.4f);
        Fixtures.address(app, "Office", 43.65f, -79.38f);

        // With two stored addresses, stepping from no selection goes: next to Home, next to
        // Office, and next again wraps back to Home.
        EditMapActivity forward = open(0);
        RoboMenu menu = preparedMenu(forward);
        assertTrue(menu.findItem(R.id.edit_map_previous_address).isEnabled());
        assertTrue(menu.findItem(R.id.edit_map_next_address).isEnabled());
        Fixtures.clickMenu(forward, R.id.edit_map_next_address);
        assertEquals("Home", onlyMarker(forward).getTitle());
        Fixtures.clickMenu(forward, R.id.edit_map_next_address);
        Fixtures.clickMenu(forward, R.id.edit_map_next_address);
        assertEquals("Home", onlyMarker(forward).getTitle());
        // A stored address already has a label, so done returns it at once without a label dialog.
        Fixtures.clickMenu(forward, R.id.edit_map_action_done);
        assertEquals("Home", returned(forward).getLabel());

        EditMapActivity back = open(0);
        // Previous from no selection goes to the last address, Office. Two more steps pass Home
        // and wrap back to Office.
        Fixtures.clickMenu(back, R.id.edit_map_previous_address);
        assertEquals("Office", onlyMarker(back).getTitle());
        Fixtures.clickMenu(back, R.id.edit_map_previous_address);
        Fixtures.clickMenu(back, R.id.edit_map_previous_address);
        assertEquals("Office", onlyMarker(back).getTitle());
    }

    @Test
    public void openedWithARulesAddressItIsSelectedAndReturnedAtOnce() throws Exception {
        Fixtures.address(app, "Home", 43.6f, -79.4f);
        TrackAddress office = Fixtures.address(app, "Office", 43.65f, -79.38f);

        // Opening with a stored id centres the camera on that address and selects it, so done
        // returns its id without asking for a label.
        EditMapActivity activity = open(office.getId());
        assertEquals(43.65f, (float) map(activity).getCameraTarget().latitude, 0);
        Fixtures.clickMenu(activity, R.id.edit_map_action_done);

        assertEquals(office.getId(), returned(activity).getId());
    }

    private static Intent search(String query) {
        // Builds the Intent that a system search sends, carrying the typed text as
        // SearchManager.QUERY.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void aSearchedAddressBecomesTheMarkerToLabel() throws Exception {
        Address found = new Address(Locale.getDefault());
        found.setLatitude(43.64);
        found.setLongitude(-79.37);
        DeviceGeocoder.ADDRESSES.add(found);
        // The activity is started by a search Intent, and the lookup finishes after setup returns,
        // so the test waits until the marker appears.
        final EditMapActivity activity = Robolectric.buildActivity(EditMapActivity.class,
                search("1 Main St").setClass(app, EditMapActivity.class)).setup().get();
        Fixtures.waitUntil(new Fixtures.Condition() {
            public boolean holds() {
                return map(activity).getMarkers().size() == 1;
            }
        });
        assertEquals("Click me to label and add this address", onlyMarker(activity).getTitle());

        // Clicking the marker's info window opens the label dialog for the found point. The
        // returned latitude is the geocoder's 43.64, as a float.
        map(activity).getOnInfoWindowClickListener().onInfoWindowClick(onlyMarker(activity));
        label("Main");

        TrackAddress address = returned(activity);
        assertEquals("Main", address.getLabel());
        assertEquals(43.64f, address.getLatitude(), 0);
    }

    @Test
    public void aSearchWithNoMatchWhileOpenSaysSo() throws Exception {
        ActivityController<EditMapActivity> controller = Robolectric.buildActivity(EditMapActivity.class,
                IntentUtils.getStartEditMapIntent(app, 0)).setup();
        // The search item is clicked first, and the query then arrives while the screen is already
        // open.
        Fixtures.clickMenu(controller.get(), R.id.edit_map_search_action);

        // newIntent delivers the search to the running activity. DeviceGeocoder has nothing to
        // answer, so a toast quoting the query appears and no marker is added.
        controller.newIntent(search("Nowhere"));
        Fixtures.waitUntil(new Fixtures.Condition() {
            public boolean holds() {
                return ShadowToast.getLatestToast() != null;
            }
        });

        assertEquals("No address found for \"Nowhere\"", ShadowToast.getTextOfLatestToast());
        assertTrue(map(controller.get()).getMarkers().isEmpty());
    }

    @Test
    public void aSearchIsRememberedAsARecentSuggestion() throws Exception {
        // Only SearchActivity is started, and the check is made against the suggestions provider,
        // so the query must have been saved there as a recent suggestion.
        Robolectric.buildActivity(SearchActivity.class, search("Office").setClass(app, SearchActivity.class)).setup();

        final Uri suggestions = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        Fixtures.waitUntil(new Fixtures.Condition() {
            public boolean holds() {
                // Each poll opens a fresh cursor and closes it. The condition holds once the first
                // row's query column equals the searched text.
                Cursor cursor = app.getContentResolver().query(suggestions, null, null, new String[] {""}, null);
                boolean saved = cursor.moveToFirst() && "Office".equals(
                        cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
                cursor.close();
                return saved;
            }
        });
    }
}
