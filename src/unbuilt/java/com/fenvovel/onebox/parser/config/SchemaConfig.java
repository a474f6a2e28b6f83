/*
 * Lazily created singleton that gives the query analyzer for the "model" schema. It builds
 * per-model index field names from a fixed prefix plus the lowercased model name.
 */
package com.fenvovel.onebox.parser.config;

import com.fenvovel.onebox.parser.analyzer.unified.UnifiedAnalyzerHelper;

import org.apache.lucene.analysis.Analyzer;

public class SchemaConfig {

    private static SchemaConfig instance = null;

    private SchemaConfig() {

    }

    public static SchemaConfig getInstance() {
        if (instance == null) {
            instance = new SchemaConfig();
        }

        return instance;
    }

    private static final String SCHMEA_NAME = "model";

    private static final String MODEL_PREFIX = "model_";

    private static final String FIELD_STREET_BODY = "street_body_";

    private static final String FIELD_XMARK_POI = "xmark_poi_";

    private static final String FIELD_XMARK_STREET = "xmark_street_";

    public Analyzer getAnalyzer() {
        return UnifiedAnalyzerHelper.getQueryAnalyzer(SCHMEA_NAME);
    }

    /**
     * modelName must not be null; for example, "US" becomes "model_us".
     */
    public String getFiledNameByModel(String modelName) {
        return MODEL_PREFIX + modelName.toLowerCase();
    }

    /**
     * The other field names follow the same pattern, so "EU" gives "street_body_eu",
     * "xmark_poi_eu" and "xmark_street_eu".
     */
    public String getStreetBodyFieldNameByModel(String modelName) {
        return FIELD_STREET_BODY + modelName.toLowerCase();
    }

    public String getXMarkPoiFieldNameByModel(String modelName) {
        return FIELD_XMARK_POI + modelName.toLowerCase();
    }

    public String getXMarkStreetFieldNameByModel(String modelName) {
        return FIELD_XMARK_STREET + modelName.toLowerCase();
    }



}
