/*
 * Holds the mutable state of one autosuggest request as it moves through the pipeline: the query
 * text in several forms, parser and tagging outputs, geo queries, flags and the suggestions
 * produced. Suggestions added with putSuggestionsForTaskType are filed by task type and also
 * appended to one flat list, and a deduplicated count is kept alongside. Candidates are kept per
 * component as an ordered list of tiers. addNewTier opens a tier, addSuggestionCandidates appends
 * to the newest tier and getSuggestionCandidates reads it, while getSuggestionsByCompnent and
 * getResultCount walk every tier. There is no synchronization, and getters hand out the live
 * collections.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import org.apache.lucene.search.Query;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.ParserSource;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.QueryLengthConfigHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.PlaceSuggestionRewritedQuery;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.UnifiedCandidatesAnalyzedResult;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictResult;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.SuggestionPredictQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryUnderstanding;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SuggestionContext
{

    /**
     * Each task type maps to the list given to putSuggestionsForTaskType, stored by reference.
     * Putting the same task type again replaces the map entry, but the earlier suggestions stay in
     * suggestions and in realSize.
     */
    private Map<TaskType, List<Suggestion>> taskTypeToSuggestions;
    private Set<String> queryExpansionSetForPlacesSearch;
    private Set<String> queryExpansionSetForAddressSearch;
    private List<ACCountry> countries = null;
    /**
     * Every suggestion ever put, in insertion order across task types. getSize counts this list,
     * including recent searches and repeated places.
     */
    private List<Suggestion> suggestions;
    /**
     * Starts as an immutable empty list. setLanguages replaces it only with a copy of a non-empty
     * collection, so null or empty input keeps the previous value.
     */
    private Collection<String> languages = Collections.emptyList();
    private String localeLanguage;
    @Deprecated private boolean isAdminSearch = true;
    @Deprecated private boolean isBrandSearch = true;
    @Deprecated private boolean isAddressSearch = true;
    @Deprecated protected boolean isCrossStreetQuery = false;
    private UnifiedCandidatesAnalyzedResult unifiedCandidatesAnalyzedResult = null;
    private AutoSuggestCmdType activeCommandType = AutoSuggestCmdType.LOCAL_KNOWLEDGE;
    private GeoAdminArea adminArea = null;
    private CrossStreetQueryData crossStreetQueryData;
    /**
     * IDs of places already counted in realSize, used so the same place ID adds at most one to the
     * count.
     */
    private Set<String> placeIds;
    /**
     * Counts ADDRESS, QUERY and first-seen PLACE suggestions, skipping recent searches. It only
     * grows: setSuggestions and repeated puts never lower it.
     */
    private int realSize;
    private boolean wordSuggestionInvoked = false;
    private WordSuggestionResponse wsResponse = null;
    /**
     * The query-text fields default to empty strings rather than null, so callers can read them
     * before any setter runs.
     */
    private String queryAfterRemoveAdmin = "";
    private String originalQueryAfterRemovingTokens = "";
    private String originalQuery = "";
    private String[] adminCrossStreets = null;
    private boolean isMultiboxRequest = false;

    // Candidates grouped by component: each component holds a list of tiers,
    // and each tier is a list of SuggestionCandidates.
    // The last tier is the latest one; getSuggestionCandidates(component) returns it.
    private Map<Component, List<List<SuggestionCandidates>>> candidatesByComponent;

    /**
     * Created in the constructor; has no setter, so callers fill in the instance returned by the
     * getter.
     */
    private QueryIdentifier placeQueryIdentifier;
    private PlaceSuggestionRewritedQuery placeRewritedQuery;
    private LinkedHashSet<FieldTaggedQuery> streetFieldTaggedQuerySet;
    private LinkedHashSet<FieldTaggedQuery> placeFieldTaggedQuerySet;
    private LinkedHashSet<FieldTaggedQuery> adminFieldTaggedQuerySet;
    private List<TaggedCandidates> taggedCandidatesList;
    private boolean hitCache = false;
    private List<TaggedQuery> taggedQueryList;
    private DoorTagging doorTagging = null;

    /**
     * Created eagerly so these getters return an object before any setter is called; only passing
     * null to a setter makes them null.
     */
    private GeoCodingSuggestionGeoQuery geocodingSuggestionGeoQuery = new GeoCodingSuggestionGeoQuery();
    private PlaceSuggestionGeoQuery placeSuggestionGeoQuery = new PlaceSuggestionGeoQuery();

    private SuggestionPredictQuery suggestionPredictQuery = new SuggestionPredictQuery();
    // dict based query understanding
    private DictBasedQueryUnderstanding dictBasedQueryUnderstanding = new DictBasedQueryUnderstanding();
    @Deprecated private List<StreetRegion> streetRegionList = null;
    private List<IndexArea> indexAreas = null;
    private QueryRepository queryRepository = null;
    /**
     * Plain flag with no logic here; it is only set and read through its accessors.
     */
    private boolean stopExecution = false;
    private QueryIdentifierContext queryIdentifierContext = null;
    private FieldTaggedPredictResult fieldTaggedPredictResult;
    private StreetPOI streetPoi = null;

    /**
     * Creates every collection up front so the add, has and get methods work at once without null
     * checks. Fields such as countries, adminArea and indexAreas stay null until set.
     */
    public SuggestionContext()
    {
        taskTypeToSuggestions = new HashMap<TaskType, List<Suggestion>>();
        queryExpansionSetForPlacesSearch = new LinkedHashSet<String>();
        queryExpansionSetForAddressSearch = new LinkedHashSet<String>();
        suggestions = new ArrayList<Suggestion>();
        crossStreetQueryData = new CrossStreetQueryData();
        placeIds = new HashSet<String>();
        candidatesByComponent = new HashMap<Component, List<List<SuggestionCandidates>>>();
        placeQueryIdentifier = new QueryIdentifier();
        placeRewritedQuery = new PlaceSuggestionRewritedQuery();
        streetFieldTaggedQuerySet = new LinkedHashSet<FieldTaggedQuery>();
        placeFieldTaggedQuerySet = new LinkedHashSet<FieldTaggedQuery>();
        adminFieldTaggedQuerySet = new LinkedHashSet<FieldTaggedQuery>();
        taggedCandidatesList = new ArrayList<TaggedCandidates>();
        taggedQueryList = new ArrayList<TaggedQuery>();
    }

    public void clearTaggedQueryList() {
        this.taggedQueryList.clear();
    }

    public void addTaggedQuery(TaggedQuery taggedQuery) {
        this.taggedQueryList.add(taggedQuery);
    }

    /**
     * Linear scan stopping at the first match. Each stored TaggedQuery must have a non-null parser
     * source, since equals is called on it.
     */
    public boolean hasTaggedQuery(ParserSource parserSource) {
        for(TaggedQuery taggedQuery : this.taggedQueryList) {
            if(taggedQuery.getParserSource().equals(parserSource)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, so changes by the caller alter the context; clearTaggedQueryList
     * empties the same list.
     */
    public List<TaggedQuery> getTaggedQueryList() {
        return this.taggedQueryList;
    }

    /**
     * Builds a new filtered list in the original order, so changes to the result do not reach the
     * context.
     */
    public List<TaggedQuery> getTaggedQueryList(ParserSource parserSource) {
        List<TaggedQuery> taggedQueryList = new ArrayList<TaggedQuery>();
        for(TaggedQuery taggedQuery : this.taggedQueryList) {
            if(taggedQuery.getParserSource().equals(parserSource)) {
                taggedQueryList.add(taggedQuery);
            }
        }
        return taggedQueryList;
    }

    public QueryRepository getQueryRepository() {
        return queryRepository;
    }

    public void setQueryRepository(QueryRepository queryRepository) {
        this.queryRepository = queryRepository;
    }

    public boolean isMultiboxRequest() {
        return isMultiboxRequest;
    }

    public void setMultiboxRequest(boolean isMultiboxRequest) {
        this.isMultiboxRequest = isMultiboxRequest;
    }

    public String[] getAdminCrossStreets() {
        return adminCrossStreets;
    }

    public void setAdminCrossStreets(String[] adminCrossStreets) {
        this.adminCrossStreets = adminCrossStreets;
    }

    public void setQueryAfterRemoveAdmin(String queryAfterRemoveAdmin)
    {
        this.queryAfterRemoveAdmin = queryAfterRemoveAdmin;
    }

    public String getQueryAfterRemoveAdmin()
    {
        return queryAfterRemoveAdmin;
    }

    public void setWordSuggestionResponse(WordSuggestionResponse wsResponse)
    {
        this.wsResponse = wsResponse;
    }

    public WordSuggestionResponse getWordSuggestionResponse()
    {
        return wsResponse;
    }

    public GeoAdminArea getAdminArea()
    {
        return adminArea;
    }

    public void setAdminArea(GeoAdminArea adminArea)
    {
        this.adminArea = adminArea;
    }

    public boolean isAdminSearch()
    {
        return isAdminSearch;
    }

    public void setAdminSearch(boolean isAdminSearch)
    {
        this.isAdminSearch = isAdminSearch;
    }

    public boolean isBrandSearch()
    {
        return isBrandSearch;
    }

    public void setBrandSearch(boolean isBrandSearch)
    {
        this.isBrandSearch = isBrandSearch;
    }

    public boolean isAddressSearch()
    {
        return isAddressSearch;
    }

    public void setAddressSearch(boolean isAddressSearch)
    {
        this.isAddressSearch = isAddressSearch;
    }

    /**
     * For example, [ADDRESS, PLACE p1, PLACE p1, QUERY, recent-search PLACE p2] raises realSize by
     * 3: the second p1 is already in placeIds and the recent search is skipped.
     */
    public void putSuggestionsForTaskType(TaskType taskType, List<Suggestion> suggestions)
    {
        taskTypeToSuggestions.put(taskType, suggestions);
        this.suggestions.addAll(suggestions);

        for (Suggestion suggestion : suggestions)
        {
            // The skip is decided by each suggestion's own task type, not by the taskType
            // argument. A skipped place's ID is not recorded, so a later non-recent suggestion
            // with that ID still counts.
            if (TaskType.RECENT_SEARCHES == suggestion.getTaskType())
            {
                continue;
            }
            switch (suggestion.getType())
            {
                case ADDRESS:
                case QUERY:
                    realSize++;
                    break;
                case PLACE:
                    // Set.add returns false for an ID already present, which is what blocks a
                    // second count for the same place.
                    if (placeIds.add(suggestion.getPlace().getId()))
                    {
                        realSize++;
                    }
                    break;
                // Any other suggestion type is kept in the lists but never counted in realSize.
                default:
                    break;
            }
        }
    }

    /**
     * Concatenates the stored lists in argument order into a new list. Absent task types add
     * nothing, and passing a type twice duplicates its suggestions.
     */
    public List<Suggestion> getSuggestionsForTaskType(TaskType... taskTypes)
    {
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        for (TaskType taskType : taskTypes)
            if (taskTypeToSuggestions.get(taskType) != null)
                suggestions.addAll(taskTypeToSuggestions.get(taskType));
        return suggestions;
    }

    public List<Suggestion> getSuggestions()
    {
        return suggestions;
    }

    public void setSuggestions(List<Suggestion> suggestions)
    {
        this.suggestions = suggestions;
    }

    public Set<String> getQueryExpansionSetForPlacesSearch()
    {
        return queryExpansionSetForPlacesSearch;
    }

    public void setQueryExpansionSetForPlacesSearch(Set<String> queryExpansionSetForPlacesSearch)
    {
        this.queryExpansionSetForPlacesSearch = queryExpansionSetForPlacesSearch;
    }

    public Set<String> getQueryExpansionSetForAddressSearch()
    {
        return queryExpansionSetForAddressSearch;
    }

    public void setQueryExpansionSetForAddressSearch(Set<String> queryExpansionSetForAddressSearch)
    {
        this.queryExpansionSetForAddressSearch = queryExpansionSetForAddressSearch;
    }

    /**
     * Counts the raw list; unlike getRealSize it includes duplicates, recent searches and
     * uncounted types.
     */
    public int getSize()
    {
        return suggestions.size();
    }

    public List<ACCountry> getCountries()
    {
        return countries;
    }

    public void setCountries(List<ACCountry> countries)
    {
        this.countries = countries;
    }

    public AutoSuggestCmdType getActiveCommandType()
    {
        return activeCommandType;
    }

    public void setActiveCommandType(AutoSuggestCmdType activeCommandType)
    {
        this.activeCommandType = activeCommandType;
    }

    public Collection<String> getLanguages()
    {
        return languages;
    }

    public void setLanguages(Collection<String> languages)
    {
        if (languages != null && !languages.isEmpty())
            this.languages = new ArrayList<String>(languages);
    }

    public String getLocaleLanguage()
    {
        return localeLanguage;
    }

    public void setLocaleLanguage(String localeLanguage)
    {
        this.localeLanguage = localeLanguage;
    }

    public boolean matchLocaleLanguage(String language)
    {
        if (StringUtils.isEmpty(language) || StringUtils.isEmpty(localeLanguage))
        {
            // either language is empty, just return false
            return false;
        }

        // case-insensitive match against the locale language
        return StringUtils.equalsIgnoreCase(language, localeLanguage);
    }

    public void setIsCrossStreetQuery(boolean isCrossStreet)
    {
        this.isCrossStreetQuery = isCrossStreet;
    }

    public boolean getIsCrossStreetQuery()
    {
        return isCrossStreetQuery;
    }

    public int getRealSize()
    {
        return realSize;
    }

    public boolean isWordSuggestionInvoked()
    {
        return wordSuggestionInvoked;
    }

    public void setWordSuggestionInvoked(boolean wordSuggestionInvoked)
    {
        this.wordSuggestionInvoked = wordSuggestionInvoked;
    }

    /**
     * Always appends to the newest tier. If the component has no tiers yet, it creates the map
     * entry and a first tier. Example: add A and B gives [[A,B]]; then addNewTier and add C gives
     * [[A,B],[C]].
     */
    public void addSuggestionCandidates(Component component, SuggestionCandidates candidates)
    {
        List<List<SuggestionCandidates>> tiers = null;
        if (candidatesByComponent.containsKey(component))
        {
            tiers = candidatesByComponent.get(component);
        }
        else
        {
            tiers = new ArrayList<List<SuggestionCandidates>>();
            candidatesByComponent.put(component, tiers);
        }
        int size = tiers.size();
        if (size > 0)
        {
            List<SuggestionCandidates> tier = tiers.get(size - 1);
            tier.add(candidates);
        }
        else
        {
            List<SuggestionCandidates> tier = new ArrayList<SuggestionCandidates>();
            tier.add(candidates);
            tiers.add(tier);
        }
    }

    /**
     * Returns only the newest tier, as the live list, or an immutable empty list when the
     * component is absent or has no tiers. After addNewTier this is the fresh empty tier until
     * something is added.
     */
    public List<SuggestionCandidates> getSuggestionCandidates(Component component)
    {
        if (candidatesByComponent.containsKey(component))
        {
            List<List<SuggestionCandidates>> tiers = candidatesByComponent.get(component);
            int size = tiers.size();
            if (size > 0)
            {
                return tiers.get(size - 1);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Flattens every tier, oldest first, into a new list. Candidates whose isEmpty is true, and
     * null or empty results, are skipped. An absent component yields an immutable empty list.
     */
    public List<Suggestion> getSuggestionsByCompnent(Component component)
    {
        List<List<SuggestionCandidates>> tiersList = getAllSuggestionCandidates(component);
        if (CollectionUtils.isEmpty(tiersList))
        {
            return Collections.emptyList();
        }

        List<Suggestion> suggestions = new ArrayList<>();
        for (List<SuggestionCandidates> tiers : tiersList)
        {
            if (CollectionUtils.isNotEmpty(tiers))
            {
                for (SuggestionCandidates candidate : tiers)
                {
                    if (candidate.isEmpty())
                    {
                        continue;
                    }
                    List<Suggestion> result = candidate.getAllSuggestions();
                    if (CollectionUtils.isNotEmpty(result))
                    {
                        suggestions.addAll(result);
                    }
                }
            }
        }

        return suggestions;
    }

    /**
     * Returns the stored tier list itself, so callers see and can alter the context's data, or an
     * immutable empty list that rejects changes.
     */
    public List<List<SuggestionCandidates>> getAllSuggestionCandidates(Component component)
    {
        if (candidatesByComponent.containsKey(component))
        {
            return candidatesByComponent.get(component);
        }

        return Collections.emptyList();
    }

    /**
     * Appends a new, empty tier to the component's tiers.
     */
    public void addNewTier(Component component, Tier tier)
    {
        // The appended tier becomes the target of later addSuggestionCandidates calls. Earlier
        // tiers stay reachable only through getAllSuggestionCandidates and the methods that walk
        // all tiers.
        List<List<SuggestionCandidates>> tiers = null;
        if (candidatesByComponent.containsKey(component))
        {
            tiers = candidatesByComponent.get(component);
        }
        else
        {
            tiers = new ArrayList<List<SuggestionCandidates>>();
        }
        List<SuggestionCandidates> newTier = new ArrayList<SuggestionCandidates>();
        tiers.add(newTier);
        // Putting back a list that is already mapped is a no-op; it matters only when the
        // component was new.
        candidatesByComponent.put(component, tiers);
    }

    public QueryIdentifier getPlaceQueryIdentifier()
    {
        return placeQueryIdentifier;
    }

    public boolean isHitCache()
    {
        return hitCache;
    }

    public void setHitCache(boolean hitCache)
    {
        this.hitCache = hitCache;
    }

    public PlaceSuggestionRewritedQuery getPlaceRewritedQuery()
    {
        return placeRewritedQuery;
    }

    public DoorTagging getDoorTagging() {
        return doorTagging;
    }

    public void setDoorTagging(DoorTagging doorTagging) {
        this.doorTagging = doorTagging;
    }

    public SuggestionPredictQuery getSuggestionPredictQuery() {
        return suggestionPredictQuery;
    }

    public void setSuggestionPredictQuery(SuggestionPredictQuery suggestionPredictQuery) {
        this.suggestionPredictQuery = suggestionPredictQuery;
    }

    public DictBasedQueryUnderstanding getDictBasedQueryUnderstanding() {
        return dictBasedQueryUnderstanding;
    }

    public void setDictBasedQueryUnderstanding(DictBasedQueryUnderstanding dictBasedQueryUnderstanding) {
        this.dictBasedQueryUnderstanding = dictBasedQueryUnderstanding;
    }

    @Deprecated public List<StreetRegion> getStreetRegionList() {
        return streetRegionList;
    }

    @Deprecated public void setStreetRegionList(List<StreetRegion> streetRegionList) {
        this.streetRegionList = streetRegionList;
    }

    public List<IndexArea> getIndexAreas()
    {
        return indexAreas;
    }

    public void setIndexAreas(List<IndexArea> indexAreas)
    {
        this.indexAreas = indexAreas;
    }

    public LinkedHashSet<FieldTaggedQuery> getStreetFieldTaggedQuerySet() {
        return streetFieldTaggedQuerySet;
    }

    public void setStreetFieldTaggedQuerySet(LinkedHashSet<FieldTaggedQuery> streetFieldTaggedQuerySet) {
        this.streetFieldTaggedQuerySet = streetFieldTaggedQuerySet;
    }

    public LinkedHashSet<FieldTaggedQuery> getPlaceFieldTaggedQuerySet() {
        return placeFieldTaggedQuerySet;
    }

    public void setPlaceFieldTaggedQuerySet(LinkedHashSet<FieldTaggedQuery> placeFieldTaggedQuerySet) {
        this.placeFieldTaggedQuerySet = placeFieldTaggedQuerySet;
    }

    public LinkedHashSet<FieldTaggedQuery> getAdminFieldTaggedQuerySet() {
        return adminFieldTaggedQuerySet;
    }

    public void setAdminFieldTaggedQuerySet(LinkedHashSet<FieldTaggedQuery> adminFieldTaggedQuerySet) {
        this.adminFieldTaggedQuerySet = adminFieldTaggedQuerySet;
    }

    public String getOriginalQuery() {
        return originalQuery;
    }

    public void setOriginalQuery(String originalQuery) {
        this.originalQuery = originalQuery;
    }

    public boolean isStopExecution() {
        return stopExecution;
    }

    public void setStopExecution(boolean stopExecution) {
        this.stopExecution = stopExecution;
    }

    public String getOriginalQueryAfterRemovingTokens() {
        return originalQueryAfterRemovingTokens;
    }

    public void setOriginalQueryAfterRemovingTokens(String originalQueryAfterRemovingTokens) {
        this.originalQueryAfterRemovingTokens = originalQueryAfterRemovingTokens;
    }

    public QueryIdentifierContext getQueryIdentifierContext() {
        return queryIdentifierContext;
    }

    public void setQueryIdentifierContext(QueryIdentifierContext queryIdentifierContext) {
        this.queryIdentifierContext = queryIdentifierContext;
    }

    public GeoCodingSuggestionGeoQuery getGeocodingSuggestionGeoQuery() {
        return geocodingSuggestionGeoQuery;
    }

    public void setGeocodingSuggestionGeoQuery(GeoCodingSuggestionGeoQuery geocodingSuggestionGeoQuery) {
        this.geocodingSuggestionGeoQuery = geocodingSuggestionGeoQuery;
    }

    public PlaceSuggestionGeoQuery getPlaceSuggestionGeoQuery() {
        return placeSuggestionGeoQuery;
    }

    public void setPlaceSuggestionGeoQuery(PlaceSuggestionGeoQuery placeSuggestionGeoQuery) {
        this.placeSuggestionGeoQuery = placeSuggestionGeoQuery;
    }

    public List<TaggedCandidates> getTaggedCandidatesList() {
        return taggedCandidatesList;
    }

    public void setTaggedCandidatesList(List<TaggedCandidates> taggedCandidatesList) {
        this.taggedCandidatesList = taggedCandidatesList;
    }

    public FieldTaggedPredictResult getFieldTaggedPredictResult() {
        return fieldTaggedPredictResult;
    }

    public void setFieldTaggedPredictResult(FieldTaggedPredictResult fieldTaggedPredictResult) {
        this.fieldTaggedPredictResult = fieldTaggedPredictResult;
    }

    public StreetPOI getStreetPoi() {
        return streetPoi;
    }

    public void setStreetPoi(StreetPOI streetPoi) {
        this.streetPoi = streetPoi;
    }

    /**
     * Sums the sizes of each group's suggestion list over every candidate set in every tier; null
     * or empty lists add zero. Example: tier one has groups of 2 and 0, tier two a group of 3,
     * giving 5.
     */
    public int getResultCount(Component component)
    {
        int count = 0;

        List<List<SuggestionCandidates>> candidatesLists = getAllSuggestionCandidates(component);
        for (List<SuggestionCandidates> candidates : candidatesLists)
        {
            for(SuggestionCandidates candidate : candidates)
            {
                for(SuggestionGroup suggestionGroup : candidate.getGroups())
                {
                    if (CollectionUtils.isNotEmpty(suggestionGroup.getSuggestions())) {
                        count += suggestionGroup.getSuggestions().size();
                    }
                }
            }
        }

        return count;
    }

    /**
     * Created lazily, so this never returns null: even after setting null, the next call builds a
     * fresh empty result.
     */
    public UnifiedCandidatesAnalyzedResult getUnifiedCandidatesAnalyzedResult()
    {
        if (null == unifiedCandidatesAnalyzedResult)
        {
            unifiedCandidatesAnalyzedResult = new UnifiedCandidatesAnalyzedResult();
        }

        return unifiedCandidatesAnalyzedResult;
    }

    public void setUnifiedCandidatesAnalyzedResult(UnifiedCandidatesAnalyzedResult unifiedCandidatesAnalyzedResult)
    {
        this.unifiedCandidatesAnalyzedResult = unifiedCandidatesAnalyzedResult;
    }

    /**
     * The threshold is the largest of the global minimum and each country's minimum, so country
     * settings can only raise it. Example: global 2, countries 1 and 3 give 3, and " ab " trims to
     * length 2, so the result is true. A null query counts as length 0.
     */
    public boolean lessThanMinQueryLength(String query)
    {
        int minQueryLength = AutosuggestConfig.getMinQueryLength();

        // With null countries only the global minimum applies.
        if (null != countries)
        {
            for (ACCountry country : countries)
            {
                int minIso2CountryQueryLength = QueryLengthConfigHelper.getMinimumQueryLength(country.getIso2Name());
                if (minIso2CountryQueryLength > minQueryLength)
                {
                    minQueryLength = minIso2CountryQueryLength;
                }
            }
        }

        return StringUtils.trimToEmpty(query).length() < minQueryLength;
    }

    public CrossStreetQueryData getCrossStreetQueryData() {
        return crossStreetQueryData;
    }

    public void setCrossStreetQueryData(CrossStreetQueryData crossStreetQueryData) {
        this.crossStreetQueryData = crossStreetQueryData;
    }

    /**
     * Holds the original and normalized query text plus a flag, all given to the constructor, with
     * no setters.
     */
    public static class QueryRepository {

        String originalQuery;
        String normalizedQuery;
        boolean isDiff;

        public QueryRepository(String originalQuery, String normalizedQuery, boolean isDiff) {
            this.originalQuery = originalQuery;
            this.normalizedQuery = normalizedQuery;
            this.isDiff = isDiff;
        }

        public String getOriginalQuery() {
            return originalQuery;
        }

        public String getNormalizedQuery() {
            return normalizedQuery;
        }

        public boolean isDiff() {
            return isDiff;
        }
    }

    /**
     * A street and POI text pair. The no-argument constructor leaves both fields null until the
     * setters fill them.
     */
    public static class StreetPOI {

        String streetPOIStreet;

        String streetPOIPoi;

        public StreetPOI() {

        }

        public StreetPOI(String streetPOIStreet, String streetPOIPoi) {
            this.streetPOIStreet = streetPOIStreet;
            this.streetPOIPoi = streetPOIPoi;
        }

        public String getStreetPOIStreet() {
            return streetPOIStreet;
        }

        public void setStreetPOIStreet(String streetPOIStreet) {
            this.streetPOIStreet = streetPOIStreet;
        }

        public String getStreetPOIPoi() {
            return streetPOIPoi;
        }

        public void setStreetPOIPoi(String streetPOIPoi) {
            this.streetPOIPoi = streetPOIPoi;
        }

        /**
         * True only when both parts are empty strings. Both must be non-null first, or isEmpty
         * throws a NullPointerException.
         */
        public boolean isEmpty() {
            return streetPOIPoi.isEmpty() && streetPOIStreet.isEmpty();
        }
    }

    /**
     * A door number and street pair, fixed at construction with no setters.
     */
    public static class DoorTagging {

        String doorNum;
        String street;

        public DoorTagging(String doorNum, String street)
        {
            this.doorNum = doorNum;
            this.street = street;
        }

        public String getDoorNum()
        {
            return doorNum;
        }

        public String getStreet()
        {
            return street;
        }
    }

    /**
     * A public field kept apart from the places and address expansion sets. It is a HashSet, so
     * unlike those LinkedHashSets it does not keep insertion order.
     */
    public Set<String> queryExpansionSet = new HashSet<String>();

    private String[] crossStreets = null;

    private String queryAfterRemovingTokens = "";

    /**
     * A Lucene query held for a later search step; null until set.
     */
    private Query localPlaceGeoQuery = null;

    public void setQueryAfterRemovingTokens(String query)
    {
        this.queryAfterRemovingTokens = query;
    }

    public String getQueryAfterRemovingTokens()
    {
        return queryAfterRemovingTokens;
    }

    public String[] getCrossStreets()
    {
        return crossStreets;
    }

    public void setCrossStreets(String[] crossStreets)
    {
        this.crossStreets = crossStreets;
    }

    public Set<String> getQueryExpansionSet()
    {
        return queryExpansionSet;
    }

    public void setQueryExpansionSet(Set<String> queryExpansionSet)
    {
        this.queryExpansionSet = queryExpansionSet;
    }

    public Query getLocalPlaceGeoQuery()
    {
        return localPlaceGeoQuery;
    }

    public void setLocalPlaceGeoQuery(Query autoSuggestGeoQuery)
    {
        this.localPlaceGeoQuery = autoSuggestGeoQuery;
    }
}
