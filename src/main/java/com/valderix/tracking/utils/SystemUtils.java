/*
 * Wraps Android system services: holding a partial wake lock, scheduling a daily repeating alarm,
 * deriving a device name from the first Google account, finding the newest location fix, and
 * checking network, network-location and Play services availability. The methods are static and
 * share no state besides the log tag, so they can be called in any order.
 */
package com.valderix.tracking.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.List;

public class SystemUtils {

	private static final String TAG = SystemUtils.class.getSimpleName();
	
	private SystemUtils(){}
	
	@SuppressLint("Wakelock")
	public static PowerManager.WakeLock acquireWakeLock(Context context,PowerManager.WakeLock wakeLock) {
		Log.i(TAG, "Acquiring wake lock.");
		try{
			PowerManager pm = (PowerManager)
				context.getSystemService(Context.POWER_SERVICE);
		
			if (pm == null) {
				Log.e(TAG, "Power manager null.");
			}else{
				if(wakeLock==null){
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"com.valderix.tracking");
					if (wakeLock == null) {
						Log.e(TAG, "Cannot create a new wake lock.");
					}
				}
				if(wakeLock!=null&&!wakeLock.isHeld()){
					wakeLock.acquire();
					if(!wakeLock.isHeld()){
						Log.e(TAG, "Cannot acquire wake lock.");
					}
				}
			}
		}catch(RuntimeException ex){
			Log.e(TAG, ex.getMessage(), ex);
		}
		return wakeLock;
	}

	public static void setDailyRepeatingAlarm(Context context, long triggerTime,
			final PendingIntent alarmPendingIntent) {
		AlarmManager alarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			// RTC_WAKEUP fires at wall-clock time and wakes the device, then repeats every
			// INTERVAL_DAY after triggerTime.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, alarmPendingIntent);
		}else{
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, alarmPendingIntent);
		}	
	}

	public static String getAccountName(Context context) {
		AccountManager manager=AccountManager.get(context);
		Account[] gmails = manager.getAccountsByType("com.google");
		String deviceName="";
		if(gmails!=null&&gmails.length!=0){
			Account account=gmails[0];
			String[] names=account.name.split("@");
			deviceName=names[0];
		}
		return deviceName;
	}

	public static Location getLastKnowLocation(Context context) throws DisableLocationExceptions {
		HashMap<String,Location> providerLocations= new HashMap<String, Location>();
		
		LocationManager locationManager=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		for (String p : providers) {
			// The passive provider is skipped; only providers that are both listed and enabled are
			// asked for a fix.
			if(!p.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)&&locationManager.isProviderEnabled(p)){
				Location location = locationManager.getLastKnownLocation(p);
				// A null fix is still stored, so an enabled provider with no fix still counts for
				// the size check below, and the method can return null without throwing.
				providerLocations.put(p, location);
			}
		}
		
		if(providerLocations.size()==0){
			throw new DisableLocationExceptions();
		}
		// Takes the newest fix of the enabled providers; the result is null only when none has one.
		Location bestLocation = null;
		for (Location location : providerLocations.values()) {
			if (location != null && (bestLocation == null || location.getTime() > bestLocation.getTime())) {
				bestLocation = location;
			}
		}
		
		
		return bestLocation;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager networkManager=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo=networkManager.getActiveNetworkInfo();
		// The result is true only when an active network exists and its state is exactly
		// CONNECTED; a network that is still CONNECTING gives false.
		return networkInfo!=null&&networkInfo.getState()==NetworkInfo.State.CONNECTED;
	}

	public static boolean isNetWorkProviderEnabled(Context context) {
		LocationManager manager=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationProvider provider = manager.getProvider(LocationManager.NETWORK_PROVIDER);
		// getProvider returns null where the device has no network provider; isProviderEnabled is
		// asked only when the provider exists.
		return provider==null?false:manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static boolean isGooglePlayServiceAvailable(Context context) {
		int rez = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// Only SUCCESS yields true; update-required and every other result code are logged and
		// give false.
		switch (rez) {
		case ConnectionResult.SUCCESS:
			Log.d(TAG, "goolge play service connected successful");
			return true;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			Log.d(TAG, "goolge play service need to updated");
			return false;
		default:
			Log.d(TAG, GooglePlayServicesUtil.getErrorString(rez));
			return false;
		}
		

	}
}
