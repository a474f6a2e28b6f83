/*
 * Suggests administrative areas for one field-tagged query. generateSuggestions builds a Boolean
 * query from a required name clause, a required type clause and, for popular queries, a top-admin
 * filter. For multifield or popular queries it first runs a capped global search and uses those
 * documents directly when there are 1 to 25 of them. Otherwise adaptiveSearch applies the same
 * query as a filter over an ordered list of geo queries and stops once there are enough results.
 * Both paths dedupe per country through the geocoding dedup helper before generateCandidates. The
 * context's admin query set is shared state: isSkipSearch registers each query in it, and a
 * popular query whose global search finds nothing adds a non-local copy to it.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.commands.utils.GeocodingQueryCacheHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAdminSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.AdaptiveAdminSugSelector;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.LightSuggestDocument;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.MatchedFieldHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionSorter;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedAdminQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.logging.SLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class TaggedAdminSuggestionCommand extends AbstractAdminSuggestionCommand {
    /**
     * The global search asks for one more id than this cap. Getting 26 ids back therefore shows
     * there are more than 25 matches.
     */
    private static final int MAX_DOC_COLLECT_NUM = 25;

    /**
     * The tagged query drives the query building, the geo tier choice, the task type, the matched
     * fields and the skip checks.
     */
    protected FieldTaggedQuery fieldTaggedQuery;
    private static TaggedAdminQueryHelper taggedQueryHelper = new TaggedAdminQueryHelper();

    /**
     * A static empty BooleanQuery shared by all instances. adaptiveSearch compares against it by
     * identity, and when it appears it runs the search filter with no geo restriction.
     */
    protected static Query REGION_WISE_GEO_QUERY = new BooleanQuery();

    /**
     * The query is stored as given; isSkipSearch reports a skip when it is null.
     */
    public TaggedAdminSuggestionCommand(FieldTaggedQuery fieldTaggedQuery){
        this.fieldTaggedQuery = fieldTaggedQuery;
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
                                        ContextWrapper<SuggestionContext> contextWrapper,
                                        ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // The clauses are added in a fixed order: name, then type, then popular. All of them are
        // MUST clauses.
        BooleanQuery searchQueries = new BooleanQuery();
        addNameQuery(context, searchQueries);
        // A name query that failed to build ends the command with no candidates.
        if (searchQueries.clauses().isEmpty()) {
            return SuggestionCandidates.EMPTY;
        }
        // A missing type, or a state type, ends the command with no candidates.
        if(!addTypeQuery(request, searchQueries)) {
            return SuggestionCandidates.EMPTY;
        }
        addPopularQuery(searchQueries);

        // Only multifield or popular queries try the global search before the adaptive one.
        boolean isMultifieldQuery = TaggedQueryHelper.isMultifieldQuery(fieldTaggedQuery);
        if (isMultifieldQuery || fieldTaggedQuery.isPopular()) {
            // searchInGlobal returns null on IOException, and the emptiness check below treats
            // null as empty.
            List<Integer> docIds = searchInGlobal(request, searchQueries);
            if(CollectionUtils.isEmpty(docIds)) {
                // When nothing is found globally, a popular query records a non-local copy of
                // itself in the context before returning empty.
                setGlobalPopularQuery(context);
                return SuggestionCandidates.EMPTY;
            }
            // For example, 25 ids use the global result directly, while 26 fall through to
            // adaptiveSearch.
            if (docIds.size() <= MAX_DOC_COLLECT_NUM) {
                return retrieveSuggestionFromGLobalSearch(requestWrapper, contextWrapper, docIds, isMultifieldQuery);
            }
        }
        // Reached for single-field non-popular queries, or when the global search hit the cap.
        return adaptiveSearch(requestWrapper, contextWrapper, isMultifieldQuery, searchQueries);
    }

    private void addNameQuery(SuggestionContext context, BooleanQuery searchQueries) {
        try {
            // If building the name query fails, no name clause is added and the command returns
            // no candidates.
            Query nameQuery = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery, context.getQueryIdentifierContext());
            searchQueries.add(nameQuery, BooleanClause.Occur.MUST);
        } catch (IOException e) {
        } catch (ParseException e) {
        }
    }

    /**
     * The type comes from the field tags. The type query also depends on the request.
     */
    private boolean addTypeQuery(SuggestionRequest request, BooleanQuery searchQueries) {
        AddressSchema type = taggedQueryHelper.getType(fieldTaggedQuery.getFieldTagList());
        if (type == null || type == AddressSchema.STR_TYPE_STATE) {
            return false;
        }
        Query typeQuery = taggedQueryHelper.getTypeQuery(type, fieldTaggedQuery.getFieldTagList(), request);
        searchQueries.add(typeQuery, BooleanClause.Occur.MUST);
        return true;
    }

    /**
     * The top-admin filter is wrapped in a ConstantScoreQuery, so it limits matches without
     * changing how they are scored.
     */
    private void addPopularQuery(BooleanQuery searchQueries) {
        if (fieldTaggedQuery.isPopular()) {
            searchQueries.add(new ConstantScoreQuery(GeocodingQueryCacheHelper.TOP_ADMIN_FILTER), BooleanClause.Occur.MUST);
        }
    }

    /**
     * Asks for MAX_DOC_COLLECT_NUM + 1 ids. On IOException it logs the error and returns null.
     */
    private List<Integer> searchInGlobal(SuggestionRequest request, Query searchQueries) {
        List<Integer> docIds = null;
        try {
            docIds = collectAllDocument(searchQueries, request, MAX_DOC_COLLECT_NUM + 1);
        } catch (IOException e) {
            SLog.logger.error("search exception", e.getMessage());
        }
        return docIds;
    }

    /**
     * The list order matters because adaptiveSearch runs the entries in sequence and may stop
     * early. It starts with the context's tiered admin geo queries, and the current-country query
     * is appended for multifield or popular queries.
     */
    private List<Query> getAdaptiveGeoQuery(SuggestionRequest request, SuggestionContext context, boolean isMultifieldQuery) {
        List<Query> geoQueries = new ArrayList<>();

        List<Query> adminGeoQueries = context.getGeocodingSuggestionGeoQuery().getTieredAdminGeoQueryList();
        geoQueries.addAll(adminGeoQueries);

        if (isMultifieldQuery || fieldTaggedQuery.isPopular()) {
            addCountryQuery(request, context, geoQueries);
        }
        
        // A non-local query throws away the tiered list. Locality and neighbourhood types search
        // only the current country; every other type gets the region-wise sentinel.
        if(!fieldTaggedQuery.isLocal()) {
            geoQueries.clear();
            AddressSchema type = taggedQueryHelper.getType(fieldTaggedQuery.getFieldTagList());
            if(AddressSchema.STR_TYPE_LOCALITY.equals(type) || AddressSchema.STR_TYPE_NEIGHBOURHOOD.equals(type)) {
                addCountryQuery(request, context, geoQueries);
            } else {
                geoQueries.add(REGION_WISE_GEO_QUERY);
            }
        }

        return geoQueries;
    }

    /**
     * When the country query fails to build, nothing is added. A non-local locality query can then
     * end with no geo queries at all, and so with no candidates.
     */
    private void addCountryQuery(SuggestionRequest request, SuggestionContext context, List<Query> geoQueries) {
        try {
            geoQueries.add(getCurCountryGeoQuery(request, context));
        } catch (QueryBuildFaildException e) {
        } catch (ParseException e) {
        } catch (IOException e) {
        }
    }

    /**
     * The copy keeps the same field tags but is marked non-local and popular.
     */
    private void setGlobalPopularQuery(SuggestionContext context) {
        if (fieldTaggedQuery.isPopular()) {
            FieldTaggedQuery clonedFieldTaggedQuery = new FieldTaggedQuery(fieldTaggedQuery.getFieldTagList());
            clonedFieldTaggedQuery.setLocal(false);
            clonedFieldTaggedQuery.setPopular(true);
            context.getAdminFieldTaggedQuerySet().add(clonedFieldTaggedQuery);
        }
    }

    /**
     * Debug trace of the suggestion count, followed by each suggestion with its position.
     */
    private void logSuggestionsFromGlobalSearch(List<Suggestion> suggestions) {
        STimer.verbose("suggesions from global search", suggestions.size());
        for(int i=0; i<suggestions.size();i++) {
            STimer.verbose("suggestion from global search "+i+":", suggestions.get(i));
        }
    }

    /**
     * Loads each stored document by id from adminSearcher and converts them to light suggestions.
     * These are sorted with the distance comparator, and the top-admin selection always runs;
     * multifield queries also get the further admin selection.
     */
    private SuggestionCandidates retrieveSuggestionFromGLobalSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                                          ContextWrapper<SuggestionContext> contextWrapper,
                                                          List<Integer> docIds,
                                                          boolean isMultifieldQuery) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        List<Suggestion> suggestions = new ArrayList<>();
        try {
            List<Document> docs = new ArrayList<>();
            for(Integer docId: docIds) {
                docs.add(adminSearcher.doc(docId));
            }

            List<Suggestion> selectedSuggestions = convertToLightSuggestionsFromDocList(request, context, docs);

            if(requestWrapper.isDebug())
                logSuggestionsFromGlobalSearch(selectedSuggestions);

            Collections.sort(selectedSuggestions, SuggestionSorter.DISTANCE_COMPARATOR);
            List<Suggestion> finalSuggestions = new ArrayList<>();
            AdaptiveAdminSugSelector.selectTopAdminSugList(request, context, selectedSuggestions, finalSuggestions, fieldTaggedQuery);
            if (isMultifieldQuery) {
                AdaptiveAdminSugSelector.selectAdminSugList(request, context, selectedSuggestions, finalSuggestions, fieldTaggedQuery);
            }
            suggestions.addAll(decorateSuggestions(request, context, finalSuggestions));
        } catch (IOException e) {
            SLog.logger.error("retrieve suggestion", e.getMessage());
        }
        // Dedup runs only when there are at least two suggestions.
        if (suggestions.size() > 1) {
            suggestions = dedupAdminSuggestions(request, suggestions);
        }
        return generateCandidates(request, suggestions, fieldTaggedQuery);
    }

    /**
     * Each geo tier is searched in order for up to the recall size. New suggestions are appended
     * in order, and the contains check compares them against the ones already collected.
     */
    private SuggestionCandidates adaptiveSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, boolean isMultifieldQuery, Query searchQueries) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        List<Suggestion> suggestions = new ArrayList<>();
        List<Query> geoQueries = getAdaptiveGeoQuery(request, context, isMultifieldQuery);
        // The combined name, type and popular query becomes a filter. Only the geo query, or
        // nothing for the sentinel, takes part in scoring.
        Filter searchFilter = getFilterQuery(searchQueries);
        for (Query geoQuery : geoQueries) {
            Query adaptiveQuery = null;
            if (geoQuery == REGION_WISE_GEO_QUERY) {
                adaptiveQuery = new ConstantScoreQuery(searchFilter);
            } else {
                adaptiveQuery = new FilteredQuery(geoQuery, searchFilter);
            }
            try {
                // An IOException in one tier is logged, and the loop goes on to the next tier.
                List<Integer> docIds = collectAllDocument(adaptiveQuery, request, getRecallSize(request, context));
                List<Suggestion> sugs = convertToSuggestionsFromDocsIds(request, context, docIds);
                for (Suggestion suggestion : sugs) {
                    if (!suggestions.contains(suggestion)) {
                        suggestions.add(suggestion);
                    }
                    // The task type is set on every converted suggestion, whether or not it was
                    // newly added.
                    suggestion.setTaskType(AdaptiveAdminSugSelector.getAdminTaskType(request, context, suggestion, fieldTaggedQuery));
                }
            } catch (IOException e) {
                SLog.logger.error("adaptive search", e.getMessage());
            }
            // Checked after every tier. For example, with an enough-count of 5, tiers that add 3
            // and then 4 new suggestions stop after the second tier with 7.
            if (stopAdaptiveSearch(suggestions)) {
                break;
            }
        }
        if (suggestions.size() > 1) {
            suggestions = dedupAdminSuggestions(request, suggestions);
        }
        return generateCandidates(request, suggestions, fieldTaggedQuery);
    }

    /**
     * A popular query stops at its first non-empty tier. Any other query stops once the count
     * reaches the admin policy's enough-result count.
     */
    private boolean stopAdaptiveSearch(List<Suggestion> suggestions) {
        if (fieldTaggedQuery.isPopular() && CollectionUtils.isNotEmpty(suggestions)) {
            return true;
        }
        if (suggestions.size() >= adminPolicy.getEnoughResultCount()) {
            return true;
        }
        return false;
    }

    /**
     * Groups the suggestions by country. For each country it builds a partial-match, admin-intent
     * geocoding request from the tagged query with that country set, and hands that group to the
     * geocoding dedup helper. It then flattens the groups back into one list.
     */
    private List<Suggestion> dedupAdminSuggestions(SuggestionRequest request, List<Suggestion> suggestions) {
        Map<String, List<Suggestion>> countrySugMap = SuggestionQueryHelper.groupSuggestionsByCountry(suggestions);

        for(String country: countrySugMap.keySet()) {
            // A fresh address is built for each country because setCountry changes it.
            Address address = convertFieldTaggedQueryToAddress();
            address.setCountry(country);
            GeoCodingRequest geoCodingRequest = new GeoCodingRequest(request, address);
            geoCodingRequest.setMatchType(OneboxRequest.MatchType.Partial);
            geoCodingRequest.setIntent(Intent.ADMIN);
            SuggestionQueryHelper.dedupSuggestionsFromGeodingService(geoCodingRequest, countrySugMap.get(country));
        }

        return SuggestionQueryHelper.getDedupedSuggestions(countrySugMap);
    }

    /**
     * Turns the combined admin query into a QueryWrapperFilter for the filtered tier searches. It
     * is protected, so subclasses can supply another filter.
     */
    protected Filter getFilterQuery(Query adminQuery) {
        return new QueryWrapperFilter(adminQuery);
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, QueryBuildFaildException, ParseException {
        return null;
    }

    protected Query getLocalGeoQuery(SuggestionRequest request, SuggestionContext context) throws QueryBuildFaildException, ParseException, IOException {
        return context.getGeocodingSuggestionGeoQuery().getLocalAdminGeoQuery();
    }

    /**
     * Used by addCountryQuery, which drops the clause if any of the listed exceptions is thrown.
     */
    protected Query getCurCountryGeoQuery(SuggestionRequest request, SuggestionContext context) throws QueryBuildFaildException, ParseException, IOException {
        return GeocoderSuggestionQueryHelper.buildCountryQuery(request, context);
    }

    /**
     * With a single field tag, the popular check comes before the local one, so a query that is
     * both popular and local gets TOP_ADMIN. Any query with more than one tag gets the multifield
     * type, whatever its flags.
     */
    @Override
    protected TaskType getTaskType() {
        if (fieldTaggedQuery.getFieldTagList().size() == 1) {
            if (fieldTaggedQuery.isPopular()) {
                return TaskType.TOP_ADMIN;
            }
            if (fieldTaggedQuery.isLocal()) {
                return TaskType.LOCAL_ADMIN;
            }
            return TaskType.GLOBAL_ADMIN;
        }
        return TaskType.LOCAL_AMDIN_MULTITFIELD;
    }
    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    /**
     * Skips when there is no query, when the request and context already hold the multifield admin
     * task type, or when this query is already in the context's admin set. Otherwise it registers
     * the query in that set, so a second call for an equal query reports a skip.
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        if (fieldTaggedQuery == null) {
            return true;
        }
        if (SuggestionCommandPolicyHelper.containsGeocodingTaskType(requestWrapper.getRequest(), contextWrapper.getContext(), TaskType.LOCAL_AMDIN_MULTITFIELD)) {
            return true;
        }
        Set<FieldTaggedQuery> adminFieldTaggedQuerySet = context.getAdminFieldTaggedQuerySet();
        if (adminFieldTaggedQuerySet.contains(fieldTaggedQuery)) {
            return true;
        }
        adminFieldTaggedQuerySet.add(fieldTaggedQuery);
        return false;
    }

    /**
     * The recall size equals the enough-result count, so a single tier can satisfy the stop rule
     * in stopAdaptiveSearch on its own.
     */
    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        return adminPolicy.getEnoughResultCount();
    }

    @Override
    protected List<Tag> getMatchedFieldList() {
        return MatchedFieldHelper.getMatchedField(fieldTaggedQuery);
    }

    /**
     * Fills a list up to the recall size in three passes over the input order. The first pass
     * takes suggestions matching the first country from the context set's iterator, the second
     * takes any other context country, and the third takes the rest. Example: with a recall size
     * of 3, countries {A,B} where A comes first, and input [B1,A1,C1,A2], the result is
     * [A1,A2,B1]. With no context countries, the result is empty.
     */
    protected List<LightSuggestDocument> selectSuggestionList(SuggestionRequest request, SuggestionContext context, List<LightSuggestDocument> suggestions) {
        List<LightSuggestDocument> suggestionList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(context.getCountries())) {
            for (LightSuggestDocument suggestion : suggestions) {
                if (suggestion.getCountry() == context.getCountries().iterator().next()) {
                    suggestionList.add(suggestion);
                }
            }
            if (suggestionList.size() >= getRecallSize(request, context)) {
                return suggestionList;
            }
            // Suggestions already taken are skipped, so no suggestion appears twice in the result.
            for (LightSuggestDocument suggestion : suggestions) {
                if (suggestionList.contains(suggestion)) {
                    continue;
                }
                if (context.getCountries().contains(suggestion.getCountry())) {
                    suggestionList.add(suggestion);
                    if (suggestionList.size() >= getRecallSize(request, context)) {
                        return suggestionList;
                    }
                }
            }
            for (LightSuggestDocument suggestion : suggestions) {
                if (suggestionList.contains(suggestion)) {
                    continue;
                }
                suggestionList.add(suggestion);
                if (suggestionList.size() >= getRecallSize(request, context)) {
                    return suggestionList;
                }
            }
        }
        return suggestionList;
    }

    /**
     * The address built from the tagged query is the base of each per-country geocoding request in
     * dedupAdminSuggestions.
     */
    @Override
    protected Address convertFieldTaggedQueryToAddress() {
        return SuggestionQueryHelper.convertFieldTaggedQueryToAddress(fieldTaggedQuery);
    }

}
