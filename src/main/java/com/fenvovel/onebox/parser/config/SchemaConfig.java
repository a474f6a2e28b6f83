/*
 * Builds per-model index field names by joining a fixed prefix to the model name lower-cased with
 * Locale.ROOT, and returns the query analyzer registered under the schema name "model". The
 * singleton holds no state.
 */
package com.fenvovel.onebox.parser.config;

import com.fenvovel.onebox.parser.analyzer.unified.UnifiedAnalyzerHelper;

import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;

public class SchemaConfig {

    private static SchemaConfig instance = null;

    private static final String SCHMEA_NAME = "model";

    private static final String MODEL_PREFIX = "model_";

    private static final String FIELD_STREET_BODY = "street_body_";

    private static final String FIELD_XMARK_POI = "xmark_poi_";

    private static final String FIELD_XMARK_STREET = "xmark_street_";

    public static SchemaConfig getInstance() {
        // The instance is created on first call. Since it has no instance fields, it makes no
        // difference which instance a caller receives.
        if (instance == null) {
            instance = new SchemaConfig();
        }
        return instance;
    }

    private SchemaConfig() {}

    public Analyzer getAnalyzer() {
        // The analyzer is fetched from UnifiedAnalyzerHelper on every call and not cached here.
        return UnifiedAnalyzerHelper.getQueryAnalyzer(SCHMEA_NAME);
    }

    public String getFiledNameByModel(String model) {
        // For example, model "ABC" gives "model_abc". A null model throws NullPointerException,
        // and the same holds for the getters below.
        return MODEL_PREFIX + model.toLowerCase(Locale.ROOT);
    }

    public String getStreetBodyFieldNameByModel(String model) {
        return FIELD_STREET_BODY + model.toLowerCase(Locale.ROOT);
    }

    public String getXMarkPoiFieldNameByModel(String model) {
        return FIELD_XMARK_POI + model.toLowerCase(Locale.ROOT);
    }

    public String getXMarkStreetFieldNameByModel(String model) {
        return FIELD_XMARK_STREET + model.toLowerCase(Locale.ROOT);
    }
}
