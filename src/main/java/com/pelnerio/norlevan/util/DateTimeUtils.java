/*
 * Turns timestamps into display text, building on the inherited DateTimeUtils2 helpers for the day
 * tests, clock formatting and durations. Dates that fall today, yesterday or tomorrow are shown as
 * a clock time or as localized day labels from resources. Other dates go through Android
 * DateUtils, dropping the year when it is the current one. The remaining public formatters forward
 * to these describe methods.
 */
package com.pelnerio.norlevan.util;

import android.text.format.DateUtils;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils extends org.norlevan.ngn.utils.DateTimeUtils2 {
	
	public static String getTodayText(){
		return AppConfig.getAppContext().getResources().getString(R.string.day_today);
	}
	
	public static String getYesterdayText(){
		return AppConfig.getAppContext().getResources().getString(R.string.day_yesterday);
	}
	
	public static String getTomorrowText(){
		return AppConfig.getAppContext().getResources().getString(R.string.day_tomorrow);
	}
	
	/**
	 * Parses a date made of three numeric parts split by the separator and
	 * formats it with the year shown.
	 */
	public static String parseDate(String value, String separator, boolean yearFirst){
		// A null value skips parsing and leaves every part at 0. The separator is a regular
		// expression for split, so a dot must be passed as "\\.". Without yearFirst, the order is
		// day, month, year.
		int yr = 0, mo = 0, day = 0;		
		if(value != null){
			String[] tmp = value.split(separator);
			if(yearFirst){
				yr = Integer.parseInt(tmp[0]);
				mo = Integer.parseInt(tmp[1]);
				day = Integer.parseInt(tmp[2]);
			}
			else {
				yr = Integer.parseInt(tmp[2]);
				mo = Integer.parseInt(tmp[1]);
				day = Integer.parseInt(tmp[0]);
			}						
		}
		
		// Starts from the current time, so the hour, minute and second of now remain. Only the
		// year, the month (zero-based, hence mo - 1) and the day are replaced.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, yr);
		cal.set(Calendar.MONTH, mo - 1);
		cal.set(Calendar.DATE, day);		
		return formatDate(cal.getTimeInMillis(), false);
	}
	
	public static String describeTime(long time) {
		return describeDate(new Date(time));
	}
	
	public static String describeDate(Date date) {
		// Today, tomorrow and yesterday become bare labels without a time. Any other date is
		// formatted, with the year omitted when it falls in the current year.
		String result = relativeLabel(date.getTime());				
		if(result == null){
			return formatDate(date.getTime(), isSameYear(date.getTime()));
		}
		return result;
	}
	
	public static String describeDateTime(long time) {
		return describeDateTime(new Date(time));
	}
	
	public static String describeDateTime(Date date) {
		// Today shows only the 24-hour clock, and tomorrow and yesterday prefix their label to it.
		// Other dates show date and 24-hour time, with the year only outside the current year.
		String timeString = formatClock(date, true);
		
		if (isToday(date.getTime())) {
			// Just Show Time
			return timeString;
		} 
		
		if(isTomorrow(date.getTime())) {
			// Join 
			return String.format("%s %s", getTomorrowText(), timeString);			
		}
		
		if (isYesterday(date.getTime())) {
			// Join 
			return String.format("%s %s", getYesterdayText(), timeString);			
		}
			
		return formatDate(date.getTime(), isSameYear(date.getTime()), true, true);
	}
	
	public static String describeRelative(long time) {
		return describeRelative(new Date(time));
	}
	
	public static String describeRelative(Date date) {
		
		if (isToday(date.getTime())) {
			return formatClock(date, true);						
		} 
		
		if(isTomorrow(date.getTime())) {
			return getTomorrowText();
		}

		if (isYesterday(date.getTime())) {
			
			return getYesterdayText();
		}
			
		return formatDate(date.getTime(), isSameYear(date.getTime()));
	}
	
	public static String formatDate(long time, boolean noYear) {
		return formatDate(time, noYear, false, false);
	}
	
	/**
	 * noYear chooses between FORMAT_NO_YEAR and FORMAT_SHOW_YEAR. twentyFourHour has effect only
	 * when includeTime is set.
	 */
	public static String formatDate(long time, boolean noYear, boolean includeTime, boolean twentyFourHour) {
		int flags;
		if (noYear) {
			flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
		} else {
			flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
		}

		// Conditionally add the time
		if (includeTime) {
			flags |= DateUtils.FORMAT_SHOW_TIME;
			if(twentyFourHour){
				flags |= DateUtils.FORMAT_24HOUR; 
			}
		}
		
		return DateUtils.formatDateTime(AppConfig.getAppContext(), time, flags);
	}
	
	public static String formatDate(Date date) {
		return formatDate(date.getTime(), false);
	}

	/** Clock time, e.g. "23:59" or "11:59 PM". */
	public static String formatTime(long time, boolean is24HFormat) {
		return formatClockMillis(time, is24HFormat);
	}

	public static String formatTime(Date date, boolean is24HFormat) {
		return formatClock(date, is24HFormat);
	}

	public static String formatTime(long time) {
		return formatClockMillis(time, true);
	}

	public static String formatDateTime(long time) {
		return describeDateTime(time);
	}

	/** Today, yesterday, tomorrow or the date: the day header in a message list. */
	public static String formatDayHeader(long time) {
		return describeTime(time);
	}

	/** The time for today, else yesterday, tomorrow or the date. */
	public static String formatListDate(long time) {
		return describeRelative(time);
	}

	/** A number of seconds as hh:mm:ss. */
	public static String formatDuration(long seconds) {
		return formatHms(seconds);
	}

	public static String formatSeconds(int seconds) {
		return formatHms(seconds);
	}

	/**
	 * Returns null for any day other than those three, which tells describeDate to fall back to a
	 * full date.
	 */
	private static String relativeLabel(long when) {
		String label = null;
		
		if(isToday(when))
			label = getTodayText();
		else if(isTomorrow(when))
			label = getTomorrowText();
		else if(isYesterday(when))
			label = getYesterdayText();
		return label;
	}
	
	public enum LanguageLocale{
		VN,
		EN,
		ZH_CN,
		ZH_TW,
	}
	
}
