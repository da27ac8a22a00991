/*
 * Adapts the datetimepicker library's TimePickerDialog to the ApiTimerPicker interface, showing it
 * through the activity's platform fragment manager. One constructor builds a new dialog whose
 * listener forwards the picked hour and minute to a TimeSetCallBack. The other wraps an existing
 * fragment cast to TimePickerDialog.
 */
package com.valderix.tracking.TimePicker;

import android.annotation.TargetApi;
import android.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

@TargetApi(11)
public class Api11TimePicker implements ApiTimerPicker
{
    private TimePickerDialog.OnTimeSetListener listener;
    TimePickerDialog timePickerDialog;

    @Override
    public void show(SherlockFragmentActivity activity, String tag)
    {
        timePickerDialog.show(activity.getFragmentManager(), tag);
    }

    public Api11TimePicker(final TimeSetCallBack callBack, int hourOfDay, int minute, boolean is24HourMode)
    {
        listener = new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay,
                    int minute)
            {
                callBack.OnTimeSet(hourOfDay, minute);
            }
        };
        timePickerDialog = TimePickerDialog.newInstance(listener, hourOfDay, minute, is24HourMode);
    }

    public  Api11TimePicker(Fragment f)
    {
        // The cast throws ClassCastException if f is not a TimePickerDialog, and this constructor
        // attaches no listener of its own.
        timePickerDialog = (TimePickerDialog)f;
    }
}
