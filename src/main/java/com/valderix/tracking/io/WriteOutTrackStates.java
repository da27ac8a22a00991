/*
 * Dumps every stored track with its state changes, and every stored rule with its alarm settings,
 * into text files in the public Downloads folder. Each export queries a content provider for all
 * ids sorted by _id and loads the full object by id through TrackProviderUtils. It writes one
 * formatted line per object plus indented detail lines, then asks the media scanner to index the
 * file. Any failure is rethrown as a RuntimeException, and the writer and cursor are closed in
 * finally either way.
 */
package com.valderix.tracking.io;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.valderix.tracking.content.RuleTableDef;
import com.valderix.tracking.content.TrackProviderUtils;
import com.valderix.tracking.content.TrackTableDef;
import com.valderix.tracking.data.AlarmSpec;
import com.valderix.tracking.data.Rule;
import com.valderix.tracking.data.Track;
import com.valderix.tracking.data.TrackState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class WriteOutTrackStates {

    private static final String TAG = WriteOutTrackStates.class
            .getName();
    
    
    /**
     * Overwrites Downloads/track.txt on every call, because FileWriter is opened without append
     * mode.
     */
    public void exportTrack(Context context) {
        
        TrackProviderUtils providerUtils = TrackProviderUtils.Factory
                .get(context);

        Cursor cursor = null;
        BufferedWriter out = null;
        try {

          File file = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_DOWNLOADS), "track.txt");
          out = new BufferedWriter(new FileWriter(file));
          
            
            cursor = context.getContentResolver()
                    .query(TrackTableDef.CONTENT_URI,
                            null, null, null, "_id");
            // Only the _id column is read from each row; the full Track, including its state list,
            // comes from providerUtils.getTrack.
            while (cursor.moveToNext())
            {
                int columnIndex = cursor
                        .getColumnIndexOrThrow("_id");
                long trackId = cursor.getLong(columnIndex);
                Track track = providerUtils.getTrack(trackId);
                // The end time goes into a Calendar for %tT, which prints hours:minutes:seconds;
                // lastKnownTime is passed as a long, which %tT also reads as epoch milliseconds.
                Calendar endTime = Calendar.getInstance();
                endTime.setTimeInMillis(track.getEndTimeStamp());
                
                String line =  String.format("Track Id %1d,  rule Id %2d, contacts %3s, memo %4s, addreess %5s ,startTime %6s, endTime %7tT , "
                        + "lastKnowLatitude %8f,  lastKnowLongtitude %9f, lastKnownTime %10tT\r\n",track.getId(),track.getRuleId(),track.getContacts(),track.getMemo(), track.getAddressLabel(), track.getStartTime(), endTime,
                        track.getLastKnownLatitude(), track.getLastKnownLongitude(), track.getLastKnownTime());
                out.write(line);
                
                ArrayList<TrackState> states = track.getTrackStates();
                // One tab-indented line per state, with its time printed as hours:minutes:seconds
                // from the millisecond timestamp.
                for (TrackState state : states) {
                    Calendar eventTime = Calendar.getInstance();
                    eventTime.setTimeInMillis(state.getTimeStamp());
                    String msg = String.format("\tstate %1s , time %2tT\r\n", state.getState(), state.getTimeStamp());
                    Log.d(TAG, msg);
                    out.write(msg);
                }

               
                
            }
            // Scanning adds the new file to the media store so it shows up outside the app; the
            // listener ignores the result.
            MediaScannerConnection.OnScanCompletedListener scanCompletedListener 
             = new MediaScannerConnection.OnScanCompletedListener()  {

                 @Override
                 public void onScanCompleted(String path, Uri uri) {
                     

                 }
};
           
            MediaScannerConnection.scanFile(context, new String[] {   file.toString() }, null, scanCompletedListener);
            
        } catch (Exception e) {
            // Wraps checked exceptions into one unchecked failure; the finally block still closes
            // the writer and cursor.
            throw new RuntimeException(e);
        } finally {
            // Closing also flushes the BufferedWriter, so lines written before a failure still
            // reach the file; a failing close is ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (cursor != null) {
                cursor.close();
            }
          
        }
    }
    
    /**
     * Same steps as exportTrack but for rules, overwriting Downloads/rule.txt. Each rule gives a
     * header line with id, name and radius, then a tab-indented line with the alarm's start and
     * expire time.
     */
    public void exportRule(Context context) {
        
        TrackProviderUtils providerUtils = TrackProviderUtils.Factory
                .get(context);

        Cursor cursor = null;
        BufferedWriter out = null;
        try {

          File file = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_DOWNLOADS), "rule.txt");
          out = new BufferedWriter(new FileWriter(file));
          
            
            cursor = context.getContentResolver()
                    .query(RuleTableDef.CONTENT_URI,
                            null, null, null, "_id");
            while (cursor.moveToNext())
            {
                int columnIndex = cursor
                        .getColumnIndexOrThrow("_id");
                long ruleId = cursor.getLong(columnIndex);
                Rule rule = providerUtils.getRule(ruleId);
               
                
                String line =  String.format("RuleID Id %1d,  rule name %2s, RADIUS %3d,\r\n", rule.getId(),rule.getName(),rule.getRadius());
                out.write(line);
                // The alarm must be non-null here, as it is for rules built by getEmptyRule. Its
                // expire time is printed with %d, so it must be an integral value.
                AlarmSpec alarm = rule.getAlarm();
                String msg = String.format("\talarm startTime %1s , expireTime %2d\r\n", alarm.getStartTime(),
                        alarm.getExpireTime());
                Log.d(TAG, msg);
                out.write(msg);
                
            }
            
            MediaScannerConnection.OnScanCompletedListener scanCompletedListener 
            = new MediaScannerConnection.OnScanCompletedListener()  {
    
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    

                }
};
   
            MediaScannerConnection.scanFile(context, new String[] {   file.toString() }, null, scanCompletedListener);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            
        }
    }
}
