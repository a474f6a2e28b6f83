/*
 * Exposes the query-knowledge switches and limits as static accessors over the shared search
 * configuration. Each accessor reads its key from SearchConfig.getConf() at the moment it is
 * called, so the class holds no state and caches nothing. A caller sees whatever value the
 * configuration holds at call time. Only two accessors return ints; the rest return booleans.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.onboard.commons.config.SearchConfig;

/**
 * Knowledge Config File Reader.
 */
public class KnowledgeConfig {

    /**
     * Each constant is a property key in the configuration returned by SearchConfig.getConf(). It
     * is the string value, not the constant's name, that must match the configuration file.
     * DETECT_MAX_ADMIN_CANDIDATE and DIC_BASED_PARSER_MAX_EXPANSION are read with getInt; every
     * other key here is read with getBoolean.
     */
    public static final String CHECK_TAGGINGAMBIGUITY_DOOR = "check.taggingAmbiguity.door";
    public static final String CHECK_LEGAL_ADMIN_DONG = "check.legal.admin.dong";
    public static final String REMOVE_SINGLEROLE_MUNICIPALITY = "remove.singlerole.municipality";
    public static final String ENABLE_STATE_ONLY_MAX_SCORE = "enable.state.only.max.score";
    public static final String ENABLE_TRANSFER_TRADITIONAL_CHINESE = "enable.transfer.traditional.chinese";
    public static final String NEED_TAGGING_CANDIDATES_ADJUST = "need.tagging.candidates.adjust";
    public static final String SUPPORT_UNKNOWN_TERM_RECOGNIZED = "support.unknown.term.recognized";
    public static final String ADMIN_ORDER_ENGLISH_ONLY_FROM_END = "admin.order.english.only.from.end";
    public static final String SEARCHTERM_TRY_FUZZY = "searchTerm.try.fuzzy";
    /**
     * The key text is kept exactly as spelled, including "recoginze"; correcting the spelling here
     * without also changing the configuration file would read a different key.
     */
    public static final String EXACT_POPULAR_KEY_LANDMARK_RECOGINZE = "exact.popular.key.landmark.recoginze";
    public static final String PENALIZE_INCORRECT_ADMIN_SUFFIX = "penalize.incorrect.admin.suffix";
    public static final String DOOR_RECOGINZE_CHECK_DOORMATCHEDSTATUS = "door.recoginze.check.doormatchedstatus";
    public static final String ENABLE_PARTIAL_ADMIN_TAGGING = "enable.partial.admin.tagging";
    public static final String ENABLE_MINUS_SCORE = "enable.minus.score";
    public static final String ENABLE_ADMIN_SUFFIX_BODY_ROLE_IDENTIFY =
                    "enable.admin.suffix.body.role.identify";
    public static final String CHECK_TAGTYPE_ORDER_COST_FOR_ENGLISH =
                    "check.tagtype.order.cost.for.english";
    public static final String ENABLE_TAGGINGAMBIGUITY_PREFIX_STREETTYPE_CHECK =
                    "enable.taggingAmbiguity.prefix.streettype.check";
    public static final String ENABLE_STATETYPE_IDENTIFIER_NORMALIZE_ENGLISH_SEPERATE_SWITCHER =
                    "enable.statetype.identifier.normalize.english.seperate.switcher";
    public static final String ENABLE_RESPECT_SPECAIL_CHARS_SEPERATE =
                    "enable.respect.specail.chars.seperate";
    public static final String ENABLE_TAGGINGAMBIGUITY_SUFFIX_STREETTYPE_CHECK =
                    "enable.taggingAmbiguity.suffix.streettype.check";
    public static final String ENABLE_PENALIZE_ADMIN_ALIAS = "enable.penalize.admin.alias";
    public static final String IS_STRICT_ADMIN_IN_KNOWLEDGE = "is.strict.admin.in.knowledge";
    public static final String ENABLE_ADMIN_LAST_PATTERN = "enable.admin.last.pattern";
    public static final String ENABLE_DICT_TAGGING = "enable.dict.tagging";
    /**
     * The key text ends in "tag.szm", not "tagging.szm" as the constant name suggests; the
     * configuration entry must use the string as written.
     */
    public static final String ENABLE_DICT_TAGGING_SZM = "enable.dict.tag.szm";
    /**
     * The key contains "cnt" although the constant name leaves it out; enableDictTagging-style
     * lookups below use the literal, so both must stay identical.
     */
    public static final String DETECT_MAX_ADMIN_CANDIDATE = "detect.max.cnt.admin.candidate";
    public static final String EXTEND_INDEXAREAS = "extend.indexareas";
    public static final String CHECK_GOOD_BRAND_CANDIDATE = "check.good.brand.candidate";
    public static final String ENABLE_CUST_NAME_EXACT = "enable.cust.name.exact";
    public static final String DIC_BASED_PARSER_MAX_EXPANSION = "dic.based.parser.max.expansion";
    public static final String STRICT_SPACE_BTW_ADMIN_UNKNOWN = "strict.space.btw.admin.unknown";
    public static final String ENABLE_FILTER_OUT_NOT_EXACT_CANDIDATE = "enable.filter.out.not.exact.candidate";
    public static final String ENABLE_PENALIZE_CITY_VIA_PREFER_COUNTY_RULE =
                    "enable.penalize.city.via.prefer.county.rule";

    /**
     * Reads the value directly from SearchConfig.getConf() on every call rather than once at class
     * load, so callers never see a stale copy held by this class.
     */
    public static boolean checkTaggingAmbiguityDoor() {
        return SearchConfig.getConf().getBoolean(CHECK_TAGGINGAMBIGUITY_DOOR);
    }

    /**
     * Despite the method name, this reads the CHECK_LEGAL_ADMIN_DONG key.
     */
    public static boolean checkLegalDone() {
        return SearchConfig.getConf().getBoolean(CHECK_LEGAL_ADMIN_DONG);
    }

    public static boolean needRemoveSingleRoleMunicipality() {
        return SearchConfig.getConf().getBoolean(REMOVE_SINGLEROLE_MUNICIPALITY);
    }

    public static boolean enableStateOnlyMaxScore() {
        return SearchConfig.getConf().getBoolean(ENABLE_STATE_ONLY_MAX_SCORE);
    }

    public static boolean enableTransferTraditionalChinese() {
        return SearchConfig.getConf().getBoolean(ENABLE_TRANSFER_TRADITIONAL_CHINESE);
    }

    public static boolean needTaggingCandidatesAdjust() {
        return SearchConfig.getConf().getBoolean(NEED_TAGGING_CANDIDATES_ADJUST);
    }

    public static boolean supportUnknownTermRecognized() {
        return SearchConfig.getConf().getBoolean(SUPPORT_UNKNOWN_TERM_RECOGNIZED);
    }

    public static boolean isAdminOrderEnglishOnlyFromEnd() {
        return SearchConfig.getConf().getBoolean(ADMIN_ORDER_ENGLISH_ONLY_FROM_END);
    }

    public static boolean isSearchTermTryFuzzy() {
        return SearchConfig.getConf().getBoolean(SEARCHTERM_TRY_FUZZY);
    }

    public static boolean supportExactPopularKeyLandmarkRecoginze() {
        return SearchConfig.getConf().getBoolean(EXACT_POPULAR_KEY_LANDMARK_RECOGINZE);
    }

    public static boolean needPenalizeIncorrectAdminSuffix() {
        return SearchConfig.getConf().getBoolean(PENALIZE_INCORRECT_ADMIN_SUFFIX);
    }

    public static boolean checkDoormatchedStatusInDoorRecoginze() {
        return SearchConfig.getConf().getBoolean(DOOR_RECOGINZE_CHECK_DOORMATCHEDSTATUS);
    }

    public static boolean enablePartialAdminTagging() {
        return SearchConfig.getConf().getBoolean(ENABLE_PARTIAL_ADMIN_TAGGING);
    }

    public static boolean enableMinusScore() {
        return SearchConfig.getConf().getBoolean(ENABLE_MINUS_SCORE);
    }

    public static boolean enableAdminSuffixBodyRoleIdentify() {
        return SearchConfig.getConf().getBoolean(ENABLE_ADMIN_SUFFIX_BODY_ROLE_IDENTIFY);
    }

    public static boolean checkTagtypeOrderCostForEnglish() {
        return SearchConfig.getConf().getBoolean(CHECK_TAGTYPE_ORDER_COST_FOR_ENGLISH);
    }

    public static boolean enableTaggingAmbiguityPrefixStreetTypeCheck() {
        return SearchConfig.getConf().getBoolean(ENABLE_TAGGINGAMBIGUITY_PREFIX_STREETTYPE_CHECK);
    }

    /**
     * Reads the full ENABLE_STATETYPE_IDENTIFIER_NORMALIZE_ENGLISH_SEPERATE_SWITCHER key; the
     * method name drops the "type identifier" part but refers to the same setting.
     */
    public static boolean enableStateNormalizeEnglishSeperateSwitcher() {
        return SearchConfig.getConf().getBoolean(ENABLE_STATETYPE_IDENTIFIER_NORMALIZE_ENGLISH_SEPERATE_SWITCHER);
    }

    public static boolean enableRespectSpecailCharsSeperate() {
        return SearchConfig.getConf().getBoolean(ENABLE_RESPECT_SPECAIL_CHARS_SEPERATE);
    }

    public static boolean enableTaggingambiguitySuffixStreettypeCheck() {
        return SearchConfig.getConf().getBoolean(ENABLE_TAGGINGAMBIGUITY_SUFFIX_STREETTYPE_CHECK);
    }

    public static boolean enablePenalizeAdminAlias() {
        return SearchConfig.getConf().getBoolean(ENABLE_PENALIZE_ADMIN_ALIAS);
    }

    /**
     * Reads IS_STRICT_ADMIN_IN_KNOWLEDGE; the shorter method name refers to the same key.
     */
    public static boolean isStrictAdmin() {
        return SearchConfig.getConf().getBoolean(IS_STRICT_ADMIN_IN_KNOWLEDGE);
    }

    public static boolean enableAdminLastPattern() {
        return SearchConfig.getConf().getBoolean(ENABLE_ADMIN_LAST_PATTERN);
    }

    /**
     * From here on, each accessor passes a string literal equal to its constant above instead of
     * the constant itself. Renaming a key therefore has to be done in both the constant and the
     * literal, or the constant and the value actually read drift apart.
     */
    public static boolean enableDictTagging() {
        return SearchConfig.getConf().getBoolean("enable.dict.tagging");
    }

    public static boolean enableDictTaggingSZM() {
        return SearchConfig.getConf().getBoolean("enable.dict.tag.szm");
    }

    /**
     * Read with getInt and returned as is: this class applies no default, lower bound or upper
     * bound, so callers must handle zero or negative values themselves.
     */
    public static int getDetectMaxAdminCandidate() {
        return SearchConfig.getConf().getInt("detect.max.cnt.admin.candidate");
    }

    public static boolean extendIndexAreas() {
        return SearchConfig.getConf().getBoolean("extend.indexareas");
    }

    public static boolean checkGoodBrandCandidate() {
        return SearchConfig.getConf().getBoolean("check.good.brand.candidate");
    }

    public static boolean enableCustNameExact() {
        return SearchConfig.getConf().getBoolean("enable.cust.name.exact");
    }

    /**
     * Also an int passed through unchecked. The method says "Parse" while the key says "parser";
     * the key string is what counts.
     */
    public static int getDicBasedParseMaxExpansion() {
        return SearchConfig.getConf().getInt("dic.based.parser.max.expansion");
    }

    public static boolean isStrictSpaceBtwAdminUnknown() {
        return SearchConfig.getConf().getBoolean("strict.space.btw.admin.unknown");
    }

    public static boolean enableFilterOutNotExactCandidate() {
        return SearchConfig.getConf().getBoolean("enable.filter.out.not.exact.candidate");
    }

    /**
     * Reads the last key in this class, ENABLE_PENALIZE_CITY_VIA_PREFER_COUNTY_RULE, through a
     * literal of the same text, like the other accessors above.
     */
    public static boolean enablePenalizeCityViaPreferCountyRule() {
        return SearchConfig.getConf().getBoolean("enable.penalize.city.via.prefer.county.rule");
    }
}
