/*
 * Keeps a half-open span [start, end) of epoch milliseconds and clamps, intersects, unites or
 * subtracts it in place. When a union or subtraction leaves two disjoint pieces, merge returns
 * false, this object keeps the first piece and getAddition copies out the second. Overlap tests
 * are strict, so spans that only touch stay separate.
 */
package com.fenvovel.onboard.commons.timedomain;

import java.util.Calendar;

public class TimeDomainInterval implements Cloneable, Comparable<TimeDomainInterval> {
    private long start;

    private long end;

    private long additionalStart;

    private long additionalEnd;

    /**
     * Works on a clone so the caller's Calendar is unchanged; the span runs from local midnight to
     * the next midnight.
     */
    TimeDomainInterval(Calendar date) {
        date = (Calendar) date.clone();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        start = date.getTimeInMillis();

        date.add(Calendar.DAY_OF_MONTH, 1);
        end = date.getTimeInMillis();
    }

    private TimeDomainInterval(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * E.g. a 00:00–24:00 day with min 08:00 and max 12:00 becomes 08:00–12:00; bounds outside the
     * day leave start >= end and return false.
     */
    public boolean apply(Calendar min, Calendar max) {
        start = Math.max(start, min.getTimeInMillis());
        end = Math.min(end, max.getTimeInMillis());

        return isValid();
    }

    public boolean isValid() {
        return start < end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * @return true: result contain only one segment. false: contain multiple segments.
     */
    public boolean merge(TimeDomainInterval other, TimeDomainItem.Operand type) {
        // On false the second segment lives only in the additional fields until getAddition reads
        // it.
        switch (type) {
        case AND:
            return and(other);
        case OR:
            return or(other);
        case BUT:
            return but(other);
        default:
            throw new IllegalArgumentException("Invalid time domain operator " + type);
        }
    }

    public TimeDomainInterval getAddition() {
        return new TimeDomainInterval(additionalStart, additionalEnd);
    }

    /**
     * 08–12 with 10–14 gives 08–14, but 08–10 and 10–12 do not overlap, so 10–12 becomes the
     * addition and false is returned.
     */
    private boolean or(TimeDomainInterval other) {
        if (other == null || !other.isValid()) {
            return true;
        }

        if (overlap(other)) {
            start = Math.min(start, other.start);
            end = Math.max(end, other.end);
            return true;
        } else {
            additionalStart = other.start;
            additionalEnd = other.end;
            return false;
        }
    }

    /**
     * No common part zeroes everything, making this invalid; true is still returned since at most
     * one segment remains.
     */
    private boolean and(TimeDomainInterval other) {
        if (other == null || !other.isValid() || !overlap(other)) {
            reset();
        } else {
            start = Math.max(start, other.start);
            end = Math.min(end, other.end);
        }
        return true;
    }

    /**
     * Removing a strictly inner span splits this, e.g. 08–18 minus 12–13 keeps 08–12 and puts
     * 13–18 in the addition. Equal spans pass neither contain test and end with start equal to
     * end, which is invalid.
     */
    private boolean but(TimeDomainInterval other) {
        if (other == null || !other.isValid() || !overlap(other)) {
            return true;
        }

        if (contain(other)) {
            additionalStart = other.end;
            additionalEnd = end;
            end = other.start;

            return false;
        } else if (other.contain(this)) {
            reset();
        } else {
            if (start < other.start) {
                end = other.start;
            } else {
                start = other.end;
            }
        }

        return true;
    }

    private boolean contain(TimeDomainInterval other) {
        return start < other.start && end > other.end;
    }

    private boolean overlap(TimeDomainInterval other) {
        return start < other.end && end > other.start;
    }

    private void reset() {
        start = end = additionalStart = additionalEnd = 0L;
    }

    public TimeDomainInterval clone() {
        TimeDomainInterval ret = new TimeDomainInterval(start, end);
        ret.additionalStart = additionalStart;
        ret.additionalEnd = additionalEnd;

        return ret;
    }

    @Override
    public int compareTo(TimeDomainInterval other) {
        // Ascending start, then descending end so the longest span comes first; a null other sorts
        // after this.
        if (other == null) {
            return -1;
        }

        if (start != other.start) {
            return Long.valueOf(start).compareTo(other.start);
        } else {
            return Long.valueOf(other.end).compareTo(end);
        }
    }

    @Override
    public String toString() {
        // Uses the default time zone and adds one to Calendar's zero-based month.
        StringBuilder sb = new StringBuilder();

        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(start);
        sb.append(String.format("%04d-%02d-%02d %02d:%02d",
            c.get(Calendar.YEAR), 1 + c.get(Calendar.MONTH), c.get(Calendar.DATE),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));

        sb.append(" -- ");

        c.setTimeInMillis(end);
        sb.append(String.format("%04d-%02d-%02d %02d:%02d",
            c.get(Calendar.YEAR), 1 + c.get(Calendar.MONTH), c.get(Calendar.DATE),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));

        return sb.toString();
    }
}
