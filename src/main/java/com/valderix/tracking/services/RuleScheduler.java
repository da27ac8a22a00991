package com.valderix.tracking.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.utils.SystemUtils;
import com.valderix.tracking.utils.TimeUtils;

//when the client policy rule changed, this scheduler will be called, The scheduler will
// reset the alarm time for each rule.

public class RuleScheduler extends ContentObserver {
    private static final String TAG= RuleScheduler.class.getSimpleName();
    private Context context;

    private TrackProviderUtils trackProviderUtils;

    public RuleScheduler(Handler handler, TrackProviderUtils trackProviderUtils,Context context) {
        super(handler);
        this.trackProviderUtils = trackProviderUtils;
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {

        Log.d(TAG, "rule changed");
        // The query and alarm work run on the AsyncTask background thread. The toast is shown
        // afterwards on the main thread in onPostExecute.
        SetAlarmTask task = new SetAlarmTask();
        task.execute();
    }

    private void resetAlarm() {
        Cursor cursor = null;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        try {


            cursor = trackProviderUtils.getRules();

            while (cursor != null && cursor.moveToNext()) {
                Rule rule = trackProviderUtils.createRule(cursor);

                // Inactive rules are skipped, and any alarm already set for them is left in place.
                if(rule.isActive()) {
                    // The same rule id yields an equal PendingIntent, so cancel removes the alarm
                    // set earlier for that rule.
                    PendingIntent pendingIntent =ServiceIntentUtils.getSetTrackAlarmPendingIntent(rule.getId(), context);
                    String time = rule.getAlarm().getStartTime();

                    //cancel the old alarmer and reset it with the new rule setting
                    try {
                        alarmManager.cancel(pendingIntent);
                        // A daily alarm at wall-clock time that wakes the device. An IllegalArgumentException for
                        // one rule is logged and the loop moves on to the next rule.
                        SystemUtils.setDailyRepeatingAlarm(context, TimeUtils.getTriggerTime(time), pendingIntent);
                    } catch (IllegalArgumentException iae) {
                        Log.d(TAG,iae.getMessage());
                    }
                }//end if ; -----active rule
            }//end while
        } finally {
            // The cursor is closed even when createRule or the alarm calls throw.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private class SetAlarmTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            resetAlarm();
            return null;
        }

        protected void onPostExecute( Void aVoid) {
            Toast toast = Toast.makeText(context,"alarm has been updated based on the nue rules",Toast.LENGTH_SHORT );
            toast.show();
        }
    }

}
