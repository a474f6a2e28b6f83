/*
 * Parses tab-separated lines of day, hour bucket, '|'-separated keys and popularity into one tuple
 * per key, all sharing one TimeKey context. The base class stores these tuples, and the typed
 * getPopularity overload reads them back.
 */
package com.fenvovel.onboard.search.places.context;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * PopularityByTime
 *
 */
public class PopularityByTime extends ContextBasedPopularity {
    private static final int DAY_INDEX = 0;
    private static final int HOUR_INDEX = 1;
    private static final int KEY_INDEX = 2;
    private static final int POPULARITY_INDEX = 3;
    private static final char FIELD_SPLITTER = '\t';
    private static final char KEY_SPLITTER = '|';


    @Override
    public List<ContextKeyTuple> getContextKeyTuple(String line){
        // StringUtils.split merges adjacent tabs. For example "D\tH\tcafe|bar\t0.5" yields the
        // tuples (cafe, 0.5) and (bar, 0.5) under the same time key.
        String[] fields = StringUtils.split(line, FIELD_SPLITTER);

        // valueOf needs the exact enum constant name. Any other text throws, which ends loading in
        // the base class.
        TimeKey.DayOfWeek day = TimeKey.DayOfWeek.valueOf(fields[DAY_INDEX]);
        TimeKey.HourBucket hour = TimeKey.HourBucket.valueOf(fields[HOUR_INDEX]);
        TimeKey timeKey = new TimeKey(hour, day);

        double popularity = Double.parseDouble(fields[POPULARITY_INDEX]);

        List<ContextKeyTuple> result = new ArrayList<ContextKeyTuple>();
        String[] keys = StringUtils.split(fields[KEY_INDEX], KEY_SPLITTER);
        for(String key : keys){
            result.add(new ContextKeyTuple(timeKey, key, popularity));
        }
        return result;
    }

    /**
     * getPopularity
     * @param timeKey TimeKey
     * @param key the key
     * @return double
     */
    public double getPopularity(TimeKey timeKey, String key){
        return super.getPopularity(timeKey, key);
    }

}
