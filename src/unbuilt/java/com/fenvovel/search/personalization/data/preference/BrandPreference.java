/*
 * Records a preferred brand by name, category and id, together with the number of times it was
 * seen. It converts that count into a confidence through fixed frequency tiers.
 */
package com.fenvovel.search.personalization.data.preference;

public class BrandPreference  implements PersonalizationPreference {

    String brandName;
    String brandCat;
    String brandId;
    int freq;

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getBrandCat() {
        return brandCat;
    }

    public void setBrandCat(String brandCat) {
        this.brandCat = brandCat;
    }

    @Override
    public int getFreq() {
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    @Override
    public String toString() {
        return "prefered brand:" + brandName + ", freq=" + freq;
    }

    /**
     * A count of 5 or more gives 1.0, 3 to 4 gives 0.5, and 1 to 2 gives 0.1.
     */
    public static enum QuantizedPreferenceScore {
        HighlyPrefered(5, 1),
        MostlyPrefered(3, 0.5),
        SlightlyPrefered(1, 0.1),
        ;

        private int freq;
        private double confidence;

        QuantizedPreferenceScore(int freq, double confidence) {
            this.freq = freq;
            this.confidence = confidence;
        }

        /**
         * Tests the highest threshold first and returns the first tier met. For example, freq 4
         * fails 5, passes 3 and returns 0.5, while 0 or a negative count returns 0.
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
