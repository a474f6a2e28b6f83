package com.fenvovel.search.personalization.data.preference;

/**
 * 
 * category preference.
 *
 */
public class CategoryPreference implements PersonalizationPreference {
    /**
     * Category Id
     */
    Integer categoryId;
    /**
     * Category name
     */
    String categoryName;
    /**
     * frequency of re-visited the cat.
     */
    int freq;
    /**
     * <pre>
     * record peak time slot of the frequently visited category,
     * possible value of hour are 1~24,
     * possible Day of month are 1~31,
     * possible Month are  1~12
     * 
     * timebucketMask = 222
     * 
     * for example, 
     * freq=5
     * peak hour for this category: 2,6,3 (in the morning)
     * peak wek: 0,0,1,1,1,0,0 (sun-sat)
     * peak MonthOfYear: 1 (Jan)
     * peak DayOfMonth: 31,18,29
     * 
     * you could use (freq + peak hour list) to get the result like below
     * 5 of this user visited the category, and 2 of them visit was in hour 2,
     * 2 of them visit was in hour 6, and rest 3 of them visit was in hour 3
     * </pre>
     */
    TimeBucket timeBucket;

    /**
     * The id is boxed, so it is null when never set.
     */
    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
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
        // A null categoryId prints "null", and timeBucket is not included.
        StringBuilder sb = new StringBuilder();
        sb.append("(id=");
        sb.append(categoryId);
        sb.append(", name=");
        sb.append(categoryName);
        sb.append(", freq=");
        sb.append(freq);
        sb.append(")");
        return sb.toString();
    }

    /**
     * There are two scales: the plain entries are used by getConfidence and the _TimeMatched
     * entries by getTimeMatchedConfidence. A time match needs fewer visits and scores higher; for
     * example, freq 5 gives 0.3 plain but 1.0 time-matched.
     */
    public static enum QuantizedPreferedScore {
        HighlyPrefered(10, 0.5), 
        MostlyPrefered(5, 0.3), 
        SlightlyPrefered(1, 0.05),
        HighlyPrefered_TimeMatched(5, 1.0), 
        MostlyPrefered_TimeMatched(3, 0.6), 
        SlightlyPrefered_TimeMatched(1, 0.1);

        private int freq;
        private double confidence;

        private QuantizedPreferedScore(int freq, double confidence) {
            this.freq = freq;
            this.confidence = confidence;
        }
        
        /**
         * Thresholds are checked from the highest down: 5 or more gives 1.0, 3 to 4 gives 0.6, 1
         * to 2 gives 0.1, and below 1 gives 0.
         */
        public static double getTimeMatchedConfidence(int freq){
            double conf = 0;
            if(freq >= QuantizedPreferedScore.HighlyPrefered_TimeMatched.freq){
                conf = QuantizedPreferedScore.HighlyPrefered_TimeMatched.confidence;
            }else if(freq >= QuantizedPreferedScore.MostlyPrefered_TimeMatched.freq){
                conf = QuantizedPreferedScore.MostlyPrefered_TimeMatched.confidence; 
            }else if(freq >= QuantizedPreferedScore.SlightlyPrefered_TimeMatched.freq){
                conf = QuantizedPreferedScore.SlightlyPrefered_TimeMatched.confidence;
            }
            return conf;
        }

        /**
         * get confidence from frequent.
         * @param freq
         * @return confidence
         */
        public static double getConfidence(int freq) {
            // This uses the same descending order: 10 or more gives 0.5, 5 to 9 gives 0.3, 1 to 4
            // gives 0.05, and below 1 gives 0.
            double conf = 0;
            if(freq >= QuantizedPreferedScore.HighlyPrefered.freq){
                conf = QuantizedPreferedScore.HighlyPrefered.confidence;
            }else if(freq >= QuantizedPreferedScore.MostlyPrefered.freq){
                conf = QuantizedPreferedScore.MostlyPrefered.confidence; 
            }else if(freq >= QuantizedPreferedScore.SlightlyPrefered.freq){
                conf = QuantizedPreferedScore.SlightlyPrefered.confidence;
            }
            return conf;
        }
    }
}
