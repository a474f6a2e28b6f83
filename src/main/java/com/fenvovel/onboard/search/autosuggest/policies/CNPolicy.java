/*
 * Decides, for the CN region, whether each autosuggest command should run, by testing the query
 * text (numeric tokens, length, cross-street markers, language codes) and the suggestions already
 * held in the SuggestionContext. Most methods only return a boolean. The cross-street checks also
 * write the street and cross-street parts into the context for later commands to read. Many gates
 * look at results that earlier commands stored in the context, so the outcome depends on the order
 * in which the caller asks.
 */
package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.util.StreetSpliterUtil;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.StringUtil;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.util.AutoSuggestionCommandUtils;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class CNPolicy extends GenericPolicy {
    /**
     * Cross-street marker strings from config, used as query-suffix tests and as split delimiters.
     */
    public static final List<String> CROSS_CHAR_CN = Arrays.asList(AutosuggestConfig.getXStreetMarkCN());
    /**
     * Street suffix names for China in the country's first listed language, used as a fallback set
     * of split points.
     */
    public static final List<String> CROSS_CHAR_CN_EXTRA = AutoSuggestionCommandUtils
            .getStreetSuffixNameList(ACCountry.CHINA.getIso3Name(), ACCountry.CHINA.getLanguages().get(0).toString());

    @Override
    public boolean runLocalAirportSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        // Splits on single spaces; a token counts as numeric when NumberUtils.isNumber accepts it,
        // so "12" or "1.5" block the command.
        boolean bHasNumber = hasNumberToken(suggestionRequest.getQuery().split(" "));
        return context.isBrandSearch() && !bHasNumber && context.getSize() < suggestionRequest.getLimit()
                && !isTwoLetterQuery(context, suggestionRequest);
    }

    /**
     * True only when the languages lack "CHI" and the untrimmed query has at most two characters,
     * e.g. "ab" without CHI gives true, while with CHI it gives false.
     */
    private boolean isTwoLetterQuery(SuggestionContext context, SuggestionRequest suggestionRequest) {
        if (!context.getLanguages().contains("CHI") && suggestionRequest.getQuery().length() <= 2) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean runLocalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        boolean bHasNumber = hasNumberToken(suggestionRequest.getQuery().split(" "));
        return context.isBrandSearch() && !isTwoLetterQuery(context, suggestionRequest) && !bHasNumber && context.getSize() < suggestionRequest.getLimit();
    }

    @Override
    public boolean runLocalBrandSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest, boolean isQueryNumberic,
            double distance) {
        // A non-numeric query paired with the first distance range is rejected before any other
        // check.
        if (isQueryNumberic == false && distance == AbstractSuggestionSearchCommand.distanceRangeArray[0]) {
            return false;
        }

        // A query that ends with any cross-street marker, such as a street name followed by a
        // marker, gets no brand search.
        for (int i = 0; i < CROSS_CHAR_CN.size(); ++i) {
            String query = suggestionRequest.getQuery();
            if (query.endsWith(CROSS_CHAR_CN.get(i))) {
                return false;
            }
        }

        List<Suggestion> chainSuggestions = context.getSuggestionsForTaskType(TaskType.CHAIN_LOCAL);
        List<Suggestion> doorSuggestions = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL);
        List<Suggestion> xstreetSuggestions = context.getSuggestionsForTaskType(TaskType.CROSS_STREET_LOCAL);
        List<Suggestion> brandSuggestions = context.getSuggestionsForTaskType(TaskType.BRAND_LOCAL);

        List<Suggestion> allSuggestions = context.getSuggestions();
        // Counts BRAND_LOCAL entries across all suggestions, apart from the per-type list fetched
        // above; the SZM branch below uses this count.
        int brandSugNum = 0;
        for (Suggestion suggestion : allSuggestions) {
            if (suggestion.getTaskType() == TaskType.BRAND_LOCAL) {
                brandSugNum++;
            }
        }

        // With SZM and a trimmed query longer than three characters, up to three brand results may
        // already exist and the command can still run; because SZM is present here, the limit test
        // in the trailing clause always passes.
        if (context.getLanguages().contains("SZM") && suggestionRequest.getQuery().trim().length() > 3 && brandSugNum <= 3) {
            return context.isBrandSearch() && CollectionUtils.isEmpty(chainSuggestions) && CollectionUtils.isEmpty(doorSuggestions)
                    && CollectionUtils.isEmpty(xstreetSuggestions) &&
                    ((context.getRealSize() < suggestionRequest.getLimit()) || (context.getLanguages().contains("SZM")));
        }

        // Otherwise no brand results may exist yet; the limit is checked with getRealSize, not
        // getSize, and is bypassed when SZM is present.
        return context.isBrandSearch() && CollectionUtils.isEmpty(chainSuggestions) && CollectionUtils.isEmpty(doorSuggestions) && CollectionUtils
                .isEmpty(xstreetSuggestions)
                && CollectionUtils.isEmpty(brandSuggestions) &&
                ((context.getRealSize() < suggestionRequest.getLimit()) || (context.getLanguages().contains("SZM")));
    }

    @Override
    public boolean runChainSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        return context.isBrandSearch() && (context.getSize() < suggestionRequest.getLimit());
    }

    @Override
    public boolean runLocalStreetCommand(SuggestionContext context, SuggestionRequest suggestionRequest, boolean isQueryNumberic, double distance) {
        // Same early rejection as the brand gate for a non-numeric query at the first distance
        // range.
        if (isQueryNumberic == false && distance == AbstractSuggestionSearchCommand.distanceRangeArray[0]) {
            return false;
        }

        String query = suggestionRequest.getQuery();
        String[] tokens = query.split(" ");

        List<Suggestion> streetSuggestion = context.getSuggestionsForTaskType(TaskType.STREET_LOCAL);

        boolean bHasNumber = hasNumberToken(tokens);
        // Runs only for address searches with no numeric token, room under the limit and no
        // STREET_LOCAL results yet.
        return (context.isAddressSearch()) && (!bHasNumber) && (context.getSize() < suggestionRequest.getLimit()) && CollectionUtils
                .isEmpty(streetSuggestion);
    }

    @Override
    public boolean runLocalDoorSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest, boolean isQueryNumberic,
            double distance) {
        String query = suggestionRequest.getQuery();

        if (isQueryNumberic == false && distance == AbstractSuggestionSearchCommand.distanceRangeArray[0]) {
            return false;
        }

        List<Suggestion> suggestions = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL);
        // The extra CN checks apply only to a single-term query that is not all digits and has no
        // door results yet.
        if (Region.is(Region.CN) && (!StringFuncs.hasMultiTerms(query)) && (!StringUtils.isNumeric(query.trim())) && CollectionUtils.isEmpty(suggestions)) {
            if (context.getLanguages().contains("ENG")) {
                return false;
            }

            // With SZM, the query must extend at least two characters past the value returned by
            // getFirstQueryTermNumeric; if it returns "12", then "12a" (length 3 < 4) is rejected
            // and "12ab" passes.
            if (context.getLanguages().contains("SZM")) {
                String numericPart = StringFuncs.getFirstQueryTermNumeric(query);
                if (numericPart != null) {
                    int len = numericPart.length();
                    if (query.trim().length() < len + 2) {
                        return false;
                    }
                }
            }
        }

        // Needs room under the request limit and either fewer than MAX_LIMIT results or an active
        // LOCAL command, plus an address search, no door results and a numeric query term.
        return ((context.getSize() < suggestionRequest.getLimit())) &&
                ((context.getSize() < MAX_LIMIT) || (context.getActiveCommandType() == AutoSuggestCmdType.LOCAL))
                && (context.isAddressSearch()) && CollectionUtils.isEmpty(suggestions) && (StringFuncs.hasQueryTermNumeric(query));
    }

    @Override
    public boolean runCategorySuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        return context.isBrandSearch();
    }

    @Override
    public boolean runLocalCrossStreetSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        // Splits with both marker lists; only the first returned pair is used.
        List<String[]> result = StreetSpliterUtil.splitXStreet(suggestionRequest.getQuery(), CROSS_CHAR_CN, CROSS_CHAR_CN_EXTRA, null);
        if (null == result || result.isEmpty()) {
            return false;
        } else {
            // The parts are written to the context before the blank check, so they stay set even
            // when false is returned.
            context.getCrossStreetQueryData().setStreet(result.get(0)[0]);
            context.getCrossStreetQueryData().setXstreet(result.get(0)[1]);

            return (null != context.getCrossStreetQueryData().getStreet()) && StringUtils.isNotBlank(result.get(0)[0]);
        }
    }

    @Override
    public boolean hasAdminCrossStreetTokens(SuggestionContext context, SuggestionRequest suggestionRequest) {
        // Works on the query with the admin area removed, not the raw request query.
        String query = context.getQueryAfterRemoveAdmin();

        if ((!context.isAddressSearch()) || (query.trim().length() == 0) || (context.getSize() >= suggestionRequest.getLimit())) {
            return false;
        }

        // The first CROSS_CHAR_CN marker found splits the query into at most two parts; a numeric
        // token in either part ends the method with false.
        for (int i = 0; i < CROSS_CHAR_CN.size(); ++i) {
            String pattern = CROSS_CHAR_CN.get(i);
            Pattern delimitorPattern = getDelimiterPatter(pattern);
            Matcher matcher = delimitorPattern.matcher(query);
            if (!matcher.find()) {
                continue;
            } else {
                String[] xStreets = delimitorPattern.split(query, 2);
                if (hasNumberToken(xStreets)) {
                    return false;
                }

                context.setAdminCrossStreets(xStreets);
                break;
            }
        }

        // The suffix list is tried only when no admin cross streets are set yet.
        if (null == context.getAdminCrossStreets()) {
            for (int i = 0; i < CROSS_CHAR_CN_EXTRA.size(); ++i) {
                String pattern = CROSS_CHAR_CN_EXTRA.get(i);
                Pattern delimitorPattern = getDelimiterPatter(pattern);
                Matcher matcher = delimitorPattern.matcher(query);
                if (!matcher.find()) {
                    continue;
                } else {
                    String[] xStreets = delimitorPattern.split(query, 2);

                    // Both sides must be non-blank, and the suffix is appended back to the first
                    // part, so parts "X" and "Y" split on suffix S become "XS" and "Y". The loop
                    // stops at the first matching suffix even when a side is blank.
                    if (StringUtils.isNotBlank(xStreets[0]) && StringUtils.isNotBlank(xStreets[1])) {
                        xStreets[0] += CROSS_CHAR_CN_EXTRA.get(i);
                        context.setAdminCrossStreets(xStreets);
                    }
                    break;
                }
            }
        }

        // Besides a non-blank first street, an admin area and the admin-free query must be
        // present.
        return (null != context.getAdminCrossStreets()) && StringUtils.isNotBlank(context.getAdminCrossStreets()[0]) && (null != context.getAdminArea())
                && (null != context.getQueryAfterRemoveAdmin());
    }

    @Override
    public boolean runGlobalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        String query = suggestionRequest.getQuery();
        List<Suggestion> nationalSuggestion = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_LANDMARK);

        // Skipped once national landmark results exist, when an admin area was found, or when the
        // first term is numeric.
        return (context.getSize() < suggestionRequest.getLimit()) && (nationalSuggestion == null || nationalSuggestion.size() == 0)
                && (context.getAdminArea() == null) && (!isTwoLetterQuery(context, suggestionRequest)) && context.isBrandSearch() && (!StringFuncs
                .isFirstQueryTermNumeric(query));
    }

    @Override
    public boolean runGlobalAirportSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        String query = suggestionRequest.getQuery();
        // Results of either the national airport or the local category type block this command; no
        // limit test is made here.
        List<Suggestion> nationalAirportSuggestion = context
                .getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_AIRPORT, TaskType.CATEGORY_LOCAL);

        return ((nationalAirportSuggestion == null) || (nationalAirportSuggestion.size() == 0)) && (context.getAdminArea() == null) && (
                !isTwoLetterQuery(context, suggestionRequest)) && context.isBrandSearch() && (!StringFuncs.isFirstQueryTermNumeric(query));
    }

    @Override
    public boolean runDoorAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        String query = suggestionRequest.getQuery();
        String[] tokens = query.split(" ");
        boolean bHasNumber = hasNumberToken(tokens);

        // A two-token query with a number, e.g. "Main 12", is rejected, even though the final
        // check needs a numeric term.
        if (tokens.length == 2 && bHasNumber) {
            return false;
        }

        return ((context.getSize() < MAX_LIMIT) || (context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD)) && (context.isAddressSearch())
                && (StringFuncs.hasQueryTermNumeric(suggestionRequest.getQuery())) && (tokens.length >= 2);
    }

    @Override
    public boolean runStreetAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        String query = suggestionRequest.getQuery();
        String[] tokens = query.split(" ");
        boolean bHasNumber = hasNumberToken(tokens);
        // Needs at least two tokens, none numeric, plus room under MAX_LIMIT or an active
        // LOCAL_ALLFIELD command.
        return ((context.getSize() < MAX_LIMIT) || (context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD)) && (context.isAddressSearch())
                && (tokens.length >= 2) && (!bHasNumber);
    }

    @Override
    public boolean runLocalBrandAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        // Brand all-field search is skipped once street or door all-field results exist.
        List<Suggestion> streetSuggestion = context.getSuggestionsForTaskType(TaskType.STREET_LOCAL_ALLFIELD);
        List<Suggestion> doorSuggestion = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL_ALLFIELD);

        String query = suggestionRequest.getQuery();
        String[] tokens = query.split(" ");
        boolean bHasNumber = hasNumberToken(tokens);

        if (tokens.length == 2 && bHasNumber) {
            return false;
        }

        return ((context.getSize() < MAX_LIMIT) || (context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD)) && (context.isBrandSearch()) && (
                StringFuncs.hasMultiTerms(suggestionRequest.getQuery())) && CollectionUtils.isEmpty(streetSuggestion) && CollectionUtils
                .isEmpty(doorSuggestion);
    }

    /**
     * Empty tokens from repeated spaces are not counted as numbers by NumberUtils.isNumber.
     */
    private boolean hasNumberToken(String[] tokens) {
        for (String token : tokens) {
            if (NumberUtils.isNumber(token)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean runLocalTopCity(SuggestionContext context, SuggestionRequest request) {
        // The index program name is compared case-insensitively against a fixed name; a match
        // disables this and the other city and zip gates below.
        return !StringFuncs.hasQueryTermNumeric(request.getQuery()) && !ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford");
    }

    @Override
    public boolean runLocalCitiesCommand(SuggestionContext context, SuggestionRequest request) {
        // Same as the top-city gate, except that SZM also disables it.
        return (!StringFuncs.hasQueryTermNumeric(request.getQuery())) && (!context.getLanguages().contains("SZM"))
                && !ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford");
    }

    @Override
    public boolean runLocalCityStateCommand(SuggestionContext context, SuggestionRequest request) {
        if (ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
            return false;
        }

        return (!StringFuncs.hasQueryTermNumeric(request.getQuery())) && StringFuncs.hasMultiTerms(request.getQuery());
    }

    @Override
    public boolean runLocalCityCountrySuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        if (ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
            return false;
        }

        List<Suggestion> cities = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_POPULAR_CITY);
        List<Suggestion> counties = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_POPULAR_COUNTY);
        // Negated isNotEmpty works as isEmpty: any popular city or county result already present
        // blocks the command.
        return (!StringFuncs.hasQueryTermNumeric(request.getQuery())) && StringFuncs.hasMultiTerms(request.getQuery()) && !CollectionUtils
                .isNotEmpty(cities)
                && !CollectionUtils.isNotEmpty(counties);
    }

    @Override
    public boolean runLocalCityWithZipSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        if (ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
            return false;
        }
        // Unlike the other city gates, this one needs a numeric query term.
        return StringFuncs.hasQueryTermNumeric(request.getQuery());
    }

    @Override
    public boolean runAdminRecentSearchesSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        return (context.getAdminArea() != null) && (context.getQueryAfterRemoveAdmin() != null) && StringUtils
                .isNotBlank(context.getQueryAfterRemoveAdmin());
    }

    @Override
    public boolean runLocalExactBrandSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        List<Suggestion> chainSuggestions = context.getSuggestionsForTaskType(TaskType.CHAIN_LOCAL);
        List<Suggestion> doorSuggestions = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL);
        List<Suggestion> brandSuggestions = context.getSuggestionsForTaskType(TaskType.BRAND_LOCAL);

        // If an existing brand label equals the filtered query ignoring case, an exact brand
        // search would only repeat it.
        if (CollectionUtils.isNotEmpty(brandSuggestions)) {
            for (Suggestion brandSuggestion : brandSuggestions) {
                if (brandSuggestion.getLabel().equalsIgnoreCase(StringUtil.stringFilter(request.getQuery()))) {
                    return false;
                }
            }
        }
        return CollectionUtils.isEmpty(chainSuggestions) && CollectionUtils.isEmpty(doorSuggestions);
    }

    @Override
    public boolean runLocalZipSuggestion(SuggestionContext context, SuggestionRequest request) {
        if (ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean runWordPrefixSuggestionCommandByConfig(SuggestionContext context, SuggestionRequest suggestionRequest) {
        return AutosuggestConfig.enableWordPrefixAutosuggest();
    }

    @Override
    public boolean runStreetPOISuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        return AutosuggestConfig.enableStreetPOIAutosuggest();
    }

    @Override
    public boolean hasCrossStreetTokens(SuggestionContext context, SuggestionRequest request) {
        boolean hasXstreet = false;
        // Runs only when dictionary-based understanding has candidates and the analysed result
        // marks the query as a cross-street search.
        if (null != context && null != context.getDictBasedQueryUnderstanding() && null != context.getDictBasedQueryUnderstanding().getCandidateList()
                && context.getUnifiedCandidatesAnalyzedResult().isXStreetSearch()) {
            List<UnifiedSearchTermCandidate> candidateTags = context.getDictBasedQueryUnderstanding().getCandidateList();

            // Sorting changes the order of the context's own candidate list; the first candidate
            // in pattern order that has a cross street wins.
            Collections.sort(candidateTags, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
            for (UnifiedSearchTermCandidate dictBasedQUCandidate : candidateTags) {
                if (!dictBasedQUCandidate.hasXStreet()) {
                    continue;
                } else {
                    String[] xstreet = new String[2];
                    // When several STREET or XSTREET tags exist, the last one wins; admin tags are
                    // appended to the shared cross-street admin list.
                    for (Tag tag : dictBasedQUCandidate.getTagList()) {
                        if (tag.getType().equals(Tag.TagType.STREET)) {
                            xstreet[0] = tag.getName();
                        }
                        if (tag.getType().equals(Tag.TagType.XSTREET)) {
                            xstreet[1] = tag.getName();
                        }
                        if (tag.getType().isAdmin()) {
                            context.getUnifiedCandidatesAnalyzedResult().getCrossStreetAdminList().add(tag);
                        }
                    }
                    // Either part may be null if its tag was absent, yet the result is still true.
                    context.getCrossStreetQueryData().setStreet(xstreet[0]);
                    context.getCrossStreetQueryData().setXstreet(xstreet[1]);
                    hasXstreet = true;
                    break;
                }
            }
        }
        return hasXstreet;
    }
}
