/*
 * Records a preferred category id with its frequency and the TimeBucket it is tied to. It offers
 * two confidence ladders: a general one and one named for time-matched use.
 */
package com.fenvovel.search.personalization.data.preference;

public class CategoryPreference implements PersonalizationPreference {

    /** category id */
    Integer categoryId;
    int freq;
    TimeBucket timeBucket;

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer category) {
        this.categoryId = category;
    }

    @Override
    public int getFreq() {
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public TimeBucket getTimeBucket() {
        return timeBucket;
    }

    public void setTimeBucket(TimeBucket timeBucket) {
        this.timeBucket = timeBucket;
    }

    @Override
    public String toString() {
        return "prefered category:" + categoryId + ", freq=" + freq;
    }

    /**
     * General tiers need 10, 5 and 1 occurrences for 0.5, 0.3 and 0.05. Time-matched tiers need 5,
     * 3 and 1 for 1.0, 0.6 and 0.1, so the same count scores higher there.
     */
    public static enum QuantizedPreferedScore {
        HighlyPrefered(10, 0.5),
        MostlyPrefered(5, 0.3),
        SlightlyPrefered(1, 0.05),
        HighlyPrefered_TimeMatched(5, 1),
        MostlyPrefered_TimeMatched(3, 0.6),
        SlightlyPrefered_TimeMatched(1, 0.1),
        ;

        private int freq;
        private double confidence;

        QuantizedPreferedScore(int freq, double confidence) {
            this.freq = freq;
            this.confidence = confidence;
        }

        /**
         * Reads only the three TimeMatched constants, highest first: freq 5 gives 1.0, while freq
         * 4 gives 0.6.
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

        /**
         * Reads only the three general constants, highest first: freq 5 gives 0.3 and freq 12
         * gives 0.5, while counts below 1 give 0.
         */
        public static double getConfidence(int freq) {
            if (freq >= HighlyPrefered.freq) {
                return HighlyPrefered.confidence;
            }

            if (freq >= MostlyPrefered.freq) {
                return MostlyPrefered.confidence;
            }

            if (freq >= SlightlyPrefered.freq) {
                return SlightlyPrefered.confidence;
            }

            return 0;
        }
    }


}
