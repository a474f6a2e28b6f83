/*
 * Predicts word suggestions by sending the one-box query to the auto-suggestion service and
 * turning each returned suggestion into tagged sentences. doExecute calls getSuggestions, which
 * stores the suggestions in the shared WordSuggestionContext. buildResult then reads them back and
 * routes each one by kind to a builder. Each builder derives ordered tag patterns, builds
 * sentences from the suggestion's name map, and keeps only sentences that match the query.
 * setResults always runs last: it ranks the sentences collected from suggestions and adds them to
 * the context as tagged sentences, so the context is both the input and the output of every step.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.TaggedNameMap;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WordMatchResult;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.util.AutoSuggestionUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.GeocodingUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.PlaceUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.SentenceUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.search.commons.types.SearchComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Overrides only isSkipped and doExecute from PredictionCommand. Its fields are static constants,
 * so everything tied to one request travels through the request, context and response wrappers.
 */
public class OneBoxPredictFromAutoSuggestionCommand extends PredictionCommand {

    /**
     * Suggestion limit used in cloud mode in place of the request's own limit; see
     * getDefaultLimit.
     */
    private final static int CLOUD_DEFAULT_LIMIT = 50;

    /**
     * The Tag arrays below are the concrete expansions of a single ADDRESS or POI placeholder tag.
     * Each expansion is used in both orders (door then street, street then door, and so on), so
     * sentences can be tried in either order.
     */
    private final static Tag[] DOOR_STREET_TAG = new Tag[]{Tag.DOOR, Tag.STREET};

    private final static Tag[] STREET_DOOR_TAG = new Tag[]{Tag.STREET, Tag.DOOR};

    private final static Tag[] BRAND_STREET = new Tag[]{Tag.BRAND, Tag.STREET};

    private final static Tag[] STREET_BRAND = new Tag[]{Tag.STREET, Tag.BRAND};

    /**
     * Both brand-street-door orders keep BRAND first; only the street and door positions swap.
     */
    private final static Tag[] BRAND_STREET_DOOR = new Tag[]{Tag.BRAND, Tag.STREET, Tag.DOOR};

    private final static Tag[] BRAND_DOOR_STREET = new Tag[]{Tag.BRAND, Tag.DOOR, Tag.STREET};

    /**
     * Tags from a label suggestion's tag query that may become name candidates. Values under any
     * other tag are ignored by getNameCandidatesFromLabel.
     */
    private static List<Tag> VALID_TAGS_IN_LABEL = new ArrayList<>();

    static {
        VALID_TAGS_IN_LABEL.add(Tag.BRAND);
        VALID_TAGS_IN_LABEL.add(Tag.CITY);
    }

    public OneBoxPredictFromAutoSuggestionCommand() {
        super();
        // Runs after super(), so it overrides whatever the parent constructor left in timeoutCheck
        // for this command.
        this.timeoutCheck = false;
    }

    /**
     * The order of checks matters. A skip from the superclass or from skipForAutoSuggestion wins
     * over everything. Word-from-auto-only or cloud mode then forces the command to run, even when
     * the context already has enough words. Only in the remaining case does the command skip, and
     * only if the config flag is on and the context reports enough words. With the flag off, the
     * command always runs past the first two checks.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                ContextWrapper<WordSuggestionContext> contextWrapper,
                                ResponseWrapper<WordSuggestionResponse> responseWrapper) {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }
        if (skipForAutoSuggestion(requestWrapper)) {
            return true;
        }
        WordSuggestionRequest request = requestWrapper.getRequest();
        if (request.isWordFromAutoOnly()) {
            return false;
        }
        if (request.isCloudMode()) {
            return false;
        }
        WordSuggestionContext context = contextWrapper.getContext();
        if (WordSuggestionConfig.skipPredictionFromAutoIfHasEnoughWords() && context.hasEnoughWords()) {
            return true;
        }

        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper,
                             ContextWrapper<WordSuggestionContext> contextWrapper,
                             ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {

        // buildResult runs only when the auto-suggest call returned something. setResults runs
        // either way, ranking whatever sentences from suggestions the context already holds, which
        // may be none.
        if (getSuggestions(requestWrapper, contextWrapper)) {
            buildResult(requestWrapper, contextWrapper);
        }
        setResults(requestWrapper, contextWrapper);
    }

    /**
     * Returns false on a null or empty reply, leaving the context untouched. Otherwise it appends
     * every suggestion to the context in the order returned, and buildResult later walks that
     * stored list. That order also fixes which suggestion goes first in the round-robin of
     * rankMultipleEntityPatternSentences.
     */
    private boolean getSuggestions(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                   ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = createAutoRequest(requestWrapper, contextWrapper);
        // The timer span is labelled with the outgoing query and wraps only the remote suggest
        // call, not the copying into the context.
        STimer.push("suggest from auto: " + request.getQuery());
        List<Suggestion> suggestions = AutoSuggestionUtils.suggest(request);
        STimer.pop();
        if (suggestions == null || suggestions.isEmpty()) {
            return false;
        }
        for (Suggestion result : suggestions) {
            context.addSuggestionResult(result);
        }
        // Debug output logs the total count and then each non-empty label under its index in the
        // returned list. Indices therefore skip entries whose label is empty, e.g. labels "a", "",
        // "b" log as suggestion 0 and suggestion 2.
        if (requestWrapper.isDebug()) {
            STimer.verbose("suggestion count", suggestions.size());
            for (int i = 0; i < suggestions.size(); ++i) {
                Suggestion suggestion = suggestions.get(i);
                if (StringUtils.isNotEmpty(suggestion.getLabel())) {
                    STimer.verbose("suggestion " + i, suggestion.getLabel());
                }
            }
        }
        return true;
    }

    /**
     * Builds the auto-suggest request from the word-suggestion request. It copies the query,
     * locale, language context, anchor point, location context and address data sources. The limit
     * comes from getDefaultLimit, the component is WORDPREDICTION, and unification is enabled. The
     * request's anchor point is dereferenced for lat and lon without a check, so it must be
     * present.
     */
    private SuggestionRequest createAutoRequest(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                                ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        SuggestionRequest suggestRequest = new SuggestionRequest();
        suggestRequest.setQuery(request.getQuery());
        suggestRequest.setLimit(getDefaultLimit(requestWrapper, contextWrapper));
        suggestRequest.setLocale(requestWrapper.getRequest().getLocale());
        suggestRequest.setLanguageContext(requestWrapper.getRequest().getLanguageContext());
        suggestRequest.setUserLat(requestWrapper.getRequest().getAnchorPoint().getLat());
        suggestRequest.setUserLon(requestWrapper.getRequest().getAnchorPoint().getLon());
        suggestRequest.setLocationContext(requestWrapper.getRequest().getLocationContext());
        suggestRequest.setSearchComponent(SearchComponent.WORDPREDICTION);
        suggestRequest.setEnableUnification(true);
        suggestRequest.setAddressDataSources(requestWrapper.getRequest().getAddressDataSources());

        return suggestRequest;
    }

    /**
     * Adds the ranked sentences to the context's tagged sentences in rank order, so anything later
     * reading that list sees single-tag sentences before multi-tag ones.
     */
    private void setResults(RequestWrapper<WordSuggestionRequest> requestWrapper,
                            ContextWrapper<WordSuggestionContext> contextWrapper) {
        List<Sentence> sentences = rankSentences(requestWrapper, contextWrapper);
        for (Sentence sentence : sentences) {
            contextWrapper.getContext().addTaggedSentence(sentence);
        }
        if (requestWrapper.isDebug()) {
            logDebugInfo(requestWrapper, contextWrapper);
        }
    }

    /**
     * Picks the name source by suggestion kind. An address suggestion uses GeocodingUtils, and a
     * POI suggestion uses PlaceUtils. If both predicates held, the POI map would replace the
     * address map because it is checked second. Returns null when neither applies, which every
     * builder treats as no result. Otherwise it adds each tag and name taken from the query into
     * the map, so query wording is available when sentences are built.
     */
    private TaggedNameMap getNameMap(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                     ContextWrapper<WordSuggestionContext> contextWrapper, Suggestion result) {
        WordSuggestionContext context = contextWrapper.getContext();
        TaggedNameMap nameMap = null;
        if (AutoSuggestionUtils.isAddressSuggestion(result)) {
            nameMap = GeocodingUtils.getNameMap(result.getAddress(), context.getLangList());
        }
        if (AutoSuggestionUtils.isPoiSuggestion(result)) {
            nameMap = PlaceUtils.getNameMap(result.getPlace(), context.getLangList());
        }
        if (null == nameMap) {
            return nameMap;
        }
        Map<Tag, String> taggedQueryNameMap = AutoSuggestionUtils.getTaggedNameFromQuery(result, context);
        for (Tag tag : taggedQueryNameMap.keySet()) {
            nameMap.add(tag, taggedQueryNameMap.get(tag));
        }
        return nameMap;
    }

    /**
     * The kind checks are independent ifs, not else-ifs. A suggestion for which several predicates
     * hold is handed to each matching builder and can yield sentences under several ranking types.
     * Admin kinds share one builder, which receives the tag the kind stands for.
     */
    private void buildResult(RequestWrapper<WordSuggestionRequest> requestWrapper,
                             ContextWrapper<WordSuggestionContext> contextWrapper) {
        for (Suggestion result : contextWrapper.getContext().getSuggestionResults()) {
            if (AutoSuggestionUtils.isPoiSuggestion(result)) {
                buildPoiResult(requestWrapper, contextWrapper, result);
            }
            if (AutoSuggestionUtils.isStreetDoorSuggestion(result)) {
                buildAddessResult(requestWrapper, contextWrapper, result);
            }
            if (AutoSuggestionUtils.isStreetSuggestion(result)) {
                buildStreetResult(requestWrapper, contextWrapper, result);
            }
            if (AutoSuggestionUtils.isCitySuggestion(result)) {
                buildAdminResult(requestWrapper, contextWrapper, result, Tag.CITY);
            }
            if (AutoSuggestionUtils.isLocalitySuggestion(result)) {
                buildAdminResult(requestWrapper, contextWrapper, result, Tag.LOCALITY);
            }
            if (AutoSuggestionUtils.isCountySuggestion(result)) {
                buildAdminResult(requestWrapper, contextWrapper, result, Tag.COUNTY);
            }
            if (AutoSuggestionUtils.isZipSuggestion(result)) {
                buildAdminResult(requestWrapper, contextWrapper, result, Tag.ZIP);
            }
            if (AutoSuggestionUtils.isLabelSuggestion(result)) {
                buildLabelResult(requestWrapper, contextWrapper, result);
            }
        }
    }

    /**
     * Returns an empty list when the suggestion has no tag query or decoding yields null.
     * Otherwise it makes one candidate per BRAND or CITY value that is non-empty. Each candidate
     * is normalized with normalize4IndexBuilding, marked as coming from auto-suggestion, linked to
     * the suggestion, and flagged not to need a name update. Candidate order follows the iteration
     * order of the decoded tag map.
     */
    private List<NameCandidate> getNameCandidatesFromLabel(Suggestion sugg) {
        List<NameCandidate> candidates = new ArrayList<>();
        if (StringUtils.isNotEmpty(sugg.getTagQuery())) {
            TagQ tagq = new TagQ().decode(sugg.getTagQuery());
            if (null != tagq) {
                for (Tag tag : tagq.getTagValues().keySet()) {
                    if (VALID_TAGS_IN_LABEL.contains(tag)) {
                        String value = tagq.getValue(tag);
                        if (StringUtils.isNotEmpty(value)) {
                            NameCandidate c = new NameCandidate();
                            c.setName(value);
                            c.setNormalizedName(Util.normalize4IndexBuilding(value));
                            c.setNameType(tag);
                            c.setNameSource(NameSource.AUTOSUGGESTION);
                            c.setSourceData(sugg);
                            c.setNeedUpdateName(false);
                            candidates.add(c);
                        }
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Puts every candidate into one sentence ranked as BRAND. Unlike the other builders, it does
     * not run matchQuery or the adjacent-duplicate check, so a label sentence is kept whenever it
     * yields at least one candidate.
     */
    private void buildLabelResult(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                  ContextWrapper<WordSuggestionContext> contextWrapper, Suggestion sugg) {
        WordSuggestionContext context = contextWrapper.getContext();
        List<NameCandidate> candidates = getNameCandidatesFromLabel(sugg);
        if (CollectionUtils.isNotEmpty(candidates)) {
            Sentence sentence = new Sentence();
            for (NameCandidate candidate : candidates) {
                sentence.addNameCandidate(candidate);
            }
            sentence.setRankingType(RankingType.BRAND);
            sentence.setDataSource(sugg);
            context.addTaggedSentenceFromSuggestion(sentence);
        }
    }

    /**
     * Returns two groups, the default pattern alone and then BRAND alone. buildPoiResult stops at
     * the first group that yields a sentence, so the brand-only pattern is tried only when the
     * default pattern produces no match.
     */
    private List<List<PredictionPattern>> getDefaultPatternsForPoi(PredictionPattern defaultPattern) {
        List<List<PredictionPattern>> ret = new ArrayList<>();
        List<PredictionPattern> mainPatterns = new ArrayList<>();
        mainPatterns.add(defaultPattern);
        ret.add(mainPatterns);
        List<PredictionPattern> brandPatterns = new ArrayList<>();
        brandPatterns.add(PredictionPattern.BRAND);
        ret.add(brandPatterns);
        return ret;
    }

    /**
     * Folds BRAND, DOOR and STREET into one POI tag at the position of the first of them, keeping
     * only the first occurrence of every tag. Example: [BRAND, STREET, DOOR, CITY] becomes [POI,
     * POI, POI, CITY], then [POI, CITY]. Example: [STREET, CITY, BRAND] becomes [POI, CITY].
     * Duplicates are detected by the tag's string form.
     */
    private PredictionPattern substituteBrandDoorStreetWithPoi(PredictionPattern pattern) {
        List<Tag> tags = new ArrayList<>();
        for (Tag tag : pattern.getTags()) {
            if (Tag.DOOR.equals(tag) || Tag.STREET.equals(tag) || Tag.BRAND.equals(tag)) {
                tags.add(Tag.POI);
            } else {
                tags.add(tag);
            }
        }
        Set<String> addedTags = new HashSet<>();
        PredictionPattern newPattern = new PredictionPattern();
        for (Tag tag : tags) {
            if (!addedTags.contains(tag.toString())) {
                newPattern.addTag(tag);
                addedTags.add(tag.toString());
            }
        }
        return newPattern;
    }

    /**
     * One output per input. Patterns containing POI get POI replaced by BRAND, and all others are
     * passed through unchanged, keeping their positions in the list.
     */
    private List<PredictionPattern> substitutePoiWithBrand(List<PredictionPattern> patternList) {
        List<PredictionPattern> ret = new ArrayList<>();
        for (PredictionPattern pattern : patternList) {
            if (pattern.contains(Tag.POI)) {
                ret.add(PredictionPattern.substituteTag(pattern, Tag.POI, Tag.BRAND));
            } else {
                ret.add(pattern);
            }
        }
        return ret;
    }

    /**
     * Each POI pattern becomes two patterns, POI substituted by BRAND then STREET and by STREET
     * then BRAND. Patterns without POI are kept once, so a list of n POI patterns grows to 2n.
     */
    private List<PredictionPattern> substitutePoiWithBrandStreet(List<PredictionPattern> patternList) {
        List<PredictionPattern> ret = new ArrayList<>();
        for (PredictionPattern pattern : patternList) {
            if (pattern.contains(Tag.POI)) {
                ret.add(PredictionPattern.substituteTag(pattern, Tag.POI, BRAND_STREET));
                ret.add(PredictionPattern.substituteTag(pattern, Tag.POI, STREET_BRAND));
            } else {
                ret.add(pattern);
            }
        }
        return ret;
    }

    /**
     * Each POI pattern becomes two patterns, brand-door-street followed by brand-street-door.
     * Patterns without POI pass through once.
     */
    private List<PredictionPattern> substitutePoiWithBrandStreetDoor(List<PredictionPattern> complateList) {
        List<PredictionPattern> ret = new ArrayList<>();
        for (PredictionPattern pattern : complateList) {
            if (pattern.contains(Tag.POI)) {
                ret.add(PredictionPattern.substituteTag(pattern, Tag.POI, BRAND_DOOR_STREET));
                ret.add(PredictionPattern.substituteTag(pattern, Tag.POI, BRAND_STREET_DOOR));
            } else {
                ret.add(pattern);
            }
        }
        return ret;
    }

    /**
     * Used when the query already ends in the POI, such as [CITY, POI]. Only the query's own
     * pattern is used, without adding default tags. The first group always holds its brand form.
     * Groups for brand with street, and brand with street and door, are added only when the
     * display pattern carries those tags.
     */
    private List<List<PredictionPattern>> getBigToSmallPoiPatterns(Suggestion sugg,
                                                                   PredictionPattern displayPattern,
                                                                   PredictionPattern defaultPattern) {
        List<List<PredictionPattern>> ret = new ArrayList<>();
        List<PredictionPattern> mainPatterns = new ArrayList<>();
        mainPatterns.add(displayPattern);
        List<PredictionPattern> patterns = PredictionPattern.dedupPatternList(mainPatterns);
        List<PredictionPattern> mainBrandPatterns = new ArrayList<>();
        mainBrandPatterns.addAll(substitutePoiWithBrand(patterns));
        ret.add(mainBrandPatterns);

        // add brand and street
        if (displayPattern.contains(Tag.STREET)) {
            List<PredictionPattern> brandStreetPatterns = new ArrayList<>();
            brandStreetPatterns.addAll(substitutePoiWithBrandStreet(patterns));
            ret.add(brandStreetPatterns);
        }

        // add brand street and door
        if (displayPattern.contains(Tag.DOOR)) {
            List<PredictionPattern> brandStreetDoorPatterns = new ArrayList<>();
            brandStreetDoorPatterns.addAll(substitutePoiWithBrandStreetDoor(patterns));
            ret.add(brandStreetDoorPatterns);
        }

        return ret;
    }

    /**
     * No tags recognised in the query falls back to the two default groups. Otherwise both the
     * default pattern and the query's pattern are folded to POI first, so the comparisons below
     * work on POI rather than its parts. A query ending in POI goes to getBigToSmallPoiPatterns.
     * Every other query is widened and then expanded into three groups in fixed order: brand,
     * brand plus street, and brand plus street and door.
     */
    private List<List<PredictionPattern>> getPatternsForPoi(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                                            ContextWrapper<WordSuggestionContext> contextWrapper, Suggestion sugg,
                                                            TaggedNameMap taggedNameMap, PredictionPattern defaultPattern) {
        List<Tag> queryTagList = AutoSuggestionUtils.getTagsInQuery(sugg, contextWrapper.getContext());
        if (queryTagList.isEmpty()) {
            return getDefaultPatternsForPoi(defaultPattern);
        }
        List<List<PredictionPattern>> ret = new ArrayList<>();
        List<PredictionPattern> validPatternList = new ArrayList<>();
        defaultPattern = substituteBrandDoorStreetWithPoi(defaultPattern);
        PredictionPattern displayPattern =
                substituteBrandDoorStreetWithPoi(PredictionPattern.buildPattern(queryTagList));

        if (isBigToSmallPattern(displayPattern, Tag.POI)) {
            return getBigToSmallPoiPatterns(sugg, displayPattern, defaultPattern);
        }

        // The query's own tag order is tried first, before any default-based pattern.
        validPatternList.add(displayPattern);

        // add default pattern and 1 more pattern
        boolean displayCountry = AutoSuggestionUtils.displayCountry(sugg, contextWrapper.getContext());
        if (displayCountry) {
            validPatternList.add(defaultPattern);
        } else {
            validPatternList.add(PredictionPattern.removeCountry(defaultPattern));
        }

        // Adds one candidate per default tag the query lacks, made from the query pattern plus
        // that single tag. A missing COUNTRY is added only when the country is displayed; if it is
        // not, this adds an unchanged copy of the display pattern. Any candidate that contains
        // COUNTRY is kept only if COUNTRY is its last tag.
        for (Tag defaultTag : defaultPattern.getTags()) {
            if (!displayPattern.contains(defaultTag)) {
                //TODO: check need to set tag price
                PredictionPattern newDisplayPattern = new PredictionPattern(displayPattern);
                if (Tag.COUNTRY.equals(defaultTag)) {
                    if (displayCountry) {
                        newDisplayPattern.addTag(defaultTag);
                    }
                } else {
                    newDisplayPattern.addTag(defaultTag);
                }
                if (newDisplayPattern.contains(Tag.COUNTRY)) {
                    if (newDisplayPattern.isLastTag(Tag.COUNTRY)) {
                        validPatternList.add(newDisplayPattern);
                    }
                } else {
                    validPatternList.add(newDisplayPattern);
                }
            }
        }
        // Dedup runs before the brand expansions, so each distinct pattern is expanded only once.
        validPatternList = PredictionPattern.dedupPatternList(validPatternList);

        // add main pattern and brand pattern
        List<PredictionPattern> brandPatterns = new ArrayList<>();
        brandPatterns.addAll(substitutePoiWithBrand(validPatternList));
        ret.add(brandPatterns);

        // add brand and street
        List<PredictionPattern> brandStreetPatterns = new ArrayList<>();
        brandStreetPatterns.addAll(substitutePoiWithBrandStreet(validPatternList));
        ret.add(brandStreetPatterns);

        // add brand street and door
        List<PredictionPattern> brandStreetDoorPatterns = new ArrayList<>();
        brandStreetDoorPatterns.addAll(substitutePoiWithBrandStreetDoor(validPatternList));
        ret.add(brandStreetDoorPatterns);

        return ret;
    }

    /**
     * Returns without output if the suggestion has no name map, no display pattern, or either is
     * empty. Groups are tried in order. Within a group, each pattern contributes at most its first
     * built sentence that matches the query and has no repeated adjacent names from BRAND onward.
     * Once a group yields any sentence, later groups are not tried, so brand-street forms appear
     * only when plain brand forms find nothing.
     */
    private void buildPoiResult(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                ContextWrapper<WordSuggestionContext> contextWrapper, Suggestion sugg) {
        WordSuggestionContext context = contextWrapper.getContext();
        WordSuggestionRequest request = requestWrapper.getRequest();
        TaggedNameMap taggedNameMap = getNameMap(requestWrapper, contextWrapper, sugg);
        PredictionPattern defaultPattern = AutoSuggestionUtils.getDisplayPattern(sugg, request.getLocale());

        if (null == taggedNameMap || taggedNameMap.isEmpty() || null == defaultPattern || defaultPattern.isEmpty()) {
            return;
        }
        List<List<PredictionPattern>> patternsList = getPatternsForPoi(requestWrapper, contextWrapper, sugg,
                taggedNameMap, defaultPattern);
        List<Sentence> resultList = new ArrayList<>();

        for (List<PredictionPattern> patterns : patternsList) {
            for (PredictionPattern patt : patterns) {
                List<Sentence> tempSents = SentenceUtils.buildSentences(taggedNameMap, patt, sugg);
                for (Sentence sentence : tempSents) {
                    sentence.setRankingType(RankingType.BRAND);
                    if (matchQuery(requestWrapper, contextWrapper, sentence) && !hasAdjacentSameAdmin(sentence,
                            Tag.BRAND)) {
                        resultList.add(sentence);
                        // Leaves only the sentence loop, so the next pattern of the same group can
                        // still add its own sentence.
                        break;
                    }
                }
            }
            // Stops at the first group that produced anything.
            if (!resultList.isEmpty()) {
                break;
            }
        }
        for (Sentence sentence : resultList) {
            context.addTaggedSentenceFromSuggestion(sentence);
        }
    }

    /**
     * Same folding as for POI, but only DOOR and STREET collapse, into one ADDRESS tag; BRAND is
     * kept. Example: [DOOR, STREET, CITY] becomes [ADDRESS, ADDRESS, CITY], then [ADDRESS, CITY].
     */
    private PredictionPattern substituteDoorStreetWithAddress(PredictionPattern pattern) {
        List<Tag> tags = new ArrayList<>();
        for (Tag tag : pattern.getTags()) {
            if (Tag.DOOR.equals(tag) || Tag.STREET.equals(tag)) {
                tags.add(Tag.ADDRESS);
            } else {
                tags.add(tag);
            }
        }

        Set<String> addedTags = new HashSet<>();
        PredictionPattern newPattern = new PredictionPattern();
        for (Tag tag : tags) {
            if (!addedTags.contains(tag.toString())) {
                newPattern.addTag(tag);
                addedTags.add(tag.toString());
            }
        }
        return newPattern;
    }

    /**
     * Each ADDRESS pattern is expanded into two, door-street and street-door, restoring concrete
     * tags after the pattern comparisons. Other patterns pass through once.
     */
    private List<PredictionPattern> substituteAddressWithDoorStreet(List<PredictionPattern> patternList) {
        List<PredictionPattern> ret = new ArrayList<>();
        for (PredictionPattern pattern : patternList) {
            if (pattern.contains(Tag.ADDRESS)) {
                ret.add(PredictionPattern.substituteTag(pattern, Tag.ADDRESS, DOOR_STREET_TAG));
                ret.add(PredictionPattern.substituteTag(pattern, Tag.ADDRESS, STREET_DOOR_TAG));
            } else {
                ret.add(pattern);
            }
        }
        return ret;
    }

    /**
     * Used when the query has no recognised tags. It tries the suggestion's default pattern, then
     * the bare door-street and street-door orders. None of these are folded to ADDRESS.
     */
    private List<PredictionPattern> getDefaultPatternListForAddress(PredictionPattern defaultPattern) {
        List<PredictionPattern> ret = new ArrayList<>();
        ret.add(defaultPattern);
        ret.add(PredictionPattern.buildPattern(Tag.DOOR, Tag.STREET));
        ret.add(PredictionPattern.buildPattern(Tag.STREET, Tag.DOOR));
        return ret;
    }

    /**
     * Builds the same kind of candidates as the POI path, with folding to ADDRESS. Differences: a
     * query ending in ADDRESS keeps only its own pattern, and the result is one flat list rather
     * than groups. After dedup, every ADDRESS is expanded back into both door and street orders,
     * so each surviving ADDRESS pattern yields two.
     */
    private List<PredictionPattern> getPatternsForAddress(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                                          ContextWrapper<WordSuggestionContext> contextWrapper,
                                                          Suggestion sugg, TaggedNameMap taggedNameMap,
                                                          PredictionPattern defaultPattern) {
        List<Tag> queryTagList = AutoSuggestionUtils.getTagsInQuery(sugg, contextWrapper.getContext());
        if (queryTagList.isEmpty()) {
            return getDefaultPatternListForAddress(defaultPattern);
        }
        List<PredictionPattern> validPatternList = new ArrayList<>();

        defaultPattern = substituteDoorStreetWithAddress(defaultPattern);
        PredictionPattern displayPattern = substituteDoorStreetWithAddress(PredictionPattern.buildPattern(queryTagList));
        if (isBigToSmallPattern(displayPattern, Tag.ADDRESS)) {
            validPatternList.add(displayPattern);
        } else {
            validPatternList.add(displayPattern);

            // add default pattern and 1 more pattern
            boolean displayCountry = AutoSuggestionUtils.displayCountry(sugg, contextWrapper.getContext());
            if (displayCountry) {
                validPatternList.add(defaultPattern);
            } else {
                validPatternList.add(PredictionPattern.removeCountry(defaultPattern));
            }

            // Adds one candidate per default tag missing from the query. COUNTRY is added only
            // when displayed, and any candidate with COUNTRY must end in it.
            for (Tag defaultTag : defaultPattern.getTags()) {
                if (!displayPattern.contains(defaultTag)) {
                    //TODO: check need to set tag price
                    PredictionPattern newDisplayPattern = new PredictionPattern(displayPattern);
                    if (Tag.COUNTRY.equals(defaultTag)) {
                        if (displayCountry) {
                            newDisplayPattern.addTag(defaultTag);
                        }
                    } else {
                        newDisplayPattern.addTag(defaultTag);
                    }
                    if (newDisplayPattern.contains(Tag.COUNTRY)) {
                        if (newDisplayPattern.isLastTag(Tag.COUNTRY)) {
                            validPatternList.add(newDisplayPattern);
                        }
                    } else {
                        validPatternList.add(newDisplayPattern);
                    }
                }
            }
        }

        validPatternList = PredictionPattern.dedupPatternList(validPatternList);
        return substituteAddressWithDoorStreet(validPatternList);
    }

    /**
     * Returns early on a missing or empty name map or display pattern. Unlike the POI builder,
     * every pattern in the list is tried, and each can add one sentence, the first one that
     * matches the query with no repeated adjacent names from STREET onward. The sentences are
     * ranked as ADDRESS.
     */
    private void buildAddessResult(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                   ContextWrapper<WordSuggestionContext> contextWrapper,
                                   Suggestion sugg) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        TaggedNameMap taggedNameMap = getNameMap(requestWrapper, contextWrapper, sugg);
        PredictionPattern defaultPattern = AutoSuggestionUtils.getDisplayPattern(sugg, request.getLocale());
        if (null == taggedNameMap || taggedNameMap.isEmpty() || null == defaultPattern || defaultPattern.isEmpty()) {
            return;
        }
        List<PredictionPattern> patternList = getPatternsForAddress(requestWrapper, contextWrapper, sugg,
                taggedNameMap, defaultPattern);
        for (PredictionPattern p : patternList) {
            List<Sentence> tempSents = SentenceUtils.buildSentences(taggedNameMap, p, sugg);
            for (Sentence sentence : tempSents) {
                sentence.setRankingType(RankingType.ADDRESS);
                if (matchQuery(requestWrapper, contextWrapper, sentence) && !hasAdjacentSameAdmin(sentence,
                        Tag.STREET)) {
                    context.addTaggedSentenceFromSuggestion(sentence);
                    break;
                }
            }
        }
    }

    /**
     * Works on raw query tags without folding. An empty query tag list gives the default pattern
     * plus STREET alone. The suggestion's entity type decides the big-to-small case: for a street
     * entity, query tags [CITY, STREET] keep only that one pattern, while [STREET, CITY] is
     * widened with the default tags.
     */
    private List<PredictionPattern> getPatternsForStreet(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                                         ContextWrapper<WordSuggestionContext> contextWrapper,
                                                         Suggestion sugg, TaggedNameMap taggedNameMap,
                                                         PredictionPattern defaultPattern) {
        List<PredictionPattern> ret = new ArrayList<>();
        List<Tag> queryTagList = AutoSuggestionUtils.getTagsInQuery(sugg, contextWrapper.getContext());
        if (queryTagList.isEmpty()) {
            ret.add(defaultPattern);
            ret.add(PredictionPattern.STREET);
            return ret;
        }

        Tag entityType = AutoSuggestionUtils.getEntityType(sugg);
        final PredictionPattern displayPattern = PredictionPattern.buildPattern(queryTagList);
        if (isBigToSmallPattern(queryTagList, entityType)) {
            ret.add(displayPattern);
        } else {
            ret.add(displayPattern);
            boolean displayCountry = AutoSuggestionUtils.displayCountry(sugg, contextWrapper.getContext());
            if (displayCountry) {
                ret.add(defaultPattern);
            } else {
                ret.add(PredictionPattern.removeCountry(defaultPattern));
            }

            // Adds one widened candidate per default tag the query lacks, with COUNTRY added only
            // when displayed and kept only when it ends the pattern.
            for (Tag defaultTag : defaultPattern.getTags()) {
                if (!displayPattern.contains(defaultTag)) {
                    //TODO: check need to set tag price
                    PredictionPattern newDisplayPattern = new PredictionPattern(displayPattern);
                    if (Tag.COUNTRY.equals(defaultTag)) {
                        if (displayCountry) {
                            newDisplayPattern.addTag(defaultTag);
                        }
                    } else {
                        newDisplayPattern.addTag(defaultTag);
                    }
                    if (newDisplayPattern.contains(Tag.COUNTRY)) {
                        if (newDisplayPattern.isLastTag(Tag.COUNTRY)) {
                            ret.add(newDisplayPattern);
                        }
                    } else {
                        ret.add(newDisplayPattern);
                    }
                }
            }
        }

        ret = PredictionPattern.dedupPatternList(ret);
        return ret;
    }

    /**
     * Each street pattern adds at most one sentence, the first that matches the query and repeats
     * no adjacent name from STREET onward. The sentences are ranked as STREET.
     */
    private void buildStreetResult(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                   ContextWrapper<WordSuggestionContext> contextWrapper, Suggestion sugg) {
        WordSuggestionContext context = contextWrapper.getContext();
        TaggedNameMap taggedNameMap = getNameMap(requestWrapper, contextWrapper, sugg);
        PredictionPattern defaultPattern = AutoSuggestionUtils.getDisplayPattern(sugg,
                requestWrapper.getRequest().getLocale());
        if (null == taggedNameMap || taggedNameMap.isEmpty() || null == defaultPattern || defaultPattern.isEmpty()) {
            return;
        }
        List<PredictionPattern> patternList = getPatternsForStreet(requestWrapper, contextWrapper, sugg,
                taggedNameMap, defaultPattern);
        for (PredictionPattern p : patternList) {
            List<Sentence> tempSents = SentenceUtils.buildSentences(taggedNameMap, p, sugg);
            for (Sentence sentence : tempSents) {
                sentence.setRankingType(RankingType.STREET);
                if (matchQuery(requestWrapper, contextWrapper, sentence) && !hasAdjacentSameAdmin(sentence,
                        Tag.STREET)) {
                    context.addTaggedSentenceFromSuggestion(sentence);
                    break;
                }
            }
        }
    }

    /**
     * True when there are at least two tags and the last equals the given type. Examples: [CITY,
     * STREET] with STREET is true; [STREET] is false; [STREET, CITY] is false.
     */
    private boolean isBigToSmallPattern(List<Tag> queryTags, Tag type) {
        return (queryTags.size() > 1 && (queryTags.get(queryTags.size() - 1).equals(type)));
    }

    /**
     * Same test as above, applied to the pattern's tag list.
     */
    private boolean isBigToSmallPattern(PredictionPattern queryPattern, Tag type) {
        List<Tag> queryTags = queryPattern.getTags();
        return (queryTags.size() > 1 && (queryTags.get(queryTags.size() - 1).equals(type)));
    }

    /**
     * Same pattern construction as for streets, with the entity type read from the suggestion.
     * When the query has no recognised tags, it uses the default pattern and then the fixed
     * city-country pattern.
     */
    private List<PredictionPattern> getPatternsForAdmin(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                                        ContextWrapper<WordSuggestionContext> contextWrapper,
                                                        Suggestion suggestion, TaggedNameMap taggedNameMap,
                                                        PredictionPattern defaultPattern, Tag type) {
        List<PredictionPattern> ret = new ArrayList<>();

        List<Tag> queryTagList = AutoSuggestionUtils.getTagsInQuery(suggestion, contextWrapper.getContext());
        if (queryTagList.isEmpty()) {
            ret.add(defaultPattern);
            ret.add(PredictionPattern.CITY_COUNTRY);
            return ret;
        }

        Tag entityType = AutoSuggestionUtils.getEntityType(suggestion);
        final PredictionPattern displayPattern = PredictionPattern.buildPattern(queryTagList);
        if (isBigToSmallPattern(queryTagList, entityType)) {
            ret.add(displayPattern);
        } else {
            ret.add(displayPattern);
            boolean displayCountry = AutoSuggestionUtils.displayCountry(suggestion, contextWrapper.getContext());
            if (displayCountry) {
                ret.add(defaultPattern);
            } else {
                ret.add(PredictionPattern.removeCountry(defaultPattern));
            }

            // Adds one widened candidate per default tag the query lacks; the COUNTRY rules match
            // the street path.
            for (Tag defaultTag : defaultPattern.getTags()) {
                if (!displayPattern.contains(defaultTag)) {
                    //TODO: check need to set tag price
                    PredictionPattern newDisplayPattern = new PredictionPattern(displayPattern);
                    if (Tag.COUNTRY.equals(defaultTag)) {
                        if (displayCountry) {
                            newDisplayPattern.addTag(defaultTag);
                        }
                    } else {
                        newDisplayPattern.addTag(defaultTag);
                    }
                    if (newDisplayPattern.contains(Tag.COUNTRY)) {
                        if (newDisplayPattern.isLastTag(Tag.COUNTRY)) {
                            ret.add(newDisplayPattern);
                        }
                    } else {
                        ret.add(newDisplayPattern);
                    }
                }
            }
        }

        ret = PredictionPattern.dedupPatternList(ret);
        return ret;
    }

    /**
     * Skips leading names until the first one whose type equals the given tag. From there on, it
     * returns true if any two consecutive names share a normalized name. Example: brand "Acme",
     * city "Springfield", city "Springfield" with BRAND returns true. If no name has that type,
     * the start index reaches the list size and the result is false. Names before the first such
     * name are never compared.
     */
    private boolean hasAdjacentSameAdmin(Sentence sentence, Tag adminEntityTag) {
        String lastAdminName = "";
        int startIndex = 0;
        while (startIndex < sentence.getSourceNameList().size()
                && !sentence.getSourceNameList().get(startIndex).getNameType().equals(adminEntityTag)) {
            ++startIndex;
        }
        for (int i = startIndex; i < sentence.getSourceNameList().size(); ++i) {
            NameCandidate nameCandidate = sentence.getSourceNameList().get(i);
            if (StringUtils.equals(lastAdminName, nameCandidate.getNormalizedName())) {
                return true;
            }
            lastAdminName = nameCandidate.getNormalizedName();
        }

        return false;
    }

    /**
     * The tag passed in is used as the starting point of the adjacent-duplicate check. Each admin
     * pattern adds at most one sentence, the first that matches the query, and these sentences are
     * ranked as ADMIN.
     */
    private void buildAdminResult(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                  ContextWrapper<WordSuggestionContext> contextWrapper, Suggestion suggestion,
                                  Tag type) {
        WordSuggestionContext context = contextWrapper.getContext();
        TaggedNameMap taggedNameMap = getNameMap(requestWrapper, contextWrapper, suggestion);
        PredictionPattern defaultPattern = AutoSuggestionUtils.getDisplayPattern(suggestion,
                requestWrapper.getRequest().getLocale());
        if (null == taggedNameMap || taggedNameMap.isEmpty() || null == defaultPattern || defaultPattern.isEmpty()) {
            return;
        }
        List<PredictionPattern> patternList = getPatternsForAdmin(requestWrapper, contextWrapper, suggestion,
                taggedNameMap, defaultPattern, type);
        for (PredictionPattern p : patternList) {
            List<Sentence> tempSents = SentenceUtils.buildSentences(taggedNameMap, p, suggestion);
            for (Sentence sentence : tempSents) {
                sentence.setRankingType(RankingType.ADMIN);
                if (matchQuery(requestWrapper, contextWrapper, sentence) && !hasAdjacentSameAdmin(sentence, type)) {
                    context.addTaggedSentenceFromSuggestion(sentence);
                    break;
                }
            }
        }
    }

    /**
     * Splits sentences by pattern length. Single-tag sentences keep their context order and come
     * first; multi-tag sentences follow in round-robin order across suggestions.
     */
    private List<Sentence> rankSentences(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                         ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        List<Sentence> sentences = new ArrayList<>();
        List<Sentence> singlePatternSentenceList = new ArrayList<>();
        List<Sentence> multiPatternSentenceList = new ArrayList<>();
        for (Sentence sentence : context.getTaggedSentenceFromSuggestion()) {
            if (sentence.getPattern().size() == 1) {
                singlePatternSentenceList.add(sentence);
            } else {
                multiPatternSentenceList.add(sentence);
            }
        }

        List<Sentence> rankedMultiPatternSents = rankMultipleEntityPatternSentences(multiPatternSentenceList);
        sentences.addAll(singlePatternSentenceList);
        sentences.addAll(rankedMultiPatternSents);
        return sentences;
    }

    /**
     * Groups sentences by their source suggestion in first-seen order, then takes one sentence
     * from each suggestion per pass. Example: A has [a1, a2, a3] and B has [b1], which gives a1,
     * b1, a2, a3. Sentences whose data source is not a Suggestion are dropped. An empty input
     * gives an empty list. The per-suggestion lists are consumed as they are read.
     */
    private List<Sentence> rankMultipleEntityPatternSentences(List<Sentence> multiPatternSentenceList) {
        List<Sentence> sentences = new ArrayList<>();
        Map<Suggestion, List<Sentence>> suggestionSentMap = new LinkedHashMap<>();
        for (Sentence sentence : multiPatternSentenceList) {
            if (null != sentence.getDataSource() && sentence.getDataSource() instanceof Suggestion) {
                Suggestion tempSugg = (Suggestion) sentence.getDataSource();
                List<Sentence> tempSentList = suggestionSentMap.get(tempSugg);
                if (null == tempSentList) {
                    tempSentList = new ArrayList<>();
                    suggestionSentMap.put(tempSugg, tempSentList);
                }
                tempSentList.add(sentence);
            }
        }

        // Another pass runs only if some list still had sentences left after its take in this
        // pass.
        boolean contains = true;
        while (contains) {
            contains = false;
            for (Suggestion sugg : suggestionSentMap.keySet()) {
                List<Sentence> sentences4Sugg = suggestionSentMap.get(sugg);
                if (CollectionUtils.isNotEmpty(sentences4Sugg)) {
                    sentences.add(sentences4Sugg.get(0));
                    sentences4Sugg.remove(0);
                }
                if (CollectionUtils.isNotEmpty(sentences4Sugg)) {
                    contains = true;
                }
            }
        }

        return sentences;
    }

    private void logDebugInfo(RequestWrapper<WordSuggestionRequest> requestWrapper,
                              ContextWrapper<WordSuggestionContext> contextWrapper) {

    }

    /**
     * Compares the context's one-box query with the sentence. Only PREFIX, WORD_PREFIX, EXACT and
     * NEXT_WORD results count as a match; any other match type rejects the sentence.
     */
    private boolean matchQuery(RequestWrapper<WordSuggestionRequest> requestWrapper,
                               ContextWrapper<WordSuggestionContext> contextWrapper,
                               Sentence sentence) {
        WordSuggestionContext context = contextWrapper.getContext();
        WordMatchResult matchRes = Util.getMatchWord(context.getOneBoxQuery(), sentence);
        if (matchRes.getType().equals(MatchType.PREFIX)
                || matchRes.getType().equals(MatchType.WORD_PREFIX)
                || matchRes.getType().equals(MatchType.EXACT)
                || matchRes.getType().equals(MatchType.NEXT_WORD)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cloud mode always asks for 50 suggestions, whatever the request's limit. Otherwise the
     * request's limit is passed through unchanged, e.g. 10 stays 10.
     */
    private int getDefaultLimit(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        if (request.isCloudMode()) {
            return CLOUD_DEFAULT_LIMIT;
        } else {
            return request.getLimit();
        }
    }
}
