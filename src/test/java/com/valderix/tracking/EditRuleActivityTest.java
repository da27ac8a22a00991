/*
 * Robolectric tests for EditRuleActivity, the form that creates or edits a rule, stores it, and
 * schedules or cancels its daily alarm. A rule has a name, start time, expire time, radius,
 * destination address and contacts. Tests fill the form's views, answer the map and contact
 * pickers through answer, pick times in the TimePickerDialog, press done and wait for the
 * resulting toast. They then read the stored rule through TrackProviderUtils and the alarms
 * through ShadowAlarmManager.
 */
package com.valderix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valderix.tracking.TimePicker.ApiTimerPicker;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.TrackAddress;
import com.valderix.tracking.services.ServiceIntentUtils;
import com.valderix.tracking.utils.Api8Adapter;
import com.valderix.tracking.utils.IntentUtils;
import com.valderix.tracking.utils.SystemUtils;
import com.valderix.tracking.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EditRuleActivityTest {

    private Application app;
    /**
     * Shadow of the system AlarmManager, used to see which alarms the activity scheduled or
     * cancelled.
     */
    private ShadowAlarmManager alarms;
    private Uri ann;
    private Uri bob;

    /**
     * The contact fixtures are registered before the two mobile contacts are added. The URIs
     * returned here are what the contact picker is answered with.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Fixtures.registerContacts();
        ann = Fixtures.addPhone(app, "Ann", "5550001", Phone.TYPE_MOBILE);
        bob = Fixtures.addPhone(app, "Bob", "5550002", Phone.TYPE_MOBILE);
    }

    /** Answers the activity's last startActivityForResult as the system does: pause, result, resume. */
    private static void answer(ActivityController<EditRuleActivity> controller, Intent data) {
        // getNextStartedActivityForResult removes the request it returns, so each call answers
        // exactly one pending request.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.pause();
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, data);
        controller.resume();
    }

    private static void pickTime(int hourOfDay, int minute) {
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker before the positive button confirms it. The confirmation is
        // what delivers the time to the dialog's listener.
        dialog.updateTime(hourOfDay, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<String> contactButtons(Activity activity) {
        // Collects the contact_button text of every row, including the trailing add row, so a
        // one-contact list reads as that name followed by Add contact.
        ArrayList<String> names = new ArrayList<String>();
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.edit_rule_activity_contacts_row);
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((Button) rows.getChildAt(i).findViewById(R.id.contact_button)).getText().toString());
        }
        return names;
    }

    private static void done(final Activity activity) throws Exception {
        // Both a saved rule and a refused form end with a toast, so waiting for any toast covers
        // either outcome.
        Fixtures.clickMenu(activity, R.id.edit_rule_action_done);
        Fixtures.waitUntil(new Fixtures.Condition() {
            public boolean holds() {
                return ShadowToast.getLatestToast() != null;
            }
        });
    }

    private Rule onlyRule() {
        // Reads the rule with id 1. Each test here stores at most one rule, so that is the rule
        // under test.
        return TrackProviderUtils.Factory.get(app).getRule(1);
    }

    @Test
    public void addingARuleStoresItWithItsAlarmAddressAndContacts() throws Exception {
        ActivityController<EditRuleActivity> controller = Robolectric.buildActivity(EditRuleActivity.class,
                IntentUtils.getStartEditRuleIntent(app)).setup();
        EditRuleActivity activity = controller.get();
        // The address is stored before the map picker is answered with it, so the rule can refer
        // to its row id.
        TrackAddress office = Fixtures.address(app, "Office", 43.65f, -79.38f);

        ((EditText) activity.findViewById(R.id.edit_rule_activity_rule_name)).setText("Morning");
        activity.findViewById(R.id.edit_rule_activity_start_time).performClick();
        // Picking 8:15 shows as 08:15AM, the same string the stored alarm later holds as its start
        // time.
        pickTime(8, 15);
        assertEquals("08:15AM", ((Button) activity.findViewById(R.id.edit_rule_activity_start_time)).getText().toString());
        ((EditText) activity.findViewById(R.id.edit_rule_activity_alarm_expire_time)).setText("45");
        ((EditText) activity.findViewById(R.id.edit_rule_activity_radius)).setText("150");

        activity.findViewById(R.id.edit_rule_activity_location).performClick();
        // Clicking the location button starts EditMapActivity for a result. answer then hands back
        // the stored office address as the ADDRESS_ITEM extra.
        Intent map = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(EditMapActivity.class.getName(), map.getComponent().getClassName());
        answer(controller, new Intent().putExtra(GlobalConstant.ADDRESS_ITEM, office));
        assertEquals("Office", ((Button) activity.findViewById(R.id.edit_rule_activity_location)).getText().toString());

        // The add row's button carries the tag contact_ and opens the phone picker. The chosen URI
        // becomes a new row placed ahead of the add row.
        activity.findViewById(R.id.edit_rule_activity_contacts_row).findViewWithTag("contact_").performClick();
        assertEquals(Phone.CONTENT_URI, shadowOf(activity).peekNextStartedActivityForResult().intent.getData());
        answer(controller, new Intent().setData(ann));
        assertEquals("[Ann, Add contact]", contactButtons(activity).toString());

        done(activity);

        assertEquals("Rule saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Rule rule = onlyRule();
        assertEquals("Morning", rule.getName());
        assertEquals(150, rule.getRadius());
        assertTrue(rule.isActive());
        assertEquals("08:15AM", rule.getAlarm().getStartTime());
        assertEquals(45, rule.getAlarm().getExpireTime());
        assertEquals(office.getId(), rule.getDestination().getId());
        assertEquals(ann.toString(), rule.getContactRefs().get(0).getNativeContactRef());
        // The alarm repeats daily, fires at the trigger time computed from 08:15AM, and carries
        // the pending intent built for this rule's id.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(TimeUtils.getTriggerTime("08:15AM"), alarm.triggerAtTime);
        assertEquals(ServiceIntentUtils.getSetTrackAlarmPendingIntent(rule.getId(), app), alarm.operation);
    }

    @Test
    public void aMissingFieldIsToldAndTheScreenStays() throws Exception {
        EditRuleActivity activity = Robolectric.buildActivity(EditRuleActivity.class,
                IntentUtils.getStartEditRuleIntent(app)).setup().get();

        // Done on an empty form is refused with the rule-name prompt: the screen stays open and no
        // alarm is set.
        done(activity);

        assertEquals("Please input the rule name", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void editingARuleUpdatesItAndDeactivatingCancelsItsAlarm() throws Exception {
        Rule stored = Fixtures.rule(app, "Morning", "07:30AM", 45, ann);
        // An alarm is set first, as it would be for an active rule, so the test can see that
        // deactivating the rule cancels it.
        SystemUtils.setDailyRepeatingAlarm(app, TimeUtils.getTriggerTime("07:30AM"),
                ServiceIntentUtils.getSetTrackAlarmPendingIntent(stored.getId(), app));
        EditRuleActivity activity = Robolectric.buildActivity(EditRuleActivity.class,
                IntentUtils.getStartEditRuleIntent(app, stored.getId())).setup().get();

        // The form is filled from the stored rule, including the destination label Office that
        // Fixtures.rule gives it.
        EditText name = (EditText) activity.findViewById(R.id.edit_rule_activity_rule_name);
        assertEquals("Morning", name.getText().toString());
        assertEquals("45", ((EditText) activity.findViewById(R.id.edit_rule_activity_alarm_expire_time)).getText().toString());
        assertEquals("Office", ((Button) activity.findViewById(R.id.edit_rule_activity_location)).getText().toString());
        name.setText("Early");
        ((CheckBox) activity.findViewById(R.id.edit_rule_activity_enable_tracking)).setChecked(false);

        // Saving with tracking unchecked stores the rule as inactive and leaves no scheduled
        // alarm.
        done(activity);

        assertEquals("Rule saved", ShadowToast.getTextOfLatestToast());
        Rule rule = onlyRule();
        assertEquals("Early", rule.getName());
        assertFalse(rule.isActive());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void contactsAreRemovedReplacedAndAdded() throws Exception {
        Rule stored = Fixtures.rule(app, "Morning", "07:30AM", 45, ann, bob);
        Uri carol = Fixtures.addPhone(app, "Carol", "5550003", Phone.TYPE_MOBILE);
        Uri dave = Fixtures.addPhone(app, "Dave", "5550004", Phone.TYPE_MOBILE);
        ActivityController<EditRuleActivity> controller = Robolectric.buildActivity(EditRuleActivity.class,
                IntentUtils.getStartEditRuleIntent(app, stored.getId())).setup();
        EditRuleActivity activity = controller.get();
        // Each contact row's button is tagged with its contact URI string, and its delete button
        // sits in the same parent row.
        View rows = activity.findViewById(R.id.edit_rule_activity_contacts_row);
        assertEquals("[Ann, Bob, Add contact]", contactButtons(activity).toString());

        ((View) rows.findViewWithTag(bob.toString()).getParent()).findViewById(R.id.delete_contact_button).performClick();
        assertEquals("[Ann, Add contact]", contactButtons(activity).toString());

        // Clicking an existing contact's button picks a replacement in place, so the picked
        // contact takes the clicked contact's slot instead of being appended.
        rows.findViewWithTag(ann.toString()).performClick();
        answer(controller, new Intent().setData(carol));
        assertEquals("[Carol, Add contact]", contactButtons(activity).toString());

        // The add row appends instead, and the stored contact refs keep the on-screen order.
        rows.findViewWithTag("contact_").performClick();
        answer(controller, new Intent().setData(dave));
        assertEquals("[Carol, Dave, Add contact]", contactButtons(activity).toString());

        done(activity);
        Rule rule = onlyRule();
        assertEquals(2, rule.getContactRefs().size());
        assertEquals(carol.toString(), rule.getContactRefs().get(0).getNativeContactRef());
        assertEquals(dave.toString(), rule.getContactRefs().get(1).getNativeContactRef());
    }

    @Test
    public void unsavedEditsSurviveTheActivityBeingRecreatedFromItsSavedState() {
        Rule stored = Fixtures.rule(app, "Morning", "07:30AM", 45, ann, bob);
        ActivityController<EditRuleActivity> controller = Robolectric.buildActivity(EditRuleActivity.class,
                IntentUtils.getStartEditRuleIntent(app, stored.getId())).setup();
        ((EditText) controller.get().findViewById(R.id.edit_rule_activity_radius)).setText("250");
        // The saved Bundle is written to a Parcel and read back, as the system does across process
        // death. This means every value the activity saves must survive parceling, not just sit in
        // memory.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        // A new activity is set up from the restored Bundle. The typed radius 250 must come back
        // along with the rule's other fields and both contact rows.
        EditRuleActivity activity = Robolectric.buildActivity(EditRuleActivity.class,
                IntentUtils.getStartEditRuleIntent(app, stored.getId())).setup(restored).get();

        assertEquals("250", ((EditText) activity.findViewById(R.id.edit_rule_activity_radius)).getText().toString());
        assertEquals("07:30AM", ((Button) activity.findViewById(R.id.edit_rule_activity_start_time)).getText().toString());
        assertEquals("45", ((EditText) activity.findViewById(R.id.edit_rule_activity_alarm_expire_time)).getText().toString());
        assertEquals("Office", ((Button) activity.findViewById(R.id.edit_rule_activity_location)).getText().toString());
        assertEquals("[Ann, Bob, Add contact]", contactButtons(activity).toString());
    }

    @Test
    public void thePickerBelowApi11HandsTheChosenTimeToItsCallback() {
        EditRuleActivity activity = Robolectric.buildActivity(EditRuleActivity.class,
                IntentUtils.getStartEditRuleIntent(app)).setup().get();

        // Built with the activity, the picker's confirmed 21:05 reaches the start-time button as
        // 09:05PM, the 12-hour form.
        new Api8Adapter().createApiTimerPicker(activity, 21, 5).show(activity, "TIME_DIALOG");
        pickTime(21, 5);

        assertEquals("09:05PM", ((Button) activity.findViewById(R.id.edit_rule_activity_start_time)).getText().toString());

        final ArrayList<Integer> chosen = new ArrayList<Integer>();
        // Built with a separate callback, the picker hands the hour and minute only to that
        // callback and leaves the button unchanged.
        new Api8Adapter().createApiTimerPicker(new ApiTimerPicker.TimeSetCallBack() {
            public void OnTimeSet(int hourOfDay, int minute) {
                chosen.add(hourOfDay);
                chosen.add(minute);
            }
        }, 6, 45).show(activity, "OTHER_DIALOG");
        pickTime(6, 45);

        assertEquals("[6, 45]", chosen.toString());
        assertEquals("09:05PM", ((Button) activity.findViewById(R.id.edit_rule_activity_start_time)).getText().toString());
    }
}
