/*
 * Plain JUnit tests of TimeUtils: parsing 12-hour start-time strings into today's epoch millis,
 * formatting a time back into that form, and the inclusive window from a start time to its expiry.
 */
package com.valderix.tracking.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valderix.tracking.data.AlarmSpec;

import org.junit.Test;

import java.util.Calendar;

public class TimeUtilsTest {

    /**
     * Seconds and milliseconds are zeroed because parsed trigger times carry none, so the millis
     * compare exactly.
     */
    private static Calendar todayAt(int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    @Test
    public void triggerTimeIsTodayAtTheGivenTwelveHourTime() {
        assertEquals(todayAt(12, 30).getTimeInMillis(), TimeUtils.getTriggerTime("12:30PM"));
        // 12:15AM is 00:15; lower-case pm and a one-digit hour are accepted too.
        assertEquals(todayAt(0, 15).getTimeInMillis(), TimeUtils.getTriggerTime("12:15AM"));
        assertEquals(todayAt(19, 5).getTimeInMillis(), TimeUtils.getTriggerTime("7:05pm"));
        assertEquals(todayAt(7, 30).getTimeInMillis(), TimeUtils.getTriggerTime("07:30AM"));
        try {
            // A 24-hour time with no AM/PM marker throws IllegalArgumentException.
            TimeUtils.getTriggerTime("19:05");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void thePickersFormatReadsBackAsTheSameTime() throws Exception {
        String noon = TimeUtils.formatAlarmDate(todayAt(12, 30).getTime());
        assertEquals("12:30PM", noon);
        assertEquals(todayAt(12, 30).getTimeInMillis(), TimeUtils.getTriggerTime(noon));
    }

    @Test
    public void theTrackWindowRunsFromTheStartTimeToItsExpiryBothIncluded() {
        AlarmSpec alarm = new AlarmSpec();
        alarm.setStartTime("08:00AM");
        alarm.setExpireTime(30);

        // timeOutTime adds the expiry minutes, so 08:00AM plus 30 is 08:30 today; both ends are
        // inside the window, and a minute past either side is outside.
        assertEquals(todayAt(8, 30).getTimeInMillis(), TimeUtils.timeOutTime(alarm));
        assertTrue(TimeUtils.isInTrackTimeScope(alarm, todayAt(8, 0)));
        assertTrue(TimeUtils.isInTrackTimeScope(alarm, todayAt(8, 30)));
        assertFalse(TimeUtils.isInTrackTimeScope(alarm, todayAt(7, 59)));
        assertFalse(TimeUtils.isInTrackTimeScope(alarm, todayAt(8, 31)));
    }
}
