/*
 * Robolectric tests of TrackReceiver that deliver a rule's set-track-alarm intent, or a
 * boot-completed broadcast, and then read what the receiver left behind: track rows, alarms in the
 * shadow AlarmManager and the next started service. setUp adds two mobile numbers that rules name
 * as contacts. alarmFires sends the broadcast and drains the main looper so the receiver has run
 * before any assertion. onlyTrack checks that exactly one track was stored and loads it with its
 * states. The cases cover a start inside the window, a refused service start, an inactive or
 * deleted rule, a start outside the window, no mobile number, and a reboot.
 */
package com.valderix.tracking.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.valderix.tracking.Fixtures;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.content.TrackTableDef;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.Track;
import com.valderix.tracking.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TrackReceiverTest {

    private Application app;
    private ShadowAlarmManager alarms;
    /**
     * Data-row URIs of the mobile numbers 5550001 and 5550002; a track stored for a rule naming
     * both lists them as "5550001:5550002".
     */
    private Uri ann;
    private Uri bob;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shadow of the app's AlarmManager, through which the tests read what the receiver
        // scheduled or cancelled.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Fixtures.registerContacts();
        ann = Fixtures.addPhone(app, "Ann", "5550001", Phone.TYPE_MOBILE);
        bob = Fixtures.addPhone(app, "Bob", "5550002", Phone.TYPE_MOBILE);
    }

    /**
     * Shifts the wall-clock time by the given minutes and formats it in the rules' start-time
     * form; at 09:10, minutesFromNow(120) gives "11:10AM".
     */
    private static String minutesFromNow(int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        return TimeUtils.formatAlarmDate(cal.getTime());
    }

    /**
     * Broadcasts the intent the rule's daily alarm carries, then drains the main looper, since
     * only then does the broadcast reach the receiver.
     */
    private void alarmFires(Rule rule) {
        app.sendBroadcast(ServiceIntentUtils.getSetTrackAlarmIntent(rule.getId(), app));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Track onlyTrack() {
        Cursor cursor = app.getContentResolver().query(TrackTableDef.CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // Column 0 is read as the track id; loading through TrackProviderUtils also brings the
        // track's state list.
        long id = cursor.getLong(0);
        cursor.close();
        return TrackProviderUtils.Factory.get(app).getTrack(id);
    }

    @Test
    public void theDailyAlarmInItsWindowStoresATrackSetsItsTimeoutAndStartsTracking() {
        // Formatting keeps only hours and minutes, so the start lies at most a minute before now
        // and now falls inside the 30-minute window.
        String start = TimeUtils.formatAlarmDate(new Date());
        Rule rule = Fixtures.rule(app, "Morning", start, 30, ann, bob);

        alarmFires(rule);

        Track track = onlyTrack();
        // Contacts are stored as the rule's phone numbers joined with ':' in the order given.
        assertEquals("5550001:5550002", track.getContacts());
        assertEquals(rule.getId(), track.getRuleId());
        // Label, radius and destination are copied onto the track from the rule as Fixtures.rule
        // sets it up.
        assertEquals("Office", track.getAddressLabel());
        assertEquals(100, track.getRadius());
        assertEquals(43.65f, track.getDestLatitude(), 0);
        assertEquals(start, track.getStartTime());
        assertEquals(30, track.getExpireDuration());
        assertEquals(1, track.getTrackStates().size());
        assertEquals("START", track.getTrackStates().get(0).getState());
        ShadowAlarmManager.ScheduledAlarm timeout = alarms.getNextScheduledAlarm();
        // The timeout fires at the start plus the expiry, as timeOutTime computes: a rule starting
        // 08:00AM with 30 minutes times out at 08:30 today.
        assertEquals(TimeUtils.timeOutTime(rule.getAlarm()), timeout.triggerAtTime);
        // The PendingIntent matches the one built for the stored track's id, so the timeout refers
        // to the track, not the rule.
        assertEquals(ServiceIntentUtils.getTrackTimeoutPendingIntent(track.getId(), app), timeout.operation);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("START_TRACK", started.getAction());
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals(track.getId(), ServiceIntentUtils.getId(started.getData()));
    }

    @Test
    public void aRefusedServiceStartEndsTheStoredTrackWithAnErrorAndNoSecondRecord() {
        Rule rule = Fixtures.rule(app, "Morning", minutesFromNow(0), 30, ann);
        // This context's startService always throws; onReceive is called directly below so that
        // this context, not the app, gets the start request.
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service");
            }
        };

        new TrackReceiver().onReceive(refusing, ServiceIntentUtils.getSetTrackAlarmIntent(rule.getId(), app));

        Track track = onlyTrack();
        assertEquals("START", track.getTrackStates().get(0).getState());
        assertEquals("ERROR", track.getTrackStates().get(1).getState());
        // The exception's message becomes the memo, and ERROR follows START on the same row, which
        // onlyTrack proves is the only one.
        assertEquals("Not allowed to start service", track.getMemo());
        assertTrue(track.getEndTimeStamp() > 0);
        // No alarm remains, so no timeout is left pending for the failed track.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aDeletedOrInactiveRuleCancelsItsAlarm() {
        Rule inactive = Fixtures.rule(app, "Morning", minutesFromNow(0), 30, ann);
        inactive.setActive(false);
        TrackProviderUtils.Factory.get(app).updateRule(inactive);
        Rule deleted = Fixtures.rule(app, "Evening", minutesFromNow(0), 30, ann);
        TrackProviderUtils.Factory.get(app).deleteRule(deleted.getId());
        for (Rule rule : new Rule[] {inactive, deleted}) {
            // The alarm is set by hand first, so an empty list after the broadcast shows the
            // receiver cancelled it rather than that none existed.
            AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            manager.set(AlarmManager.RTC_WAKEUP, TimeUtils.getTriggerTime("07:30AM"),
                    ServiceIntentUtils.getSetTrackAlarmPendingIntent(rule.getId(), app));

            alarmFires(rule);

            assertTrue(alarms.getScheduledAlarms().isEmpty());
        }
        // Neither rule stores a track or starts a service.
        assertEquals(0, Fixtures.count(app, TrackTableDef.CONTENT_URI));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void outsideItsWindowTheTrackIsStoredWithOneErrorState() {
        // Starting 120 minutes ahead puts now before the start and outside the 30-minute window,
        // so the receiver records the failure instead of tracking.
        Rule rule = Fixtures.rule(app, "Morning", minutesFromNow(120), 30, ann);

        alarmFires(rule);

        Track track = onlyTrack();
        assertEquals(1, track.getTrackStates().size());
        assertEquals("ERROR", track.getTrackStates().get(0).getState());
        assertTrue(track.getMemo(), track.getMemo().contains("start alarm time is expired"));
        assertTrue(track.getEndTimeStamp() > 0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withNoMobileNumberNothingIsStoredOrStarted() {
        // Carol has only a home number, so the rule has no mobile contact.
        Uri home = Fixtures.addPhone(app, "Carol", "5550003", Phone.TYPE_HOME);
        Rule rule = Fixtures.rule(app, "Morning", minutesFromNow(0), 30, home);

        alarmFires(rule);

        // Unlike the outside-window case, which still stores an ERROR track, here nothing is
        // stored at all.
        assertEquals(0, Fixtures.count(app, TrackTableDef.CONTENT_URI));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void afterBootEachActiveRuleGetsItsDailyAlarmAgain() {
        Rule active = Fixtures.rule(app, "Morning", "07:30AM", 30, ann);
        Rule inactive = Fixtures.rule(app, "Evening", "06:00PM", 30, ann);
        inactive.setActive(false);
        TrackProviderUtils.Factory.get(app).updateRule(inactive);

        // The package is set so the broadcast reaches this app's receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the active rule is rescheduled; the inactive one gets no alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats daily from today's 07:30AM, even when that time has already passed.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(TimeUtils.getTriggerTime("07:30AM"), alarm.triggerAtTime);
        assertEquals(ServiceIntentUtils.getSetTrackAlarmPendingIntent(active.getId(), app), alarm.operation);
    }
}
