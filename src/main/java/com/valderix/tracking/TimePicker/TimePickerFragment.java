package com.valderix.tracking.TimePicker;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TimePicker;

/**
 * Wraps the platform TimePickerDialog. Without a callback given by the picker, as after the
 * platform recreates the fragment, the hosting activity must implement TimeSetCallBack, which
 * onAttach checks.
 */
public class TimePickerFragment extends DialogFragment {

    private static final String MINS = "MIN_D";
    private static final String HOUR = "HOUR_D";
    private int hour;
    private int minute;
    private ApiTimerPicker.TimeSetCallBack callback;
    private static final String TAG = TimePickerFragment.class.getSimpleName();
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        

        // Saved state takes priority over the arguments. With neither, hour and minute stay 0.
        if (savedInstanceState != null)
        {
            hour = savedInstanceState.getInt(HOUR);
            minute = savedInstanceState.getInt(MINS);
        } else
        {
            Bundle b = getArguments();
            if (b != null)
            {
                hour = b.getInt(HOUR);
                minute = b.getInt(MINS);
            }
        }
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener()
        {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                   callback.OnTimeSet(hourOfDay, minute);
                }

            };
        // The false argument gives a 12-hour clock with AM/PM.
        return new TimePickerDialog(getActivity(), listener, hour, minute, false);
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        FragmentActivity act = getActivity();
        try {
            // Without a given callback it is the hosting activity. A host that does not implement
            // it fails at attach time with a clear message, not later when a time is set.
            if (callback == null) {
                callback = (ApiTimerPicker.TimeSetCallBack)act;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " +ApiTimerPicker.TimeSetCallBack.class.getSimpleName());
        } 
    }
    
    @Override
    public void onDestroyView()
    {
        
        super.onDestroyView();
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Uses the same keys as the arguments, so onCreateDialog reads either bundle the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(HOUR, hour);
        outState.putInt(MINS, minute);
    }
    
    void setTimeSetCallBack(ApiTimerPicker.TimeSetCallBack callback) {
        this.callback = callback;
    }

    /**
     * Passes the initial time through arguments, which the platform keeps when it recreates the
     * fragment.
     */
    public static TimePickerFragment newInstance(int hour, int min)
    {
        TimePickerFragment t = new TimePickerFragment();
        Bundle b = new Bundle();
        b.putInt(HOUR, hour);
        b.putInt(MINS, min);
        t.setArguments(b);
        return t;
    }

}
