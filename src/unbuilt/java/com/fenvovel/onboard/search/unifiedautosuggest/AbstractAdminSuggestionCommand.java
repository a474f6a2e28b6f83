package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.standardization.RegionStdCache;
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
import com.fenvovel.onboard.search.address.commands.addressbuilder.AddressBuilder;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderAdminSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderSuggestionCommandPolicyFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.query.knowledge.cqu.TagConverter;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 *  Abstract suggestion command for admin(e.g. city/state/province) and postal code type
 *
 */
public abstract class AbstractAdminSuggestionCommand extends AbstractSuggestionCommand
{
    private static final KnowledgeSuggestionType DEFAULT_KNOWLEDGE_SUGGESTION_TYPE = KnowledgeSuggestionType.POPULAR_ADMIN;

    private static final List<Tag> DEFAULT_TAGLIST = Arrays.asList(Tag.ADDRESS);
    /**
     * Documents of these types are dropped in retrieveGeocodedAddress, so they never become
     * geocoded results.
     */
    private static final List<AddressType> HIERARCHY_TYPE_LIST = Arrays.asList(AddressType.SALVAGE_CITY,
            AddressType.SALVAGE_LOCALITY);

    /**
     * Resolved once per instance, from the region that is current at construction.
     */
    protected GeocoderAdminSuggestionCommandPolicy adminPolicy = GeocoderSuggestionCommandPolicyFactory
            .getAdminPolicy(Region.getCurrentRegion());

    /**
     * Fetched once per instance. Searches and doc reads in this class go through this searcher,
     * except getDocList, which asks the factory on each call.
     */
    protected IndexSearcher adminSearcher = AreaAddressSearcherFactory
            .getAddressAdminSearcher().getIndexSearcher();

    /**
     * Generate admin(city/state/province or postal code) suggestions
     * @param reqWrapper the request wrapper
     * @param ctxWrapper the conext wrapper
     * @param responseWrapper the response wrapper
     * @return The suggestion candidate
     * @throws SearchFlowException The exception when generate suggestion
     */
    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> reqWrapper,
            ContextWrapper<SuggestionContext> ctxWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        // Unlike the address command, any failure here is rethrown as SearchFlowException with the
        // cause attached, not logged and swallowed.
        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = ctxWrapper.getContext();
        List<Suggestion> suggestions = new ArrayList<>();

        try
        {

            Query query = getQuery(reqWrapper, ctxWrapper, responseWrapper);
            // This returns the shared EMPTY candidates, not a group. Below this point a single
            // group is always produced, even with no hits.
            if (null == query) {
                return SuggestionCandidates.EMPTY;
            }
            STimer.push("AdminSuggestionCommand  " + getTaskType() + " search ");
            // Only the admin index is searched; there is no per-area loop as in address
            // suggestions.
            List<Integer> topDocIds;
            try
            {
                topDocIds = runQuery(adminSearcher, query, getRecallSize(reqWrapper.getRequest(), ctxWrapper.getContext()), getAutoSuggestTimeOut());
            }
            finally
            {
                STimer.pop();
            }
            if (!CollectionUtils.isEmpty(topDocIds))
            {

                STimer.push("AdminSuggestionCommand " + getTaskType() + " retrieve");
                try
                {
                    suggestions.addAll(convertToSuggestionsFromDocsIds(request, context, topDocIds));
                }
                finally
                {
                    STimer.pop();
                }
            }
        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
        SuggestionCandidates  candidates = generateCandidates(request, suggestions);
        return candidates;
    }

    /**
     * Get run query
     * @param searcher The index searcher
     * @param query The request query
     * @param hitsPerPage The parameter for hitspage
     * @param timeoutMs The parameter for timeout settings
     * @return The docIds
     */
    protected List<Integer> runQuery(IndexSearcher searcher, Query query, int hitsPerPage, long timeoutMs)
        throws TimeLimitingCollector.TimeExceededException, IOException
    {
        // Returns at most hitsPerPage ids. TimeExceededException and IOException propagate to
        // generateSuggestions.
        return SuggestionQueryHelper.getTopDocIds(searcher, query, hitsPerPage, timeoutMs);
    }

    /**
     * Get GeocodedAddress based on given search query and ids.
     * @param locale  The locale
     * @param serviceRequest  The service request
     * @param topDocs The ids for searching
     * @return The geocoded addresses
     * @throws IOException The exception when handling query
     */
    protected List<GeoCodedAddress> retrieveGeocodedAddress(Locale locale,
            ServiceRequest serviceRequest,
            List<Integer> topDocs)
            throws IOException
    {
        // A null or empty input gets a new empty list without touching the index.
        if (topDocs == null || topDocs.isEmpty())
        {
            return new ArrayList<>();
        }

        List<Document> docs = new ArrayList<>();
        Document doc;
        for (Integer docId : topDocs)
        {
            doc = adminSearcher.doc(docId);
            // Ids whose stored document comes back null are skipped. The result can therefore be
            // shorter than topDocs.
            if (doc == null)
            {
                continue;
            }
            docs.add(doc);
        }
        // Output keeps the order of topDocs, minus skipped documents and those with a filtered
        // type.
        List<GeoCodedAddress> geoCodedAddresses = new ArrayList<>();
        for (Document document : docs)
        {
            GeoCodedAddress geoCodedAddress = retrieveGeocodedAddress(locale, serviceRequest, document);
            if (geoCodedAddress != null)
            {
                geoCodedAddresses.add(geoCodedAddress);
            }
        }
        return geoCodedAddresses;
    }

    /**
     * Get one GeocodedAddress for the given document
     * @param locale The locale
     * @param serviceRequest  The service request
     * @param document The doc
     * @return The GeocodedAddress for once document
     * @throws IOException The exception when retrieve doc
     */
    protected GeoCodedAddress retrieveGeocodedAddress(Locale locale,
            ServiceRequest serviceRequest,
            Document document) throws IOException {
        AddressType type = AddressType.parse(document.get(AddressSchema.STR_INDEXED_TYPE.getField()));
        // Null, UNKNOWN and the salvage hierarchy types produce no result; the list overload drops
        // these nulls.
        if (type == null || type == AddressType.UNKNOWN || HIERARCHY_TYPE_LIST.contains(type)) {
            return null;
        }
        GeoCodedAddress node = Doc2GeocodedAddressHelper.doc2GeocodedAddress(document, type, locale, serviceRequest);
        RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(document, locale);
        // The id comes from the rich address built from the same document, set after the geocoded
        // address is created.
        node.setRichAddress(richAddress);
        node.setId(richAddress.getId());
        return node;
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
            // This reads through the factory's admin searcher rather than the adminSearcher field.
            // One entry per id, in input order.
            Document document = AreaAddressSearcherFactory.getAddressAdminSearcher().getDocument(docId);
            docList.add(document);
        }
        return docList;
    }

    /**
     * Retrieve the admin suggestion list for the given doc list
     * @param request The suggestion request
     * @param context The suggestion context
     * @param docList The doc list
     * @param locale  The locale info
     * @return The suggestion list
     * @throws IOException The exception when getting suggestion
     */
    protected List<Suggestion> retrieveAdminSuggestionFromDocList(SuggestionRequest request,
            SuggestionContext context,
            List<Document> docList,
            Locale locale) throws IOException
    {
        List<Suggestion> retrievedSugList = convertToSuggestionsFromDocList(request, context,
                docList);
        return retrievedSugList;
    }

    /**
     * Generate the admin suggestion for the given doc ids
     * @param knowledgeSuggestionType The suggestion type
     * @param request The suggestion request
     * @param docIds The docIds
     * @return The suggestion list
     * @throws IOException The exception when getting suggestion
     */
    protected List<KnowledgeSuggestion> generateAdminSuggestion(KnowledgeSuggestionType knowledgeSuggestionType,
            SuggestionRequest request,
            List<Integer> docIds)
            throws IOException
    {
        List<KnowledgeSuggestion> suggestionList = new ArrayList<>();
        // request serves as both the locale source and the service request. Documents skipped
        // during retrieval produce no suggestion, so the result may be shorter than docIds.
        List<GeoCodedAddress> geocodedAddresses = retrieveGeocodedAddress(request.getLocale(), request, docIds);
        for (GeoCodedAddress geoCodedAddress : geocodedAddresses)
        {
            // Every suggestion in the list gets the same type that was passed in.
            KnowledgeSuggestion knowledgeSuggestion = new KnowledgeSuggestion(knowledgeSuggestionType, geoCodedAddress);
            suggestionList.add(knowledgeSuggestion);
        }
        return suggestionList;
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
        // Null or empty docIds return an empty list without fetching documents.
        if (CollectionUtils.isNotEmpty(docIds))
        {
            convertedList = convertToSuggestionsFromDocList(request,
                    context,
                    getDocList(docIds));
        }
        return convertedList;
    }

    /**
     * Generate candidates
     * @param request The suggestion request
     * @param suggestions The suggestions
     * @return The suggestion candidate
     */
    protected SuggestionCandidates generateCandidates(SuggestionRequest request,
            List<Suggestion> suggestions) {

        SuggestionCandidates candidates = new SuggestionCandidates();
        for (Suggestion suggestion : suggestions) {

            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        }
        SuggestionGroup sugGroup = new SuggestionGroup(suggestions, getTaskType());
        candidates.addGroup(sugGroup);
        return candidates;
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
        // Computed once and the same list instance is set on every suggestion, so a change made
        // through one suggestion is visible in all of them.
        List unifiedFieldTaggedTermList =
                TagConverter.getUnifiedFieldTaggedTermList(query);
        SuggestionCandidates candidates = new SuggestionCandidates();
        // The term list and the tag query are set before the label, so getLabel sees both.
        for (Suggestion suggestion : suggestions) {
            suggestion.setUnifiedFieldTaggedTermList(unifiedFieldTaggedTermList);
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        }
        SuggestionGroup sugGroup = new SuggestionGroup(suggestions, getTaskType());
        candidates.addGroup(sugGroup);
        return candidates;
    }

    @Override
    protected Component getComponent() {
        return Component.GEOCODER;
    }

    /**
     * Get the knowledge type for admin suggestion
     * @return The knowledge suggestion type
     */
    protected KnowledgeSuggestionType getKnowledgeSuggestionType() {
        // Subclasses override this to tag admin suggestions with a different knowledge type.
        return DEFAULT_KNOWLEDGE_SUGGESTION_TYPE;
    }

    @Override
    protected List<Tag> getMatchedFieldList() {
        return DEFAULT_TAGLIST;
    }

    @Override
    protected GeoCodedAddress getGeoCodedAddress(final Document doc, final RichAddress addr, final String id, final StdAddress std,
            RegionStdCache regionCache, final Locale locale, final ServiceRequest request) {
        // Admin commands use normalBuilder; the address command builds with streetBuilder.
        return AddressBuilder.normalBuilder.buildOneResult(doc, addr, id, std, regionCache,locale,request);
    }
    /**
     * Collect doc ids, applying the area filter to the query first
     * @param query like 'city NewYork'
     * @param request The suggestion request
     * @param numHits The maximum number of doc ids to collect
     * @return The doc ids
     */
    protected List<Integer> collectAllDocument(Query query, SuggestionRequest request, int numHits) throws IOException {
        STimer.push("Searching docs" + query.toString());
        DocIdsCollector idCollector = new DocIdsCollector(numHits);
        // The query is wrapped with the request's area filter before searching, so hits outside
        // that area are not collected.
        Query areaFilterQuery = GeocoderSuggestionQueryHelper.getAreaFilterQuery(query, request);
        // No time limit applies, and an IOException propagates, unlike the address command's
        // collectAllDocument, which logs it.
        try {
            adminSearcher.search(areaFilterQuery, idCollector);
        } finally {
            STimer.pop();
        }
        return idCollector.getIds();
    }
}
