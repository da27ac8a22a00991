/*
 * Builds SMS texts about a track and sends them to every phone number in the track's contacts
 * string. Each public method formats a message from string resources, the account name and track
 * fields, hands it to the shared send helper, and returns the text. The timeout message also adds
 * the straight-line distance from the last known position to the destination and, when a network
 * is available, an address found by reverse geocoding that position.
 */
package com.valderix.tracking.io;

import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.telephony.SmsManager;
import android.util.Log;

import com.valderix.tracking.R;
import com.valderix.tracking.data.Track;
import com.valderix.tracking.utils.SystemUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MessagerSender {
	
	
	private static final String TAG = MessagerSender.class.getSimpleName();
	// in case no network is found or geocoding fails
	private static String UNRESOLVED_ADDRESS = "UNRESOLVED_ADDRESS";
	private SmsManager smsManager = SmsManager.getDefault();
	private Resources res;
	private Geocoder geocoder;
	private Context context;
	
	public MessagerSender(Context context) {
		res = context.getResources();
		geocoder = new Geocoder(context);
		this.context = context;
	}

	public String sendArrivedMessage(Track track) {
		String msg = String.format(res.getString(R.string.arriaved_msg), SystemUtils.getAccountName(context),
				track.getAddressLabel(), track.getEndTimeStamp());
		send(msg, track.getContacts());
		return msg;
		
	}

	/**
	 * Divides the text into SMS-sized parts once, then sends the same parts to each number; the
	 * numbers are separated by ':', so "a:b" sends the message twice.
	 */
	private void send(String msg, String phones) {
		Log.d(TAG, "send=>" + msg);
		
		ArrayList<String> splitMsg = smsManager.divideMessage(msg);
		String[] phoneList = phones.split(":");
		for (String p : phoneList) {
			smsManager.sendMultipartTextMessage(p, null, splitMsg, null, null);
		}
	}

	public String sendTimeoutMessage(Track track) {
		
		
		String msg = String.format(res.getString(R.string.timeout_msg), SystemUtils.getAccountName(context),
				track.getAddressLabel(), track.getEndTimeStamp());
		
		String distance = calculateDistance(track);
		String resolveAddress = getTranslateAddress(track);

		// The address lookup has three outcomes. Null means no known position or no geocoder
		// result. The marker means offline or a lookup error and selects the template without an
		// address. Anything else is inserted as the address.
		String lastKnownMsg;
		if (resolveAddress != null) {
			if (resolveAddress.equals(UNRESOLVED_ADDRESS)) {
				lastKnownMsg = String.format(res.getString(R.string.lastKnown_msg), track.getLastKnownLatitude(),
						track.getLastKnownLongitude(), track.getLastKnownTime(), track.getAddressLabel(), distance);
			} else {
				lastKnownMsg = String.format(res.getString(R.string.lastKnown_msg_with_address),
						track.getLastKnownLatitude(), track.getLastKnownLongitude(), resolveAddress,
						track.getLastKnownTime(), track.getAddressLabel(), distance);
			}
		} else {
			lastKnownMsg = res.getString(R.string.unknownAddress);
		}

		msg = msg + "\r\n" + lastKnownMsg;

		send(msg, track.getContacts());
		
		return msg;
	}

	/**
	 * Returns null when either coordinate is 0 or the geocoder finds nothing. It returns the
	 * marker when offline or when the lookup throws, and otherwise up to three address lines
	 * joined by commas. The finally block returns result, so each early return keeps result equal
	 * to its own value.
	 */
	private String getTranslateAddress(Track track) {
		String result = null;
		try {
			if (track.getLastKnownLatitude() == 0 || track.getLastKnownLongitude() == 0) {
				return null;
			}
			if (!SystemUtils.isNetworkConnected(context)) {
				result = UNRESOLVED_ADDRESS;
				return result;
			}
			Log.d(TAG, "latitdue=>"+track.getLastKnownLatitude() +"longtitude=>" + track.getLastKnownLongitude());
			List<Address> addresses = geocoder.getFromLocation(track.getLastKnownLatitude(), track.getLastKnownLongitude(),
					1);
			if ((addresses == null) || (addresses.size() == 0)) {
				return null;
			}
			Address address = addresses.get(0);

			StringBuffer displayAddress = new StringBuffer();
			getAddressLine(displayAddress, address, 0);
			getAddressLine(displayAddress, address, 1);
			getAddressLine(displayAddress, address, 2);

			result = displayAddress.toString().length() == 0 ? null : displayAddress.toString();
			return result;
		} catch (IOException | IllegalArgumentException e) {
			result = UNRESOLVED_ADDRESS;
			return result;
		} finally {
			return result;
		}

	}

	private void getAddressLine(StringBuffer displayAddress, Address address, int index) {
		try {
			String line = address.getAddressLine(index);
			if (line == null) {
				return;
			}
			if (index > 0) {
				displayAddress.append(",");
				displayAddress.append(line);
			} else {
				displayAddress.append(line);
			}
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Returns the distance in meters from the destination to the last known point, grouped with at
	 * most two decimals, so 12345.678 becomes "12,345.68". A zero coordinate or any exception
	 * gives "unknown distance".
	 */
	private String calculateDistance(Track track) {
		String result = "unknown distance";
		try {
			float[] results = new float[3];
			if (track.getLastKnownLatitude() == 0 || track.getLastKnownLongitude() == 0) {
				return result;
			}
			Location.distanceBetween(track.getDestLatitude(), track.getDestLongtitue(), track.getLastKnownLatitude(),
					track.getLastKnownLongitude(), results);
			float distance = results[0];
			DecimalFormat formatter = new DecimalFormat("###,###.##");
			result = formatter.format(distance);
			return result;
		} catch (Exception e) {
			return result;
		} finally {
			return result;
		}

	}

	public String sendGeoFenceFailureMessage(Track track) {
		
		String msg = res.getString(R.string.gps_error);
		send(msg, track.getContacts());
		
		return msg;
		
	}

	
	
	
}
