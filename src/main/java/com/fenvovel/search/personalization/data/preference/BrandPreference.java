/*
 * Models a user's liking for a brand: an id, a category, a revisit count and an ordered list of
 * names with optional languages. The first name in the list serves as the main name in
 * getBrandName and toString. setBrandName adds names without duplicating them. The nested enum
 * turns a revisit count into a confidence tier.
 */
package com.fenvovel.search.personalization.data.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * brand preference
 *
 */
public class BrandPreference implements PersonalizationPreference {
    /**
     * brand id
     */
    String brandId;
    /**
     * brand name list.
     */
    private List<BrandName> brandNames = new ArrayList<>();
    /**
     * brand category
     */
    String brandCat;
    /**
     * frequency of re-visited the brand.
     */
    int freq;

    /**
     * Returns the field itself, so any change a caller makes to the list changes this preference
     * too.
     */
    public List<BrandName> getBrandNames() {
        return brandNames;
    }

    /**
     * The list must not be null, because getBrandName and setBrandName call methods on it
     * directly.
     */
    public void setBrandNames(List<BrandName> brandNames) {
        this.brandNames = brandNames;
    }

    /**
     * Returns "" when no names exist. It returns null if the first entry was built with a null
     * name.
     */
    public String getBrandName() {
        if (!brandNames.isEmpty()) {
            return brandNames.get(0).name;
        } else {
            return "";
        }

    }

    /**
     * Compares names exactly, with case and language ignored. With the list holding "Acme",
     * passing "Acme" changes nothing, while "acme" adds a second entry with an empty language. A
     * null argument is always appended, because entries with a null name are skipped in the
     * comparison.
     */
    public void setBrandName(String brandName) {
    	for(BrandName name : brandNames) {
    		if(name.name!=null&&name.name.equals(brandName)) {
    			return;
    		}
    	}
    	BrandName n = new BrandName(brandName);
        brandNames.add(n);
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
        // Only the first name is printed. An empty or null list gives "prefered brand:, freq=N".
        if (this.brandNames != null && this.brandNames.size() > 0) {
            return "prefered brand:" + this.brandNames.get(0).name + ", freq=" + freq;
        } else {
            return "prefered brand:" + ", freq=" + freq;
        }

    }

    /**
     * brand name data object with language info
     */
    public static class BrandName {

        /**
         * brand name.
         */
        private String name;
        /**
         * brand name language.
         */
        private String lang;

        /**
         * Sets the language to "" rather than null, so getLang never returns null for names added
         * by setBrandName.
         */
        public BrandName(String name) {
            this.name = name;
            lang = "";
        }

        public BrandName(String name, String lang) {
            this.name = name;
            this.lang = lang;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLang() {
            return lang;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

    }

    /**
     * quantized preference level.
     */
    public static enum QuantizedPreferenceScore {

        /**
         * high level preference.
         */
        HighlyPrefered(5, 1.0), 
        /**
         * medium level preference.
         */
        MostlyPrefered(3, 0.5), 
        /**
         * low level preference.
         */
        SlightlyPrefered(1, 0.1);

        /**
         * freq is the lowest revisit count that qualifies for this tier, and confidence is the
         * value getConfidence returns for it.
         */
        private int freq;
        private double confidence;

        private QuantizedPreferenceScore(int freq, double confidence) {
            this.freq = freq;
            this.confidence = confidence;
        }

        /**
         * Tiers are tested from highest to lowest, so the first threshold met wins. For freq 4,
         * the check against 5 fails and the check against 3 passes, giving 0.5. A count of 0 or
         * below matches no tier and gives 0.
         */
        public static double getConfidence(int freq){
            double conf = 0;
            if(freq >= QuantizedPreferenceScore.HighlyPrefered.freq){
                conf = QuantizedPreferenceScore.HighlyPrefered.confidence;
            }else if(freq >= QuantizedPreferenceScore.MostlyPrefered.freq){
                conf = QuantizedPreferenceScore.MostlyPrefered.confidence; 
            }else if(freq >= QuantizedPreferenceScore.SlightlyPrefered.freq){
                conf = QuantizedPreferenceScore.SlightlyPrefered.confidence;
            }
            return conf;
        }
    }

}
