/*
 * Runs one tracking session for a track, dispatching intents by action in handleIntent. A start
 * intent saves the track id in preferences, takes a wake lock, requests a geofence and records
 * TRACKING. A geofence intent records ARRIVED, sends the arrival message and ends the session. A
 * timeout records TIMEOUT and asks for a fresh location. Location-update intents are judged by
 * LastKnowLocationListener against the destination radius, which sends an arrived or a timeout
 * message. Work runs on one single-thread executor, so database writes happen in submission order,
 * and each ending path clears the saved id and stops the service.
 */
package com.valderix.tracking.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.common.annotations.VisibleForTesting;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.Track;
import com.valderix.tracking.data.TrackState;
import com.valderix.tracking.io.MessagerSender;
import com.valderix.tracking.utils.PreferencesUtils;
import com.valderix.tracking.utils.SystemUtils;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The Tracker Service is for whole tracking , including abstract the location information switch the GPS, Network and other things.
 * It is also part of Mediator for the job 
 * 
 */
public class TrackingService extends Service{
	private final static String TAG=TrackingService.class.getSimpleName();

	/**
	 * Holds the current track id under "TrackID", so it is still there when the service is
	 * restarted.
	 */
	private SharedPreferences preferences;
	private TrackProviderUtils providerUtils;
	/**
	 * One worker thread: tasks run strictly one after another, off the main thread.
	 */
	private ExecutorService executorService;
	/**
	 * The most recently submitted task; each submission replaces it.
	 */
	private Future<Void> future;
	private MessagerSender sender;
	private MyTracksLocationManager  myTracksLocationManager;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Created in onCreate, which runs on the main thread, so its looper is the main looper handed
	 * to the location manager.
	 */
	private Handler handler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		handler=new Handler();
		preferences=PreferencesUtils.getPreferences(this);
		providerUtils =TrackProviderUtils.Factory.get(this);
		executorService= Executors.newSingleThreadExecutor();
		sender = new MessagerSender(this);
		myTracksLocationManager = new MyTracksLocationManager(this, handler.getLooper(), true,geofenceListener);
	}
	
	/**
	 * Field initializers run before onCreate, so this listener already exists when it is passed to
	 * the location manager.
	 */
	private MyTracksLocationManager.GeofenceListener geofenceListener=new MyTracksLocationManager.GeofenceListener(){

		@Override
		public void onRemoveRegister(int statusCode, PendingIntent pendingIntent) {
			
		}

		@Override
		public void onAddRegister(int statusCode, String[] requestIds) {
			// The first request id is parsed as the track id. Status 0 records success, status 1
			// records failure and ends tracking, and any other code is ignored.
			if(requestIds==null||requestIds.length==0){
				Log.e(TAG,"request id is error");
				return;
			}
			long trackId = Long.parseLong(requestIds[0]);
			if(statusCode==0){
				registerGeofenceOK(trackId);
			}else if(statusCode==1){
				registerGeofenceFailure(trackId);
			}
		}
	};
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return handleIntent(intent);
	}
	
	/**
	 * A null intent, which the system delivers when it restarts a service after START_STICKY,
	 * resumes the saved track. Start and timeout return START_STICKY for that reason. Unmatched
	 * actions return START_NOT_STICKY.
	 */
	@VisibleForTesting 
	public int handleIntent(Intent intent) {
		
		if(intent==null){
			resumeTracking();
		}else{
			if(isStartTrackingIntent(intent)){
				return startTracking(intent);
			}
			else if(isGeoFenceIntent(intent)){
				
				return geoFenceProcess(intent);
			}else if(isTimeOutIntent(intent)){
				Log.d(TAG,"procress Time out Intent");
				return timeoutProcess(intent);
			}else if(isLocationUpdateIntent(intent)){
				
				return locationUpdateProcess(intent);
			}
		}
		return Service.START_NOT_STICKY;
	}
	
	
	/**
	 * Records GEOFENCE_REG_FAILURE, sends the failure message (which adds a NOTIFIED state),
	 * stores the message as memo with an end time, then clears the saved id and stops the service.
	 */
	private void registerGeofenceFailure(Long trackId) {
		Track track=providerUtils.getTrack(trackId);
		TrackState state = new TrackState();
		state.setState(TrackStatesType.GEOFENCE_REG_FAILURE.getDescription());
		state.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		state.setTrackId(trackId);
		providerUtils.insertTrackState(state);
		track.setEndTimeStamp(Calendar.getInstance().getTimeInMillis());
		String msg=SendoutGeoFenceFailureNotification(track);
		track.setEndTimeStamp( Calendar.getInstance().getTimeInMillis());
		track.setMemo(msg);
		providerUtils.updateTrack(track);
		cleanupCurrentTrackId();
		stopSelf();
		
	}

	/**
	 * Only records the state; tracking continues and waits for a geofence or timeout intent.
	 */
	private void registerGeofenceOK(long trackId) {
		Log.d(TAG, "register geofence OK");
		TrackState state = new TrackState();
		state.setState(TrackStatesType.GEOFENCE_REG_OK.getDescription());
		state.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		state.setTrackId(trackId);
		providerUtils.insertTrackState(state);		
		
	}
	
	private void unRegisterGeofenceOK(long trackId,TrackStatesType status) {
		Log.d(TAG, "Unregister register ");
		TrackState state = new TrackState();
		state.setState(status.getDescription());
		state.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		state.setTrackId(trackId);
		providerUtils.insertTrackState(state);		
		
	}

	/**
	 * Runs on the executor in this order: ARRIVED state, end time, arrival message with NOTIFIED
	 * state, track update, clearing the saved id, stop.
	 */
	private int geoFenceProcess(final Intent intent) {
		Runnable r= new Runnable(){

			@Override
			public void run() {
				Log.d(TAG,"get arrived intent");
				Uri uri=intent.getData();
				long trackId = ServiceIntentUtils.getId(uri);
				Track track = providerUtils.getTrack(trackId);
				TrackState state = new TrackState();
				state.setState(TrackStatesType.ARRIVED.getDescription());
				state.setTimeStamp(Calendar.getInstance().getTimeInMillis());
				state.setTrackId(track.getId());
				providerUtils.insertTrackState(state);			
				track.setEndTimeStamp(Calendar.getInstance().getTimeInMillis());
				String msg =sendArrivedNotification(track);
				track.setMemo(msg);
				providerUtils.updateTrack(track);
				cleanupCurrentTrackId();
				TrackingService.this.stopSelf();		
			}
		};
		executorService.submit(r);
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Returns the sender's message text so callers can store it as the memo; it also records
	 * NOTIFIED.
	 */
	private String sendArrivedNotification(Track track){
		String msg = sender.sendArrivedMessage(track);
		TrackState trackState = new TrackState();
		trackState.setTrackId(track.getId());
		trackState.setState(TrackStatesType.NOTIFIED.getDescription());
		trackState.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		providerUtils.insertTrackState(trackState);
		return msg;
	}


	/**
	 * The location is read from the intent on the calling thread; the arrived/timeout decision is
	 * then queued on the executor by the listener.
	 */
	private int locationUpdateProcess(Intent intent) {
		Location location = myTracksLocationManager.getLocationFromIntent(intent);
		Uri uri=intent.getData();
		long trackId =ServiceIntentUtils.getId(uri);
		Track track=providerUtils.getTrack(trackId);
		LocationListener lastKnowLocationListener = new LastKnowLocationListener(track);
		lastKnowLocationListener.onLocationChanged(location);
		return Service.START_NOT_STICKY;
	}

	

	private boolean isLocationUpdateIntent(Intent intent) {
		return ServiceIntentUtils.isLocationUpdateIntent(intent.getAction());
	}

	/**
	 * A track whose end time is still 0 has not ended; one already closed by arrival or failure is
	 * left untouched. Throwables are printed, not rethrown.
	 */
	private int timeoutProcess(final Intent intent) {
		Runnable r=new Runnable(){

			@Override
			public void run() {
				try{
					Log.d(TAG,"timeoutProcess ThreadID: "+Thread.currentThread().getId());
					Uri uri=intent.getData();
					long trackId = ServiceIntentUtils.getId(uri);
					Track track=providerUtils.getTrack(trackId);
					// only a track that has not ended yet is timed out
					if(track.getEndTimeStamp()==0){
						TrackState state = new TrackState();
						state.setState(TrackStatesType.TIMEOUT.getDescription());
						state.setTimeStamp(Calendar.getInstance().getTimeInMillis());
						state.setTrackId(track.getId());
						providerUtils.insertTrackState(state);	
						myTracksLocationManager.requestLastFreshLocation(track);
						
					}
				}catch(Throwable t){
					t.printStackTrace();
				}

				
			}
			
		};
		future = (Future<Void>) executorService.submit(r);
		return Service.START_STICKY;
	}
	

	private String SendoutTimeOutNotification(Track track) {
		String msg = sender.sendTimeoutMessage(track);
		TrackState trackState = new TrackState();
		trackState.setTrackId(track.getId());
		trackState.setState(TrackStatesType.NOTIFIED.getDescription());
		trackState.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		providerUtils.insertTrackState(trackState);
		return msg;
	}
	private String SendoutGeoFenceFailureNotification(Track track) {
		String msg = sender.sendGeoFenceFailureMessage(track);
		TrackState trackState = new TrackState();
		trackState.setTrackId(track.getId());
		trackState.setState(TrackStatesType.NOTIFIED.getDescription());
		trackState.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		providerUtils.insertTrackState(trackState);
		return msg;
	}
	
	
	/**
	 * Removes the saved id so a later null-intent restart resumes nothing; commit writes
	 * synchronously.
	 */
	private void cleanupCurrentTrackId() {
		SharedPreferences.Editor pre=preferences.edit();
		pre.remove("TrackID");
		pre.commit();
		
	}

	/**
	 * The wake lock is taken first so the device stays awake during setup. The id is saved before
	 * the geofence request so a restart can resume this track.
	 */
	private int startTracking(final Intent intent) {
		
		Runnable r=new Runnable(){

			@Override
			public void run() {
				getWakeupLock();
				Uri uri=intent.getData();
				long trackId = ServiceIntentUtils.getId(uri);
				keepCurrentTrackId(trackId);
				
				Track track=providerUtils.getTrack(trackId);
				registerGeoFenceListener(track);
				TrackState trackState=new TrackState();
				trackState.setState(TrackStatesType.TRACKING.getDescription());
				trackState.setTimeStamp(Calendar.getInstance().getTimeInMillis());
				trackState.setTrackId(trackId);
				providerUtils.insertTrackState(trackState);
			}
			
		};
		future= (Future<Void>) executorService.submit(r);
		return Service.START_STICKY;
		
	}
	private void registerGeoFenceListener(Track track) {
		Log.d(TAG,"request adding geofence from the tracking services");
		myTracksLocationManager.requestGeoFence(track);
	}
	private void getWakeupLock() {
		wakeLock=SystemUtils.acquireWakeLock(this,wakeLock);
		
	}
	/**
	 * Uses the same key that getTrackIdFromPreferences reads and cleanupCurrentTrackId removes.
	 */
	private void keepCurrentTrackId(long trackId) {
		SharedPreferences.Editor edit = preferences.edit();
		PreferencesUtils.saveLongValue(edit, "TrackID", trackId);
	}
	/**
	 * 0 is the default for a missing key and means no active track. Resuming only re-requests the
	 * geofence; it records no state and takes no wake lock.
	 */
	private void resumeTracking() {
		long trackId=getTrackIdFromPreferences();
		if(trackId!=0){
			Track track=providerUtils.getTrack(trackId);
			registerGeoFenceListener(track);
		}
		
	}
	private long getTrackIdFromPreferences() {
		
		return preferences.getLong("TrackID", 0);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * After shutdown the executor accepts no new tasks, while already queued ones may still
	 * finish.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseWakeupLock();
		unregisterGeoFenceListener();
		myTracksLocationManager.close();
		executorService.shutdown();
	}
	
	private void unregisterGeoFenceListener() {
		myTracksLocationManager.removeGeoFence();
	}
	/**
	 * Nulled after release so the next acquisition starts from no lock.
	 */
	private void releaseWakeupLock() {
		if(wakeLock!=null&&wakeLock.isHeld()){
			wakeLock.release();
			wakeLock=null;
		}
		
	}

	
	private boolean isTimeOutIntent(Intent intent) {
		return ServiceIntentUtils.isTimeoutIntent(intent.getAction());
		
	}
	private boolean isGeoFenceIntent(Intent intent) {
		return ServiceIntentUtils.isGeoFenceIntent(intent.getAction());
		
	}
	private boolean isStartTrackingIntent(Intent intent) {
		return ServiceIntentUtils.isStartingIntent(intent.getAction());
	}
	
	/**
	 * Bound to one track; decides whether that track ends as arrived or timed out.
	 */
	private class LastKnowLocationListener implements LocationListener {
		
		private Track track;
		
		public LastKnowLocationListener(Track track) {
			this.track=track;
		}
		
		/**
		 * distanceBetween writes the distance in metres into results[0]. The check is inclusive:
		 * radius 100 and distance 80 or 100 give true, 101 gives false. Any exception yields
		 * false.
		 */
		private boolean isInScope(){
			boolean result =false;
			try{
				float[] results=new float[3];
				Location.distanceBetween(track.getDestLatitude(), track.getDestLongtitue(), track.getLastKnownLatitude(), track.getLastKnownLongitude(), results);
				float distance=results[0];
				result=distance<=track.getRadius()?true:false;
			}catch (Exception e){
				return result;
			}
			return result;
		}
		
		@Override
		public void onLocationChanged(final Location location) {
			// Queued on the executor, so it runs after tasks submitted earlier, such as the
			// timeout task.
			Runnable r=new Runnable(){

				@Override
				public void run() {
					try{
					Log.d(TAG,"handler lastKnown location theradId:"+Thread.currentThread().getId());
					boolean result=true;
					Long systemTime = Calendar.getInstance().getTimeInMillis();
					track.setEndTimeStamp(systemTime);
					if(location!=null){
						track.setLastKnownLatitude((float)location.getLatitude());
						track.setLastKnownLongitude((float)location.getLongitude());
						// A location time of 0 is replaced by the current system time.
						long locationTime = location.getTime()==0?systemTime:location.getTime();
						track.setLastKnownTime(locationTime);
					}else{
						// With no location, zeroes are stored and result is false, so a timeout
						// message is sent.
						track.setLastKnownLatitude(0);
						track.setLastKnownLongitude(0);
						track.setLastKnownTime(0);
						result=false;
					}
					// Arrival needs both a location and a position inside the radius; every other
					// case sends the timeout message. Both paths record NOTIFIED.
					if(result==true&&isInScope()){
						String msg =TrackingService.this.sendArrivedNotification(track);
						track.setMemo(msg);
					}else{
						String msg=TrackingService.this.SendoutTimeOutNotification(track);
						track.setMemo(msg);
					}
					providerUtils.updateTrack(track);
					TrackingService.this.cleanupCurrentTrackId();
					TrackingService.this.stopSelf();
					}catch(Throwable t){
						t.printStackTrace();
					}
				}
				
			};
			future=(Future<Void>) executorService.submit(r);
		}
 }
	
	/**
	 * Returns the last task submitted to the executor.
	 */
	@VisibleForTesting
	public Future<Void> getFuture(){
		return future;
	}
	
}
