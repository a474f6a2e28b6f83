package opennlp.tools.postag.feature;

import java.util.List;

/**
 * Super object used to define all the feature generator classes
 * 
 * 
 */
public abstract class FeatureGenerator {

    static final String VALUE_SENTENCE_BEGIN = "*SB*";
    static final String VALUE_SENTENCE_END = "*SE*";

    static final String KEY_CONECNATED_STREET_TYPE = "ct";
    static final String KEY_STREET_BODY_TYPE = "sbody";

    static final String KEY_DIGITAL = "d";
    static final String KEY_DIRECTION = "direction";
    static final String KEY_DOOR = "door";
    static final String KEY_GEOHASH = "g";
    static final String KEY_HYPHEN = "h";

    static final String KEY_NEXT_NEXT_WORD = "nn";
    static final String KEY_NEXT_WORD = "n";
    static final String KEY_PREFIX = "pre";
    static final String KEY_SUFFIX = "suf";

    static final String KEY_PRE_PRE_TAG = "t2";
    static final String KEY_PRE_TAG = "t";
    static final String KEY_PRE_PRE_WORD = "pp";
    static final String KEY_PRE_WORD = "p";

    static final String KEY_STRONG_STREET_TYPE = "sstype";
    static final String KEY_WEAK_STREET_TYPE = "wstype";
    static final String KEY_SUB_BUILDING = "sb";

    static final String KEY_CURRENT_WORD = "w";

    static final String KEY_NEXT_STREET_TYPE = "nstype";
    static final String KEY_PREV_STREET_TYPE = "pstype";

    static final String KEY_BUS_STATION = "bs";

    static final String KEY_HONORIFIC = "honor";

    private String model;
    private boolean isByLang = true;

    FeatureGenerator(String model) {
        this(model, true);
    }

    FeatureGenerator(String model, boolean isByLang) {
        this.model = model;
        this.isByLang = isByLang;
    }

    /**
     * identifier for model
     * 
     * @return the model name
     */
    protected String getModel() {
        return model;
    }

    /**
     * Whether the feature used for the specific language or dynamic model.
     * 
     * @return true means the feature used for the specific language and model
     *         name is language, otherwise the feature used for dynamic model
     *         and the model name is dynamic model tag
     */
    protected boolean isByLang() {
        return isByLang;
    }

    public abstract List<String> generate(int index, String[] tokens,
            String[] tags, Object[] additionalContext);

}
