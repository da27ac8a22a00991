/*
 * Common contract for the time pickers: show displays one under a tag, and TimeSetCallBack
 * receives the chosen hour and minute.
 */
package com.valderix.tracking.TimePicker;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public interface ApiTimerPicker
{
    public interface TimeSetCallBack
    {
        void OnTimeSet(int hourOfDay, int minute);
    }

    void show(SherlockFragmentActivity activity, String tag);
}
