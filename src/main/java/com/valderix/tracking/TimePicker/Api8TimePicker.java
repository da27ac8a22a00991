package com.valderix.tracking.TimePicker;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Support-library variant of the picker, shown through the support FragmentManager.
 */
public class Api8TimePicker implements ApiTimerPicker
{

    private TimePickerFragment timePickerFragment;

    /**
     * The fragment opens at hod and min and reports the chosen time to callback.
     */
    public Api8TimePicker(TimeSetCallBack callback, int hod, int min) {
        timePickerFragment = TimePickerFragment.newInstance(hod, min);
        timePickerFragment.setTimeSetCallBack(callback);
    }
    @Override
    public void show(SherlockFragmentActivity activity, String tag)
    {
        timePickerFragment.show(activity.getSupportFragmentManager(), tag);
        
    }

}
