/*
 * Supplies time pickers for devices below API level 11; it can build a new picker but cannot
 * recover one that is already shown.
 */
package com.valderix.tracking.utils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valderix.tracking.TimePicker.Api8TimePicker;
import com.valderix.tracking.TimePicker.ApiTimerPicker;

public class Api8Adapter implements ApiAdapter {

	public Api8Adapter(){}
	
	@Override
	public ApiTimerPicker createApiTimerPicker(ApiTimerPicker.TimeSetCallBack callBack,
			int startHour, int startMin) {
		return new Api8TimePicker(callBack, startHour,startMin);
	}

	@Override
	public ApiTimerPicker findTimerDialog(
			SherlockFragmentActivity editRuleActivity, String tag) {
		// Always null, so on these devices callers never get an earlier dialog back by tag.
		return null;
	}

}
