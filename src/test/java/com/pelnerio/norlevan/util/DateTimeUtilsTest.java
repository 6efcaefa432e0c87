/*
 * Tests how dates and durations are turned into text. The first test builds times at 09:05 today,
 * yesterday, tomorrow, four days back and about two years back, then checks the day headers, the
 * list labels and the date parsing. The second test checks how durations are padded and how
 * milliseconds are rounded.
 */
package com.pelnerio.norlevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {
    @Test
    public void listsLabelTodayYesterdayTomorrowAndShowTheYearOnlyForOtherYears() {
        // Robolectric's clock (read by android.text.format.DateUtils) starts in 1970: set it to now
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Only the hour and minute are set; seconds and milliseconds keep the current time's
        // values, which does not affect the "09:05" text.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 5);
        long today = c.getTimeInMillis();
        int year = c.get(Calendar.YEAR);
        c.add(Calendar.DATE, -1);
        long yesterday = c.getTimeInMillis();
        // Yesterday plus 2 days gives tomorrow.
        c.add(Calendar.DATE, 2);
        long tomorrow = c.getTimeInMillis();
        // Tomorrow minus 5 days gives four days before today.
        c.add(Calendar.DATE, -5);
        long older = c.getTimeInMillis();
        // This is false only when today is one of the first four days of January. For example, on
        // Jan 2 the date four days back is Dec 29 of the year before.
        boolean olderSameYear = c.get(Calendar.YEAR) == year;
        // c now holds a date about two years back, so c.get(YEAR) on the assertion below reads
        // that earlier year.
        c.add(Calendar.YEAR, -2);
        long twoYearsAgo = c.getTimeInMillis();

        // day headers (chat) and history groups
        assertEquals(DateTimeUtils.getTodayText(), DateTimeUtils.formatDayHeader(today));
        assertEquals(DateTimeUtils.getYesterdayText(), DateTimeUtils.formatDayHeader(yesterday));
        assertEquals(DateTimeUtils.getTomorrowText(), DateTimeUtils.formatDayHeader(tomorrow));
        // In the same year the header must not show the year. Across a new year it must show the
        // previous year.
        assertEquals(!olderSameYear, DateTimeUtils.formatDayHeader(older).contains(String.valueOf(year - (olderSameYear ? 0 : 1))));
        assertTrue(DateTimeUtils.formatDayHeader(twoYearsAgo).contains(String.valueOf(c.get(Calendar.YEAR))));
        // message list: the clock for today, the day label otherwise
        assertEquals("09:05", DateTimeUtils.formatListDate(today));
        assertEquals(DateTimeUtils.getYesterdayText(), DateTimeUtils.formatListDate(yesterday));
        assertEquals(DateTimeUtils.getYesterdayText() + " 09:05", DateTimeUtils.describeDateTime(yesterday));
        assertEquals("09:05", DateTimeUtils.describeDateTime(today));
        // year-first and day-first dates read the same day
        String parsed = DateTimeUtils.parseDate("2018-04-25", "-", true);
        // A year-first date with a "-" separator and a day-first date with a "/" separator must
        // give the same text.
        assertEquals(parsed, DateTimeUtils.parseDate("25/04/2018", "/", false));
        assertTrue(parsed, parsed.contains("2018") && parsed.contains("25"));
    }

    @Test
    public void durationsShowMinutesAndSecondsAndHoursOnlyWhenThereAreAny() {
        // Minutes and seconds are always two digits, so zero gives "00:00".
        assertEquals("00:00", DateTimeUtils.formatDuration(0));
        assertEquals("02:05", DateTimeUtils.formatDuration(125));
        // 3725 s is 1 h 2 min 5 s, so the hours field appears only here.
        assertEquals("01:02:05", DateTimeUtils.formatDuration(3725));
        // 360000 s is 100 h, and the hours field grows past two digits.
        assertEquals("100:00:00", DateTimeUtils.formatSeconds(360000));
        // milliseconds round to the nearest second
        assertEquals("00:01", DateTimeUtils.formatDurationMs(1499));
        assertEquals("00:02", DateTimeUtils.formatDurationMs(1500));
    }
}
