/*
 * Base for autosuggest commands that suggest administrative areas from the admin address index.
 * generateSuggestions builds a query through the subclass's getQuery and runs it on the admin
 * searcher with the recall size and autosuggest timeout. It turns the hit doc ids into geocoded
 * addresses, then into labelled suggestions, and wraps them in one group tagged with the task
 * type. Each search phase is timed by pushing and popping an STimer frame. A second path loads
 * area-filtered ids and their documents through collectAllDocument, the context-taking
 * convertToSuggestionsFromDocsIds and getDocList, then hands them to
 * convertToSuggestionsFromDocList.
 */
package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderAdminSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderSuggestionCommandPolicyFactory;
import com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.cqu.TagConverter;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

public abstract class AbstractAdminSuggestionCommand extends AbstractSuggestionCommand {
    /**
     * Admin index searcher, fetched once per instance when the command is created; runQuery calls,
     * retrieveGeocodedAddress and collectAllDocument all go through it.
     */
    protected IndexSearcher adminSearcher = AddressSearcherFactory.getAddressAdminSearcher().getIndexSearcher();

    /**
     * Returned by getKnowledgeSuggestionType, which subclasses may override to report another
     * type.
     */
    private KnowledgeSuggestionType DEFAULT_KNOWLEDGE_SUGGESTION_TYPE = KnowledgeSuggestionType.POPULAR_ADMIN;

    /**
     * One list shared by all instances and handed to every suggestion by getMatchedFieldList;
     * Arrays.asList gives a fixed-size list, so adding or removing entries throws.
     */
    private static List<Tag> DEFAULT_TAGLIST = Arrays.asList(Tag.ADDRESS);

    /**
     * Suggestion policy of admin.
     */
    protected GeocoderAdminSuggestionCommandPolicy adminPolicy = GeocoderSuggestionCommandPolicyFactory
            .getAdminPolicy(Region.getCurrentRegion());

    /**
     * Runs the subclass query against the admin index and returns a single suggestion group. Any
     * failure in query building, search or retrieval, including a timeout, is rethrown as a
     * SearchFlowException carrying the cause's message. An empty hit list skips retrieval and
     * yields a group with no suggestions.
     */
    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextContextWrapper,
            ResponseWrapper<SuggestionResponse> responseResponseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        List<Suggestion> result = new ArrayList<Suggestion>();
        try {
            Query query = getQuery(requestWrapper, contextContextWrapper, responseResponseWrapper);
            // The frame is popped in finally so that a timeout or IO error still leaves the STimer
            // stack balanced before the exception reaches the outer catch.
            STimer.push("AdminSuggestionCommand  " + getTaskType() + " search ");
            List<Integer> topDocs;
            try {
                topDocs = runQuery(adminSearcher, query,
                        this.getRecallSize(requestWrapper.getRequest(), contextContextWrapper.getContext()),
                        getAutoSuggestTimeOut());
            } finally {
                STimer.pop();
            }
            // CollectionUtils.isEmpty treats null as empty, so a null id list from runQuery is
            // handled the same as no hits.
            if (!CollectionUtils.isEmpty(topDocs)) {
                STimer.push("AdminSuggestionCommand " + getTaskType() + " retrieve");
                try {
                    // retrieve admin docs and generate suggestions
                    result.addAll(convertToSuggestionsFromDocsIds(request, topDocs, request.getLocale()));
                } finally {
                    STimer.pop();
                }
            }
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

        // generateCandidates sets tag query and label again on every suggestion, so suggestions
        // produced by an overriding convertToSuggestionsFromDocsIds get them as well.
        return generateCandidates(request, result);
    }

    /**
     * Execute query and collect result.
     *
     * @param timeout timeout value in mill second.
     * @return top X results.
     * @throws org.apache.lucene.search.TimeLimitingCollector.TimeExceededException
     *          Time exceed exception.
     * @throws IOException IO exception.
     */
    protected List<Integer> runQuery(IndexSearcher indexSearcher, Query query, int recallSize, long timeout)
            throws TimeLimitingCollector.TimeExceededException, IOException {
        // Passes recallSize and timeout straight to SuggestionQueryHelper.getTopDocIds; overriding
        // this changes how every caller in generateSuggestions collects ids.
        return SuggestionQueryHelper.getTopDocIds(indexSearcher, query, recallSize, timeout);
    }

    /**
     * Loads each admin document by id and builds a geocoded address with its rich address
     * attached, keeping the order of topDocs. Null or empty ids give a new empty list; ids whose
     * document is null are skipped, so the result can be shorter than topDocs.
     */
    protected List<GeoCodedAddress> retrieveGeocodedAddress(Locale locale, ServiceRequest request,
            List<Integer> topDocs) throws IOException {
        if (topDocs == null || topDocs.isEmpty()) {
            return new ArrayList<>();
        }
        List<GeoCodedAddress> geoCodedAddressselectedSuggestions = new ArrayList<>();
        for (Integer id : topDocs) {
            Document document = adminSearcher.doc(id);
            if (document == null)
                continue;
            // The type is read from the document's indexed type field; when parsing yields null
            // the address is built as a CITY, so such an admin entry still becomes a candidate.
            AddressType addrType = AddressType.parse(document.get(AddressSchema.STR_INDEXED_TYPE.getField()));
            if (addrType == null) {
                addrType = AddressType.CITY;
            }
            // The request is passed along to the helper together with the resolved type and
            // locale.
            GeoCodedAddress candidate = Doc2GeocodedAddressHelper.doc2GeocodedAddress(document, addrType, locale, request);
            candidate.setRichAddress(Doc2RichAddressHelper.getRichAddress(document, locale));
            geoCodedAddressselectedSuggestions.add(candidate);
        }
        return geoCodedAddressselectedSuggestions;
    }

    /**
     * Retrieve docs and generate suggestions.
     *
     * @param topDocs top docs.
     * @return suggestions
     * @throws IOException
     */
    protected List<Suggestion> retrieveAdminSuggestion(SuggestionRequest request, List<Integer> topDocs, Locale locale)
            throws IOException {
        List<Suggestion> suggestions = new ArrayList<>();
        // Each geocoded address becomes one suggestion tagged with this command's task type,
        // unless its label turns out empty.
        List<GeoCodedAddress> geoCodedAddressselectedSuggestions = retrieveGeocodedAddress(locale, request, topDocs);
        for (GeoCodedAddress geoCodedAddress : geoCodedAddressselectedSuggestions) {
            Suggestion suggestion = new Suggestion(geoCodedAddress);
            suggestion.setTaskType(getTaskType());
            // Suggestions whose label comes back null or empty are dropped, so the returned list
            // can be shorter than the addresses retrieved.
            suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
            if (null == suggestion.getLabel() || StringUtils.isEmpty(suggestion.getLabel()))
                continue;
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            // the address entity id serves as the suggestion id
            suggestion.setId(suggestion.getAddress().getEntityId());
            // Every kept suggestion gets the list from getMatchedFieldList, by default the shared
            // ADDRESS-only list.
            suggestion.setMatchedFieldList(getMatchedFieldList());
            suggestions.add(suggestion);
        }
        return suggestions;
    }

    /**
     * Same document retrieval as retrieveAdminSuggestion, but each address is wrapped as a
     * knowledge suggestion of the given type with no label, id or filtering, so every retrievable
     * document yields exactly one entry.
     */
    protected List<KnowledgeSuggestion> generateAdminSuggestion(KnowledgeSuggestionType type,
            SuggestionRequest request, List<Integer> topDocs) throws IOException {
        List<KnowledgeSuggestion> suggestions = new ArrayList<>();
        List<GeoCodedAddress> geoCodedAddresses = retrieveGeocodedAddress(request.getLocale(), request, topDocs);
        for (GeoCodedAddress geoCodedAddress : geoCodedAddresses) {
            suggestions.add(new KnowledgeSuggestion(type, geoCodedAddress));
        }
        return suggestions;
    }

    /**
     * Convert doc ids to suggestions.
     */
    protected List<Suggestion> convertToSuggestionsFromDocsIds(SuggestionRequest request, List<Integer> topDocs,
            Locale locale) throws IOException {
        // Hook used by generateSuggestions; by default it reads the documents and builds labelled
        // suggestions through retrieveAdminSuggestion.
        return retrieveAdminSuggestion(request, topDocs, locale);
    }

    /**
     * Sets tag query and label on each suggestion in place, then puts the whole list, unfiltered
     * and in order, into a single group named by the task type.
     */
    protected SuggestionCandidates generateCandidates(SuggestionRequest request, List<Suggestion> suggestions) {
        SuggestionCandidates candidates = new SuggestionCandidates();
        for (Suggestion suggestion : suggestions) {
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        }
        candidates.addGroup(new SuggestionGroup(suggestions, getTaskType()));
        return candidates;
    }

    @Override
    protected Component getComponent() {
        return Component.GEOCODER;
    }

    protected Query getGeoQuery(SuggestionRequest request, SuggestionContext context)
            throws QueryBuildFaildException, ParseException, IOException {
        // Prefix-term query on the admin geohash field built from the user's location; the
        // literals 5 and 50 and the street schema name are passed to GeoHashQueryBuilder
        // unchanged.
        return GeoHashQueryBuilder
                .buildPrefixTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH, request.getUserLocation(),
                        5, 50, AddressSchema.getStreetSchemaName());
    }

    protected KnowledgeSuggestionType getKnowledgeSuggestionType() {
        return DEFAULT_KNOWLEDGE_SUGGESTION_TYPE;
    }

    protected List<Tag> getMatchedFieldList() {
        return DEFAULT_TAGLIST;
    }

    /**
     * Generate candidates
     * @param request The suggestion request
     * @param suggestions The suggestions
     * @param query The FieldTaggedQuery for suggestion
     * @return The suggestion candidate
     */
    protected SuggestionCandidates generateCandidates(SuggestionRequest request,
            List<Suggestion> suggestions,
            FieldTaggedQuery query){
        // The unified term list is derived once from the query, and the same list object is then
        // set on every suggestion before its tag query and label are computed.
        List unifiedFieldTaggedTermList =
                TagConverter.getUnifiedFieldTaggedTermList(query);
        SuggestionCandidates candidates = new SuggestionCandidates();
        for (Suggestion suggestion : suggestions) {
            suggestion.setUnifiedFieldTaggedTermList(unifiedFieldTaggedTermList);
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        }
        SuggestionGroup sugGroup = new SuggestionGroup(suggestions, getTaskType());
        candidates.addGroup(sugGroup);
        return candidates;
    }

    /**
     * Collect doc ids, applying the area filter to the query first
     * @param query like 'city NewYork'
     * @param request The suggestion request
     * @param numHits The maximum number of doc ids to collect
     * @return The doc ids
     */
    protected List<Integer> collectAllDocument(Query query, SuggestionRequest request, int numHits) throws IOException {
        // The frame is pushed before the collector and area filter are built and popped in
        // finally, so the timing covers filter construction too; the query's text goes into the
        // frame name.
        STimer.push("Searching docs" + query.toString());
        // numHits is handed to the collector as the number of ids it is built to gather.
        DocIdsCollector idCollector = new DocIdsCollector(numHits);
        // The search runs on the area-filtered query derived from query and request, not on the
        // given query itself.
        Query areaFilterQuery = GeocoderSuggestionQueryHelper.getAreaFilterQuery(query, request);
        try {
            adminSearcher.search(areaFilterQuery, idCollector);
        } finally {
            STimer.pop();
        }
        return idCollector.getIds();
    }

    /**
     * Convert the docids to suggestion
     * @param request The suggestion request
     * @param context The suggestion context
     * @param docIds The docids
     * @return The suggestion list
     * @throws IOException The exception when getting suggestion
     */
    protected List<Suggestion> convertToSuggestionsFromDocsIds(SuggestionRequest request,
                                                               SuggestionContext context,
                                                               List<Integer> docIds) throws IOException
    {
        List<Suggestion> convertedList = new ArrayList<>();
        // Null or empty ids return an empty list without loading any document; otherwise the
        // documents are loaded in id order and the result of convertToSuggestionsFromDocList is
        // returned as is.
        if (CollectionUtils.isNotEmpty(docIds))
        {
            convertedList = convertToSuggestionsFromDocList(request,
                    context,
                    getDocList(docIds));
        }
        return convertedList;
    }

    /**
     * Get the document list for the given doc ids
     * @param docIds The doc ids
     * @return The document list
     */
    protected List<Document> getDocList(List<Integer> docIds)
    {
        List<Document> docList = new ArrayList<>();
        for (Integer docId : docIds)
        {
            // Documents here come from AreaAddressSearcherFactory's admin searcher, not from the
            // adminSearcher field; each is appended as returned, so the list matches docIds one to
            // one and in order.
            Document document = AreaAddressSearcherFactory.getAddressAdminSearcher().getDocument(docId);
            docList.add(document);
        }
        return docList;
    }
}
