/*
 * Wraps a Calendar, built either from a timestamp string parsed with one shared pattern or taken
 * from the caller, and exposes its hour of day and day of week.
 */
package com.fenvovel.onboard.search.places.context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * TimeContext holds the date-time context.
 */

public class TimeContext {
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    private static Date parseDate(String str) {
        Date date = null;
        try {
            // SimpleDateFormat keeps state while parsing, so the shared static instance is locked
            // for each parse.
            synchronized (dateFormat) {
                date = dateFormat.parse(str);
            }
        } catch (ParseException e) {
        }
        return date;
    }

    /**
     * Returns null when parsing fails. The Calendar uses the JVM default time zone, so the hour
     * follows that zone, not the offset written in the text.
     */
    public static TimeContext getTimeContext(String dateTimeStr) {
        Date date = parseDate(dateTimeStr);
        if (date == null)
            return null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return new TimeContext(cal);
    }

    /**
     * The calendar is stored without a copy, so the caller's later changes show through.
     */
    public static TimeContext getTimeContext(Calendar calendar) {
        return new TimeContext(calendar);
    }

    private Calendar calendar;

    private TimeContext(Calendar calendar) {
        this.calendar = calendar;
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns a Calendar constant from 1 (Sunday) to 7, the input that TimeKey.DayOfWeek.get
     * expects.
     */
    public int getDayOfWeek() {
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

}
