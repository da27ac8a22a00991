/*
 * Converts alarm start times written like 07:30PM into epoch milliseconds on the current day. It
 * also decides whether a moment falls inside an alarm's tracking window, which runs from that
 * start to the start plus its expire time scaled by GlobalConstant.MIN.
 */
package com.valderix.tracking.utils;

import com.valderix.tracking.GlobalConstant;
import com.valderix.tracking.data.AlarmSpec;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtils {
	/**
	 * hh:mma is 12-hour time with an AM/PM marker, the same shape the regex below accepts.
	 */
	private static SimpleDateFormat alarmTimeFormatter=new SimpleDateFormat("hh:mma");
	private static  String timePattern = "(\\d{1,2}):(\\d{1,2})([apAP][mM])";
	private static Pattern pattern = Pattern.compile(timePattern);
	private static long minsInMills=GlobalConstant.MIN;
	
	public static String formatAlarmDate(Date date) {
		return alarmTimeFormatter.format(date);
	}

	public static Date parse(String time) throws Exception {
	
		return alarmTimeFormatter.parse(time);
	}

	public static long getTriggerTime(String startTime) {
		// Keeps today's date and replaces only the time of day, so the result may already lie in
		// the past. Ranges are not checked: the lenient Calendar rolls 1:75PM over to 2:15PM.
		Calendar cal = Calendar.getInstance();
		Matcher matcher = pattern.matcher(startTime);
		if(matcher.matches()){
			int hour=Integer.parseInt(matcher.group(1));
			int min=Integer.parseInt(matcher.group(2));
			if(matcher.group(3).equalsIgnoreCase("PM")){
				cal.set(Calendar.AM_PM,Calendar.PM);
			}else{
				cal.set(Calendar.AM_PM, Calendar.AM);
			}
			// Calendar.HOUR runs 0-11, so 12AM and 12PM are 0 on that field.
			cal.set(Calendar.HOUR, hour == 12 ? 0 : hour);
			cal.set(Calendar.MINUTE, min);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}else{
			throw new IllegalArgumentException("Invalidate time format");
			
		}
		
		return cal.getTimeInMillis();
	}

	public static boolean isInTrackTimeScope(AlarmSpec alarm, Calendar currentTime) {
		// These lines change the caller's Calendar. Zeroing seconds and milliseconds compares
		// whole minutes, as the trigger time is zeroed the same way.
		currentTime.set(Calendar.SECOND, 0);
		currentTime.set(Calendar.MILLISECOND, 0);
		
		long currentTimeInMills=currentTime.getTimeInMillis();
		long triggerTimeInMills=getTriggerTime(alarm.getStartTime());
		long timeOutTime=timeOutTime(alarm);
		// Both bounds are inclusive. For example, a start of 07:30PM with expire 30 covers 7:30PM
		// through 30 × MIN later, with both ends computed on today's date.
		return currentTimeInMills>=triggerTimeInMills&&currentTimeInMills<=timeOutTime;
	}

	public static long timeOutTime(AlarmSpec alarm) {
		long triggerTimeInMills=getTriggerTime(alarm.getStartTime());
		// The window end is the start time plus expire time × GlobalConstant.MIN milliseconds.
		return triggerTimeInMills+alarm.getExpireTime()*minsInMills;
	}



}
