/*
 * Lets the user choose an address on a Google map and returns it to the caller as the
 * "ADDRESS_INTENT_ITEM" extra with RESULT_OK. The current address can be a stored one, stepped
 * through with the previous and next menu items over a cursor of saved addresses. It can also be a
 * new one from a geocoder search (SearchTask) or from a tap on the map. currentAddress is the
 * shared state: every path sets it before moveToTarget, which draws it and records its id. An
 * unlabelled address first goes through ConfirmNewAddressDialog, and onAddTrackAddress then
 * inserts it and finishes. The address cursor is opened in onResume and closed in onPause.
 */
package com.valderix.tracking;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.TrackAddress;
import com.valderix.tracking.utils.DisableLocationExceptions;
import com.valderix.tracking.utils.IntentUtils;
import com.valderix.tracking.utils.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class EditMapActivity extends SherlockFragmentActivity implements GoogleMap.OnMarkerClickListener,
		ConfirmNewAddressDialog.OnAddNewTrackAddressListener, GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapClickListener {

	private static final String TAG = EditMapActivity.class.getSimpleName();
	/**
	 * Zoom used when jumping to an address. The fallback location in moveToDefaultAddress uses 15
	 * instead.
	 */
	private static final float ZOOM_LEVEL = 14;
	/**
	 * Shared with SearchTask, which creates it before geocoding and clears it afterwards. onStop
	 * and onDestroy dismiss it if the activity goes away while a search is still running.
	 */
	private ProgressDialog dialog;
	private LatLng defaultLocation;

	private GoogleMap map;

	private Cursor cursor;

	private TrackAddress currentAddress;

	private static final String SELECT_ADDRESS_ID = "SELECT_ADDRESS_ID";
	private static final String QUERY_STR = "QUERY_STR";
	private static final String CURRENT_ADDRESS = "CURRENT_ADDRESS";

	/**
	 * Zero means no stored address is selected, and onResume then shows the fallback location.
	 */
	private long selectedAddressId;
	
	private String query;

	private TrackProviderUtils dataUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the last known position when there is one, and a fixed coordinate otherwise.
		try {
			Location location = SystemUtils.getLastKnowLocation(this);
			if (location != null){
				defaultLocation = new LatLng(location.getLatitude(), location.getLongitude());
			}else{
				defaultLocation = new LatLng(43.7,79.4);
			}
			
		} catch (DisableLocationExceptions e) {
			// finish() only schedules closing, so the rest of onCreate still runs after this.
			finish();
			e.printStackTrace();
		}

		setContentView(R.layout.edit_map_activity);
		Intent intent = getIntent();
		dataUtils = TrackProviderUtils.Factory.get(EditMapActivity.this);

		// The incoming action takes precedence. The saved selection and query are restored only
		// when the activity was neither started for a search nor for editing a rule address.
		selectedAddressId = 0;
		if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)) {
			handleSearchIntent(intent);
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals("EDIT_RULE_ADDRESS")) {
			handleRuleIntent(intent);
		} else if (savedInstanceState != null) {
			selectedAddressId = savedInstanceState.getLong(SELECT_ADDRESS_ID);
			query = savedInstanceState.getString(QUERY_STR);
		}
		// The address being labelled survives recreation, so the label dialog can still add it.
		if (savedInstanceState != null) {
			currentAddress = savedInstanceState.getParcelable(CURRENT_ADDRESS);
		}

	}

	private void handleRuleIntent(Intent intent) {
		Uri data = intent.getData();
		// The address id comes from the intent's data URI, and onResume jumps to it.
		selectedAddressId = IntentUtils.getId(data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
		outState.putLong(SELECT_ADDRESS_ID, selectedAddressId);
		outState.putString(QUERY_STR, query);
		// Saved so that a new, unlabelled address survives recreation while its label dialog is
		// open.
		outState.putParcelable(CURRENT_ADDRESS, currentAddress);
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "on new Intent");
		if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)) {
			handleSearchIntent(intent);
		}
	}

	private void handleSearchIntent(Intent intent) {
		// The query is kept so that a later search can start prefilled with it.
		query = intent.getStringExtra(SearchManager.QUERY);
		SearchTask searchTask = new SearchTask(this);
		searchTask.execute(query);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.edit_map, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		try {
			MenuItem previous = menu.findItem(R.id.edit_map_previous_address);
			MenuItem next = menu.findItem(R.id.edit_map_next_address);

			// Previous and next are enabled only while there are stored addresses to step through.
			// Any exception raised here is printed, and the menu is still prepared.
			if (cursor == null || cursor.getCount() == 0) {
				previous.setEnabled(false);
				next.setEnabled(false);
			} else {
				previous.setEnabled(true);
				next.setEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopened on every resume because onPause closes it.
		cursor = dataUtils.getAddressesCursor();
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapId);
		map = mapFragment.getMap();
		// If the map is not available, nothing is positioned or hooked up on this resume.
		if (map != null) {
			map.setOnMapClickListener(this);
			if (selectedAddressId != 0) {
				moveToAddress(selectedAddressId);
			} else {
				moveToDefaultAddress();

			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int menuId = item.getItemId();
		switch (menuId) {
		case R.id.edit_map_search_action:
			onSearchRequested();
			break;
		case R.id.edit_map_previous_address:
			moveToPreviousAddress();
			break;
		case R.id.edit_map_next_address:
			moveToNextAddress();
			break;
		case R.id.edit_map_action_cancel:
			finish();
			break;
		case R.id.edit_map_action_done:
			returnAddress();
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Does nothing without a current address. An address with no label opens the label dialog, and
	 * the flow continues in onAddTrackAddress. An address that already has a label is returned
	 * straight away.
	 */
	private void returnAddress() {
		if (currentAddress != null) {
			Intent addressIntent = new Intent();
			if (currentAddress.getLabel() == null) {
				ConfirmNewAddressDialog dialog = ConfirmNewAddressDialog
						.newInstance();
				dialog.show(getSupportFragmentManager(),
						ConfirmNewAddressDialog.CONFIRM_DIALOG_TAG);

			} else {
				addressIntent.putExtra("ADDRESS_INTENT_ITEM", currentAddress);
				setResult(RESULT_OK, addressIntent);
				finish();
			}
		}

	}

	/**
	 * Wraps around at the start. With 3 rows and the cursor on row 0, moving back leaves it before
	 * the first row, so it jumps to row 2.
	 */
	private void moveToPreviousAddress() {
		if (cursor.getCount() != 0) {
			cursor.moveToPrevious();
			if (cursor.isBeforeFirst()) {
				cursor.moveToLast();
			}
			currentAddress = dataUtils.createAddress(cursor);
			LatLng point = new LatLng(currentAddress.getLatitude(), currentAddress.getLongtitude());

			moveToTarget(map, point, currentAddress.getLabel(), null, true);
		}

	}

	/**
	 * Wraps around at the end. With 3 rows on row 2, the move passes the last row and lands back
	 * on row 0. A cursor that has not moved yet goes to row 0.
	 */
	private void moveToNextAddress() {
		if (cursor.getCount() != 0) {
			cursor.moveToNext();
			if (cursor.isAfterLast()) {
				cursor.moveToFirst();
			}
			currentAddress = dataUtils.createAddress(cursor);
			LatLng point = new LatLng(currentAddress.getLatitude(), currentAddress.getLongtitude());

			moveToTarget(map, point, currentAddress.getLabel(), null, true);
		}

	}

	/**
	 * Scans the rows in order and leaves the cursor on the match, so previous and next continue
	 * from that address. An empty cursor returns without moving the camera. An id missing from a
	 * non-empty cursor throws IllegalArgumentException.
	 */
	private void moveToAddress(long addressId) {
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			do {
				TrackAddress address = dataUtils.createAddress(cursor);
				if (address.getId() == addressId) {
					currentAddress = address;
					LatLng point = new LatLng(currentAddress.getLatitude(), currentAddress.getLongtitude());
					moveToTarget(map, point, currentAddress.getLabel(), null, true);
					return;

				}
			} while (cursor.moveToNext());
			Log.e(TAG, "address can not be found id=" + addressId);
			throw new IllegalArgumentException("address can not be found");
		}
	}

	private void moveToDefaultAddress() {

		map.animateCamera(CameraUpdateFactory.newLatLngZoom(
				defaultLocation, 15));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Clears every marker, so only one address is shown at a time. Callers must set currentAddress
	 * first, because the selected id is copied from it at the end.
	 */
	private void moveToTarget(GoogleMap map, LatLng point, String title,
			String details, boolean zoom) {
		map.clear();
		if (zoom) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(point,
					ZOOM_LEVEL));
		} else {
			map.animateCamera(CameraUpdateFactory.newLatLng(point));
		}

		MarkerOptions options = new MarkerOptions();
		options.position(point);
		options.title(title);
		options.draggable(false);
		Marker marker = map.addMarker(options);
		marker.showInfoWindow();
		map.setMyLocationEnabled(true);

		map.setOnMarkerClickListener(EditMapActivity.this);
		map.setOnInfoWindowClickListener(this);
		selectedAddressId = currentAddress.getId();

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isFinishing() && dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Geocodes the query off the UI thread and keeps only the first match. The context is held
	 * weakly so the task does not keep a finished activity alive just to show its toast.
	 */
	private class SearchTask extends AsyncTask<String, Object, Address> {

		private String queryStr;
		private WeakReference<Context> c;

		SearchTask(Context context) {
			c = new WeakReference<Context>(context);
		}

		@Override
		protected void onPreExecute() {
			try {
				dialog = new ProgressDialog(EditMapActivity.this);
				dialog.setIndeterminate(false);
				dialog.setCancelable(false);
				dialog.setTitle("Searching....");
				dialog.show();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		protected Address doInBackground(String... query) {
			Address address = null;
			try {
				Geocoder geocoder = new Geocoder(EditMapActivity.this,
						Locale.getDefault());
				queryStr = query[0];
				// An empty result list throws on get(0). That exception is caught below, and null
				// is returned just as for a geocoder failure.
				address = geocoder.getFromLocationName(query[0], 1).get(0);
			} catch (Exception e) {
				// ignore
			}
			return address;
		}

		@Override
		protected void onPostExecute(Address address) {
			try {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;

				}
				if (address != null) {
					LatLng point = new LatLng(address.getLatitude(),
							address.getLongitude());

					SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.mapId);
					// Looked up again because the map may not have been ready, and so may still be
					// null, when onResume ran.
					map = mapFragment.getMap();
					String title = "Click me to label and add this address";
					String details = address.getCountryName();
					// Built without a label, so confirming it goes through the label dialog.
					TrackAddress thisAddress = new TrackAddress();
					thisAddress.setLatitude((float)point.latitude);
					thisAddress.setLongtitude((float)point.longitude);
					currentAddress = thisAddress;

					moveToTarget(map, point, title, details, true);

				} else {
					Context context = c.get();
					if (context != null) {
						String no_foundAddress = context
								.getString(R.string.no_found_address);
						// The string resource is a format pattern that receives the query text.
						String msg = String.format(no_foundAddress, queryStr);

						Toast t = Toast.makeText(context, msg,
								Toast.LENGTH_LONG);
						t.show();
					}
				}

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search box prefilled with the last query, or empty if nothing has been
		// searched yet.
		if (query == null) {
			startSearch("", false, null, false);
		} else {
			startSearch(query, false, null, false);
		}

		return true;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so the map's default handling does not run. That is
		// why the info window is shown here explicitly.
		returnAddress();
		marker.showInfoWindow();
		return true;
	}

	@Override
	public void onAddTrackAddress(String label) {
		// The label is set before the insert so that both the stored row and the returned extra
		// carry it.
		currentAddress.setLabel(label);

		// The insert runs on a new thread. Setting the result and finishing happen back on the UI
		// thread once the insert completes.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				dataUtils.insertAddress(currentAddress);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent addressIntent = new Intent();
						addressIntent
								.putExtra("ADDRESS_INTENT_ITEM", currentAddress);
						setResult(RESULT_OK, addressIntent);
						finish();
					}
				});
			}
		};
		Thread t = new Thread(task);
		t.start();

	}

	@Override
	public void onCancelAddTrackAddress() {

	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		returnAddress();
		marker.showInfoWindow();

	}

	/**
	 * A tap creates a new unlabelled address at that point and pans there without changing the
	 * zoom level.
	 */
	@Override
	public void onMapClick(LatLng point) {
		TrackAddress thisAddress = new TrackAddress();
		thisAddress.setLatitude((float)point.latitude);
		thisAddress.setLongtitude((float)point.longitude);
		currentAddress = thisAddress; 
		moveToTarget(map, point, "Click me to add a new address", null, false);
		
	}

}
