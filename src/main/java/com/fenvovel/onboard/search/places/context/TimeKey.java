/*
 * Value key that pairs an hour-of-day bucket with a day of week, built from raw hours and Calendar
 * day constants through the two nested enums. Equality and hashing use only the two enum values,
 * so keys made from hours 5 and 10 on the same day are equal. That lets keys built at different
 * times find the same map entry. The setters change fields that feed hashCode, so a key must not
 * be changed while it sits in a hashed collection.
 */
package com.fenvovel.onboard.search.places.context;

import java.util.Calendar;

/**
 * <pre>
 * TimeKey is full param of HourBucket and DayOfWeek.
 * </pre>
 */
public class TimeKey extends Context {

    private HourBucket localTime;
    private DayOfWeek weekday;

    /**
     * The raw hour is bucketed at once; for example, 14 becomes Afternoon.
     */
    public TimeKey(int localTime, DayOfWeek weekday) {
        this.localTime = HourBucket.getHourBucket(localTime);
        this.weekday = weekday;
    }

    /**
     * The weekday is a Calendar constant (SUNDAY is 1 through SATURDAY is 7), or 10 or 11 for the
     * aggregates, and DayOfWeek.get maps it.
     */
    public TimeKey(int localTime, int weekday) {
        this.localTime = HourBucket.getHourBucket(localTime);
        this.weekday = DayOfWeek.get(weekday);
    }

    public TimeKey(HourBucket localTime, DayOfWeek weekday) {
        super();
        this.localTime = localTime;
        this.weekday = weekday;
    }

    public HourBucket getLocalTime() {
        return localTime;
    }

    public void setLocalTime(HourBucket localTime) {
        this.localTime = localTime;
    }

    public DayOfWeek getWeekday() {
        return weekday;
    }

    public void setWeekday(DayOfWeek weekday) {
        this.weekday = weekday;
    }

    /**
     * The hash is 31 * (31 + bucket ordinal) + day ordinal; for example, Morning (1) with Tuesday
     * (1) gives 31 * 32 + 1 = 993.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + localTime.ordinal();
        result = prime * result + weekday.ordinal();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a plain TimeKey.
        if (getClass() != obj.getClass())
            return false;
        TimeKey other = (TimeKey) obj;
        if (localTime != other.localTime)
            return false;
        if (weekday != other.weekday)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The day comes first; for example, Friday with the 17–21 bucket prints "Friday:Night".
        return weekday.name() + ":" + localTime.name();
    }

    /**
     * There are seven single days plus two aggregate values, Weekday and Weekend.
     */
    public static enum DayOfWeek {
        Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday, Weekday, Weekend;

        public static DayOfWeek getWeekdayAndWeekend(int weekday) {
            return getWeekdayAndWeekend(DayOfWeek.get(weekday));
        }

        /**
         * Only Saturday and Sunday yield Weekend; any other value yields Weekday.
         */
        public static DayOfWeek getWeekdayAndWeekend(DayOfWeek weekday) {
            if (weekday.equals(DayOfWeek.Saturday) || weekday.equals(DayOfWeek.Sunday))
                return DayOfWeek.Weekend;
            return DayOfWeek.Weekday;
        }

        /**
         * Values 10 and 11 lie outside Calendar's 1–7 range and select the aggregates. Any other
         * unknown int falls back to Monday rather than failing.
         */
        public static DayOfWeek get(int weekday) {
            switch (weekday) {
                case Calendar.MONDAY:
                    return DayOfWeek.Monday;
                case Calendar.TUESDAY:
                    return DayOfWeek.Tuesday;
                case Calendar.WEDNESDAY:
                    return DayOfWeek.Wednesday;
                case Calendar.THURSDAY:
                    return DayOfWeek.Thursday;
                case Calendar.FRIDAY:
                    return DayOfWeek.Friday;
                case Calendar.SATURDAY:
                    return DayOfWeek.Saturday;
                case Calendar.SUNDAY:
                    return DayOfWeek.Sunday;
                case 10:
                    return DayOfWeek.Weekday;
                case 11:
                    return DayOfWeek.Weekend;
                default:
                    return DayOfWeek.Monday;
            }
        }
    }


    public static enum HourBucket {
        PreMorning, Morning, Noon, Afternoon, Night, MidNight;

        /**
         * Hours 22, 23, 0 and 1 wrap around midnight into MidNight. Hours 2–4 give PreMorning,
         * 5–10 Morning, 11–13 Noon, 14–16 Afternoon and 17–21 Night. Out-of-range values such as
         * -1 or 24 also give Night.
         */
        public static HourBucket getHourBucket(int hour) {
            switch (hour) {
                case 0:
                case 1:
                case 22:
                case 23:
                    return MidNight;
                case 2:
                case 3:
                case 4:
                    return PreMorning;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    return Morning;
                case 11:
                case 12:
                case 13:
                    return Noon;
                case 14:
                case 15:
                case 16:
                    return Afternoon;
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                    return Night;
                default:
                    return Night;
            }
        }
    }
}
