/*
 * Robolectric tests of TrackingService, driven by intents from ServiceIntentUtils. They read back
 * the track's states, memo and last-known position, the saved TrackID preference, the last SMS and
 * whether the service stopped itself. handle calls onStartCommand, waits on the service's future
 * if there is one, and drains the main looper, so background work and posted callbacks finish
 * before assertions. With connectNetwork the geofence goes through Play services and the result is
 * stored as a state; without it only TRACKING is recorded. DeviceGeocoder's static ADDRESSES list
 * decides what the geocoder returns.
 */
package com.valderix.tracking.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.SmsManager;

import com.valderix.tracking.DeviceGeocoder;
import com.valderix.tracking.Fixtures;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.Track;
import com.valderix.tracking.data.TrackState;
import com.valderix.tracking.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class TrackingServiceTest {

    /**
     * The track's destination; a fix at exactly these coordinates lies inside its 100 m radius.
     */
    private static final float OFFICE_LATITUDE = 43.65f;
    private static final float OFFICE_LONGITUDE = -79.38f;

    private Application app;
    private TrackProviderUtils utils;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        utils = TrackProviderUtils.Factory.get(app);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The memos below begin with "ann", the part of this account name before the @.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        // ADDRESSES is static and outlives a test, so it is emptied here; the timeout test fills
        // it to get a street line.
        DeviceGeocoder.ADDRESSES.clear();
        Fixtures.enableSms();
    }

    private Track track() {
        // Each call inserts a new row for rule 1; the tests read track.getId() afterwards, so
        // insertTrack sets the id on this object.
        Track track = new Track();
        track.setRuleId(1);
        track.setContacts("5550001:5550002");
        track.setStartTime("07:30AM");
        track.setExpireDuration(30);
        track.setRadius(100);
        track.setAddressLabel("Office");
        track.setDestLatitude(OFFICE_LATITUDE);
        track.setDestLongtitue(OFFICE_LONGITUDE);
        track.setTrackStates(new ArrayList<TrackState>());
        utils.insertTrack(track, true);
        return track;
    }

    /** Network up with the network location provider on: the Play-services path. */
    private void connectNetwork() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static void handle(TrackingService service, Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 1);
        // When the service exposes a future, get() blocks until that work ends and rethrows its
        // failure, so assertions never race it.
        if (service.getFuture() != null) {
            service.getFuture().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the service has called stopSelf, for paths where the stop happens after handle
     * has returned.
     */
    private static void waitForStop(final TrackingService service) throws Exception {
        Fixtures.waitUntil(new Fixtures.Condition() {
            public boolean holds() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    private String states(long trackId) {
        ArrayList<String> states = new ArrayList<String>();
        for (TrackState state : utils.getTrack(trackId).getTrackStates()) {
            states.add(state.getState());
        }
        // ArrayList.toString yields the "[TRACKING, NOTIFIED]" form the tests compare against.
        return states.toString();
    }

    private long savedTrackId() {
        // 0 when no TrackID is saved; the tests expect 0 once a track has ended.
        return PreferencesUtils.getPreferences(app).getLong("TrackID", 0);
    }

    private static ShadowSmsManager.TextMultipartParams lastSms() {
        // Only the last message is kept, so with contacts "5550001:5550002" the checks see the one
        // sent to 5550002.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    private static String text(ShadowSmsManager.TextMultipartParams sms) {
        StringBuilder text = new StringBuilder();
        for (String part : sms.getParts()) {
            text.append(part);
        }
        return text.toString();
    }

    private static Location at(float latitude, float longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A fixed time of 1000 ms makes the formatted fix time in the timeout messages
        // predictable.
        location.setTime(1000L);
        return location;
    }

    @Test
    public void startingHoldsAWakeLockSavesTheTrackAndWatchesItsGeofence() throws Exception {
        Track track = track();
        // No connectNetwork here, so registration skips the Play-services path and only TRACKING
        // is stored.
        ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class).create();

        handle(controller.get(), ServiceIntentUtils.getTrackStartIntent(track.getId(), app));

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Starting a track acquires a wake lock; destroying the service releases it.
        assertTrue(wakeLock.isHeld());
        assertEquals(track.getId(), savedTrackId());
        assertEquals("[TRACKING]", states(track.getId()));
        controller.destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void throughPlayServicesTheRegistrationResultIsStored() throws Exception {
        connectNetwork();
        Track track = track();
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();

        handle(service, ServiceIntentUtils.getTrackStartIntent(track.getId(), app));

        // The registration result precedes TRACKING, and the service keeps running; a second start
        // below repeats this for a new track.
        assertEquals("[GEOFENCE_REG_OK, TRACKING]", states(track.getId()));
        assertFalse(shadowOf(service).isStoppedBySelf());

        Track second = track();
        handle(service, ServiceIntentUtils.getTrackStartIntent(second.getId(), app));
        assertEquals("[GEOFENCE_REG_OK, TRACKING]", states(second.getId()));
    }

    @Test
    public void aRefusedRegistrationTellsTheContactsAndStops() throws Exception {
        connectNetwork();
        Track track = track();
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // Both providers go off after create but before the start intent, so registration fails
        // while the network stays connected.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        handle(service, ServiceIntentUtils.getTrackStartIntent(track.getId(), app));

        String message = app.getString(com.valderix.tracking.R.string.gps_error);
        assertEquals("5550002", lastSms().getDestinationAddress());
        assertEquals(message, text(lastSms()));
        assertEquals("[GEOFENCE_REG_FAILURE, NOTIFIED, TRACKING]", states(track.getId()));
        assertEquals(message, utils.getTrack(track.getId()).getMemo());
        // The saved TrackID is cleared and the service stops, ending the track.
        assertEquals(0, savedTrackId());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void arrivalTellsEachContactAndEndsTheTrack() throws Exception {
        Track track = track();
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        handle(service, ServiceIntentUtils.getTrackStartIntent(track.getId(), app));

        handle(service, ServiceIntentUtils.getGeoFenceIntent(track.getId(), app));
        // The stop comes after handle returns, so the test polls for it.
        waitForStop(service);

        Track ended = utils.getTrack(track.getId());
        assertEquals("[TRACKING, ARRVIED, NOTIFIED]", states(track.getId()));
        assertTrue(ended.getEndTimeStamp() > 0);
        // Memo and SMS stamp the arrival with the end time in yyyy-MM-dd HH:mm:ss form, using the
        // default locale.
        String expected = String.format(Locale.getDefault(), "ann has arrived at Office at %1$tF %1$tT.",
                ended.getEndTimeStamp());
        assertEquals(expected, ended.getMemo());
        assertEquals(expected, text(lastSms()));
        assertEquals("5550002", lastSms().getDestinationAddress());
        assertEquals(0, savedTrackId());
    }

    @Test
    public void atTimeoutAFreshLocationInsideTheRadiusCountsAsArrival() throws Exception {
        Track track = track();
        ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class).create();

        // A timeout records TIMEOUT and asks for GPS fixes instead of ending at once.
        handle(controller.get(), ServiceIntentUtils.getTrackTimeoutIntent(track.getId(), app));
        assertEquals("[TIMEOUT]", states(track.getId()));
        shadowOf(locationManager).simulateLocation(at(OFFICE_LATITUDE, OFFICE_LONGITUDE));
        shadowOf(Looper.getMainLooper()).idle();
        // The fix reaches the service only as a started-service intent, so the test takes it from
        // the shadow and hands it back through handle.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("LOCATION_UPDATE_ACTION", update.getAction());

        handle(controller.get(), update);

        Track ended = utils.getTrack(track.getId());
        assertEquals("[TIMEOUT, NOTIFIED]", states(track.getId()));
        assertTrue(ended.getMemo(), ended.getMemo().startsWith("ann has arrived at Office"));
        assertEquals(OFFICE_LATITUDE, ended.getLastKnownLatitude(), 0);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // No GPS request is left after destroy, so the updates were removed.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void atTimeoutOutsideTheRadiusTheLastKnownPositionIsSent() throws Exception {
        Address street = new Address(Locale.getDefault());
        street.setAddressLine(0, "1 Main St");

        String fixTime = String.format(Locale.getDefault(), "%1$tF %1$tT", 1000L);
        // Floats widen to doubles before formatting, so 43.7f prints as 43.700001 and -79.4f as
        // -79.400002.
        String[] expected = {
            "Last known position: 43.700001, -79.400002 at " + fixTime + ", ",
            "Last known position: 1 Main St (43.700001, -79.400002) at " + fixTime + ", ",
            "The last known position is unknown.",
            "The last known position is unknown.",
        };
        for (int i = 0; i < expected.length; i++) {
            // State carries over between rounds: round 0 has no network, round 1 connects and adds
            // a street, and rounds 2 and 3 stay connected with no address.
            if (i == 0) {
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(null);
            } else if (i == 1) {
                connectNetwork();
                DeviceGeocoder.ADDRESSES.add(street);
            } else if (i == 2) {
                DeviceGeocoder.ADDRESSES.clear();
            }
            Track track = track();
            TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
            Intent update = ServiceIntentUtils.getLocationUpdateIntent(track.getId(), app);
            // Rounds 0 to 2 deliver a fix outside the radius; round 3 only reports the provider
            // disabled.
            if (i < 3) {
                update.putExtra(LocationManager.KEY_LOCATION_CHANGED, at(43.7f, -79.4f));
            } else {
                update.putExtra(LocationManager.KEY_PROVIDER_ENABLED, false);
            }

            handle(service, update);

            String memo = utils.getTrack(track.getId()).getMemo();
            assertTrue(memo, memo.startsWith("ann has not arrived at Office by "));
            // The position line follows a full stop and CRLF; with a network but no geocoded
            // address the position is reported unknown even though a fix exists.
            assertTrue(memo, memo.contains(".\r\n" + expected[i]));
            assertEquals(memo, text(lastSms()));
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void aRestartWithNoIntentWatchesTheSavedTrackAgain() throws Exception {
        connectNetwork();
        Track track = track();
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();

        // A null intent, as a restart delivers, leaves the track's states empty while no TrackID
        // is saved.
        handle(service, null);
        assertEquals("[]", states(track.getId()));

        // Once TrackID is saved, a null intent registers that track's geofence again, adding
        // GEOFENCE_REG_OK but no TRACKING.
        PreferencesUtils.saveLongValue(PreferencesUtils.getPreferences(app).edit(), "TrackID", track.getId());
        handle(service, null);
        assertEquals("[GEOFENCE_REG_OK]", states(track.getId()));
    }
}
