package opennlp.tools.postag.feature;

import java.util.List;

/**
 * Base class for all feature generator
 */
public abstract class FeatureGenerator {

    protected static final String VALUE_SENTENCE_BEGIN = "*SB*";
    protected static final String VALUE_SENTENCE_END = "*SE*";
    /**
     * Each key prefixes a feature string, either bare or as "key=value". Keys must stay distinct,
     * and changing one changes every feature built from it.
     */
    protected static final String KEY_CONECNATED_STREET_TYPE = "ct";
    protected static final String KEY_STREET_BODY_TYPE = "sbody";
    protected static final String KEY_DIGITAL = "d";
    protected static final String KEY_END_WITH_DIGITAL = "ewd";
    protected static final String KEY_DIRECTION = "direction";
    protected static final String KEY_DOOR = "door";
    protected static final String KEY_DOOR_NUMBER = "dn";
    protected static final String KEY_GEOHASH = "g";
    protected static final String KEY_HYPHEN = "h";
    protected static final String KEY_NEXT_NEXT_WORD = "nn";
    protected static final String KEY_NEXT_WORD = "n";
    protected static final String KEY_PREFIX = "pre";
    protected static final String KEY_SUFFIX = "suf";
    protected static final String KEY_PRE_PRE_TAG = "t2";
    protected static final String KEY_PRE_TAG = "t";
    protected static final String KEY_PRE_PRE_WORD = "pp";
    protected static final String KEY_PRE_WORD = "p";
    protected static final String KEY_STRONG_STREET_TYPE = "sstype";
    protected static final String KEY_WEAK_STREET_TYPE = "wstype";
    protected static final String KEY_SUB_BUILDING = "sb";
    protected static final String KEY_CURRENT_WORD = "w";
    protected static final String KEY_NEXT_STREET_TYPE = "nstype";
    protected static final String KEY_PREV_STREET_TYPE = "pstype";
    protected static final String KEY_PREV_STREET_SUFFIX = "pssfx";
    protected static final String KEY_BUS_STATION = "bs";
    protected static final String KEY_HONORIFIC = "honor";

    protected static final String KEY_CURRENT_STREET_ENDING = "cse";
    protected static final String KEY_PRE_STREET_ENDING = "pse";
    protected static final String KEY_NEXT_STREET_ENDING = "nse";

    protected static final String KEY_STREET_SEGMENT = "seg";

    /**
     * ExactNameFeature writes the literal "e" rather than this constant, so the two must change
     * together.
     */
    protected static final String KEY_EXACT_NAME = "e";


    /**
     * name of feature model, a locale string
     **/
    private String model;

    /**
     * Defaults to true; both constructors set it.
     */
    private boolean isByLang = true;

    /**
     * Package-private, so subclasses must live in this package.
     */
    FeatureGenerator(String model) {this(model, true);}

    FeatureGenerator(String model, boolean isByLang) {
        this.model = model;
        this.isByLang = isByLang;
    }

    protected String getModel() {
        return model;
    }

    protected boolean isByLang() {
        return isByLang;
    }

    /**
     * i indexes sequence. priorDecisions holds tags already chosen, at least for tokens before i,
     * and may be shorter than sequence. additionalContext may be null. Returns feature strings,
     * empty when none apply.
     */
    public abstract List<String> generate(final int i,
                                          final String[] sequence,
                                          final String[] priorDecisions,
                                          final Object[] additionalContext);

}
