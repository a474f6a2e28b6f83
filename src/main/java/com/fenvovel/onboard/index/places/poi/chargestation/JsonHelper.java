/*
 * Turns opening-hours JSON into a FacetOpenHours with one regular period per day that has data.
 * Two entry points parse different source shapes, JsonOpenHour with upper-camel-case keys and
 * FactualOpenHour with Gson's default naming, and each passes the parsed object to a
 * processOpenHour overload once per day. Those overloads look up the day's getter by reflection
 * from the DayOfWeek constant name and copy each [from, to] pair into a TimeRange. A reflection
 * failure for one day is logged and the loop moves on to the next day.
 */
package com.fenvovel.onboard.index.places.poi.chargestation;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.entity.service.model.common.Period;
import com.fenvovel.entity.service.model.common.TimeRange;
import com.fenvovel.entity.service.model.v4.FacetOpenHours;
import com.fenvovel.onboard.commons.datatypes.FactualOpenHour;
import com.fenvovel.search.commons.logging.SLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang.WordUtils;

public class JsonHelper {

    /**
     * Constant names double as getter suffixes and the numbers become the period's day, sunday as
     * 0 through saturday as 6; renaming a constant breaks the reflective lookup.
     */
    enum DayOfWeek {
        sunday(0),
        monday(1),
        tuesday(2),
        wednesday(3),
        thursday(4),
        friday(5),
        saturday(6);
        private int number;

        DayOfWeek(int number) {
            this.number = number;
        }

        int getNumber() {
            return this.number;
        }
    }

    public static FacetOpenHours parseOpenHour(String json) {
        // UPPER_CAMEL_CASE maps field monday to JSON key "Monday", so the source must use
        // capitalized day names.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        JsonOpenHour factualSourceOpenHours = gson.fromJson(json, new TypeToken<JsonOpenHour>() {
        }.getType());
        FacetOpenHours targetOpenHour = new FacetOpenHours();
        // values() follows declaration order, so periods are added from Sunday through Saturday.
        for (DayOfWeek day : DayOfWeek.values()) {
            try {
                processOpenHour(factualSourceOpenHours, targetOpenHour, day);
            } catch (NoSuchMethodException e) {
                // Each failure is logged with an empty message and that day is skipped, so the
                // result can lack days without the caller being told.
                SLog.logger.error("", e);
            } catch (SecurityException e) {
                SLog.logger.error("", e);
            } catch (IllegalAccessException e) {
                SLog.logger.error("", e);
            } catch (IllegalArgumentException e) {
                SLog.logger.error("", e);
            } catch (InvocationTargetException e) {
                SLog.logger.error("", e);
            } catch (NoSuchFieldException e) {
                SLog.logger.error("", e);
            }
        }
        return targetOpenHour;
    }

    private static void processOpenHour(JsonOpenHour source, FacetOpenHours target, DayOfWeek day)
        throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
        InvocationTargetException, NoSuchFieldException {
        Period regularOpenHour = new Period();
        regularOpenHour.setDay(String.valueOf(day.getNumber()));
        // For saturday, WordUtils.capitalize gives "Saturday" and the lookup finds the public
        // getSaturday().
        Method method = JsonOpenHour.class.getMethod("get" + WordUtils.capitalize(day.name()));
        String[][] timeArray = (String[][]) method.invoke(source);
        if (timeArray != null) {
            // Each inner array needs at least two elements; a shorter one throws
            // ArrayIndexOutOfBoundsException, which the catch blocks above do not handle.
            for (String[] time : timeArray) {
                TimeRange timeRange = new TimeRange();
                timeRange.setFrom(time[0]);
                timeRange.setTo(time[1]);
                regularOpenHour.addOpenTime(timeRange);
            }
            // Only a day with a non-null array gets a period, so an absent day is left out rather
            // than added with no times.
            target.getRegularOpenHours().add(regularOpenHour);
        }
    }

    public static FacetOpenHours parseFactualOpenHour(String json) {
        // Default naming means the JSON keys must match FactualOpenHour's field names exactly.
        Gson gson = new GsonBuilder().create();
        FactualOpenHour factualSourceOpenHours = gson.fromJson(json, FactualOpenHour.class);
        FacetOpenHours targetOpenHour = new FacetOpenHours();
        for (DayOfWeek day : DayOfWeek.values()) {
            try {
                processOpenHour(factualSourceOpenHours, targetOpenHour, day);
            } catch (NoSuchMethodException e) {
                SLog.logger.error("", e);
            } catch (SecurityException e) {
                SLog.logger.error("", e);
            } catch (IllegalAccessException e) {
                SLog.logger.error("", e);
            } catch (IllegalArgumentException e) {
                SLog.logger.error("", e);
            } catch (InvocationTargetException e) {
                SLog.logger.error("", e);
            } catch (NoSuchFieldException e) {
                SLog.logger.error("", e);
            }
        }
        return targetOpenHour;
    }

    private static void processOpenHour(FactualOpenHour source, FacetOpenHours target, DayOfWeek day)
        throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
        InvocationTargetException, NoSuchFieldException {
        Period regularOpenHour = new Period();
        regularOpenHour.setDay(String.valueOf(day.getNumber()));
        // Same reflective lookup as the JsonOpenHour overload, so FactualOpenHour must expose
        // public getters from getSunday to getSaturday that return String[][].
        Method method = FactualOpenHour.class.getMethod("get" + WordUtils.capitalize(day.name()));
        String[][] timeArray = (String[][]) method.invoke(source);
        if (timeArray != null) {
            for (String[] time : timeArray) {
                TimeRange timeRange = new TimeRange();
                timeRange.setFrom(time[0]);
                timeRange.setTo(time[1]);
                regularOpenHour.addOpenTime(timeRange);
            }
            target.getRegularOpenHours().add(regularOpenHour);
        }
    }

}
