/*
 * Holds one token of a time-domain expression: an operator (OR, BUT, AND) or a BASE value of unit
 * letters with numbers, optionally flagged as a time point. parse turns the value into a map from
 * Unit to number, and each Unit names the Calendar field it drives. forward reads the value as a
 * pattern of fields anchored near a base time, and move reads it as a duration added to a time.
 * Map entries come out in enum order y, M, w, d, t, h, m, s, which forward relies on.
 */
package com.fenvovel.onboard.commons.timedomain;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

final public class TimeDomainItem {
    enum Operand {
        BASE, OR, BUT, AND
    }

    private Operand type;
    private CharSequence value;
    private boolean isTimePoint;

    /**
     * AND against OR or BUT gives 1, OR or BUT against AND gives -1, and all other pairs,
     * including BASE or equal operators, give 0.
     */
    public static int compareOperator(Operand type, Operand other) {
        int result = 0;
        switch (type) {
        case AND:
            result = (other == Operand.OR || other == Operand.BUT) ? 1 : 0;
            break;
        case OR:
        case BUT:
            result = (other == Operand.AND) ? -1 : 0;
            break;
        }
        return result;
    }

    public TimeDomainItem() {
        type = Operand.BASE;
    }

    public Operand getType() {
        return type;
    }

    public void setType(Operand type) {
        this.type = type;
    }

    public CharSequence getValue() {
        return value;
    }

    public void setValue(CharSequence value) {
        this.value = value;
    }

    public boolean isTimePoint() {
        return isTimePoint;
    }

    public void setTimePoint(boolean isTimePoint) {
        this.isTimePoint = isTimePoint;
    }

    /**
     * Rejects an empty value, which lets parseDuration refuse a bracket pair with nothing inside.
     */
    public boolean isValid() {
        return type != null && value != null && value.length() > 0;
    }

    /**
     * Constant names are the letters parse looks up with valueOf, so they are case sensitive: M is
     * month and m is minute.
     */
    enum Unit {
        y {
            @Override
            public int getUnit() {
                return Calendar.YEAR;
            }
        },
        M {
            @Override
            public int getUnit() {
                return Calendar.MONTH;
            }
        },
        w {
            @Override
            public int getUnit() {
                return Calendar.WEEK_OF_YEAR;
            }
        },
        d {
            @Override
            public int getUnit() {
                return Calendar.DAY_OF_MONTH;
            }
        },
        t {
            @Override
            public int getUnit() {
                return Calendar.DAY_OF_WEEK;
            }
        },
        h {
            @Override
            public int getUnit() {
                return Calendar.HOUR_OF_DAY;
            }
        },
        m {
            @Override
            public int getUnit() {
                return Calendar.MINUTE;
            }
        },
        s {
            @Override
            public int getUnit() {
                return Calendar.SECOND;
            }
        };

        public abstract int getUnit();
    }

    /**
     * Date-level units by declaration order: y, M, w, d and t; h, m and s lie outside the range.
     */
    private static EnumSet<Unit> DAYS = EnumSet.range(Unit.y, Unit.t);

    /**
     * Calculate the first time point which matching the definition of itself.
     *
     * @param base
     *            The base time point.
     * @return The first time point matching the definition of the specified item.
     */
    public Calendar forward(Calendar base) {
        Calendar result = (Calendar) base.clone();
        // Clearing drops every field copied from base, so unset ones fall to Calendar defaults;
        // the week settings below fix what w and t numbers mean.
        result.clear();

        result.setMinimalDaysInFirstWeek(1);
        result.setFirstDayOfWeek(Calendar.SUNDAY);

        EnumMap<Unit, Integer> values = parse(value);
        // Counts date-level units so the fill-in switch below runs once, on the last of them,
        // after all given date fields are set.
        int daysCount = 0;
        for (Unit unit : values.keySet()) {
            if (DAYS.contains(unit)) {
                daysCount += 1;
            }
        }

        // With no date-level unit, the time-of-day branches copy the date from base themselves.
        final boolean shouldBigger = daysCount == 0;

        for (Map.Entry<Unit, Integer> entry : values.entrySet()) {
            Unit unit = entry.getKey();
            result.set(unit.getUnit(), entry.getValue());

            if (DAYS.contains(unit)) {
                --daysCount;

                // Missing coarser fields come from base, and the result is stepped back while
                // after base. E.g. M3 (stored as 2) with a base in February first gives 1 March of
                // base's year, which is after base, so one year is removed.
                if (daysCount == 0) {
                    switch (unit) {
                    case y:
                        result.set(Calendar.MONTH, Calendar.JANUARY);
                        result.set(Calendar.DATE, 1);
                        break;
                    case M:
                        result.set(Calendar.DATE, 1);
                        if (!values.containsKey(Unit.y)) {
                            result.set(Calendar.YEAR, base.get(Calendar.YEAR));

                            while (result.after(base)) {
                                result.add(Calendar.YEAR, -1);
                            }
                        }
                        break;
                    case w:
                        result.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

                        if (!values.containsKey(Unit.y)) {
                            result.set(Calendar.YEAR, base.get(Calendar.YEAR));

                            while (result.after(base)) {
                                result.add(Calendar.YEAR, -1);
                            }
                        }
                        break;
                    case d:
                        if (!values.containsKey(Unit.y)) {
                            if (values.containsKey(Unit.M)) {
                                result.set(Calendar.YEAR, base.get(Calendar.YEAR));

                                while (result.after(base)) {
                                    result.add(Calendar.YEAR, -1);
                                }
                            } else {
                                result.set(Calendar.YEAR, base.get(Calendar.YEAR));
                                result.set(Calendar.MONTH, base.get(Calendar.MONTH));

                                while (result.after(base)) {
                                    result.add(Calendar.MONTH, -1);
                                }
                            }
                        } else if (!values.containsKey(Unit.M)) {
                            int month = base.get(Calendar.MONTH);
                            result.set(Calendar.MONTH, month);

                            while (result.after(base) && --month >= 0) {
                                result.add(Calendar.MONTH, -1);
                            }
                        }
                        break;
                    // Day numbers follow Calendar, where 1 is Sunday. Without a week, base's week
                    // is used and stepped back weekly; with a year but no week, stepping stops at
                    // week 1.
                    case t:
                        if (!values.containsKey(Unit.y)) {
                            if (values.containsKey(Unit.w)) {
                                result.set(Calendar.YEAR, base.get(Calendar.YEAR));

                                while (result.after(base)) {
                                    result.add(Calendar.YEAR, -1);
                                }
                            } else {
                                result.set(Calendar.YEAR, base.get(Calendar.YEAR));
                                result.set(Calendar.WEEK_OF_YEAR, base.get(Calendar.WEEK_OF_YEAR));

                                while (result.after(base)) {
                                    result.add(Calendar.WEEK_OF_YEAR, -1);
                                }
                            }
                        } else if (!values.containsKey(Unit.w)) {
                            int week = base.get(Calendar.WEEK_OF_YEAR);
                            result.set(Calendar.WEEK_OF_YEAR, week);

                            while (result.after(base) && --week > 0) {
                                result.add(Calendar.WEEK_OF_YEAR, -1);
                            }
                        }
                        break;
                    default:
                        throw new RuntimeException("Unreachable branch");
                    }
                }
            } else {
                // When date-level units exist shouldBigger is false and these cases add nothing to
                // the field already set above.
                switch (unit) {
                case h:
                    // E.g. h8 with base at 07:00 lands on 08:00 of base's day, which is after
                    // base, so one day is removed; when m is present its branch does this instead.
                    if (shouldBigger && !values.containsKey(Unit.m)) {
                        result.set(Calendar.YEAR, base.get(Calendar.YEAR));
                        result.set(Calendar.MONTH, base.get(Calendar.MONTH));
                        result.set(Calendar.DATE, base.get(Calendar.DATE));
                        while (result.after(base)) {
                            result.add(Calendar.DATE, -1);
                        }
                    }
                    break;
                case m:
                    if (shouldBigger) {
                        result.set(Calendar.YEAR, base.get(Calendar.YEAR));
                        result.set(Calendar.MONTH, base.get(Calendar.MONTH));
                        result.set(Calendar.DATE, base.get(Calendar.DATE));
                        // Minutes with an hour recur daily, so the point steps back by days;
                        // minutes alone recur hourly and step back by hours.
                        int unit2 = values.containsKey(Unit.h) ? Calendar.DATE : Calendar.HOUR;
                        while (result.after(base)) {
                            result.add(unit2, -1);
                        }
                    }
                    break;
                case s:
                    // When h or m is present, that branch sets the date instead.
                    if (shouldBigger && !values.containsKey(Unit.h) && !values.containsKey(Unit.m)) {
                        result.set(Calendar.YEAR, base.get(Calendar.YEAR));
                        result.set(Calendar.MONTH, base.get(Calendar.MONTH));
                        result.set(Calendar.DATE, base.get(Calendar.DATE));
                        while (result.after(base)) {
                            result.add(Calendar.MINUTE, -1);
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("Unreachable branch");
                }
            }
        }

        return result;
    }

    /**
     * Adds the amounts in enum order, years first; e.g. h4 adds four hours, and t adds days since
     * Calendar treats adding to the day of week as adding days.
     */
    public Calendar move(Calendar base) {
        Calendar result = (Calendar) base.clone();

        EnumMap<Unit, Integer> values = parse(value);

        for (Map.Entry<Unit, Integer> entry : values.entrySet()) {
            int amount = entry.getValue();
            if (entry.getKey() == Unit.M) {
                // parse stores months zero based; an amount is a plain count.
                amount += 1;
            }
            result.add(entry.getKey().getUnit(), amount);
        }

        return result;
    }

    /*
     * Parses a sequence of unit letters (y, M, w, d, t, h, m, s), each followed by its number. Months are given one
     * based and stored zero based.
     */
    protected static EnumMap<Unit, Integer> parse(CharSequence value) {
        EnumMap<Unit, Integer> result = new EnumMap<Unit, Integer>(Unit.class);

        int i = 0;
        while (i < value.length()) {
            // A letter that is no Unit constant makes valueOf throw IllegalArgumentException.
            Unit unit = Unit.valueOf(Character.toString(value.charAt(i++)));

            int st = i;
            // A letter with no digits after it gives empty text, which makes Integer.valueOf throw
            // NumberFormatException; e.g. M3d15 yields M=2 and d=15.
            while (i < value.length() && Character.isDigit(value.charAt(i))) {
                ++i;
            }

            Integer number = Integer.valueOf(value.subSequence(st, i).toString());
            switch (unit) {
            case M:
                number -= 1;
                break;
            case t:
                number -= 1;
                number += 1;
                break;
            }

            // A repeated unit overwrites its earlier number.
            result.put(unit, number);
        }

        return result;
    }

    @Override
    public String toString() {
        // Operators print as +, - and *, the symbols TimeDomainNode.parseOperator maps back; BASE
        // prints its raw value.
        String result = null;
        switch (type) {
        case OR:
            result = "+";
            break;
        case BUT:
            result = "-";
            break;
        case AND:
            result = "*";
            break;
        case BASE:
            result = value.toString();
        }

        return result;
    }
}
