/*
 * Holds a preference for a point of interest: its kind, identifiers and categories, a score, and a
 * list of Actions. Each Action records an event id, a TimeBucket and a frequency. The nested
 * QuantizedPreferedScore turns a time-matched frequency into a confidence value by stepping down
 * fixed thresholds.
 */
package com.fenvovel.search.personalization.data.preference;

public class PoiPreference extends EntityPreference implements PersonalizationPreference {

    public static enum Type {
        FAVORITE,
        SHARED,
        HOME,
        WORK,
        SEARCH,
        PENALIZED,
    }

    private Type type;

    /**
     * Activity broken down per event and per time of day; toString accepts null here and prints no
     * actions for it.
     */
    private Action[] actions;
    private double actionScore;

    /**
     * Kept as a raw string; nothing in this class parses it.
     */
    private String lastTimeStamp;

    private String poiId;
    private String poiName;
    private String poiCat;
    private String[] poiCats;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Action[] getActions() {
        return actions;
    }

    public void setActions(Action[] actions) {
        this.actions = actions;
    }

    public String getLastTimeStamp() {
        return lastTimeStamp;
    }

    public void setLastTimeStamp(String lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
    }

    public String getPoiId() {
        return poiId;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public String getPoiName() {
        return poiName;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    public String getPoiCat() {
        return poiCat;
    }

    public void setPoiCat(String poiCat) {
        this.poiCat = poiCat;
    }

    public double getActionScore() {
        return actionScore;
    }

    public void setActionScore(double actionScore) {
        this.actionScore = actionScore;
    }

    public String[] getPoiCats() {
        return poiCats;
    }

    public void setPoiCats(String[] poiCats) {
        this.poiCats = poiCats;
    }

    @Override
    public String toString() {
        // Output looks like "FAVORITE;score:2.5" plus a newline, then each action as
        // "e1,MORNING,freq=3; " in array order; type must be non-null here.
        StringBuffer buff = new StringBuffer();
        buff.append(type.name()).append(";");
        buff.append("score:" + actionScore).append("\n");

        if (actions != null) {
            for (Action action : actions) {
                buff.append(action).append("; ");
            }
        }

        return buff.toString();
    }

    @Override
    public int getFreq() {
        return 0;
    }

    /**
     * One recorded event for the point of interest, tied to the TimeBucket it happened in and a
     * count of occurrences.
     */
    public static class Action {
        private TimeBucket timeBucket;
        private String eventid;
        private int freq;

        public TimeBucket getTimeBucket() {
            return timeBucket;
        }

        public void setTimeBucket(TimeBucket timeBucket) {
            this.timeBucket = timeBucket;
        }

        public String getEventid() {
            return eventid;
        }

        public void setEventid(String eventid) {
            this.eventid = eventid;
        }

        public int getFreq() {
            return freq;
        }

        public void setFreq(int freq) {
            this.freq = freq;
        }

        @Override
        public String toString() {
            // Prints as "eventid,BUCKET,freq=n"; timeBucket must be set.
            return eventid + "," + timeBucket.name() + ",freq=" + freq;
        }

    }

    /**
     * Maps a frequency to a confidence for the time-matched case, with thresholds of 5, 3 and 2.
     */
    public static enum QuantizedPreferedScore {
        HighlyPrefered_TimeMatched(5, 0.5),
        MostlyPrefered_TimeMatched(3, 0.3),
        SlightlyPrefered_TimeMatched(2, 0.1),
        ;

        private int freq;
        private double confidence;

        QuantizedPreferedScore(int freq, double confidence) {
            this.freq = freq;
            this.confidence = confidence;
        }

        /**
         * Checks the thresholds highest first, so the first one met wins: freq 7 gives 0.5, freq 4
         * gives 0.3, freq 2 gives 0.1, and freq 1, 0 or any negative value gives 0. Reordering the
         * checks would let a lower tier capture larger frequencies.
         */
        public static double getTimeMatchedConfidence(int freq) {
            if (freq >= HighlyPrefered_TimeMatched.freq) {
                return HighlyPrefered_TimeMatched.confidence;
            }

            if (freq >= MostlyPrefered_TimeMatched.freq) {
                return MostlyPrefered_TimeMatched.confidence;
            }

            if (freq >= SlightlyPrefered_TimeMatched.freq) {
                return SlightlyPrefered_TimeMatched.confidence;
            }

            return 0;
        }

    }
}
