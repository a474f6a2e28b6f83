/*
 * Runs one field-tagged street or door query against the street index of each index area and turns
 * the matching documents into suggestions. isSkipSearch decides first whether to search at all
 * and, when it does not skip, records the query in the context's shared set of handled street
 * queries, so a later command with an equal admin-bearing query is skipped. Per area,
 * generateSuggestions chooses between direct collection, local geo-restricted collection or tiered
 * geographic recall. The combined list is then filtered for local queries, ordered by distance,
 * annotated, and deduplicated per country through the geocoding service. The reported task type
 * depends on whether the tags include a door and an admin type.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.datatypes.ParserSource;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAddressSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.MatchedFieldHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionSorter;
import com.fenvovel.onboard.search.unifiedautosuggest.config.GeocodingSuggestionRadiusConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.config.GeocodingSuggestionRecallSizeConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedStreetQueryHelper;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.query.knowledge.cqu.SearchQueryNormalizer;
import com.fenvovel.query.knowledge.cqu.TagConverter;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TimeLimitingCollector;

public class TaggedStreetSuggestionCommand extends AbstractAddressSuggestionCommand {

    /**
     * Document-frequency threshold above which a short single-word street name counts as a common
     * prefix when no prefix data exists for the area's countries.
     */
    private static final int MAX_PREFIX_STREET_TYPE_COUNT = 40000;

    /**
     * Cap on documents taken per pass; collecting one more than this shows whether the match set
     * overflowed the cap.
     */
    protected static final int MAX_DOC_COLLECT_NUM = 10;

    /**
     * A single helper instance is shared by every command of this class.
     */
    private static TaggedStreetQueryHelper taggedQueryHelper = new TaggedStreetQueryHelper();

    /**
     * The tagged query this command searches for; it is set in the constructor and read by every
     * override below.
     */
    private FieldTaggedQuery fieldTaggedQuery;

    public TaggedStreetSuggestionCommand(FieldTaggedQuery query) {
        this.fieldTaggedQuery = query;
    }

    /**
     * Searches the street index of each area with the tagged street query
     *
     * @throws com.fenvovel.onboard.commons.searchprocess.SearchFlowException
     */
    @Override
    public SuggestionCandidates generateSuggestions(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        Query query = null;
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        SuggestionCandidates suggestionCandidates = new SuggestionCandidates();
        try {
            List<Suggestion> suggestionList = new ArrayList<Suggestion>();
            // When there are no areas the loops are skipped, and an empty group is still added
            // below.
            List<IndexArea> areas = getIndexAreas(requestWrapper, contextWrapper, responseWrapper);
            ACCountry taggedCountry = TaggedQueryHelper.getTaggedCountry(fieldTaggedQuery);
            if (areas != null && !areas.isEmpty()) {
                for (IndexArea area : areas) {
                    // When the query names a country, an area is skipped if the country of its
                    // first index country parses to something else; only that first entry is
                    // compared.
                    if (taggedCountry != null && !KnowledgeUtil.getInstance().parseACCountry(
                            area.getIndexCountryList().get(0).getCountry().getIso3Name())
                            .equals(taggedCountry)) {
                        continue;
                    }
                    IndexSearcher searcher = AreaStreetSearcher.getSearcher(area);
                    query = taggedQueryHelper
                            .getTaggedSearchQuery(fieldTaggedQuery,
                                    context.getQueryIdentifierContext(), area);

                    // The sentinel is compared by identity and marks that no query could be built
                    // for this area.
                    if (query == TaggedQueryHelper.EMPTY_QUERY) {
                        continue;
                    }

                    Object hits = null;
                    Filter filter = getFilter(query);
                    // With admin tags, up to 11 documents are collected. Ten or fewer are all
                    // turned into suggestions, for example 7 matches give 7 suggestions, while 11
                    // means the match set overflowed the cap.
                    if (TaggedQueryHelper.containsAdmin(fieldTaggedQuery)) {
                        List docList =
                                collectAllDocument(searcher, query, MAX_DOC_COLLECT_NUM + 1);
                        if (docList.size() <= MAX_DOC_COLLECT_NUM) {
                            suggestionList.addAll(collectAllSuggestionList(area, searcher, docList,
                                    request, context));
                        } else {
                            // On overflow, a local query is ANDed with the context's local geo
                            // query so only nearby documents are gathered through
                            // collectPreferredSuggestionList. A non-local query instead keeps the
                            // first getRecallSize of the at most 11 collected documents.
                            if (fieldTaggedQuery.isLocal()) {
                                BooleanQuery booleanQuery = new BooleanQuery();
                                booleanQuery.add(query, BooleanClause.Occur.MUST);
                                booleanQuery.add(
                                        context.getGeocodingSuggestionGeoQuery()
                                                .getLocalAddressGeoQuery(),
                                        BooleanClause.Occur.MUST);
                                suggestionList.addAll(collectPreferredSuggestionList(area, searcher,
                                        booleanQuery, request, context));
                            } else {
                                suggestionList.addAll(collectAllSuggestionList(area, searcher,
                                        docList.subList(0, Math.min(docList.size(),
                                                getRecallSize(request, context))), request,
                                        context));
                            }
                        }
                    } else {
                        // Without admin tags, a query that is not divergent for this area's
                        // country first tries the filter alone as a constant-score query; if that
                        // finds 10 or fewer documents, they are used and the area is finished
                        // without tiered recall.
                        if (!taggedQueryHelper
                                .isDivergentQuery(fieldTaggedQuery, KnowledgeUtil.getInstance()
                                        .parseACCountry(
                                                area.getIndexCountryList().get(0).getCountry()
                                                        .getIso3Name()))) {
                            List docList = collectAllDocument(searcher,
                                    new ConstantScoreQuery(filter), MAX_DOC_COLLECT_NUM + 1);
                            if (docList.size() <= MAX_DOC_COLLECT_NUM) {
                                suggestionList.addAll(collectAllSuggestionList(area, searcher, docList,
                                        request, context));
                                continue;
                            }
                        }
                        // tiered recall
                        List<Query> geocodingTieredQueryList =
                                context.getGeocodingSuggestionGeoQuery()
                                        .getTieredAddressGeoQuery();
                        // Copying the tiered list means adding the loose geo query leaves the
                        // context's own list unchanged. The loose query is appended only when the
                        // street part is at least 5 long, so a length of 4 runs the tiers alone.
                        List<Query> geocodingLooseQueryList =
                                new ArrayList<Query>(geocodingTieredQueryList);
                        if (taggedQueryHelper.getStreetQueryLength(fieldTaggedQuery) >= 5) {
                            geocodingLooseQueryList.add(
                                    context.getGeocodingSuggestionGeoQuery()
                                            .getLooseAddressGeoQuery());
                        }
                        // Document ids are shared across the tiers of this area, so a document
                        // already matched by an earlier tier is not turned into a suggestion
                        // again; a fresh set is made for each area.
                        Set tempDocIds = new HashSet<>();
                        for (Query geoQuery : geocodingLooseQueryList) {
                            List docListTmp =
                                    dedupDocIds(tempDocIds, collectAllDocument(searcher,
                                            new FilteredQuery(geoQuery, filter),
                                            MAX_DOC_COLLECT_NUM));
                            List<Suggestion> suggestionListtmp =
                                    collectAllSuggestionList(area, searcher, docListTmp,
                                            request, context);
                            for (Suggestion suggestion : suggestionListtmp) {
                                suggestionList.add(suggestion);
                            }
                            // The count covers suggestions from all areas so far. Reaching the
                            // policy's enough-result count, or a timeout, ends the tiers for this
                            // area only, and later areas are still searched.
                            if (suggestionList.size() >= addressPolicy.getEnoughResultCount()
                                    || isTimeOut(requestWrapper, contextWrapper,
                                    responseWrapper)) {
                                break;
                            }
                        }
                    }
                }
            }

            // For local queries, only suggestions within the configured nearby radius are kept,
            // and this happens before the distance sort.
            if (fieldTaggedQuery.isLocal()) {
                suggestionList = getLocalSuggestionList(suggestionList,
                        GeocodingSuggestionRadiusConfig.getNearByRadius());
            }
            Collections.sort(suggestionList, SuggestionSorter.DISTANCE_COMPARATOR);
            List unifiedFieldTaggedTermList =
                    TagConverter.getUnifiedFieldTaggedTermList(fieldTaggedQuery);
            // Each suggestion gets the same term list, the query's entity type unless it is
            // UNKNOWN, and the parser source; a P13N source also marks it as personalized.
            for (Suggestion suggestion : suggestionList) {
                suggestion.setUnifiedFieldTaggedTermList(unifiedFieldTaggedTermList);
                if (!fieldTaggedQuery.getEntityType().equals(Tag.UNKNOWN)) {
                    suggestion.setTag(fieldTaggedQuery.getEntityType());
                }
                suggestion.setParserSource(fieldTaggedQuery.getParserSource());
                if (ParserSource.P13N.equals(fieldTaggedQuery.getParserSource())) {
                    suggestion.setPersonalized(true);
                }
            }
            // Deduplication runs only with two or more suggestions, since a single one has nothing
            // to collide with.
            if(suggestionList.size()>1){
                suggestionList = dedupStreetSuggestions(request, suggestionList);
            }
            suggestionCandidates
                    .addGroup(new SuggestionGroup(suggestionList, getTaskType()));

        } catch (TimeLimitingCollector.TimeExceededException e) {
            // The timeout is logged with the last query built, which may be null if no area
            // reached query building, and is rethrown unchanged; any other exception is wrapped in
            // SearchFlowException.
            STimer.push(getTaskType() + " query timed out!  " + query);
            STimer.pop();
            throw e;
        } catch (Exception e2) {
            e2.printStackTrace();
            throw new SearchFlowException(e2, e2.getMessage());
        }
        return suggestionCandidates;
    }

    /**
     * Groups suggestions by country. For each country it builds a partial-match, STREET-intent
     * geocoding request from this query's address with that country set, and hands the group to
     * the helper for deduplication. The merged result of all groups is returned.
     */
    private List<Suggestion> dedupStreetSuggestions(SuggestionRequest request, List<Suggestion> suggestionList) {
        Map<String, List<Suggestion>> groupedSuggestions = SuggestionQueryHelper.groupSuggestionsByCountry(suggestionList);
        for(String country : groupedSuggestions.keySet()){
            Address address = convertFieldTaggedQueryToAddress();
            address.setCountry(country);
            GeoCodingRequest geoCodingRequest = new GeoCodingRequest(request,address);
            geoCodingRequest.setMatchType(OneboxRequest.MatchType.Partial);
            geoCodingRequest.setIntent(Intent.STREET);

            List<Suggestion> tmpSuggestions = groupedSuggestions.get(country);
            SuggestionQueryHelper.dedupSuggestionsFromGeodingService(geoCodingRequest, tmpSuggestions);
        }
        return SuggestionQueryHelper.getDedupedSuggestions(groupedSuggestions);
    }

    /**
     * Wraps the query as a filter so it can restrict the constant-score and geo-filtered searches;
     * being protected, subclasses may supply another filter.
     */
    protected Filter getFilter(Query query) {
        return new QueryWrapperFilter(query);
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, QueryBuildFaildException, ParseException {
        // No single query is supplied here; generateSuggestions builds one per area through the
        // tagged query helper.
        return null;
    }

    @Override
    protected Query getGeoQuery(SuggestionRequest request, SuggestionContext context)
            throws QueryBuildFaildException, ParseException, IOException {
        // Uses the context's loose address geo query, the same one that tiered recall appends for
        // longer street parts.
        return context.getGeocodingSuggestionGeoQuery().getLooseAddressGeoQuery();
    }

    /**
     * A DOOR tag selects the DOOR task types, and an admin type on any tag or any of its candidate
     * types selects the ALLFIELD variant. Example: [DOOR, STREET] with no admin types gives
     * DOOR_LOCAL, while a street tag plus a tag whose candidates include an admin type gives
     * STREET_LOCAL_ALLFIELD.
     */
    @Override
    protected TaskType getTaskType() {
        boolean containDoor = false;
        boolean containAdmin = false;
        for (FieldTag fieldTag : fieldTaggedQuery.getFieldTagList()) {
            if (fieldTag.getTag().getType().equals(com.fenvovel.query.knowledge.Tag.TagType.DOOR)) {
                containDoor = true;
            }
            if (fieldTag.getTag().getType().isAdmin()) {
                containAdmin = true;
            }
            List<com.fenvovel.query.knowledge.Tag.TagType> tagTypeCandidates = fieldTag.getTag().getTagTypeCandidates();
            if (tagTypeCandidates != null) {
                for (com.fenvovel.query.knowledge.Tag.TagType tagType : tagTypeCandidates) {
                    if (tagType.isAdmin()) {
                        containAdmin = true;
                    }
                }
            }
        }
        if (containDoor) {
            if (containAdmin) {
                return TaskType.DOOR_LOCAL_ALLFIELD;
            }
            return TaskType.DOOR_LOCAL;
        } else {
            if (containAdmin) {
                return TaskType.STREET_LOCAL_ALLFIELD;
            }
            return TaskType.STREET_LOCAL;
        }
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
     * The checks run in order, and only a query that passes them all is added to the context's
     * handled set, so skipped queries are never recorded.
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> cw,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = cw.getContext();
        if (fieldTaggedQuery == null) {
            return true;
        }
        // Once the context already has results, non-local queries are skipped, but local ones
        // still run.
        if (SuggestionCommandPolicyHelper.containsResult(cw.getContext())
                && !fieldTaggedQuery.isLocal()) {
            return true;
        }
        if (!addressPolicy.runTaggedDoorMultifield(fieldTaggedQuery, request, context)) {
            return true;
        }
        if (TaggedQueryHelper.containsAdmin(fieldTaggedQuery)) {
            // An admin-bearing query equal to one already handled in this request is skipped; the
            // check relies on FieldTaggedQuery equality and on the set shared through the context.
            if (cw.getContext().getStreetFieldTaggedQuerySet().contains(fieldTaggedQuery)) {
                return true;
            }
        }
        // skip street-only queries that are just a common street prefix
        if (request.getSearchMode() != SearchMode.Cloud) {
            if (TaggedQueryHelper.containsOnlyStreetTag(fieldTaggedQuery)
                    && isCommonStreetPrefix(requestWrapper, cw, responseWrapper)) {
                return true;
            }
        }
        // handled, so store it
        cw.getContext().getStreetFieldTaggedQuerySet().add(fieldTaggedQuery);
        return false;
    }

    /**
     * Only the first area with a non-empty country list decides, because both branches return.
     * Street and street-type tags are merged into one street name before testing, and any
     * exception gives false, so the search is not skipped.
     */
    private boolean isCommonStreetPrefix(RequestWrapper<SuggestionRequest> requestWrapper,
                                         ContextWrapper<SuggestionContext> cw,
                                         ResponseWrapper<SuggestionResponse> responseWrapper) {
        try {
            List<IndexArea> areas = getIndexAreas(requestWrapper, cw, responseWrapper);
            if (areas != null && !areas.isEmpty()) {
                for (IndexArea area : areas) {
                    List<IndexCountry> indexCountryList = area.getIndexCountryList();
                    if (CollectionUtils.isEmpty(indexCountryList)) {
                        continue;
                    }
                    Set tempCountries = new HashSet<>();
                    for (IndexCountry indexCountry : indexCountryList) {
                        tempCountries.add(indexCountry.getCountry());
                    }
                    String streetType = TaggedQueryHelper
                            .getTaggedStreetTypeName(TaggedQueryHelper
                                    .mergeRole(fieldTaggedQuery,
                                            Arrays.asList(com.fenvovel.query.knowledge.Tag.TagType.STREET,
                                                    com.fenvovel.query.knowledge.Tag.TagType.STREETTYPE),
                                            com.fenvovel.query.knowledge.Tag.TagType.STREET,
                                            cw.getContext().getQueryIdentifierContext()));
                    // When prefix data exists for these countries, the identifier's list of common
                    // prefixes decides.
                    if (StreetTypeIdentifier.hasStreetPrefixData(tempCountries)) {
                        return StreetTypeIdentifier
                                .isCommonStreetPrefix(tempCountries, streetType);
                    }
                    else{
                        // without prefix data, treat short single-word names with many street matches as common
                        if(StringUtils.contains(streetType," ") || streetType.length() > 5)
                            return false;
                        else {
                            // Example: "main" has no space and length 4, so it counts as common
                            // only if its document frequency over all areas exceeds 40000; "elm
                            // st" contains a space and returns false. A frequency of -1, meaning
                            // nothing was found, is never common.
                            return getStreetDocFreq(streetType, areas) > MAX_PREFIX_STREET_TYPE_COUNT;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the smallest non-zero document frequency among the analyzed grams of every
     * normalized form of the street across all areas, or -1 if no gram occurs anywhere.
     */
    private int getStreetDocFreq(String streetStr,List<IndexArea> areaList){
        List<String> normalizedTerms = SearchQueryNormalizer.getNormalizedStreetTerm(streetStr, null);
        final String field = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField();
        int result = -1;
        for(IndexArea area : areaList)
        {
            IndexSearcher areaStreetSearcher = AreaStreetSearcher.getSearcher(area);
            // Areas without a street searcher are skipped.
            if(areaStreetSearcher == null)
            {
                continue;
            }
            for(String streetStrTmp : normalizedTerms)
            {
                try
                {
                    final List<String> PolygramStringList = TokenUtility.getTokens(field, streetStrTmp,
                            UnifiedAnalyzerHelper.getQueryAnalyzer(AddressSchema.getStreetSchemaName()));
                    if(CollectionUtils.isNotEmpty(PolygramStringList))
                    {
                        for(String polygramString : PolygramStringList)
                        {
                            final Term term = new Term(field, polygramString);
                            final int docFreq = areaStreetSearcher.getIndexReader().docFreq(term);
                            // Zero frequencies are ignored, so a gram absent from the index cannot
                            // pull the minimum down to 0.
                            if(docFreq > 0)
                            {
                                if(result == -1)
                                {
                                    result = docFreq;
                                }else{
                                    result = Math.min(result, docFreq);
                                }
                            }
                        }
                    }

                }catch(IOException e){

                }
            }
        }
        return result;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        // The recall size comes from configuration and depends on the request's search mode.
        return GeocodingSuggestionRecallSizeConfig.getStreetRecallSize(request.getSearchMode());
    }

    @Override
    protected List<Tag> getMatchedFieldList() {
        // Matched fields are derived from this command's tagged query.
        return MatchedFieldHelper.getMatchedField(fieldTaggedQuery);
    }

    @Override
    protected Address convertFieldTaggedQueryToAddress() {
        // The address is derived from this command's tagged query and serves as the base of each
        // per-country geocoding request used in deduplication.
        return SuggestionQueryHelper.convertFieldTaggedQueryToAddress(fieldTaggedQuery);
    }
}
