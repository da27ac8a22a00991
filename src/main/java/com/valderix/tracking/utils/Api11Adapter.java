/*
 * Supplies time pickers for devices at API level 11 or above, either building a new picker or
 * wrapping one already registered with the activity's framework fragment manager.
 */
package com.valderix.tracking.utils;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valderix.tracking.TimePicker.Api11TimePicker;
import com.valderix.tracking.TimePicker.ApiTimerPicker;

public class Api11Adapter implements ApiAdapter {

	@Override
	@TargetApi(11)
	public ApiTimerPicker createApiTimerPicker(ApiTimerPicker.TimeSetCallBack callBack,
			int startHour, int startMin) {
	
		return new Api11TimePicker(callBack,startHour,startMin,false);
	}

	@Override
	@TargetApi(11)
	public ApiTimerPicker findTimerDialog(
			SherlockFragmentActivity editRuleActivity, String tag) {
		// This is the platform android.app FragmentManager, not the support one, so only fragments
		// added through it can be found by tag.
		FragmentManager manager = editRuleActivity.getFragmentManager();
		Fragment f = manager.findFragmentByTag(tag);
		// Returns null when no fragment carries the tag, so callers must check before use.
		return f!=null? new Api11TimePicker(f):null;
	}

}
