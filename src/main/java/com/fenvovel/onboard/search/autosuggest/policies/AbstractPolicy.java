/*
 * Decides, one predicate per suggestion command, whether that command should run for a request.
 * Each predicate reads the query from SuggestionRequest and the results gathered so far from
 * SuggestionContext. Most combine checks on the query's shape (numeric terms, several terms,
 * minimum lengths from AutosuggestConfig) with context state: the admin area and the query left
 * after removing it, the search-intent flags, the per-TaskType suggestion lists, and the current
 * size against MAX_LIMIT or the active command type. hasCrossStreetTokens is the only predicate
 * that writes into the context; it stores the street, cross-street and token that
 * runLocalCrossStreetSuggestionCommand later requires to be non-blank. Many predicates just return
 * a fixed value.
 */
package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.KnowledgeUtil;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.util.LanguageUtil;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;

/**
 * Declared abstract although it has no abstract methods, so it is used only through a subclass,
 * which may override any predicate or hook.
 */
public abstract  class AbstractPolicy {

    /**
     * Read once when the class loads. A context holding at least this many suggestions stops most
     * later commands unless that command's type is the active one.
     */
    protected static final int MAX_LIMIT = AutosuggestConfig.getMaxLimitSize();
    /**
     * Replaces MAX_LIMIT only in the global-city check, and only when the region is CN.
     */
    protected static final int CN_MAX_LIMIT = AutosuggestConfig.getGlobalCityTriggerSize();

    /**
     * These minimums are compared with StringUtils.length of the raw query or remainder, so a null
     * query counts as length 0 and fails any positive minimum.
     */
    protected static final int MIN_QUERY_LEN_FOR_CITY = AutosuggestConfig.getMinCityQueryLength();
    protected static final int MIN_QUERY_LEN_FOR_STATE = AutosuggestConfig.getMinStateQueryLength();
    protected static final int MIN_QUERY_LEN_FOR_CITY_COMBINATION = AutosuggestConfig.getMinCityCombQueryLength();
    protected static final int MIN_QUERY_LEN_FOR_AIRPORT = AutosuggestConfig.getMinAirportQueryLength();
    private static final int MIN_QUERY_LEN_FOR_LANDMARK = AutosuggestConfig.getMinLandmarkQueryLength();
    protected static final String[] CROSS_CHAR = AutosuggestConfig.getXStreetMark();
    /**
     * Single-character separators, tried in array order before the language-specific marks. Unlike
     * the marks, they split the query even when no spaces surround them.
     */
    private static final String[] SPECIAL_CROSS_CHAR = new String[]{"&", "@", "/",};
    /**
     * Starts as an empty map so getAlternateNames works before setAlternateNames is called;
     * setAlternateNames replaces this map rather than merging into it.
     */
    protected Map<String, HashSet<String>> alternatesForQueryTerms = Collections.emptyMap();
    /**
     * Static, so one cache of compiled split patterns keyed by regex source is shared by every
     * instance and thread; ConcurrentHashMap lets threads read and write it concurrently.
     */
    protected static Map<String, Pattern> delimiterPatternMap = new ConcurrentHashMap<String, Pattern>();

    //suggestion common
    public boolean runChainSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Depends only on the brand-search flag; neither the query text nor earlier results
        // matter.
        return context.isBrandSearch();

    }

    public boolean runAdminChainSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

        // The remainder is the query left after the admin-area part is removed; every check below
        // applies to it rather than to the full query.
        String queryAfterRemoveAdmin = context.getQueryAfterRemoveAdmin();

        // Needs at least two characters in the remainder, so "a" fails and "ab" passes. It also
        // fails when StringFuncs.isFirstQueryTermNumeric reports a leading numeric term.
        return context.getAdminArea() != null
                && queryAfterRemoveAdmin != null
                && StringUtils.isNotEmpty(queryAfterRemoveAdmin)
                && queryAfterRemoveAdmin.length() > 1
                && context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(queryAfterRemoveAdmin);
    }

    public boolean runCategorySuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Tests the full query, not the admin remainder, and rejects it when any term counts as
        // numeric to StringFuncs.
        return context.isBrandSearch() && !StringFuncs.hasQueryTermNumeric(request.getQuery());
    }

    public boolean runAdminCategorySuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Unlike the admin chain check, there is no blank or numeric test here, so a remainder of
        // two spaces passes the length check.
        return context.isBrandSearch() && context.getAdminArea() != null && context.getQueryAfterRemoveAdmin() != null && context.getQueryAfterRemoveAdmin().length() > 1;
    }

    public boolean runKnowledgeAdminCommand(SuggestionContext context, SuggestionRequest request){

        // skip when chain/category suggestions already fill the limit
        if (chainCategorySuggestionCnt(context,request) >= request.getLimit())
            return false;

        // the ford program needs at least 3 characters
        if(ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford") && StringUtils.length(request.getQuery()) <3)
            return  false;

        // Reached only when the chain and category results are below the request limit and the
        // program check passes.
        return context.isAdminSearch();
    }

    public boolean runKnowledgePOISuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        return context.isBrandSearch();
    }

    /**
     * With isLapApp set, only the query length decides; every other condition applies only when
     * isLapApp is false.
     */
    public boolean runLocalStreetCommand(SuggestionContext context, SuggestionRequest request, boolean isLapApp, double distance) {
        String query = request.getQuery();
        // Local street runs only while no STREET_LOCAL suggestions exist yet.
        List street = context.getSuggestionsForTaskType(TaskType.STREET_LOCAL);

        int length = StringUtils.length(query);
        // at the nearest search distance only short queries are allowed
        boolean lessThan4inLocalSearch = (!isLapApp && distance == AbstractSuggestionSearchCommand.distanceRangeArray[0]) ? length <= 4 : true;

        // The ternary picks length > 4 for isLapApp, for example "main" (4) fails and "mains" (5)
        // passes. Otherwise the query must not be all digits, must be an address search and must
        // not be a cross-street query, and there must be no DOOR_LOCAL suggestion yet (lessLimit
        // with 1).
        if (isLapApp ? length > 4
                : lessThan4inLocalSearch
                && runIfCloud(AutoSuggestCmdType.LOCAL, context, request)
                && !StringUtils.isNumeric(request.getQuery().trim())
                && context.isAddressSearch() && lessLimit(context, TaskType.DOOR_LOCAL, 1)
                && !context.getIsCrossStreetQuery()
                && CollectionUtils.isEmpty(street)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts a non-blank, non-cross-street remainder of two or more characters that either has no
     * numeric term or has a term that StringFuncs.hasAlphaFirstNumericTerm accepts.
     */
    public boolean runAdminStreetCommand(SuggestionContext context, SuggestionRequest request) {
        return context.getAdminArea() != null
                && context.getQueryAfterRemoveAdmin() != null
                && StringUtils.isNotBlank(context.getQueryAfterRemoveAdmin())
                && !context.getIsCrossStreetQuery()
                && context.getQueryAfterRemoveAdmin().length() > 1
                && (!StringFuncs.hasQueryTermNumeric(context.getQueryAfterRemoveAdmin().trim())
                || StringFuncs.hasAlphaFirstNumericTerm(context.getQueryAfterRemoveAdmin().trim()));
    }

    /**
     * Its numeric clause is the exact negation of the one in runAdminStreetCommand, so for the
     * same remainder at most one of the two returns true. This one also ignores the cross-street
     * flag.
     */
    public boolean runAdminStreetDoorSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        return context.getAdminArea() != null
                && context.getQueryAfterRemoveAdmin() != null
                && StringUtils.isNotBlank(context.getQueryAfterRemoveAdmin())
                && context.getQueryAfterRemoveAdmin().length() > 1
                && StringFuncs.hasQueryTermNumeric(context.getQueryAfterRemoveAdmin().trim())
                && !StringFuncs.hasAlphaFirstNumericTerm(context.getQueryAfterRemoveAdmin().trim());
    }

    // checks whether the query contains a cross-street token and stores the split parts in the context
    public boolean hasCrossStreetTokens(SuggestionContext context, SuggestionRequest request) {
        // First collects the cross marks for every index area, then tries the special separators,
        // then the marks. The first match splits the query into street and cross street in the
        // context and makes the method return true. When nothing matches, it returns false and the
        // context is left unchanged.
        String query = request.getQuery();
        boolean existToken = false;
        // Marks are kept in reverse natural order and duplicates from several areas collapse. Of
        // two marks sharing a prefix, the longer is tried first: "and" sorts ahead of "an".
        Set<String> xMarkSet = new TreeSet<>(Collections.reverseOrder());
        CountryFilter countryFilter = request.getCountryFilter();
        List<IndexArea> areas = null;
        // If the area lookup throws, the trace is printed and areas stays null, so only the
        // special separators are checked.
        try {
            //Get all the x-mark based on country and sub admin(STATE or PROVINCE) and collect it
            areas = SuggestionQueryHelper
                    .getIndexAreaFilter(countryFilter, context.getAdminArea(),
                            request.getUserLat(), request.getUserLon());
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        {
            STimer.push("Xmark loading for all langauges");
            // Each area's language context is built with the request locale, and marks for both
            // its primary and its secondary languages are gathered.
            if (areas != null && areas.size() > 0) {
                for (IndexArea area : areas) {
                    LanguageContext languageContext = LanguageUtil.getLanguageContextFromIndexArea(area, request.getLocale());
                    List<String> languageCodeList = new ArrayList<>();
                    languageCodeList.addAll(languageContext.getPrimaryLanguages());
                    languageCodeList.addAll(languageContext.getSecondaryLanguages());
                    List<String> xMarkList = KnowledgeUtil.getXmarkListForLanguage(languageCodeList);
                    for (String xMark : xMarkList) {
                        xMarkSet.add(xMark);
                    }
                }
            }
            STimer.pop();
        }
        {
            STimer.push("Xmark token existence logic");
            for (String special : SPECIAL_CROSS_CHAR) {
                // indexOf > 0 ignores a separator in the first position, so "&main" is not split.
                // For "main & 1st", "&" is found at index 5 and the query splits into "main " and
                // " 1st"; the spaces are kept.
                if (query.indexOf(special) > 0) {
                    // The limit of 2 keeps any later separators inside the cross street. For "a/b
                    // & c", "&" is tried before "/" and gives "a/b " and " c".
                    String[] segs = query.split("(?i)" + Pattern.quote(String.valueOf(special)), 2);
                    if (segs.length < 2) {
                        return false;
                    }
                    context.getCrossStreetQueryData().setStreet(segs[0]);
                    context.getCrossStreetQueryData().setXstreet(segs[1]);
                    context.getCrossStreetQueryData().setCrossStreetToken(special);
                    // Popped here because the return skips the pop at the end of this block.
                    STimer.pop();
                    return true;
                }
            }
            // the checks when crossMark is an actual string
            for (String xMark : xMarkSet) {
                // Lowercasing both sides with Locale.ROOT makes the match case-insensitive. A mark
                // must appear after position 0 with a space on both sides, or end the query after
                // a space. "main and 1st" matches " and " at index 4, and "main and" matches
                // through endsWith.
                boolean foundInCenter = query.toLowerCase(Locale.ROOT).indexOf((" " + xMark + " ").toLowerCase(Locale.ROOT)) > 0;
                boolean foundInLast = query.toLowerCase(Locale.ROOT).endsWith((" " + xMark).toLowerCase(Locale.ROOT));
                if (foundInCenter || foundInLast) {
                    // The lookbehind and lookahead match the mark only as a whole word, and
                    // Pattern.quote keeps regex characters in a mark literal. The cached pattern
                    // is case-insensitive. "main and" splits into "main " and an empty cross
                    // street.
                    String[] segs = getDelimiterPatter("(?<= )" + Pattern.quote(xMark) + "(?= |$)").split(query, 2);
                    if (segs.length < 2) {
                        return false;
                    }
                    existToken = true;
                    context.getCrossStreetQueryData().setStreet(segs[0]);
                    context.getCrossStreetQueryData().setXstreet(segs[1]);
                    context.getCrossStreetQueryData().setCrossStreetToken(xMark);
                    // Stops at the first mark in the set's order, so a longer mark tried earlier
                    // wins over a shorter one it contains.
                    break;
                }
            }
            STimer.pop();
        }
        return existToken;
    }

    /**
     * Always false here, so runAdminCrossStreetSuggestionCommand also returns false unless this
     * method is overridden.
     */
    public boolean hasAdminCrossStreetTokens(SuggestionContext context, SuggestionRequest request){
        return false;
    }

    /**
     * For the program name checked here, local cross-street runs only in region CN.
     */
    public boolean runLocalCrossStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String program = ServiceFactory.getIndexMetaInfoService().getProgram();
        Region region = Region.getCurrentRegion();
        if (StringUtils.endsWithIgnoreCase(program, "ford") && region != Region.CN) return false;
        // Gives up once the context is at MAX_LIMIT, unless LOCAL is the active command. Otherwise
        // it needs an address search, a query that is not all digits, a non-light request, the
        // cross-street flag and a non-blank street, which hasCrossStreetTokens stores.
        return context.getSize() >= MAX_LIMIT && context.getActiveCommandType() != AutoSuggestCmdType.LOCAL
                ? false
                : context.isAddressSearch() && !StringUtils.isNumeric(request.getQuery())
                  && (!request.isLightSearch() && context.getIsCrossStreetQuery()
                      && context.getCrossStreetQueryData() != null
                      && StringUtils.isNotBlank(context.getCrossStreetQueryData().getStreet()));
    }

    public boolean runAdminCrossStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // hasAdminCrossStreetTokens is evaluated first and short-circuits the remaining checks.
        return hasAdminCrossStreetTokens(context, request) && context.getAdminArea() != null
                && StringUtils.isNotBlank(context.getQueryAfterRemoveAdmin())
                && context.getQueryAfterRemoveAdmin() != null && context.getQueryAfterRemoveAdmin().length() > 1;
    }

    /**
     * Runs only while the door, local cross-street and local brand lists are all empty, as
     * computed below.
     */
    public boolean runLocalBrandSuggestionCommand(SuggestionContext context, SuggestionRequest request, boolean snapToRoad, double distance) {
        List door = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL);
        List xStreet = context.getSuggestionsForTaskType(TaskType.CROSS_STREET_LOCAL);
        List brand = context.getSuggestionsForTaskType(TaskType.BRAND_LOCAL);

        int length = StringUtils.length(request.getQuery());
        // at the nearest search distance only short queries are allowed
        boolean lessThan4inLocalSearch = (!snapToRoad && distance == AbstractSuggestionSearchCommand.distanceRangeArray[0]) ? length <= 4 : true;

        boolean doorStreetEmpty   = CollectionUtils.isEmpty(door);
        boolean xStreetEmpty  = CollectionUtils.isEmpty(xStreet);
        boolean brandEmpty = CollectionUtils.isEmpty(brand);

        // The ternary condition is the pair "not light and snapToRoad". A non-light snap-to-road
        // request passes on length > 4 alone. A light request with snapToRoad falls through to the
        // full check, where lessThan4inLocalSearch is true because snapToRoad is set.
        return !request.isLightSearch() && snapToRoad ? length > 4
                : lessThan4inLocalSearch && runIfCloud(AutoSuggestCmdType.LOCAL, context, request) && context.isBrandSearch() && !StringUtils.isNumeric(request.getQuery().trim())
                && doorStreetEmpty && xStreetEmpty && brandEmpty;
    }

    public boolean runAdminBrandSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        List adminDoor = context.getSuggestionsForTaskType(TaskType.ADMIN_DOOR);
        List adminXStreet = context.getSuggestionsForTaskType(TaskType.ADMIN_CROSS_STREET);

        // The trace label records the remainder, whether it is blank and its length.
        STimer.push("removeAdminQuery: " + context.getQueryAfterRemoveAdmin() + " isBlank or Not: " + (StringUtils.isNotBlank(context.getQueryAfterRemoveAdmin()) ? "true" : "false") + " length: " + context.getQueryAfterRemoveAdmin().length());
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        STimer.pop();

        //如上，admin 内的 door 或 xstreet 已经没结果了
        return context.getAdminArea() != null
                && context.getQueryAfterRemoveAdmin() != null
                && StringUtils.isNotBlank(context.getQueryAfterRemoveAdmin())
                && context.getQueryAfterRemoveAdmin().length() >= 1
                && !StringUtils.isNumeric(context.getQueryAfterRemoveAdmin().trim())
                && CollectionUtils.isEmpty(adminDoor)
                && CollectionUtils.isEmpty(adminXStreet);
    }

    //full text search ===================================================================================
    // brand local all_field search
    public boolean runAirportAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String query = request.getQuery();
        // False only when the context is at MAX_LIMIT and LOCAL_ALLFIELD is not active. If the
        // limit were 10, ten suggestions with another command active would block this command.
        // Unlike the helper haveNoResultsYet, results that are only recent searches do not count
        // as "no results" here.
        boolean haveNoResultsYet = (context.getSize() >= MAX_LIMIT && context.getActiveCommandType() != AutoSuggestCmdType.LOCAL_ALLFIELD) ? false : true;
        return request.isLightSearch() ? false : (haveNoResultsYet && context.isBrandSearch()
                && !StringFuncs.isFirstQueryTermNumeric(query));
    }

    //address local all_field search
    public boolean runStreetAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Needs a multi-term address query that is not a cross-street query, and no street, door
        // or brand-zip all-field results yet.
        return request.isLightSearch() ? false : (haveNoResultsYet(AutoSuggestCmdType.LOCAL_ALLFIELD, context, request)
                && context.isAddressSearch() && StringFuncs.hasMultiTerms(request.getQuery())
                && !context.getIsCrossStreetQuery() && noStreetsFoundYet(context) && noDoorStreetsFoundYet(context) && noBrandZipFoundYet(context));
    }

    public boolean runDoorAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Needs a numeric term and several terms, for example "12 main st", and no door all-field
        // results yet.
        return request.isLightSearch() ? false : (haveNoResultsYet(AutoSuggestCmdType.LOCAL_ALLFIELD, context, request)
                && context.isAddressSearch() && StringFuncs.hasQueryTermNumeric(request.getQuery())
                && StringFuncs.hasMultiTerms(request.getQuery()) && !context.getIsCrossStreetQuery() && noDoorStreetsFoundYet(context));
    }

    // BRAND_LOCATION_ALLFIELD
    public boolean runLocalBrandAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Has the same gates as the brand-category variant below, plus a check that no brand-zip
        // all-field results exist.
        return request.isLightSearch() ? false : (haveNoResultsYet(AutoSuggestCmdType.LOCAL_ALLFIELD, context, request)
                && context.isBrandSearch() && StringFuncs.hasMultiTerms(request.getQuery())
                && noStreetsFoundYet(context) && noBrandsFoundYet(context) && noDoorStreetsFoundYet(context) && noBrandCategoryFoundYet(context) && noBrandZipFoundYet(context));
    }

    // BRAND_CATEGORY_LOCATION_ALLFIELD
    public boolean runLocalBrandCategoryAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        return request.isLightSearch() ? false : (haveNoResultsYet(AutoSuggestCmdType.LOCAL_ALLFIELD, context, request)
                && context.isBrandSearch() && StringFuncs.hasMultiTerms(request.getQuery())
                && noStreetsFoundYet(context) && noBrandsFoundYet(context) && noDoorStreetsFoundYet(context) && noBrandCategoryFoundYet(context));
    }

    //other ===========================================================================================================
    public boolean runGlobalCitySuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String query = request.getQuery();
        // Uses the CN-specific limit when the region is CN, and the shared limit otherwise.
        boolean haveNoResultsYet = haveNoResultsYetForGlobalCity(AutoSuggestCmdType.GLOBAL, context, request);
        return haveNoResultsYet
                && context.isAdminSearch()
                && !StringFuncs.isFirstQueryTermNumeric(query)
                && !context.getIsCrossStreetQuery()
                && !context.getLanguages().contains("SZM");
    }

    public boolean runGlobalBrandSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // run global chain query even the query is "yout 501"
        boolean haveNoResultsYet = haveNoResultsYet(AutoSuggestCmdType.GLOBAL, context, request);
        // StringUtils.isNumeric is false for any string containing a space, so "yout 501" still
        // qualifies while "501" does not. Any admin area in the context blocks this command.
        return haveNoResultsYet && context.getAdminArea() == null && !StringUtils.isNumeric(request.getQuery());
    }

    /**
     * this method also add config for farawaysearch
     */
    public boolean runGlobalBrandSuggestionCommandByConfig(SuggestionContext context, SuggestionRequest request) {
        // Three gates in order: the faraway feature flag, the plain global brand predicate, then
        // the trimmed query length. With a threshold of 3, "  ab " trims to "ab" (length 2) and
        // returns false.
        if (!AutosuggestConfig.enableExactFarawaySearch()) {
            return false;
        }

        if (!runGlobalBrandSuggestionCommand(context, request)) {
            return false;
        }

        int exactFarawayInputThreshold = AutosuggestConfig.getExactFarawayInputThreshold();
        if (request.getQuery() != null && request.getQuery().trim().length() >= exactFarawayInputThreshold) {
            return true;
        }

        return false;

    }

    //full text search ===================================================================================
    public boolean runGlobalBrandAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Skipped for any program whose name ends with the checked name, ignoring case.
        if (StringUtils.endsWithIgnoreCase(ServiceFactory.getIndexMetaInfoService().getProgram(), "ford")) return false;

        // lessLimit with 1 holds only when no BRAND_LOCAL_ALLFIELD suggestion exists, so global
        // all-field runs only if local brand all-field found nothing.
        return request.isLightSearch() ? false : (haveNoResultsYet(AutoSuggestCmdType.GLOBAL_ALLFIELD, context, request)
                && context.isBrandSearch() && StringFuncs.hasMultiTerms(request.getQuery())
                && context.getAdminArea() == null && lessLimit(context, TaskType.BRAND_LOCAL_ALLFIELD, 1));
    }

    /**
     * A null list counts as under the limit. With cnt 1 this is true only for a null or empty
     * list.
     */
    protected boolean lessLimit(SuggestionContext context, TaskType taskType, int cnt) {
        List partType = context.getSuggestionsForTaskType(taskType);
        if (partType == null) {
            return true;
        } else if (context.getSuggestionsForTaskType(taskType).size() < cnt) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Local door runs only for queries with a numeric term; at the nearest
     * search distance the query must have at most 4 characters.
     */
    public boolean runLocalDoorSuggestionCommand(SuggestionContext context, SuggestionRequest request, boolean snapToRode, double distance) {
        // Local door needs a numeric term and either several terms or an all-digit query. "12
        // main" and "123" pass these early checks, while a single term such as "12a" is rejected.
        List doorList = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL);
        String query = request.getQuery();
        if (!StringFuncs.hasQueryTermNumeric(request.getQuery().trim()))
            return false;
        if (!StringFuncs.hasMultiTerms(query) && !StringUtils.isNumeric(query.trim()))
            return false;

        int length = StringUtils.length(query);
        boolean  lessThan4inLocalSearch = (!snapToRode && distance == AbstractSuggestionSearchCommand.distanceRangeArray[0]) ? length <= 4 : true;

        boolean doorStreetEmpty         =   CollectionUtils.isEmpty(doorList);

        // With snapToRode set, only length > 4 decides after the early checks. Otherwise it also
        // needs an address search, no cross-street query and no DOOR_LOCAL results yet.
        return snapToRode ? length > 4
                : lessThan4inLocalSearch && runIfCloud(AutoSuggestCmdType.LOCAL, context, request) && context.isAddressSearch() && StringFuncs.hasQueryTermNumeric(query)
                && !context.getIsCrossStreetQuery() && doorStreetEmpty;
    }

    /**
     * Sums the label-chain, chain, category-query and chain-in-category lists, counting a null
     * list as 0. Several predicates compare this sum with the request limit: 3 chain plus 2
     * category results against a limit of 5 gives 5 >= 5, so they skip.
     */
    protected int chainCategorySuggestionCnt(SuggestionContext context, SuggestionRequest request){
        List localLabelChainSuggestions = context.getSuggestionsForTaskType(TaskType.CHAIN_LABEL_LOCAL);
        List localChainSuggestions = context.getSuggestionsForTaskType(TaskType.CHAIN_LOCAL);
        List localCategorySuggestions = context.getSuggestionsForTaskType(TaskType.CATEGORY_QUERY);
        List localChainInCategorySuggestions = context.getSuggestionsForTaskType(TaskType.CATEGORY_LOCAL);

        int cnt = 0;
        if (localLabelChainSuggestions != null){
            cnt += localLabelChainSuggestions.size();
        }
        if (localChainSuggestions != null){
            cnt += localChainSuggestions.size();
        }
        if (localCategorySuggestions != null){
            cnt += localCategorySuggestions.size();
        }
        if (localChainInCategorySuggestions != null){
            cnt += localChainInCategorySuggestions.size();
        }

        return cnt;
    }

    public boolean runLocalAirportSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String query = request.getQuery();
        if (chainCategorySuggestionCnt(context,request) >= request.getLimit())
            return false;

        // Rejects light requests, non-brand searches, queries with any numeric term, and queries
        // shorter than the airport minimum.
        return (request.isLightSearch() ? false : (context.isBrandSearch() && !StringFuncs.hasQueryTermNumeric(query)
                && StringUtils.length(query) >= MIN_QUERY_LEN_FOR_AIRPORT));
    }

    public boolean runLocalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String query = request.getQuery();
        // Only the first term is tested for being numeric, so "park 5" can still qualify.
        return (request.isLightSearch() ? false : (context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query)));
    }

    public boolean runAdminLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String adminSuffix = context.getQueryAfterRemoveAdmin();
        STimer.push("removeAdminQuery: " + adminSuffix + " isBlank or Not: " + (StringUtils.isNotBlank(context.getQueryAfterRemoveAdmin()) ? "true" : "false") + " length: " + context.getQueryAfterRemoveAdmin().length());
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        STimer.pop();

        // Checks the remainder's first term for being numeric before its length check. The
        // remainder needs at least two characters.
        return context.getAdminArea() != null
                && context.getQueryAfterRemoveAdmin() != null
                && StringUtils.isNotBlank(context.getQueryAfterRemoveAdmin())
                && context.isBrandSearch()
                && !StringFuncs.isFirstQueryTermNumeric(adminSuffix)
                && context.getQueryAfterRemoveAdmin().length() > 1;
    }

    public boolean runGlobalPopularCategorySuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Never runs in region CN. Elsewhere it runs while under MAX_LIMIT, or past it when GLOBAL
        // is the active command.
        return request.isLightSearch() ? false :  (!Region.is(Region.CN) && (context.getSize() < MAX_LIMIT || context.getActiveCommandType() == AutoSuggestCmdType.GLOBAL));
    }

    public boolean runLocalPopularCategorySuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Mirrors the global variant, but the exemption past the limit is for LOCAL_KNOWLEDGE as
        // the active command.
        return request.isLightSearch() ? false
               : (!Region.is(Region.CN) && (context.getSize() < MAX_LIMIT || context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_KNOWLEDGE));
    }

    public boolean runGlobalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String query = request.getQuery();

        if (chainCategorySuggestionCnt(context,request) >= request.getLimit())
            return false;

        List globalKnowledge = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_LANDMARK);
        // eightOut is true when the nearby national landmark knowledge list is null or empty, so
        // this command runs only if that knowledge found nothing.
        boolean eightOut = globalKnowledge == null || globalKnowledge.size() == 0;
        // Unlike the global airport check, this one also needs the query to meet the landmark
        // minimum length.
        return (request.isLightSearch() ? false
                : (eightOut && context.getAdminArea() == null && context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query)
                && query.length() >= MIN_QUERY_LEN_FOR_LANDMARK));
    }

    //knowledge result 限制
    public boolean runGlobalAirportSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String query = request.getQuery();

        if (chainCategorySuggestionCnt(context,request) >= request.getLimit())
            return false;

        List globalKnowledge = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_AIRPORT);
        // Uses the same rule as the landmark check, but against the nearby national airport
        // knowledge list and with no length minimum.
        boolean eightOut = globalKnowledge == null || globalKnowledge.size() == 0;
        return (request.isLightSearch() ? false
                : (eightOut && context.getAdminArea() == null && context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query)));
    }

    public boolean runGlobalZipSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Uses the shared limit rule, so results that are only recent searches do not block it.
        // Cross-street queries are excluded.
        return haveNoResultsYet(AutoSuggestCmdType.GLOBAL, context, request) && !context.getIsCrossStreetQuery();
    }

    public boolean runRecentSearchesSuggestionCommand(SuggestionContext context, SuggestionRequest request){
        // Recent searches are always allowed in this class; the admin variant below never is.
        return true;
    }

    public boolean runAdminRecentSearchesSuggestionCommand(SuggestionContext context, SuggestionRequest request){
        return false;
    }

    public Pattern getDelimiterPatter(String delimiter) {
        // Lookup and insert are separate steps, so two threads may each compile the same regex;
        // the later put stores an equal pattern. Every cached pattern is case-insensitive whatever
        // the caller's regex says.
        Pattern oldDelimiterPattern = delimiterPatternMap.get(delimiter);
        if (oldDelimiterPattern == null) {
            oldDelimiterPattern = Pattern.compile(delimiter, Pattern.CASE_INSENSITIVE);
            delimiterPatternMap.put(delimiter, oldDelimiterPattern);
        }
        return oldDelimiterPattern;
    }


    /**
     * The skip-prefix hooks below all return false in this class.
     */
    public boolean skipPrefixForLocalDoor(String locale, String query) {
        return false;
    }

    public boolean skipPrefixForLocalStreet(String locale) {
        return false;
    }

    // full text search ===================================================================================
    public boolean skipPrefixForLocalDoorAllfield(SuggestionRequest request, String locale) {
        return false;
    }

    public boolean skipPrefixForLocalStreetAllfield(String locale) {
        return false;
    }

    //indicates amt of last token characters must be correct to calculate xxx/yyy suggestion (not overall query, but last token only)
    public int getLastTokenSkipCharLimit(SearchMode searchMode) {
        // Returns -1 for Cloud mode and 2 for any other mode, including null.
        if (searchMode != null && searchMode == SearchMode.Cloud) return -1;
        else
            return 2;
    }

    // full text search ===================================================================================
    public boolean runLocalTopCity(SuggestionContext context, SuggestionRequest request){
        String query = request.getQuery();
        // False when any term is numeric or the query is shorter than the city minimum; with a
        // minimum of 3, "pa" fails and "par" passes.
        if ((StringFuncs.hasQueryTermNumeric(query) || StringUtils.length(query) < MIN_QUERY_LEN_FOR_CITY))
            return false;
        else
            return true;
    }

    public boolean runLocalCitiesCommand(SuggestionContext context, SuggestionRequest request) {
            String query = request.getQuery();
            // Uses the same rule as runLocalTopCity.
            if (StringFuncs.hasQueryTermNumeric(query)
                    || StringUtils.length(query) < MIN_QUERY_LEN_FOR_CITY)
                return false;
            else
                return true;
    }

    public boolean runLocalCityStateCommand(SuggestionContext context, SuggestionRequest request) {

        String query = request.getQuery();
        boolean containsNumber = StringFuncs.hasQueryTermNumeric(query);
        List popularCityKS = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_POPULAR_CITY);
        List popularCountryKS = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_POPULAR_COUNTY);
        // Any one of these rejects the query: a numeric term, a single term, a length below the
        // combination minimum, or existing popular-city or popular-county knowledge results.
        if (containsNumber
                || !StringFuncs.hasMultiTerms(query)
                || StringUtils.length(query) < MIN_QUERY_LEN_FOR_CITY_COMBINATION
                || CollectionUtils.isNotEmpty(popularCityKS)
                || CollectionUtils.isNotEmpty(popularCountryKS)) {
            return false;
        } else {
            return true;
        }
    }

    //full text search ===================================================================================
    public boolean runLocalStateSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        return false;
    }

    // CITY_COUNTRY_LOCATION
    public boolean runLocalCityCountrySuggestionCommand(SuggestionContext context, SuggestionRequest request) {

        String query = request.getQuery();
        List popularCityKS = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_POPULAR_CITY);
        List popularCountryKS = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_POPULAR_COUNTY);

        boolean containsNum = StringFuncs.hasQueryTermNumeric(request.getQuery());
        // Has the same rejections as runLocalCityStateCommand, plus a rejection of light requests.
        return request.isLightSearch() ? false
                : (containsNum
                || !StringFuncs.hasMultiTerms(request.getQuery())
                || CollectionUtils.isNotEmpty(popularCityKS)
                || CollectionUtils.isNotEmpty(popularCountryKS)
                || StringUtils.length(query) < MIN_QUERY_LEN_FOR_CITY_COMBINATION) ? false : true;
    }

    public boolean runLocalZipSuggestion(SuggestionContext context, SuggestionRequest request) {
        // True exactly when some query term counts as numeric to StringFuncs.
        boolean containsNum = StringFuncs.hasQueryTermNumeric(request.getQuery());
        if (containsNum) return true;
        else return false;
    }

    public boolean runLocalCityWithZipSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String query = request.getQuery();
        boolean containsNum = StringFuncs.hasQueryTermNumeric(request.getQuery());
        // The pattern check runs before the light-search test, so it is computed even for light
        // requests.
        boolean zipPattern = confirmCityZipPattern(context, request);
        return request.isLightSearch() ? false
                : (containsNum
                && StringFuncs.hasMultiTerms(query)
                && zipPattern) ? true : false;

    }

    public boolean confirmCityZipPattern(SuggestionContext context, SuggestionRequest request) {
        // Terms are split on runs of whitespace and classified by position as NUM (all digits),
        // ALPHA (all letters) or ALNUM (anything else, for example "12b" or "a-b").
        String[] queryTerms = request.getQuery().split("\\s+");
        Map<String, List<Integer>> tokenType = new HashMap<>();
        List<String> queryPattern = new LinkedList<>();
        final String NUM = "NUM";
        final String ALPHA = "ALPHA";

        final String ALNUM = "ALNUM";
        tokenType.put(NUM, new LinkedList<Integer>());
        tokenType.put(ALPHA, new LinkedList<Integer>());
        tokenType.put(ALNUM, new LinkedList<Integer>());

        // A city-plus-zip query needs at least two terms.
        if (queryTerms.length < 2) return false;
        int tokenCount = -1;
        for (String queryTerm : queryTerms) {
            tokenCount++;

            if (StringUtils.isNumeric(queryTerm)) {
                queryPattern.add(NUM);
                tokenType.get(NUM).add(tokenCount);
            } else if (!StringUtils.isNumeric(queryTerm)
                    && !StringUtils.isAlpha(queryTerm)) {
                queryPattern.add(ALNUM);
                tokenType.get(ALNUM).add(tokenCount);
            } else {
                queryPattern.add(ALPHA);
                tokenType.get(ALPHA).add(tokenCount);
            }
        }
        int numSize = tokenType.get(NUM).size();
        int alphaSize = tokenType.get(ALPHA).size();
        int alNumSize = tokenType.get(ALNUM).size();
        /**
         * combination of alnum and number, supported .
         * But with more noises. (ALNUM is more match to number)
         */
        if (numSize > 2 || alNumSize > 2 || (numSize == 0 && alNumSize == 0) || alphaSize == 0) return false;
        // Two numeric terms must be neighbours: "berlin 10 20" has NUM at 1 and 2 and passes,
        // while "a 1 b 2" has NUM at 1 and 3 and fails.
        if (numSize == 2 && Math.abs(tokenType.get(NUM).get(0) - tokenType.get(NUM).get(1)) != 1) return false;
        //alpha term is small number distribution;
        if (alphaSize > 0) {
            List<Integer> alphaTokenIndex = tokenType.get(ALPHA);
            int continuous = 0;
            // Neighbouring ALPHA positions may differ by at most 2. In "paris 75 75 x" the ALPHA
            // terms sit at 0 and 3, a gap of 3, so the query is rejected.
            for (int i = 0; i < alphaTokenIndex.size() - 1; i++) {
                if (Math.abs(alphaTokenIndex.get(i) - alphaTokenIndex.get(i + 1)) > 2) return false;
            }
        }
        return true;
    }
    // COUNTY_LOCATION
    public boolean runLocalTopCounty(SuggestionContext context, SuggestionRequest request){
        // County suggestions run only in region EU; after that, the rule is the same as for the
        // top city.
        if(Region.getCurrentRegion() != Region.EU) return false;
        String query = request.getQuery();
        if ((StringFuncs.hasQueryTermNumeric(query) || StringUtils.length(query) < MIN_QUERY_LEN_FOR_CITY))
            return false;
        else
            return true;
    }

    /**
     * CollectionUtils.isEmpty treats a null list and an empty list alike, as do the other helpers
     * below.
     */
    private boolean noStreetsFoundYet(SuggestionContext context) {
        List streetAllField = context.getSuggestionsForTaskType(TaskType.STREET_LOCAL_ALLFIELD);
        List streetAvoidPrefix = context.getSuggestionsForTaskType(TaskType.STREET_LOCAL_SPL_AVOID_PREFIX);
        List streetExactMatch = context.getSuggestionsForTaskType(TaskType.STREET_ALLFIELD_WORD_SUGGESTION_EXACT_MATCH);
        return CollectionUtils.isEmpty(streetAllField) && CollectionUtils.isEmpty(streetAvoidPrefix)
                && CollectionUtils.isEmpty(streetExactMatch);
    }

    private boolean noDoorStreetsFoundYet(SuggestionContext context) {
        List doorAllField = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL_ALLFIELD);
        List doorAvoidPrefix = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL_ALLFIELD_SPL_AVOID_PREFIX);
        return CollectionUtils.isEmpty(doorAllField) && CollectionUtils.isEmpty(doorAvoidPrefix);
    }

    private boolean noBrandsFoundYet(SuggestionContext context) {
        List brandAllField = context.getSuggestionsForTaskType(TaskType.BRAND_LOCAL_ALLFIELD);
        List brandExactMatch = context.getSuggestionsForTaskType(TaskType.BRAND_ALLFIELD_WORD_SUGGESTION_EXACT_MATCH);
        List brandAvoidPrefix = context.getSuggestionsForTaskType(TaskType.BRAND_LOCAL_ALLFIELD_SPL_AVOID_PREFIX);
        return CollectionUtils.isEmpty(brandAllField) && CollectionUtils.isEmpty(brandAvoidPrefix)
                && CollectionUtils.isEmpty(brandExactMatch);
    }

    private boolean noBrandZipFoundYet(SuggestionContext context) {
        return CollectionUtils.isEmpty(context.getSuggestionsForTaskType(TaskType.BRAND_ZIP_LOCAL_ALLFIELD_SPL_AVOID_PREFIX));
    }

    private boolean noBrandCategoryFoundYet(SuggestionContext context) {
        List brandCategoryAllField = context.getSuggestionsForTaskType(TaskType.BRAND_CATEGORY_LOCAL_ALLFIELD);
        List brandCategoryAvoidPrefix = context.getSuggestionsForTaskType(TaskType.BRAND_CATEGORY_LOCAL_ALLFIELD_SPL_AVOID_PREFIX);
        return CollectionUtils.isEmpty(brandCategoryAllField) && CollectionUtils.isEmpty(brandCategoryAvoidPrefix);
    }

    // cloud searches always run; otherwise only while results are still missing
    private boolean runIfCloud(AutoSuggestCmdType cmdType, SuggestionContext context, SuggestionRequest request) {
        // Cloud mode skips every limit check.
        if (request.getSearchMode() == SearchMode.Cloud) {
            return true;
        }
        return haveNoResultsYet(cmdType, context, request);
    }

    // true when only recent searches were found, the limit is not reached yet, or the command type is active
    private boolean haveNoResultsYet(AutoSuggestCmdType cmdType, SuggestionContext context, SuggestionRequest request) {
        // Copying into a new list avoids a null check on the size comparison. If 3 recent searches
        // make up all 3 suggestions, the command may run even at MAX_LIMIT.
        List recentSearches = new ArrayList<>();
        if (context.getSuggestionsForTaskType(TaskType.RECENT_SEARCHES) != null) {
            recentSearches.addAll(context.getSuggestionsForTaskType(TaskType.RECENT_SEARCHES));
        }
        boolean onlyRecentSearches = recentSearches.size() > 0 && recentSearches.size() == context.getSuggestions().size();
        return onlyRecentSearches || context.getSize() < MAX_LIMIT || context.getActiveCommandType() == cmdType;
    }

    private boolean haveNoResultsYetForGlobalCity(AutoSuggestCmdType cmdType, SuggestionContext context,
            SuggestionRequest request) {
        // In region CN the CN limit applies and the exemption for results that are only recent
        // searches is not used.
        if (Region.is(Region.CN)) {
            return context.getSize() < CN_MAX_LIMIT || context.getActiveCommandType() == cmdType;
        }
        return haveNoResultsYet(cmdType, context, request);
    }

    //config enabled==================================================================================
    public boolean runLocalTWSpecialStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request){
        // Every hook from here down returns false in this class, so its command runs only if a
        // subclass overrides the hook.
        return false;
    }

    //local 现有logic的延续:doorlocationbased=============================================================
    public boolean runLocalLocalityDoorSuggestionCommand ( SuggestionContext context,  SuggestionRequest request){
        return false;
    }

    public boolean runAdminDoorSuggestionCommand ( SuggestionContext context,  SuggestionRequest request){
        return false;
    }


    //local 现有logic的延续：brandlocationbase=============================================================
    public boolean runLocalExactBrandSuggestionCommand(SuggestionContext context, SuggestionRequest request){
        return false;
    }


    public boolean runLocalLocalitySuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        return false;
    }

    public boolean runAdminSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        return false;
    }


    public boolean runLocalCityDoorSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        return false;
    }

    public boolean runLocalBrandStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request){
        return false;
    }


    //split category chain============================================================
    public boolean runLocalCategoryStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request){
        return false;
    }

    public boolean runAdminCategoryStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request){
        return false;
    }

    public boolean runLocalChainStreetSuggestoinCommand(SuggestionContext context, SuggestionRequest request){
        return false;
    }

    public boolean runAdminChainStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request){
        return false;
    }

    public boolean runAdminCityDoorSuggestionCommand(SuggestionContext context, SuggestionRequest request){
        return false;
    }


    //config logic
    public boolean runWordPrefixSuggestionCommandByConfig(SuggestionContext context, SuggestionRequest request) {
        return false;
    }

    public boolean runStreetPOISuggestionCommand(SuggestionContext context, SuggestionRequest request){
        return false;
    }

    /**
     * Stores the given map itself. Passing null makes later getAlternateNames calls throw
     * NullPointerException at containsKey.
     */
    public void setAlternateNames(Map<String, HashSet<String>> alternatesForQueryTerms){
        this.alternatesForQueryTerms = alternatesForQueryTerms;
    }

    public Set<String> getAlternateNames(String term) {
        // Returns the stored set itself for an exact key match, or null for an unknown term rather
        // than an empty set.
        if (alternatesForQueryTerms.containsKey(term)) {
            return alternatesForQueryTerms.get(term);
        }
        return null;
    }

}
