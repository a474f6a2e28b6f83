/*
 * Holds the shared score thresholds, boosts and penalties read by the ranker sub-commands. It also
 * holds one knowledge lookup that tells whether a phrase is a weak category for a country.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.query.knowledge.KnowledgeConfigHelper;
import com.fenvovel.search.commons.language.LanguageConverter;

public class OneboxRankerConstant {

    public static final double SCORE_LOW_CONFIDENCE = 5;

    /**
     * -ln(0.3) is about 1.204. CompareWithAdminAndWithoutAdmin treats admin scores at or below it
     * as good admin content.
     */
    public static final double SCORE_LESS_MEDIUM_CONFIDENCE_ADMIN = -1 * Math.log(0.3);
    /**
     * -0.4 * ln(0.4) is about 0.367.
     */
    public static final double SCORE_MEDIUM_CONFIDENCE_ADMIN = -1 * 0.4 * Math.log(0.4);
    public static final double SCORE_MEDIUM_HIGH_CONFIDENCE = 0.19;
    public static final double SCORE_HIGH_CONFIDENCE_ADMIN = 0.12;

    /**
     * -0.4 * ln(0.9) is about 0.042.
     */
    public static final double SOCRE_ABSOLUTE_CONFIDENCE_ADMIN = -1 * 0.4 * Math.log(0.9);

    public static final double SCORE_TOP_CITY = 0.15;
    public static final double SCORE_GOOD_MATCH_CITY = 2.3;
    public static final double SCORE_KNOWLEDGE_BAD_COSE = 0.06;

    public static final double BOOST_ALL_ADMIN = 0.1;
    public static final double BOOST_MULTIPLE_ADMINS = 0.1;
    public static final double BOOST_GOOD_MATCH_CITY = 0.13;


    public static final double PENALTY_SCORE_FOR_UNKNOWN = 5;
    public static final double PENALTY_WRONG_STREET_TYPE_POS = 1.5;
    public static final double PENALTY_STREET_IS_STREETTYPE = 1.5;
    public static final double PENALTY_SHORT_CONTENT = 10;
    public static final double PENALTY_SCORE_BRAND_IS_CITY = 1.5;
    public static final double PENALTY_SCORE_WITH_OR_WO_ADMIN = 1;
    public static final double PENALTY_SCORE_POI_WITH_MULTI_TOKENS_FROM_MODEL = 0.10;
    public static final double PENALTY_SCORE_ADMIN_WITH_WEAK_CATEGORY = 1.5;
    public static final double PENALTY_SCORE_SEQUENCE = 0.83;


    public static final double POI_POI_SCORE = 0.201;
    public static final double POI_XSTREET_SCORE = 0.2009;

    /**
     * Throwing here makes even reflective instantiation fail, so the class is used only through
     * its static members.
     */
    private OneboxRankerConstant() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Any null argument returns false without a knowledge lookup.
     */
    public static boolean isWeekCategoryFromKnowledge(String phrase, ACLanguage language, ACCountry country) {
        if (null == phrase || null == language || null == country) {
            return false;
        }
        String tempPhrase = phrase;
        // The phrase is first converted to Traditional Chinese only for CHINESE or CHOLON language
        // with country TAIWAN. Every other combination is looked up unchanged.
        if ((language.equals(ACLanguage.CHINESE) || language.equals(ACLanguage.CHOLON)) && ACCountry.TAIWAN.equals(country)) {
            tempPhrase = LanguageConverter.convertToTraditionalChinese(tempPhrase);
        }
        return KnowledgeConfigHelper.isWeakCategory(country, tempPhrase);
    }

}
