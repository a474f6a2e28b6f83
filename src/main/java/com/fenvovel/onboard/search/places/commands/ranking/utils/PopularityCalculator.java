/*
 * Scores a place's popularity as a weighted sum of 0-or-1 signals read from a map of feature
 * attributes. getPopularity asks each helper for its signal; each helper reads one string key
 * through getString. It then multiplies each signal by a fixed weight held in one static config
 * instance that is shared by every call. The web-URL signal is looked up only when the brand
 * signal is absent.
 */
package com.fenvovel.onboard.search.places.commands.ranking.utils;

import java.util.Map;

public class PopularityCalculator {
    public static final String VENDOR_CODE = "VENDOR_CODE";
    public static final String chain_gather = "chain_gather";
    public static final String is_national = "is_national";
    public static final String WEB_URL = "WEB_URL";
    public static final String MULTILANG_BRAND_NAME_OFFICIAL = "MULTILANG_BRAND_NAME_OFFICIAL";

    /**
     * One shared instance with private fields and no setters, so every call reads the same fixed
     * weights.
     */
    static HerePopularityCalculatorConfig config = new HerePopularityCalculatorConfig();

    /**
     * Example: chain_gather set, VENDOR_CODE "noco" and is_national "TRUE" give 0.2 + 0.3 + 1.0 =
     * 1.5. With only WEB_URL set, the result is 0.1.
     */
    public static double getPopularity(Map<String, Object> placeFeature) {
        double topBrand = getTopBrandPopularity(placeFeature);
        double richAttr = 0.0;
        // topBrand is only ever 0.0 or 1.0, so this test means no brand; a branded place never
        // earns the web-URL weight.
        if(topBrand < .0001) {
            richAttr = getRichAttributePopularity(placeFeature);
        }
        double vendorCode = getVendorCodePopularity(placeFeature);
        double nationalPopularity = getNationalPopularity(placeFeature);
        double knowledgeBasedPopularity = getKnowledgeBasedPopularity(placeFeature);
        return topBrand * config.getTopBrandBoost() + vendorCode * config.getSourceBoost() + nationalPopularity * config.getNationalPopularityBoost() +
                knowledgeBasedPopularity * config.getKnowledgePopularityBoost() + richAttr * config.getRichAttrPopularityBoost();
    }


    private static double getVendorCodePopularity(Map<String, Object> placeFeature) {
        String vendorCode = getString(placeFeature,VENDOR_CODE);
        if(vendorCode != null &&
                (vendorCode.equalsIgnoreCase("NOCO") ||
 									vendorCode.equalsIgnoreCase("NOLP") ||
									vendorCode.equalsIgnoreCase("NOFT"))) {
            return 1.0;
        } else {
            return 0.0;
        }
    }

    private static double getTopBrandPopularity(Map<String, Object> placeFeature) {
        // Any non-null value counts as a brand; its text is not inspected.
        String topBrandName = getString(placeFeature,chain_gather);
        if(topBrandName!= null) {
            return 1.0;
        } else {
            return 0.0;
        }
    }

    private static double getNationalPopularity(Map<String, Object> placeFeature) {
        String isNational = getString(placeFeature,is_national);
        // Only the text "true", in any case, counts; values such as "yes" or "1" give 0.0.
        if(isNational != null && isNational.equalsIgnoreCase("true")) {
            return 1.0;
        }
        return 0.0;
    }

    private static double getKnowledgeBasedPopularity(Map<String, Object> placeFeature) {
        return 0.0;
    }

    private static double getRichAttributePopularity(Map<String, Object> placeFeature) {
        String webUrl = getString(placeFeature,WEB_URL);
        if(webUrl != null) {
            return 1.0;
        } else {
            return  0.0;
        }
    }


    /**
     * Casts without checking, so a non-String value under the key throws ClassCastException. A
     * missing or null value returns null, which every caller treats as the signal being absent.
     */
    private static String getString(Map<String, Object> placeFeature, String key) {
        Object value = placeFeature.get(key);
        if (value == null) {
            return null;
        }
        return (String) value;
    }

    /**
     * A national place scores at least 1.0, while brand and vendor code together reach only 0.5,
     * because the web-URL weight is skipped when a brand is present.
     */
    private static class HerePopularityCalculatorConfig {
        private double topBrandBoost = 0.2;
        private double sourceBoost = 0.3;
        private double knowledgePopularityBoost = 0.5;
        private double nationalPopularityBoost = 1.0;
        private double richAttrPopularityBoost = 0.1;

        public HerePopularityCalculatorConfig() {
        }

        public double getTopBrandBoost() {
            return topBrandBoost;
        }

        public double getSourceBoost() {
            return sourceBoost;
        }

        public double getKnowledgePopularityBoost() {
            return knowledgePopularityBoost;
        }

        public double getNationalPopularityBoost() {
            return nationalPopularityBoost;
        }

        public double getRichAttrPopularityBoost() {
            return richAttrPopularityBoost;
        }

    }
}
