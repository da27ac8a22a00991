/*
 * Drives ListRulesActivity under Robolectric, using the app's track provider and a contacts
 * provider that holds one phone entry. Each test stores its rules through Fixtures before it
 * builds the activity, then waits for the list to show the expected number of rows, because rows
 * only appear after background loading. The tests check row text and backgrounds, the add and edit
 * intents, selection mode with its count title and delete action, the exported files, saved
 * instance state, and how alarms are rescheduled while the list is alive. Started activities and
 * toasts are read from Robolectric shadows after the main looper has been idled.
 */
package com.valderix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.tracking.content.AlarmSpecTableDef;
import com.valderix.tracking.content.ContactRefRuleTableDef;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.Track;
import com.valderix.tracking.data.TrackState;
import com.valderix.tracking.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListRulesActivityTest {

    private Application app;
    /**
     * Data URI of the phone entry inserted before every test; most rules link to it as their only
     * contact.
     */
    private Uri ann;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The contacts provider has to be registered before addPhone, which inserts through its
        // authority.
        Fixtures.registerContacts();
        ann = Fixtures.addPhone(app, "Ann", "5550001", Phone.TYPE_MOBILE);
    }

    /**
     * Waits until the list has exactly this many child views; child views are the rows that are
     * laid out, so the expected count has to fit on the screen.
     */
    static ListView waitForRows(ListRulesActivity activity, final int rows) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.rules_listview);
        Fixtures.waitUntil(new Fixtures.Condition() {
            public boolean holds() {
                return list.getChildCount() == rows;
            }
        });
        return list;
    }

    /**
     * Text of the TextView with the given id inside one row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Collects every view whose text contains the string, ignoring case; zero matches or several
     * matches fail the assertion, with the searched text as its message.
     */
    private static View viewWithText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    @Test
    public void showsEachStoredRuleAndTheHelpWhenThereAreNone() throws Exception {
        // With no rules stored, the list stays empty and shows the help view instead of rows.
        ListRulesActivity empty = Robolectric.buildActivity(ListRulesActivity.class).setup().get();
        waitForRows(empty, 0);
        TextView help = (TextView) empty.findViewById(R.id.rules_listview_help_view);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertTrue(help.getText().toString().startsWith("No rules yet."));

        Uri bob = Fixtures.addPhone(app, "Bob", "5550002", Phone.TYPE_MOBILE);
        Fixtures.rule(app, "Morning", "07:30AM", 45, ann, bob);
        Rule evening = Fixtures.rule(app, "Evening", "06:00PM", 20, bob);
        // Evening is stored active and then switched off through updateRule, so the list holds one
        // active rule and one inactive rule.
        evening.setActive(false);
        TrackProviderUtils.Factory.get(app).updateRule(evening);

        // A second activity is built so that its loader reads the rules added after the first
        // activity loaded.
        ListRulesActivity activity = Robolectric.buildActivity(ListRulesActivity.class).setup().get();
        ListView list = waitForRows(activity, 2);
        View row = list.getChildAt(0);

        assertEquals("Morning", text(row, R.id.contact_item_name));
        // The description joins the destination label with the radius of 100 that Fixtures.rule
        // sets.
        assertEquals("Office (100 m)", text(row, R.id.contact_item_desc));
        assertEquals("Starts at 07:30AM, expires after 45 min", text(row, R.id.contact_item_Alarm));
        // Contact names are looked up through the linked data URIs, and each name is followed by a
        // space, so the text ends with one.
        assertEquals("Contacts: Ann Bob ", text(row, R.id.contact_item_contact));
        assertEquals("Evening", text(list.getChildAt(1), R.id.contact_item_name));
        // The alarm background is told apart by the drawable resource it was created from: active
        // rules use the alarmed drawable and inactive rules use the disalarmed one.
        assertEquals(R.drawable.rule_list_item_alarmed_background, shadowOf(
                row.findViewById(R.id.list_rule_item_alarm_background).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.rule_list_item_disalarmed_background, shadowOf(list.getChildAt(1)
                .findViewById(R.id.list_rule_item_alarm_background).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.rules_listview_help_view).getVisibility());
        // A row that is not selected uses the plain item background color; the selection tests
        // compare against selected_background.
        assertEquals(app.getResources().getColor(R.color.item_background), ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void addItemOpensAnEmptyEditorAndATapOpensThatRule() throws Exception {
        Rule rule = Fixtures.rule(app, "Morning", "07:30AM", 45, ann);
        ListRulesActivity activity = Robolectric.buildActivity(ListRulesActivity.class).setup().get();
        ListView list = waitForRows(activity, 1);

        // The add item starts the editor with no rule id extra, which is how an empty editor is
        // opened.
        Fixtures.clickMenu(activity, R.id.list_rule_activity_add);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditRuleActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra(GlobalConstant.EDIT_RULE_ID));

        // The id passed to the click is the rule's id, and the editor intent has to carry that id;
        // the default of -1 would make the comparison fail if the extra were missing.
        list.performItemClick(list.getChildAt(0), 0, rule.getId());
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditRuleActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(rule.getId(), edit.getLongExtra(GlobalConstant.EDIT_RULE_ID, -1));
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheRulesWithTheirAlarmAndLinks() throws Exception {
        Fixtures.rule(app, "Morning", "07:30AM", 45, ann);
        Rule second = Fixtures.rule(app, "Evening", "06:00PM", 20, ann);
        ListRulesActivity activity = Robolectric.buildActivity(ListRulesActivity.class).setup().get();
        ListView list = waitForRows(activity, 2);

        // The long-click listener is called directly with the row's adapter id, which enters
        // selection mode with the first row selected.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Selection mode shows its count as text in the window's decor view, so it is looked up
        // there and not in the list.
        viewWithText(decor, "1 selected");
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.contact_item_select)).isChecked());
        assertEquals(app.getResources().getColor(R.color.selected_background),
                ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        // While selecting, a tap toggles a row instead of opening the editor.
        list.performItemClick(list.getChildAt(1), 1, second.getId());
        shadowOf(Looper.getMainLooper()).idle();
        viewWithText(decor, "2 selected");
        // No activity start was queued, which shows the tap while selecting did not open the
        // editor.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Delete is found by its text among the selection mode's views; the list empties once the
        // deletion and reload have run.
        viewWithText(decor, "Delete").performClick();
        waitForRows(activity, 0);
        // Deleting the rules also removes their alarm specs and rule-contact links; the contact
        // refs table is not checked here.
        assertEquals(0, Fixtures.count(app, AlarmSpecTableDef.CONTENT_URI));
        assertEquals(0, Fixtures.count(app, ContactRefRuleTableDef.CONTENT_URI));
    }

    @Test
    public void rowCheckboxStartsSelectionAndUncheckingTheLastEndsIt() throws Exception {
        Fixtures.rule(app, "Morning", "07:30AM", 45, ann);
        ListRulesActivity activity = Robolectric.buildActivity(ListRulesActivity.class).setup().get();
        ListView list = waitForRows(activity, 1);
        View decor = activity.getWindow().getDecorView();

        // Clicking a row's checkbox enters selection mode without a long press.
        list.getChildAt(0).findViewById(R.id.contact_item_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        viewWithText(decor, "1 selected");

        list.getChildAt(0).findViewById(R.id.contact_item_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unchecking the only selected row ends selection mode, so no view whose text contains
        // "selected" remains.
        ArrayList<View> found = new ArrayList<View>();
        decor.findViewsWithText(found, "selected", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.isEmpty());
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.contact_item_select)).isChecked());
    }

    @Test
    public void exportWritesTracksAndRulesToDownloads() throws Exception {
        Rule rule = Fixtures.rule(app, "Morning", "07:30AM", 45, ann);
        // The track stores the rule's id, one contact number, the start time, the duration, the
        // label and one START state, which the export checks below expect to find.
        Track track = new Track();
        track.setRuleId(rule.getId());
        track.setContacts("5550001");
        track.setStartTime("07:30AM");
        track.setExpireDuration(45);
        track.setAddressLabel("Office");
        TrackState state = new TrackState();
        state.setState("START");
        state.setTimeStamp(System.currentTimeMillis());
        track.setTrackStates(new ArrayList<TrackState>(Arrays.asList(state)));
        TrackProviderUtils.Factory.get(app).insertTrack(track, true);
        ListRulesActivity activity = Robolectric.buildActivity(ListRulesActivity.class).setup().get();
        waitForRows(activity, 1);

        // Export writes track.txt and rule.txt into the public Downloads directory; the wait ends
        // once rule.txt has content, and track.txt is read after that.
        Fixtures.clickMenu(activity, R.id.list_rule_activity_export);

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File tracks = new File(downloads, "track.txt");
        final File rules = new File(downloads, "rule.txt");
        Fixtures.waitUntil(new Fixtures.Condition() {
            public boolean holds() {
                return rules.length() > 0;
            }
        });
        String trackText = new String(Files.readAllBytes(tracks.toPath()), StandardCharsets.UTF_8);
        // The track block starts with the track's stored id followed by a comma, so the id has to
        // be the one set by insertTrack.
        assertTrue(trackText, trackText.startsWith("Track Id " + track.getId() + ","));
        assertTrue(trackText, trackText.contains("contacts 5550001, memo null, addreess Office ,startTime 07:30AM"));
        assertTrue(trackText, trackText.contains("\tstate START , time "));
        String ruleText = new String(Files.readAllBytes(rules.toPath()), StandardCharsets.UTF_8);
        // The rule file is compared in full: a header line with id, name and radius, then a
        // tab-indented alarm line, each ending in CRLF.
        assertEquals("RuleID Id " + rule.getId() + ",  rule name Morning, RADIUS 100,\r\n"
                + "\talarm startTime 07:30AM , expireTime 45\r\n", ruleText);

        // Replacing track.txt with a directory of the same name makes the second export fail when
        // it opens that file, and the failure is reported as a toast starting with "Export failed:
        // ".
        assertTrue(tracks.delete() && tracks.mkdir());
        Fixtures.clickMenu(activity, R.id.list_rule_activity_export);
        Fixtures.waitUntil(new Fixtures.Condition() {
            public boolean holds() {
                String toast = ShadowToast.getTextOfLatestToast();
                return toast != null && toast.startsWith("Export failed: ");
            }
        });
    }

    @Test
    public void recreationSavesTheViewsStateWithTheSelection() throws Exception {
        Fixtures.rule(app, "Morning", "07:30AM", 45, ann);
        ActivityController<ListRulesActivity> controller = Robolectric.buildActivity(ListRulesActivity.class).setup();
        // Checking the only row leaves exactly one selected id when the state is saved.
        waitForRows(controller.get(), 1).getChildAt(0).findViewById(R.id.contact_item_select).performClick();

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);

        // The saved bundle holds both the view hierarchy state and the selected ids under
        // "SelectedItems".
        assertTrue(saved.containsKey("android:viewHierarchyState"));
        assertEquals(1, saved.getLongArray("SelectedItems").length);
    }

    @Test
    public void aStoredRuleResetsTheActiveRulesAlarmsUntilTheListIsDestroyed() throws Exception {
        // The list has to be alive, because storing a rule only resets alarms while the activity
        // exists.
        ActivityController<ListRulesActivity> controller = Robolectric.buildActivity(ListRulesActivity.class).setup();
        waitForRows(controller.get(), 0);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Storing a rule while the list is alive resets the alarms of the active rules, and the
        // reset is announced by a toast whose text the wait matches exactly.
        Fixtures.rule(app, "Morning", "07:30AM", 45, ann);
        Fixtures.waitUntil(new Fixtures.Condition() {
            public boolean holds() {
                return "alarm has been updated based on the nue rules".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm fires at the time TimeUtils computes for the rule's start and repeats once a
        // day.
        assertEquals(TimeUtils.getTriggerTime("07:30AM"), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // After the activity is destroyed, a newly stored rule must post no toast.
        controller.pause().stop().destroy();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The toast record is cleared first, so the earlier reset toast is not counted; the fixed
        // sleeps and the idle give any late background work time to post one.
        ShadowToast.reset();
        Fixtures.rule(app, "Evening", "06:00PM", 20, ann);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }
}
