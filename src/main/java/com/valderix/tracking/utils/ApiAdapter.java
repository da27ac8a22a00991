/*
 * Declares the two picker operations whose version-specific forms ApiAdapterFactory chooses
 * between at runtime.
 */
package com.valderix.tracking.utils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valderix.tracking.TimePicker.ApiTimerPicker;

public interface ApiAdapter {

	ApiTimerPicker createApiTimerPicker(ApiTimerPicker.TimeSetCallBack callBack, int startHour, int startMin);

	/**
	 * Both implementations return null when no matching dialog is found.
	 */
	ApiTimerPicker findTimerDialog(SherlockFragmentActivity sherlockFragmentActivity,
			String fragmentTag);

}
