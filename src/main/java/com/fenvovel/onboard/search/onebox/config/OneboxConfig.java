/*
 * Exposes onebox search switches, limits and thresholds as static methods that read named keys
 * from the shared SearchConfig. Each private key constant is read by exactly one method, so every
 * key string lives in one place. The only state is the pair of weak id sets:
 * isTokenWeakCategoryOrChain builds both on its first call through the two private loaders, then
 * answers by a set lookup chosen by token type. No call order is required, since the sets fill
 * themselves on first use.
 */
package com.fenvovel.onboard.search.onebox.config;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Static accessors over SearchConfig. Each getter looks its key up through SearchConfig.getConf()
 * on every call, so the value is never held here. Only the weak category and chain id sets below
 * are kept after their first read.
 */
public class OneboxConfig
{
    /**
     * These are the literal key strings looked up in SearchConfig; renaming a constant changes
     * nothing, but editing its string value detaches the getter from existing configuration
     * entries.
     */
    private static final String STRICT_LANGAUGE = "strict.language";
    
    private static final String STRICT_IN_ADMIN = "strict.in.admin";
    
    private static final String STRICT_ON_STREET = "strict.on.street";
    
    private static final String EXCLUDE_SUBWAY_EXIT = "exclude.subway.exit";
    
    private static final String HIGH_CONFIDENCE_ADMIN = "high.confidence.admin";
    
    private static final String SINGLE_ADMIN_OVERLAP = "single.admin.overlap";
    
    private static final String CHECK_DOOR_FORMAT = "check.door.format";
    
    private static final String HORIZONTAL_PATH_RANK = "horizontal.path.rank";
    
    private static final String PREFER_LOCALITY = "prefer.locality";
    
    private static final String SKIP_LOW_CONFIDENCE_TAG = "skip.low.confidence.tag";
    
    private static final String KEEP_CANDIDATE_GROUP = "keep.candidate.group";
    
    private static final String LOOSE_POI_IDENTIFY = "loose.poi.identity";
    
    private static final String SUPPORT_PREFIX_STREET_TYPE = "support.prefix.street.type";
    
    private static final String SUPPORT_STREET_POI = "support.street.poi";
    
    private static final String STREET_TYPE_MANDATORY = "street.type.mandatory";
    
    /**
     * Read with getInt rather than getBoolean, so this entry is expected to hold a whole number.
     */
    private static final String ONEBOX_MAX_CANDIDATE = "onebox.max.candidate.num";
    
    private static final String CAN_SKIP_SUGGESTION_CANDIDATE = "can.skip.suggestion.candidate";
    
    /**
     * The two maxent keys are the only ones read with getDouble.
     */
    private static final String MAXENT_MAX_THRESHOLD = "maxent.max.threshold";
    
    private static final String MAXENT_DELTA_THRESHOLD = "maxent.delta.threshold";
    
    private static final String RANKER_SKIP_BAD_PRECISION = "ranker.skip.bad.precision.result";
    
    private static final String RANKER_PENALIZE_BRIDGE_AS_XSTREET = "ranker.penalize.bridge.as.xstreet";
    
    private static final String RANKER_SELECT_BTW_MULTI_XSTREET = "ranker.select.btw.multi.xstreet";
    
    private static final String RANKER_UNCERTAIN_ADMIN_HANDLING = "ranker.uncertain.admin.handling";
    
    private static final String PARSER_IGNORE_UNCERTAIN_ADMIN = "parser.ignore.uncertain.admin";
    
    private static final String RANKER_BOOST_AMDIN_PATH = "ranker.boost.admin.path";
    
    private static final String RANKER_PREFER_BEST_GROUP = "ranker.prefer.best.group";
    
    private static final String RANKER_PREFER_EXACT_ADMIN = "ranker.prefer.exact.admin";
    
    private static final String RANKER_PREFER_LEGAL_DONG = "ranker.prefer.legal.dong";
    
    private static final String DETECT_ADMIN_LEVEL = "detect.admin.level";
    
    private static final String NAME_EXACT_TOP = "name.exact.top";
    
    private static final String ONEBOX_SUGGESTION_LIMIT = "onebox.suggestion.limit";
    
    private static final String ONEBOX_PARSER_CANDIDATES_NUM = "onebox.parser.candidates.num";
    
    /**
     * Read only by enableAdminWeakCheck; isTokenWeakCategoryOrChain never consults it, so the id
     * sets still answer when this switch is off.
     */
    private static final String ONEBOX_ADMIN_WEAK_ENABLE = "onebox.admin.weak.enable";
    
    /**
     * Comma-separated id lists that are read once into the weak sets rather than on every call
     * like the other keys.
     */
    private static final String ADMIN_WEAK_CATEGORYID_LIST = "onebox.admin.weak.categoryId";
    
    private static final String ADMIN_WEAK_CHAINID_LIST = "onebox.admin.weak.chainId";

     public static boolean isStrictLanguage() {
        return SearchConfig.getConf().getBoolean(STRICT_LANGAUGE);
    }

    public static boolean isStrictInAdmin() {
        return SearchConfig.getConf().getBoolean(STRICT_IN_ADMIN);
    }

    public static boolean isStrictOnStreet() {
        return SearchConfig.getConf().getBoolean(STRICT_ON_STREET);
    }

    public static boolean excludeSubwayExist() {
        return SearchConfig.getConf().getBoolean(EXCLUDE_SUBWAY_EXIT);
    }

    public static boolean isHighConfidenceAdminRegion(){
        return SearchConfig.getConf().getBoolean(HIGH_CONFIDENCE_ADMIN);
    }
    
    public static boolean isSingAdminOverlapRegion() {
        return SearchConfig.getConf().getBoolean(SINGLE_ADMIN_OVERLAP);
    }
    
    public static boolean checkDoorFormat() {
        return SearchConfig.getConf().getBoolean(CHECK_DOOR_FORMAT);
    }
    
    public static boolean preferLocality() {
        return SearchConfig.getConf().getBoolean(PREFER_LOCALITY);
    }

    public static boolean needHorizontalPathRanking() {
        return SearchConfig.getConf().getBoolean(HORIZONTAL_PATH_RANK);
    }

    public static boolean skipLowConfidenceTag() {
        return SearchConfig.getConf().getBoolean(SKIP_LOW_CONFIDENCE_TAG);
    }

    public static boolean skipBadPrecisionResult() {
        return SearchConfig.getConf().getBoolean(RANKER_SKIP_BAD_PRECISION);
    }
    
    public static boolean needPenalizeBridgeAsXStreet() {
        return SearchConfig.getConf().getBoolean(RANKER_PENALIZE_BRIDGE_AS_XSTREET);
    }

    public static boolean needSelectBtwMultipleXStreet() {
        return SearchConfig.getConf().getBoolean(RANKER_SELECT_BTW_MULTI_XSTREET);
    }
    
    public static boolean needUncertainAdminHandling() {
        return SearchConfig.getConf().getBoolean(RANKER_UNCERTAIN_ADMIN_HANDLING);
    }
    
    public static boolean ignoreUncertainAdminParser() {
        return SearchConfig.getConf().getBoolean(PARSER_IGNORE_UNCERTAIN_ADMIN);
    }
    
    public static boolean needBoostAdminPath() {
        return SearchConfig.getConf().getBoolean(RANKER_BOOST_AMDIN_PATH);
    }
    
    public static boolean preferBestGroup() {
        return SearchConfig.getConf().getBoolean(RANKER_PREFER_BEST_GROUP);
    }
    
    public static boolean preferExactAdmin() {
        return SearchConfig.getConf().getBoolean(RANKER_PREFER_EXACT_ADMIN);
    }
    
    public static boolean preferLegalDong() {
        return SearchConfig.getConf().getBoolean(RANKER_PREFER_LEGAL_DONG);
    }
    
    public static boolean keepCandidateGroup() {
        return SearchConfig.getConf().getBoolean(KEEP_CANDIDATE_GROUP);
    }
    
    public static boolean loosePoiIdentify() {
        return SearchConfig.getConf().getBoolean(LOOSE_POI_IDENTIFY);
    }
    
    public static boolean supportPrefixStreetType() {
        return SearchConfig.getConf().getBoolean(SUPPORT_PREFIX_STREET_TYPE);
    }
    
    public static boolean supportStreetPoi() {
        return SearchConfig.getConf().getBoolean(SUPPORT_STREET_POI);
    }

	public static boolean isStreetTypeMandatory() {
        return SearchConfig.getConf().getBoolean(STREET_TYPE_MANDATORY);
	}
	
	/**
	 * An int count returned as configured; this class applies no range check, so zero or negative
	 * values reach callers unchanged.
	 */
	public static int getOneboxMaxCandidate() {
        return SearchConfig.getConf().getInt(ONEBOX_MAX_CANDIDATE);
	}
	
	/**
	 * The only string-valued getter; the level text is passed through with no parsing or trimming
	 * here.
	 */
	public static String getDetectAdminLevel() {
	    return SearchConfig.getConf().getString(DETECT_ADMIN_LEVEL);
	}
	
	public static boolean preferNameExactTop() {
	    return SearchConfig.getConf().getBoolean(NAME_EXACT_TOP);
	}

    /**
     * Like getOneboxMaxCandidate, the limit is returned without bounds being applied.
     */
    public static int suggestionLimit() {
        return SearchConfig.getConf().getInt(ONEBOX_SUGGESTION_LIMIT);
    }

    public static boolean canSkipSuggestionCandidate() {
        return SearchConfig.getConf().getBoolean(CAN_SKIP_SUGGESTION_CANDIDATE);
    }

    /**
     * Get maximal parser candidate number
     */
    public static int getOneboxParserCandidatesNum() {
        return SearchConfig.getConf().getInt(ONEBOX_PARSER_CANDIDATES_NUM);
    }

    /**
     * Both maxent thresholds are returned as raw doubles with no ordering between them enforced
     * here.
     */
    public static double getMaxentMaxThreshold() {
        return SearchConfig.getConf().getDouble(MAXENT_MAX_THRESHOLD);
    }
    
    public static double getMaxentDeltaThreshold() {
        return SearchConfig.getConf().getDouble(MAXENT_DELTA_THRESHOLD);
    }
    
    /**
     * Filled lazily on the first isTokenWeakCategoryOrChain call and never rebuilt. Later changes
     * to the configured id lists are not seen until the class is reloaded.
     */
    private static Set<String> WEAK_CATEGORYID_SET = null;
    
    /**
     * Counterpart of WEAK_CATEGORYID_SET for TOP_BRAND tokens, filled by getWeakChainId under the
     * same once-only rule.
     */
    private static Set<String> WEAK_CHAINID_SET = null;
    
    /**
     * Splits on commas. Adjacent commas yield no empty ids, and spaces are kept: "12,,34" gives
     * {"12", "34"}, while "12, 34" gives {"12", " 34"}. A blank or missing value leaves the set
     * empty.
     */
    private static void getWeakCategoryId() {
        // The raw list is read each time this method runs, but that happens once per class load
        // because the caller's null check guards it.
        String confStr = SearchConfig.getConf().getString(ADMIN_WEAK_CATEGORYID_LIST);

        if (StringUtils.isNotBlank(confStr)) {
            String[] idArray = StringUtils.split(confStr, ",");
            // The set must already exist. This method is only called right after
            // isTokenWeakCategoryOrChain assigns it.
            WEAK_CATEGORYID_SET.addAll(Arrays.asList(idArray));
        } 
    }
    
    /**
     * Mirrors getWeakCategoryId for the chain id list and relies on WEAK_CHAINID_SET having just
     * been assigned by isTokenWeakCategoryOrChain.
     */
    private static void getWeakChainId() {     
        String confStr = SearchConfig.getConf().getString(ADMIN_WEAK_CHAINID_LIST);
        
        if (StringUtils.isNotBlank(confStr)) {
            String[] idArray = StringUtils.split(confStr, ",");
            // The same splitting rules as for category ids apply here.
            WEAK_CHAINID_SET.addAll(Arrays.asList(idArray));
        }
    }
    
    /**
     * A live lookup on each call, unlike the weak id sets, so changing this switch takes effect
     * without reloading the class.
     */
    public static boolean enableAdminWeakCheck() {
        return SearchConfig.getConf().getBoolean(ONEBOX_ADMIN_WEAK_ENABLE);
    }
    
    /**
     * The token value must equal a configured id exactly, including any spaces the split kept,
     * since matching is a plain set lookup.
     */
    public static synchronized boolean isTokenWeakCategoryOrChain(String tokenValue, TokenType tokenType) {
        // The set is assigned before it is filled. If reading the configuration throws, the set
        // stays non-null and empty and is not read again.
        if (null == WEAK_CATEGORYID_SET) {
            // Because the whole method is synchronized, two concurrent first calls cannot both see
            // null and build separate sets, and the private loaders, called only from here, also
            // run under the class lock.
            WEAK_CATEGORYID_SET = new HashSet<String>();
            getWeakCategoryId();
        }

        // Each set has its own null check. If loading category ids throws on the first call, the
        // chain check is skipped on that call; on the next call the category set is non-null and
        // empty, while the chain set is still null and gets loaded.
        if (null == WEAK_CHAINID_SET) {
            WEAK_CHAINID_SET = new HashSet<String>();
            getWeakChainId();
        }

        // CATEGORY tokens are checked against category ids and TOP_BRAND tokens against chain ids.
        // Any other token type, including null, is never weak.
        if (TokenType.CATEGORY.equals(tokenType)) {
            // Example: with the category list set to "12,34", a CATEGORY token "34" returns true,
            // while " 34" or "56" returns false; a null tokenValue returns false because splitting
            // never adds a null id.
            return WEAK_CATEGORYID_SET.contains(tokenValue);
        }

        if (TokenType.TOP_BRAND.equals(tokenType)) {
            // TOP_BRAND tokens are checked only against chain ids, so an id listed only under
            // categories returns false here.
            return WEAK_CHAINID_SET.contains(tokenValue);
        }
        
        return false;
    }
}
