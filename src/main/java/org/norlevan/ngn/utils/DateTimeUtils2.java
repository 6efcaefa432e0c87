/*
 * Static date and time helpers on the default time zone and locale. The day checks compare
 * calendar fields of a millisecond instant with the current moment. The formatters turn instants
 * or durations into clock or hh:mm:ss text. Each call builds its own Calendar or SimpleDateFormat,
 * so calls share no state.
 */
package org.norlevan.ngn.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils2 {
    /**
     * 判断两个日期是否在同一天
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // Uses the deprecated local-time getters; getYear counts years since 1900, which is enough
        // for equality. A null date throws NullPointerException.
        if (date1.getDate() == date2.getDate()
                && date1.getMonth() == date2.getMonth()
                && date1.getYear() == date2.getYear()) {
            return true;
        }

        return false;
    }

    /**
     * 判断longTime是否是当天
     */
    public static boolean isToday(long longTime) {
        return DateUtils.isToday(longTime);
    }

    /**
     * 判断longTime是否是当天并且与当前时间在同一分钟
     */
    public static boolean isSameMinute(long longTime) {
        boolean isSameMinute = false;

        // The day check comes first because hour and minute alone would also match the same clock
        // minute on any other day.
        if (isToday(longTime)) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // The current hour and minute are read before the calendar is moved to longTime, since
            // one instance serves both.
            calendar.setTimeInMillis(longTime);

            if (calendar.get(Calendar.HOUR_OF_DAY) == hour
                    && calendar.get(Calendar.MINUTE) == minute) {
                isSameMinute = true;
            }
        }
        return isSameMinute;
    }

    /**
     * 判断longTime是否是昨天
     */
    public static boolean isYesterday(long longTime) {
        Calendar calendar = Calendar.getInstance();
        // Stepping back one day handles month and year rollover, e.g. on March 1 the target is the
        // last day of February, so all three fields must match.
        calendar.add(Calendar.DATE, -1);

        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        calendar.setTimeInMillis(longTime);

        if (calendar.get(Calendar.YEAR) == year
                && calendar.get(Calendar.MONTH) == month
                && calendar.get(Calendar.DATE) == day) return true;
        return false;
    }

    /**
     * 判断longTime是否是明天
     */
    public static boolean isTomorrow(long longTime) {
        Calendar calendar = Calendar.getInstance();
        // Same approach one day ahead; on December 31 the target becomes January 1 of the next
        // year.
        calendar.add(Calendar.DATE, 1);

        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        calendar.setTimeInMillis(longTime);

        if (calendar.get(Calendar.YEAR) == year
                && calendar.get(Calendar.MONTH) == month
                && calendar.get(Calendar.DATE) == day) return true;
        return false;
    }

    /**
     * 判断longTime是否是当年
     */
    public static boolean isSameYear(long longTime) {

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        calendar.setTimeInMillis(longTime);
        return year == calendar.get(Calendar.YEAR);
    }

    /**
     * If 24h format, use 24-hour times
     *
     * @param millis       long in millis
     * @param is24HFormat boolean
     * @return String in "11:59 PM" or "23:59"
     */
    public static String formatClockMillis(long millis, boolean is24HFormat) {
        Date timeTemp = new Date(millis);
        return formatClock(timeTemp, is24HFormat);
    }

    /**
     * If 24h format, use 24-hour times
     *
     * @param date         date
     * @param is24HFormat boolean
     * @return String in "11:59 PM" or "23:59"
     */
    public static String formatClock(Date date, boolean is24HFormat) {

        if (is24HFormat) {
            // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
            return new SimpleDateFormat("HH:mm").format(date);
        } else {
            // The 'a' marker follows the default locale, so the AM/PM text varies by locale.
            return new SimpleDateFormat("hh:mm a").format(date);
        }
    }

    /**
     * get minutes until specific date
     */
    public static long minutesUntil(Date date) {

        Date current = Calendar.getInstance().getTime();

        long diff = date.getTime() - current.getTime();

        // toMinutes truncates toward zero: 90,000 ms ahead gives 1, and 90 seconds in the past
        // gives -1.
        return TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    /**
     * Format a millisecond value as seconds rounded  hh:mm:ss
     */
    public static String formatDurationMs(long ms) {
        // Adding 500 before dividing rounds half up for non-negative values: 1499 ms gives 1.999
        // and casts to 1, 1500 ms gives 2.
        long sec = (long) ((ms + 500) / 1000f);
        return formatHms(sec);
    }

    private static String padTwoDigits(long i) {
        if (i < 10) {
            return "0" + i;
        } else {
            return "" + i;
        }
    }

    /**
     * Format a seconds value as hh:mm:ss
     */
    public static String formatHms(long secs) {

        // Example: 3725 s gives hh 1, mm 2, ss 5, printed "01:02:05".
        long hh = secs / (3600);
        long mm = (secs % 3600) / 60;
        long ss = secs % 60;

        String timecode = "";

        // Hours are omitted when zero, so 125 s prints "02:05".
        if (hh > 0) {
            timecode += padTwoDigits(hh) + ":";
        }

        timecode += padTwoDigits(mm);
        timecode += ":";
        timecode += padTwoDigits(ss);

        return timecode;
    }
}
