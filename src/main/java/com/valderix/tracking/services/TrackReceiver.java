/*
 * Handles two broadcasts: after boot it re-arms a daily repeating alarm for each active rule, and
 * on the SET_TRACK_ALARM_ACTION alarm it turns the rule into a stored Track, arms a one-shot
 * timeout alarm and starts the tracking service with the new track id. onReceive fills the
 * providerUtils, context and alarmManager fields on every broadcast, so the other methods,
 * including the public getTrackRecord, depend on onReceive having run first. If building or
 * storing the track fails, the track is kept with an ERROR state instead.
 */
package com.valderix.tracking.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.common.annotations.VisibleForTesting;
import com.valderix.tracking.ContactManager;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.AlarmSpec;
import com.valderix.tracking.data.ContactRef;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.Track;
import com.valderix.tracking.data.TrackState;
import com.valderix.tracking.utils.SystemUtils;
import com.valderix.tracking.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * After receiving the request track rule alarm, the receiver should save the track record and start the service to start tracker service
 *
 */
public class TrackReceiver extends BroadcastReceiver{
	private final static String TAG = TrackReceiver.class.getSimpleName();
	/**
	 * Reassigned on each onReceive and read by every other method.
	 */
	private TrackProviderUtils providerUtils;
	private Context context;
	private AlarmManager alarmManager;
	@Override
	public void onReceive(Context context, Intent intent) {
		providerUtils=  TrackProviderUtils.Factory.get(context);
		this.context = context;
		alarmManager =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(intent!=null){
			// AlarmManager alarms do not survive a reboot, so boot completion re-arms them; every
			// other action goes to handleIntent.
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
				installAlarm();
			}else{
				handleIntent(intent);
			}
		}	
	}
	
	/**
	 * Walks all stored rules and arms one daily alarm per active rule at the trigger time computed
	 * from its start time. An IllegalArgumentException from that step is logged and skips only
	 * that rule. The finally block closes the cursor even if createRule throws.
	 */
	private void installAlarm() {
		Log.d(TAG,"the device just got boot..,, installing alarm");
		Cursor cursor=null;
		try{
			cursor=providerUtils.getRules();
			Rule rule ;
			// A null cursor skips the loop entirely.
			while (cursor!=null&&cursor.moveToNext()) {
				rule = providerUtils.createRule(cursor);
				if(rule.isActive()){
					PendingIntent pi = ServiceIntentUtils.getSetTrackAlarmPendingIntent(rule.getId(), context);
					String startTime = rule.getAlarm().getStartTime();
					try{
						SystemUtils.setDailyRepeatingAlarm(context, TimeUtils.getTriggerTime(startTime), pi);
					}catch(IllegalArgumentException e){
						Log.d(TAG,e.getMessage());
					}
				}
			}
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
			
	}

	@VisibleForTesting
	private void handleIntent(Intent intent) {
		// Matched case-insensitively; any other action is ignored.
		if(intent.getAction().equalsIgnoreCase("SET_TRACK_ALARM_ACTION")){
			// The time of receipt is captured once and used for the scope check in startTracking.
			Calendar cal = Calendar.getInstance();
			startTracking(intent,cal);
		}
	}

	/**
	 * Reads the rule id from the intent's data URI. A deleted or inactive rule cancels its
	 * repeating alarm and returns. Otherwise the track is built, checked against the alarm's time
	 * scope, inserted, given a wake-up timeout alarm and handed to the tracking service.
	 */
	@VisibleForTesting
	private void startTracking(Intent intent, Calendar cal) {
		if(intent.getData()==null){
			Log.d(TAG,"invalidate intent");
			return ;
		}
		Uri uri=intent.getData();
		long ruleId=ServiceIntentUtils.getId(uri);
		Rule rule = providerUtils.getRule(ruleId);
		if(rule == null){
			Log.d(TAG,"rule "+ruleId+" has been deleted , the cancel alarm has been send");
			// Built with the same helper and rule id as in installAlarm, so the cancel targets
			// that repeating alarm.
			PendingIntent pi = ServiceIntentUtils.getSetTrackAlarmPendingIntent(ruleId, context);
			alarmManager.cancel(pi);
			return ;
		}
		// An inactive rule is treated like a deleted one: its alarm is cancelled so it stops
		// firing.
		if(!rule.isActive()){
			Log.d(TAG,"rule "+ruleId+" has been deactived , the cancel alarm has been send");
			PendingIntent pi = ServiceIntentUtils.getSetTrackAlarmPendingIntent(ruleId, context);
			alarmManager.cancel(pi);
			return ;
		}
		Track track  = null;
		try {
			// Throws when the rule's contacts yield no mobile number; track then stays null and
			// the catch block stores nothing.
			track = getTrackRecord(rule);
			// This check runs after the track is built, so an expired alarm still leaves a track
			// record holding the ERROR state and the expiry message as memo.
			if(!TimeUtils.isInTrackTimeScope(rule.getAlarm(),cal)){
				Log.d(TAG,"rule "+ruleId+" start alarm time is expired");
				throw new IllegalArgumentException(" start alarm time is expired, alarm="+rule.getAlarm());
			}
			Uri trackUri = providerUtils.insertTrack(track,true);
			// The same track id goes into the start intent and the timeout alarm, so both refer to
			// the one new row.
			long trackId = ServiceIntentUtils.getId(trackUri);
			Intent startIntent=ServiceIntentUtils.getTrackStartIntent(trackId, context);
			PendingIntent pi = ServiceIntentUtils.getTrackTimeoutPendingIntent(trackId, context);
			// One-shot RTC_WAKEUP alarm at the time computed from the rule's alarm; it wakes the
			// device if it is asleep.
			alarmManager.set(AlarmManager.RTC_WAKEUP,TimeUtils.timeOutTime(rule.getAlarm()), pi);
			context.startService(startIntent);
		} catch (Exception e) {
			Log.d(TAG,"start tracking error");
			Log.d(TAG,String.valueOf(e.getMessage()));
			e.printStackTrace();
			// On failure, the single START state is replaced by a single ERROR state, the end time
			// is set to now, and the exception message becomes the memo. A track already stored
			// keeps its row and START state, gets the ERROR state, and its timeout alarm is cancelled.
			ArrayList<TrackState> states=getErrorState();
			// track is null only when getTrackRecord itself threw.
			if(track!=null){
				track.setTrackStates(states);
				track.setEndTimeStamp(Calendar.getInstance().getTimeInMillis());
				track.setMemo(e.getMessage());
				// A nonzero id marks a track already stored, which gets a new state row and an
				// update. Otherwise the whole track, with ERROR as its only state, is inserted.
				if(track.getId()!=0){
					states.get(0).setTrackId(track.getId());
					providerUtils.insertTrackState(states.get(0));
					providerUtils.updateTrack(track);
					alarmManager.cancel(ServiceIntentUtils.getTrackTimeoutPendingIntent(track.getId(), context));
				}else{
					providerUtils.insertTrack(track, true);
				}
			}
		}
	}
	

	/**
	 * Builds a one-element list holding ERROR stamped with the current time; callers rely on index
	 * 0.
	 */
	private ArrayList<TrackState> getErrorState() {
		TrackState error = new TrackState();
		error.setState(TrackStatesType.ERROR.getDescription());
		error.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		ArrayList<TrackState> states=new ArrayList<TrackState>();
		states.add(error);
		return states;
	}

	/**
	 * get the track database from the rule
	 * @param rule
	 * @return Track database
	 */
	@VisibleForTesting
	public Track getTrackRecord(Rule rule) {
		// Must run after onReceive, because it reads the context field for ContactManager.
		Track track = new Track();
		AlarmSpec alarm = rule.getAlarm();
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		ContactManager contactManager = new ContactManager(context);
		ArrayList<ContactRef> contactRefs = rule.getContactRefs();
		// Contacts are read in rule order, and their mobile numbers are appended one after
		// another. A contact without numbers adds nothing.
		for(ContactRef c: contactRefs){
			String ref = c.getNativeContactRef();
			ArrayList<String> nums=contactManager.getMobileNumber(Uri.parse(ref));
			phoneNumbers.addAll(nums);	
		}
		
		track.setContacts(toPhoneNumberStr(phoneNumbers));
		track.setDestLatitude(rule.getDestination().getLatitude());
		track.setDestLongtitue(rule.getDestination().getLongtitude());
		track.setAddressLabel(rule.getDestination().getLabel());
		track.setRuleId(rule.getId());
		// Start time and expire duration are copied from the rule's alarm spec.
		track.setStartTime(alarm.getStartTime());
		track.setExpireDuration(alarm.getExpireTime());
		track.setRadius(rule.getRadius());
		ArrayList<TrackState> trackStates= new ArrayList<TrackState>();
		// Each new track starts with exactly one START state stamped now.
		TrackState state = new TrackState();
		state.setState(TrackStatesType.START.getDescription());
		state.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		trackStates.add(state);
		track.setTrackStates(trackStates);
		return track ;
	}

	/**
	 * Joins numbers with ':'; for example ["111","222","333"] gives "111:222:333". An empty list
	 * throws, which aborts startTracking through its catch block.
	 */
	private String toPhoneNumberStr(ArrayList<String> phoneNumbers) {
		if(phoneNumbers.size()==0){
			throw new IllegalArgumentException("Can not find the phone number for tracking");
		}
		StringBuffer buf = new StringBuffer(phoneNumbers.get(0));
		for(int i=1;i<phoneNumbers.size();i++){
			buf.append(":"+phoneNumbers.get(i));
		}
		return buf.toString();
	}

}
