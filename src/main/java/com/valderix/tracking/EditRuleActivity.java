/*
 * Edits one tracking rule on screen and saves it. onCreate takes the rule from saved state, from
 * the database by the id in the launching intent, or from an empty rule. onResume applies any
 * contact returned by the picker and binds every field into the views. Text watchers, the
 * checkbox, the time picker callback and activity results write each edit straight back into the
 * rule field. Done runs SaveRuleTask, which validates, inserts or updates, then sets or cancels a
 * daily alarm off the UI thread, while the selected contact tag is kept in shared preferences
 * across pause and resume.
 */
package com.valderix.tracking;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.annotations.VisibleForTesting;
import com.valderix.tracking.TimePicker.ApiTimerPicker;
import com.valderix.tracking.content.ContentUtils;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.AlarmSpec;
import com.valderix.tracking.data.ContactRef;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.TrackAddress;
import com.valderix.tracking.services.ServiceIntentUtils;
import com.valderix.tracking.utils.ApiAdapterFactory;
import com.valderix.tracking.utils.IntentUtils;
import com.valderix.tracking.utils.PreferencesUtils;
import com.valderix.tracking.utils.SystemUtils;
import com.valderix.tracking.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements three listener interfaces so clicks, the time picker result and the tracking checkbox
 * all route back into this one activity.
 */
public class EditRuleActivity extends SherlockFragmentActivity implements
	View.OnClickListener, ApiTimerPicker.TimeSetCallBack, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult throws on any other code.
	 */
	private static final int START_EDIT_CONTACT_ACTIVITY = 1;
	private static final int START_EDIT_LOCATION_ACTIVITY = 2;
	
	private static final String TIMER_DIALOG = "TIME_DIALOG";
	private static final String TAG = EditRuleActivity.class.getCanonicalName();
	/**
	 * Preference key under which selectContactTag survives between onPause and onResume.
	 */
	private static String PRE_SELECT_CONTACT_TAG = "PRE_SELECT_CONTACT_TAG";
	/**
	 * Bundle key for the parcelled rule in onSaveInstanceState and onCreate.
	 */
	public static String RULE_ITEM = "RULE_ITEM";
	
	private Button locationButton;
	private Button startTimeButton;
	private EditText radiusText;
	private CheckBox statusCheckBox;
	private EditText expireTimeText;
	private ViewGroup contactRows;
	private EditText ruleNameText;
	
	/**
	 * Tag of the trailing add-contact button; getPhoneNumber compares against it to tell adding a
	 * contact from replacing one whose tag is its contact URI.
	 */
	private String emptyContactButtonTagStr = "contact_";
	
	// tag of the selected contact button
	private String selectContactTag;
	
	/**
	 * The rule being edited; onCreate guarantees it is non-null, every binding method reads it and
	 * every listener writes into it.
	 */
	private Rule rule;
	
	// used for passing contact back from intent
	private ContactRef contactRefResult;
	
	// persists the selected contact tag across activity restarts
	private SharedPreferences preferences;
	
	private ContactManager contactManager;
	private TrackProviderUtils dataUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_rule);
		
		preferences = PreferencesUtils.getPreferences(this);
		
		locationButton = (Button) findViewById(R.id.edit_rule_activity_location);
		locationButton.setOnClickListener(this);
		
		startTimeButton = (Button) findViewById(R.id.edit_rule_activity_start_time);
		startTimeButton.setOnClickListener(this);
		
		contactRows = (ViewGroup) findViewById(R.id.edit_rule_activity_contacts_row);

		ruleNameText = (EditText) findViewById(R.id.edit_rule_activity_rule_name);
		ruleNameText.addTextChangedListener(new MyTextWatcherListener(ruleNameText.getId()));
		
		radiusText = (EditText) findViewById(R.id.edit_rule_activity_radius);
		radiusText.addTextChangedListener(new MyTextWatcherListener(radiusText.getId()));
		
		expireTimeText = (EditText) findViewById(R.id.edit_rule_activity_alarm_expire_time);
		expireTimeText.addTextChangedListener(new MyTextWatcherListener(expireTimeText.getId()));

		statusCheckBox = (CheckBox)findViewById(R.id.edit_rule_activity_enable_tracking);
		statusCheckBox.setOnCheckedChangeListener(this);
		
		contactManager = new ContactManager(this);
		dataUtils = TrackProviderUtils.Factory.get(this);
		
		// On restore the parcelled rule is used instead of re-reading the database, so unsaved
		// edits survive a restart such as rotation.
		if(savedInstanceState != null) {
			checkExistFragment();
			rule = savedInstanceState.getParcelable(RULE_ITEM);
		} else {
			rule = getRuleFromIntent(getIntent());
		}
		
		// Reached when neither saved state nor the intent yields a rule, so a new rule starts
		// empty.
		if(rule == null) {
			rule = Rule.getEmptyRule();
		}
	}
	
	private void checkExistFragment() {
	}

	/**
	 * Any extras bundle triggers a database lookup, and an absent id key reads as 0 from getLong;
	 * also assigns this.rule as a side effect.
	 */
	private Rule getRuleFromIntent(Intent intent) {
		Rule rule = null;
		
		if(intent != null) {
			Bundle extras = intent.getExtras();
			if(extras != null) {
				long ruleId = extras.getLong(GlobalConstant.EDIT_RULE_ID);
				this.rule = dataUtils.getRule(ruleId);
				rule = this.rule;
			}
		}
		
		return rule;
	}
	
	/**
	 * Runs from onResume on every resume, so views show the rule again after returning from the
	 * contact picker or the map screen.
	 */
	private void bindingView() {
		bindingRuleName();
		bindingAlarmStartTime();
		bindingAlarmExpireTime();
		bindingDestination();
		bindingRadius();
		bindingContacts();
		bindingActive();
	}
	
	private void bindingActive() {
		if(rule.isActive()) {
			statusCheckBox.setChecked(true);
		} else {
			statusCheckBox.setChecked(false);
		}
	}
	
	private void bindingRuleName() {
		if(rule.getName() != null) {
			ruleNameText.setText(rule.getName());
		}
	}
	
	private void bindingAlarmStartTime() {
		if(rule.getAlarm() != null) {
			if(rule.getAlarm().getStartTime() != null) {
				startTimeButton.setText(rule.getAlarm().getStartTime());
			} else {
				startTimeButton.setText("");
			}
		}
	}
	
	private void bindingAlarmExpireTime() {
		// An expire time of 0 counts as unset and leaves the field's text as it is.
		if(rule.getAlarm() != null && rule.getAlarm().getExpireTime() != 0) {
			expireTimeText.setText(rule.getAlarm().getExpireTime() + "");
		}
	}
	
	private void bindingContacts() {
		// Rows are rebuilt from scratch on each bind; without clearing, every resume would append
		// duplicate rows.
		contactRows.removeAllViews();
		
		ArrayList<ContactRef> contactRefs = rule.getContactRefs();
		if(contactRefs != null) {
			for(ContactRef r : contactRefs) {
				String contactName = contactManager.getContactName(Uri.parse(r.getNativeContactRef()));
				
				View layout = this.getLayoutInflater().inflate(
						R.layout.contact_button_item, null);
				
				Button contactButton = (Button)layout.findViewById(R.id.contact_button);
				contactButton.setText(contactName);
				// Both the contact button and its delete button carry the contact URI string as
				// tag; onClick routes any String tag to processContactButton, which tells them
				// apart by view id.
				contactButton.setTag(r.getNativeContactRef());
				contactButton.setOnClickListener(this);
				
				ImageButton deleteButton = (ImageButton)layout.
						findViewById(R.id.delete_contact_button);
				
				deleteButton.setTag(r.getNativeContactRef());
				deleteButton.setOnClickListener(this);
				
				contactRows.addView(layout);
			}
		}
		
		// add a empty contact button to add a phone number
		Button contactButton = (Button)this.getLayoutInflater().inflate(R.layout.new_contact_button_item, null);
		contactButton.setTag(emptyContactButtonTagStr);
		contactRows.addView(contactButton);
		contactButton.setOnClickListener(this);
	}
	
	private void bindingRadius() {
		// A radius of 0 is shown as an empty field rather than "0".
		if(rule.getRadius() != 0) {
			radiusText.setText(rule.getRadius() + "");
		} else {
			radiusText.setText("");
		}
	}
	
	private void bindingDestination() {
		if(rule.getDestination() != null) {
			locationButton.setText(rule.getDestination().getLabel());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause called");
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PRE_SELECT_CONTACT_TAG, selectContactTag);
		editor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume is called");

		// Restored before getPhoneNumber, which needs the tag to know where a picked contact goes,
		// and getPhoneNumber runs before bindingView so the new contact is drawn.
		selectContactTag = preferences.getString(PRE_SELECT_CONTACT_TAG, "");
		getPhoneNumber();
		
		bindingView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_rule_title_bar, menu);
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EditRuleActivity.RULE_ITEM, rule);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
		case R.id.edit_rule_action_cancel:
			this.finish();
			break;
		case R.id.edit_rule_action_done:
			// Saving runs on a background thread; the activity finishes only after success, in
			// onPostExecute.
			SaveRuleTask saveRuleTask = new SaveRuleTask();
			saveRuleTask.execute();
			break;
		default:
			ret = false;
		}
		
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@VisibleForTesting
	private Exception saveRule() {
		Exception ret = null;
		try {
			ContentUtils.validate(rule);
			
			if (rule.getId() == 0) {
				dataUtils.insertRule(rule);
			} else {
				dataUtils.updateRule(rule);
			}
	
			PendingIntent pi = ServiceIntentUtils.getSetTrackAlarmPendingIntent(rule.getId(), this);
			String alarmTimeStr = rule.getAlarm().getStartTime();
			
			AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
			
			// An inactive rule has its alarm cancelled; an active one gets a daily repeating alarm
			// at the trigger time derived from its start time string.
			if(!rule.isActive()) {
				alarmManager.cancel(pi);
			} else {
				SystemUtils.setDailyRepeatingAlarm(this, TimeUtils.getTriggerTime(alarmTimeStr), pi);
			}
		} catch(Exception e) {
			ret = e;
		}
		
		return ret;
	}

	@Override
	public void onClick(View view) {
		Object tag = view.getTag();
		
		// A String tag marks a contact, delete or add-contact button; buttons without a tag fall
		// through to the id switch.
		if(tag != null && tag instanceof String) {
			//*******************************
			// handling contact button
			//*******************************
			processContactButton(view);
		} else {
			//*******************************
			// handling other button
			//*******************************
			int id = view.getId();
			switch(id) {
			case R.id.edit_rule_activity_location:
				processLocationButton(view);
				break;
			case R.id.edit_rule_activity_start_time:
				processStartTimeButton(view);
				break;
			default:
				// Any clicked view without a String tag and without one of these two ids is
				// rejected.
				throw new IllegalArgumentException("button can not be found");
			}
		}
		
	}

	/**
	 * The picker opens at the stored start time if there is one, otherwise at the current time;
	 * any parse failure is rethrown as IllegalArgumentException carrying only its message.
	 */
	private void processStartTimeButton(View view) {
		try {
			Calendar cal = Calendar.getInstance();

			AlarmSpec alarm = rule.getAlarm();
			if (alarm != null && alarm.getStartTime() != null) {
				String timeStr = alarm.getStartTime();
				Date alarmDate = TimeUtils.parse(timeStr);
				cal.setTime(alarmDate);
			}

			int startHour = cal.get(Calendar.HOUR_OF_DAY);
			int startMin = cal.get(Calendar.MINUTE);

			ApiTimerPicker picker = ApiAdapterFactory.getApiAdapter().createApiTimerPicker(this, startHour, startMin);
			picker.show(this, TIMER_DIALOG);
		} catch(Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case START_EDIT_CONTACT_ACTIVITY:
			fetchBackPhoneNumber(resultCode, data);
			break;
		case START_EDIT_LOCATION_ACTIVITY:
			getLocation(resultCode, data);
			break;
		default:
			throw new IllegalArgumentException("Invalid request code");
		}
	}
	
	/**
	 * Only RESULT_OK changes the destination; a cancelled map screen leaves the rule as it was.
	 */
	private void getLocation(int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			TrackAddress address = extras.getParcelable(GlobalConstant.ADDRESS_ITEM);
			
			rule.setDestination(address);
			
			bindingDestination();
		}
	}
	
	/**
	 * The picked contact is only cached here; onActivityResult runs before onResume, where
	 * getPhoneNumber applies it once the selected tag has been reloaded.
	 */
	private void fetchBackPhoneNumber(int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			
			contactRefResult = new ContactRef();
			contactRefResult.setNativeContactRef(uri.toString());
		} else {
			contactRefResult = null;
		}
	}
	
	/**
	 * The add-contact tag appends the picked contact; any other tag replaces the URI of the
	 * contact it names. Both paths clear the cache so a later resume does not apply it twice.
	 */
	private void getPhoneNumber() {
		if(contactRefResult != null) {
			if(selectContactTag.equals(emptyContactButtonTagStr)) {
				// add a new phone
				rule.getContactRefs().add(contactRefResult);
				
				// clear cached object
				contactRefResult = null;
			} else {
				ContactRef contactRef = getSelectContact();
				contactRef.setNativeContactRef(contactRefResult.getNativeContactRef());
				
				// clear cached object
				contactRefResult = null;
			}
		}
		
	}
	
	/**
	 * Linear search by contact URI; throws if no contact matches the selected tag.
	 */
	private ContactRef getSelectContact() {
		ArrayList<ContactRef> contactRefs = rule.getContactRefs();
		for(int i = 0; i < contactRefs.size(); i++) {
			ContactRef ref = contactRefs.get(i);
			if(ref.getNativeContactRef().equals(selectContactTag)) {
				return ref;
			}
		}
		
		throw new IllegalArgumentException("invalid contact select tag" + selectContactTag);
	}

	private void processLocationButton(View view) {
		Intent intent;
		intent = IntentUtils.getStartEditMapIntent(this, rule.getDestination() == null? 
			0 : rule.getDestination().getId());
		
		this.startActivityForResult(intent, START_EDIT_LOCATION_ACTIVITY);
	}
	
	private void processContactButton(View view) {
		// The contact_button id means choose a contact; any other view reaching here removes the
		// first contact whose URI equals its tag, then the rows are rebuilt.
		if(view.getId() != R.id.contact_button) { //delete contact
			Log.d(TAG, "deleting a contact");
			String deleteTag = (String)view.getTag();
			
			ArrayList<ContactRef> contacts = rule.getContactRefs();
			for(ContactRef c : contacts) {
				if(c.getNativeContactRef().equals(deleteTag)) {
					// Breaking right after remove keeps the for-each iterator from advancing over
					// the modified list, which would throw ConcurrentModificationException.
					contacts.remove(c);
					break;
				}
			}
			bindingContacts();
		} else { // handle contact selection
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PRE_SELECT_CONTACT_TAG, selectContactTag);
			editor.commit();
			
			// open contact picker
			Intent intent = IntentUtils.getPickupPhoneIntent(this);
			// Set before the picker starts, so onPause stores the tag of the button actually
			// pressed.
			selectContactTag = (String) view.getTag();
			this.startActivityForResult(intent, START_EDIT_CONTACT_ACTIVITY);
		}
	}
	
	@Override
	public void OnTimeSet(int hourOfDay, int minute) {
		AlarmSpec alarm = rule.getAlarm();
		
		if(alarm == null) {
			alarm = new AlarmSpec();
			rule.setAlarm(alarm);
		}
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		alarm.setStartTime(TimeUtils.formatAlarmDate(cal.getTime()));
		
		bindingAlarmStartTime();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		rule.setActive(isChecked);
	}
	
	/**
	 * One watcher per EditText, keyed by its view id, which is cast back to int for the switch.
	 */
	private class MyTextWatcherListener implements TextWatcher {
		private long viewId;
		
		public MyTextWatcherListener(long viewId) {
			this.viewId = viewId;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/**
		 * copy text changed value to rule object
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			switch((int)viewId) {
			case R.id.edit_rule_activity_rule_name:
				// Stored on every keystroke, including an empty name.
				rule.setName(s.toString());
				break;
			case R.id.edit_rule_activity_radius:
				// Empty text, or a value outside int range, leaves the old value unchanged.
				if(s != null && s.toString().length() > 0) {
					try {
						rule.setRadius(Integer.parseInt(s.toString()));
					} catch (NumberFormatException e) {
					}
				}
				break;
			case R.id.edit_rule_activity_alarm_expire_time:
				if(s != null && s.toString().length() > 0) {
					// Requires the rule to already have an AlarmSpec. A value outside int range leaves
					// the old value unchanged.
					try {
						rule.getAlarm().setExpireTime(Integer.parseInt(s.toString()));
					} catch (NumberFormatException e) {
					}
				}
				break;
			}
		}
		
	}
	
	/**
	 * Runs saveRule off the UI thread and reports the outcome in a toast.
	 */
	public class SaveRuleTask extends AsyncTask<Void, Void, Exception> {

		@Override
		protected Exception doInBackground(Void... params) {
			return saveRule();
		}
		
		@Override
		protected void onPostExecute(Exception e) {
			// Success shows the saved message and closes the screen; a failure shows the exception
			// message and keeps the screen open for correction.
			if(e == null) {
				final String saveRuleMesg = getString(R.string.saveRule);
				Toast toaster = Toast.makeText(EditRuleActivity.this,
						saveRuleMesg, Toast.LENGTH_LONG);
				toaster.show();
				EditRuleActivity.this.finish();
			} else {
				Toast toaster = Toast.makeText(EditRuleActivity.this,
						e.getMessage(), Toast.LENGTH_LONG);
				toaster.show();
			}
		}
	}
}
