/*
 * Shows the stored rules as a list and lets the user open one for editing, select several for
 * deletion, or export data. A CursorLoader queries the rule table for ids and names. For each row
 * the adapter then loads the full rule through dataUtils to fill in destination, radius, alarm
 * times, contacts and active state. The selection is a set of rule ids shared by the list click
 * handlers, the row check boxes, the adapter and the contextual action mode; it is non-empty only
 * while that mode is open and is carried across recreation in the saved instance state. Export
 * runs on an AsyncTask behind a non-cancelable progress dialog.
 */
package com.valderix.tracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valderix.tracking.content.RuleTableDef;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.ContactRef;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.io.WriteOutTrackStates;
import com.valderix.tracking.services.RuleScheduler;
import com.valderix.tracking.utils.IntentUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class ListRulesActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemClickListener {

	private TrackProviderUtils dataUtils;

	private static final int loaderId = 1;

	/**
	 * The hash code makes log lines from different activity instances, such as before and after a
	 * rotation, distinguishable.
	 */
	protected String TAG = ListRulesActivity.class.getSimpleName() + ":"
			+ this.hashCode();

	/**
	 * Only these columns come from the loader; every other rule field is read per row in bindView
	 * through dataUtils.getRule.
	 */
	private String[] projection = new String[] { "_id", "address_id", "name" };

	private MyCursorLoaderCallBack cursorCallback;

	private RuleScheduler ruleScheduler;

	private ListView listRulesView;

	private MyCursorAdapter rulesAdapter;

	private ActionMode mActionMode;

	/**
	 * Holds rule _id values, not list positions, so a selection stays with the same rules when the
	 * cursor changes or the activity is recreated. Its size decides in onItemClick whether a tap
	 * edits or toggles.
	 */
	private HashSet<Long> selectedItems = new HashSet<Long>();

	private String SELECTED_ITEMS = "SelectedItems";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataUtils = TrackProviderUtils.Factory.get(this);

		ruleScheduler = new RuleScheduler(new Handler(), dataUtils, this);
		// Paired with the unregister call in onDestroy, so the scheduler observes rule changes for
		// the whole life of this activity.
		dataUtils.registerRuleObserver(ruleScheduler);

		setContentView(R.layout.list_rule_activity);

		listRulesView = (ListView) findViewById(R.id.rules_listview);

		// Starts with no cursor; the loader callback swaps one in when the query finishes.
		rulesAdapter = new MyCursorAdapter(this, null, 0);

		listRulesView.setAdapter(rulesAdapter);

		TextView helpView = ((TextView) findViewById(R.id.rules_listview_help_view));

		String helpString = getString(R.string.help);

		Spanned htmlContent = Html.fromHtml(helpString);

		helpView.setText(htmlContent);

		// The help text takes the place of the list whenever the adapter has no rows.
		listRulesView.setEmptyView(helpView);

		listRulesView.setLongClickable(true);

		listRulesView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long rowId) {
						Log.d(TAG, "item be long pressed");
						// The boolean tells the list whether the long press was consumed; see
						// startActionMode(int) for when it is false.
						return startActionMode(position);
					}
				});

		listRulesView.setOnItemClickListener(this);

		cursorCallback = new MyCursorLoaderCallBack();

		getSupportLoaderManager().initLoader(loaderId, null, cursorCallback);

		// Restoring comes after the adapter exists, because restoreState notifies the adapter and
		// may open the action mode.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
	}

	private void restoreState(Bundle savedInstanceState) {
		// The array is the one written by onSaveInstanceState, and it is empty when nothing was
		// selected.
		long[] ids = savedInstanceState.getLongArray(SELECTED_ITEMS);
		for (int i = 0; i < ids.length; i++) {
			selectedItems.add(ids[i]);
		}
		// Only a non-empty selection reopens the action mode. This calls the callback overload
		// directly, so no row is toggled, and invalidate sets the title from the restored count,
		// for example three restored ids give a title built from 3.
		if (ids.length != 0) {
			mActionMode = this.startActionMode(new ActionModeCallBack());
			rulesAdapter.notifyDataSetChanged();
			mActionMode.invalidate();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.list_rule_activity, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item at index 1 of the inflated menu is hidden each time the menu is prepared.
		menu.getItem(1).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		if (item.getItemId() == R.id.list_rule_activity_add) {
			Intent startEditRuleIntent = IntentUtils
					.getStartEditRuleIntent(this);
			startActivity(startEditRuleIntent);
			consume = true;
		} else if (item.getItemId() == R.id.list_rule_activity_export) {
			// The task keeps the menu item so it can disable it during the export and enable it
			// afterwards; the field lets onDestroy reach the task's dialog.
			task = new ExportTask(item, this);
			task.execute();
			consume = true;

		}
		return consume;
	}

	private ExportTask task;

	/**
	 * Overloads the library's startActionMode(Callback). Only when no action mode is open does it
	 * start one, select the pressed row and return true; otherwise it changes nothing and returns
	 * false.
	 */
	private boolean startActionMode(int position) {
		boolean isStart = true;
		if (mActionMode != null) {
			isStart = false;
		} else {
			mActionMode = startActionMode(new ActionModeCallBack());
			long id = getRowIdbyPosition(position);
			toggleSelectItem(id);
		}
		return isStart;
	}

	@Override
	public void onResume() {

		Log.d(TAG, "onresume is called");
		super.onResume();
		// Paired with detach in onPause, so the callback holds the activity only while it is
		// resumed.
		cursorCallback.attach(this);
		Log.d(TAG, "onresume is finsihed");

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Log.d(TAG, "onPostresume is called");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dataUtils.unregisterRuleObserver(ruleScheduler);
		// The export progress dialog goes with the activity, as on a rotation during an export.
		if (task != null && task.dialog != null) {
			task.dialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		cursorCallback.detach(this);
	}

	/**
	 * this method is responsible for toggle the select status of item
	 * 
	 * @param id
	 */
	private void toggleSelectItem(long id) {

		Log.d(TAG, "togggled id=>" + id);
		// For example, with {5, 9} selected, toggling 9 leaves {5}; toggling 5 then empties the
		// set and the block below closes the action mode.
		if (selectedItems.contains(id)) {
			selectedItems.remove(id);
		} else {
			selectedItems.add(id);
		}
		// all items has been un-selected
		if (selectedItems.size() == 0 && mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}

		// Redraws the rows so check boxes and background colors match the set.
		rulesAdapter.notifyDataSetChanged();

		if (mActionMode != null) {
			Log.d(TAG, "invalid actionMode");
			// Invalidating makes the mode call onPrepareActionMode, which retitles it with the new
			// count.
			mActionMode.invalidate();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The set is copied into a primitive long array for the Bundle. HashSet order does not
		// matter because restoreState puts the ids back into a set.
		long[] ids = new long[selectedItems.size()];
		int i = 0;
		for (Long id : selectedItems) {
			ids[i] = id;
			i++;
		}
		outState.putLongArray(SELECTED_ITEMS, ids);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// A non-empty selection means selection mode, so a tap toggles the row instead of opening
		// the editor.
		if (selectedItems.size() > 0) {
			Log.d(TAG, " multiple item has been selected ");
			this.toggleSelectItem(getRowIdbyPosition(position));
		} else {
			Log.d(TAG, " normal mode , one item has been selected ");

			// getItem returns the adapter's cursor moved to this position, so the id is read from
			// the tapped row.
			Cursor itemCursor = (Cursor) rulesAdapter.getItem(position);
			int idIndex = itemCursor.getColumnIndex("_id");
			Long ruleId = itemCursor.getLong(idIndex);
			Intent startEditRuleIntent = IntentUtils.getStartEditRuleIntent(
					ListRulesActivity.this, ruleId.longValue());
			startActivity(startEditRuleIntent);
		}
	}

	/**
	 * Relies on getItem having moved the adapter's cursor to the row, as in onItemClick.
	 */
	private long getRowIdbyPosition(int position) {
		Cursor cursor = (Cursor) rulesAdapter.getItem(position);
		int idIndex = cursor.getColumnIndex("_id");
		return cursor.getLong(idIndex);
	}

	private class MyCursorLoaderCallBack implements
			LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Set in attach and cleared in detach; being weak, it does not keep the activity alive on
		 * its own.
		 */
		WeakReference<Context> myContext;

		public void detach(Context context) {
			this.myContext = null;
		}

		public void attach(Context context) {
			this.myContext = new WeakReference<Context>(context);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Queries the rule provider for the projection with no filter, ordered by _id.
			return new CursorLoader(ListRulesActivity.this,
					RuleTableDef.CONTENT_URI, projection, null, null,
					"_id");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			Log.d(TAG, "the size of cursor" + data.getCount());
			// swapCursor does not close the previous cursor; the loader owns and closes the
			// cursors it delivers.
			rulesAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Dropping the cursor here keeps the adapter from reading one the loader is about to
			// close.
			rulesAdapter.swapCursor(null);
		}

	}

	private class MyCursorAdapter extends CursorAdapter {
		/**
		 * Builds the contact names string shown in each row from the rule's contact references.
		 */
		private ContactManager contactManager;

		public MyCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			this.contactManager = new ContactManager(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			View contactItem = ((LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.contact_item, parent, false);

			// The holder caches the row's views so bindView needs no lookups. It is also the check
			// box click listener.
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.setContactName((TextView) contactItem
					.findViewById(R.id.contact_item_name));

			CheckBox checkBoxItem = (CheckBox) contactItem
					.findViewById(R.id.contact_item_select);

			viewHolder.setAddress(((TextView) contactItem
					.findViewById(R.id.contact_item_desc)));

			viewHolder.setAlarm(((TextView) contactItem
					.findViewById(R.id.contact_item_Alarm)));

			viewHolder.setContact(((TextView) contactItem
					.findViewById(R.id.contact_item_contact)));

			View alarmBackground = contactItem
					.findViewById(R.id.list_rule_item_alarm_background);

			viewHolder.setAlarmBackground(alarmBackground);

			viewHolder.setItemSelectCheckBox(checkBoxItem);

			// A check box click therefore toggles whichever rule id bindView last stored in this
			// holder.
			checkBoxItem.setOnClickListener(viewHolder);

			contactItem.setTag(viewHolder);
			return contactItem;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			TextView nameItem = viewHolder.getContactName();

			TextView addressItem = viewHolder.getAddress();

			TextView alarmItem = viewHolder.getAlarm();

			TextView contactItem = viewHolder.getContact();

			View alarmBackground = viewHolder.getAlarmBackground();

			String ruleDescriptionFormatter = context.getResources().getString(
					R.string.list_item_address);

			String alarmDescriptionFormatter = context.getResources()
					.getString(R.string.list_item_Alarm);

			String contactDescriptionFormatter = context.getResources()
					.getString(R.string.list_item_contact);
			CheckBox selectedCheckBox = viewHolder.getItemSelectCheckBox();

			// get rule id
			int idIndex = cursor.getColumnIndex("_id");
			long id = cursor.getLong(idIndex);
			// One rule lookup per bound row. When no rule exists for the id, nothing in the row is
			// updated.
			Rule rule = dataUtils.getRule(id);
			if (rule != null) {
				// Must be set on every bind because row views are reused, and the check box click
				// toggles this id.
				viewHolder.setId(rule.getId());
				nameItem.setText(rule.getName());

				// The address line is the destination label and radius, placed by the
				// list_item_address format string.
				addressItem.setText(String.format(ruleDescriptionFormatter,
						rule.getDestination().getLabel(), rule.getRadius()));

				alarmItem.setText(String.format(alarmDescriptionFormatter,
						rule.getAlarm().getStartTime(), rule.getAlarm()
								.getExpireTime()));

				ArrayList<ContactRef> refs = rule.getContactRefs();

				String contactNames = contactManager.getContacts(refs);

				contactItem.setText(String.format(
						contactDescriptionFormatter, contactNames));

				// Active rules get the alarmed background and inactive rules get the other one.
				if (rule.isActive()) {
					Drawable alarmed = context.getResources().getDrawable(
							R.drawable.rule_list_item_alarmed_background);
					alarmBackground.setBackgroundDrawable(alarmed);
				} else {
					Drawable disAlarmed = context.getResources().getDrawable(
							R.drawable.rule_list_item_disalarmed_background);
					alarmBackground.setBackgroundDrawable(disAlarmed);
				}

				// The check box and row color follow the selected set, not the check box's own
				// state, so reused views show the correct selection.
				boolean selected = selectedItems.contains(id);

				selectedCheckBox.setChecked(selected);

				int resid = R.attr.itemBackground;

				if (selected) {
					resid = R.attr.messageListSelectedBackgroundColor;
				}

				Resources.Theme theme = getTheme();
				TypedValue outValue = new TypedValue();
				// Resolves the theme attribute with references followed; the resolved data is then
				// used as a color.
				theme.resolveAttribute(resid, outValue, true);
				view.setBackgroundColor(outValue.data);

			}
		}
	}

	/**
	 * ViewHolder for rule list item
	 */
	private class ViewHolder implements View.OnClickListener {

		private TextView contactName;
		private TextView address;
		private TextView alarm;
		private TextView contact;
		private View alarmBackground;

		private CheckBox itemSelectCheckBox;
		private long id;

		public CheckBox getItemSelectCheckBox() {
			return itemSelectCheckBox;
		}

		public void setItemSelectCheckBox(CheckBox itemSelectCheckBox) {
			this.itemSelectCheckBox = itemSelectCheckBox;
		}

		public TextView getContactName() {
			return contactName;
		}

		public void setContactName(TextView contactName) {
			this.contactName = contactName;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			Log.d(TAG, "check box is selected");
			// A check box click can start selection mode directly, without a long press.
			if (mActionMode == null) {
				Log.d(TAG, "start actionMode from checkbox's callback");
				mActionMode = startActionMode(new ActionModeCallBack());
			}
			toggleSelectItem(this.getId());
		}

		public TextView getAddress() {
			return address;
		}

		public void setAddress(TextView description) {
			this.address = description;
		}

		public TextView getAlarm() {
			return alarm;
		}

		public void setAlarm(TextView alarm) {
			this.alarm = alarm;
		}

		public TextView getContact() {
			return contact;
		}

		public void setContact(TextView contact) {
			this.contact = contact;
		}

		public View getAlarmBackground() {
			return alarmBackground;
		}

		public void setAlarmBackground(View alarmBackground) {
			this.alarmBackground = alarmBackground;
		}
	}

	private class ActionModeCallBack implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.list_rule_conext, menu);
			return true;
		}

		private void setActionModeTitle(ActionMode mode) {
			// Sets the title from the selected count; it runs again each time the mode is
			// invalidated.
			mode.setTitle(getString(R.string.list_item_selected,
					selectedItems.size()));
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			setActionModeTitle(mode);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean isConsumed = false;
			if (item.getItemId() == R.id.list_rule_context_delete) {
				Log.d(TAG, "action menu delete clicked");
				// Deletes each selected rule through dataUtils. Finishing the mode afterwards
				// clears the selection in onDestroyActionMode.
				deleteRules();
				mode.finish();
				isConsumed = true;
			}
			return isConsumed;
		}

		private void deleteRules() {
			for (Long id : selectedItems) {
				dataUtils.deleteRule(id);
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the mode ends, whether by delete, by back or by the set becoming empty,
			// so the selection never outlives the mode.
			selectedItems.clear();
			rulesAdapter.notifyDataSetChanged();
			mActionMode = null;
		}
	}

	private class ExportTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// Disabling the item keeps a second export from starting while this one runs.
			getItem().setEnabled(false);
			this.dialog = new ProgressDialog(context);
			// Not cancelable, so the dialog stays until onPostExecute dismisses it or onDestroy
			// does.
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(false);
			this.dialog.setTitle("Exporting.....");
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Any failure is kept so that onPostExecute still runs, enables the item again and
			// reports it.
			try {
				WriteOutTrackStates writeOutTrackStates = new WriteOutTrackStates();
				// Tracks are exported before rules, so an exception from the track export skips
				// the rule export.
				writeOutTrackStates.exportTrack(ListRulesActivity.this);
				writeOutTrackStates.exportRule(ListRulesActivity.this);
			} catch (Throwable e) {
				error = e;
			}
			return null;
		}

		private MenuItem item;

		private Context context;

		/**
		 * Written on the background thread and read in onPostExecute on the main thread; AsyncTask
		 * makes that write visible there.
		 */
		private Throwable error;

		public ExportTask(MenuItem item, Context context) {
			this.item = item;
			this.context = context;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Any exception thrown while dismissing the dialog, enabling the item or showing the
			// message is caught and dropped.
			try {
				this.dialog.dismiss();
				getItem().setEnabled(true);
				if (error != null) {
					// The failure text passes the exception's message into the export_failed
					// string.
					Toast.makeText(context, context.getString(R.string.export_failed, error.getMessage()),
							Toast.LENGTH_LONG).show();
				}
			} catch (Throwable e) {
			}
		}

		public MenuItem getItem() {
			return item;
		}

		public void setItem(MenuItem item) {
			this.item = item;
		}
	}
}
