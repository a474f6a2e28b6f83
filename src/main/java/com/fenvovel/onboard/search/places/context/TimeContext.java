/*
 * A read-only wrapper over a Calendar that exposes hour, day of week, minute and second. It is
 * built either from a string in a fixed pattern or from an existing Calendar. A string that fails
 * to parse yields null instead of an exception.
 */
package com.fenvovel.onboard.search.places.context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A hour context which supports readonly access to date information.
 *
 * TimeContext
 *
 */
public class TimeContext{

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static ThreadLocal<DateFormat> dateFormatThreadLocal = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        }
    };

    private Calendar calendar;

    private static Date parseDate(String dateStr){
        Date date = null;
        try {
            // A ParseException is swallowed, and the resulting null makes getTimeContext return
            // null.
            date = dateFormatThreadLocal.get().parse(dateStr);
        } catch (ParseException e) {
        }
        return date;
    }

    /**
     * Date String in format "yyyy-MM-dd'T'HH:mm:ssZ". e.g. "2012-06-25T13:26:00-0700"
     */
    public static TimeContext getTimeContext(String dateString){
        Date date = parseDate(dateString);
        if (date == null){
            return null;
        }
        // Uses the JVM default time zone, so the getters report fields in that zone rather than
        // the string's offset. For example "2012-06-25T13:26:00-0700" read in a UTC JVM gives hour
        // 20.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return new TimeContext(calendar);
    }

    /**
     * Stores the given calendar itself, so later changes by the caller show through the getters.
     */
    public static TimeContext getTimeContext(Calendar calendar){
        return new TimeContext(calendar);
    }


    private TimeContext(Calendar calendar){
        this.calendar = calendar;
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getDayOfWeek() {
        // Follows Calendar numbering: SUNDAY is 1 and SATURDAY is 7.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public int getMinutes() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }
}
