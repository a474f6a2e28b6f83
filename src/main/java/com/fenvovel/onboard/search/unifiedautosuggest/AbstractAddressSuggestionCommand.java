/*
 * Builds street-address suggestions for the geocoder component; subclasses supply the query,
 * recall size, timeout and task type. generateSuggestions resolves the index areas, runs the query
 * against each area's searcher and turns the matched documents into suggestions. Those suggestions
 * are returned as one group labelled with the task type. Helper methods offer single-area
 * collection, doc-id de-duplication, document loading and geo-query selection. The street-region
 * helpers resolve doc ids through StreetSearcher into geocoded addresses before making
 * suggestions. Each search and retrieval step is bracketed by an STimer push and a matching pop so
 * that it appears in the trace.
 */
package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.commands.addressbuilder.AddressBuilder;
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
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderAddressSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderSuggestionCommandPolicyFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.logging.SLog;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.searchers.StreetSearcher;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract suggestion command for address type
 *
 */
public abstract class AbstractAddressSuggestionCommand extends AbstractSuggestionCommand
{
    protected static final int MAX_DOC_COLLECT_NUM = 25;

    /**
     * Fixed-size list shared by all instances; getMatchedFieldList returns it and
     * convertToSuggestionsFromDocsIds assigns it to every street-region suggestion, so callers
     * must not try to add to it.
     */
    private static final List<Tag> DEFAULT_TAGLIST = Arrays.asList(Tag.ADDRESS);

    /**
     * Resolved from the region that is current when the command instance is created, so a later
     * change of current region does not reach an existing command.
     */
    protected GeocoderAddressSuggestionCommandPolicy addressPolicy = GeocoderSuggestionCommandPolicyFactory
            .getAddressPolicy(Region.getCurrentRegion());

    /**
     * Get the index areas for the request
     *
     * @param reqWrapper the request wrapper
     * @param ctxWrapper the conext wrapper
     * @param responseWrapper the response wrapper
     * @return index area list
     * @throws SearchFlowException
     */
    protected final List<IndexArea> getIndexAreas(RequestWrapper<SuggestionRequest> reqWrapper,
            ContextWrapper<SuggestionContext> ctxWrapper
            , ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {

        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = ctxWrapper.getContext();
        // Index areas already stored on the context take precedence; they are computed from the
        // country filter, admin area and user position only when the context holds none (null or
        // empty).
        if (CollectionUtils.isNotEmpty(context.getIndexAreas()))
        {
            return context.getIndexAreas();
        }
        CountryFilter countryFilter = reqWrapper.getRequest().getCountryFilter();

        try
        {
            return SuggestionQueryHelper.getIndexAreaFilter(countryFilter,
                    context.getAdminArea(),
                    request.getUserLat(),
                    request.getUserLon());
        }
        catch (ParseException e)
        {
            SLog.logger.error("can't get index area " + e.getMessage());
        }
        catch (IOException e)
        {
            SLog.logger.error("can't get index area " + e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Generate address suggestions
     * @param reqWrapper the request wrapper
     * @param ctxWrapper the conext wrapper
     * @param responseWrapper the response wrapper
     * @return The suggestion candidate
     * @throws SearchFlowException The exception when generate suggestion
     */
    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> reqWrapper,
            ContextWrapper<SuggestionContext> ctxWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {

        // Index areas are resolved before the query, so a failure in getIndexAreas never prevents
        // getQuery from running.
        SuggestionCandidates candidates = new SuggestionCandidates();
        Query query = null;
        List<Suggestion> suggestions = new ArrayList<>();
        try
        {
            List<IndexArea> areas = getIndexAreas(reqWrapper, ctxWrapper, responseWrapper);
            query = getQuery(reqWrapper, ctxWrapper, responseWrapper);
            // A null query returns the shared EMPTY constant, which has no group at all, unlike
            // the empty-areas case below.
            if (null == query) {
                return SuggestionCandidates.EMPTY;
            }
            // With no areas the loop is skipped but a group is still added, so the result holds
            // one group with no suggestions.
            if (null != areas && !areas.isEmpty())
            {
                for (IndexArea area : areas)
                {
                    IndexSearcher indexSearcher = AreaStreetSearcher.getSearcher(area);
                    STimer.push("Searching docs index Path: " + area.getIndexPath());
                    List<Integer> docIds;
                    try
                    {
                        // The recall size and timeout apply to each area separately, so the total
                        // time can grow with the number of areas.
                        docIds = runQuery(indexSearcher,
                                query,
                                getRecallSize(reqWrapper.getRequest(), ctxWrapper.getContext()),
                                getAutoSuggestTimeOut());
                    }
                    finally
                    {
                        // Popping in finally keeps the trace stack balanced when runQuery throws a
                        // timeout, before the catch below pushes its own entry.
                        STimer.pop();
                    }
                    STimer.push("Retrieval of docs: ");
                    if (!CollectionUtils.isEmpty(docIds))
                    {
                        // Suggestions from all areas accumulate in area order with no
                        // de-duplication across areas.
                        suggestions
                                .addAll(convertToSuggestionsFromDocList(reqWrapper.getRequest(),
                                        ctxWrapper.getContext(),
                                        getDocList(area, docIds)));
                    }
                    STimer.pop();
                }
            }
            SuggestionGroup sugGroup = new SuggestionGroup(suggestions, getTaskType());
            candidates.addGroup(sugGroup);
        }
        catch (TimeLimitingCollector.TimeExceededException e)
        {
            // Pushing and popping at once records a timeout marker, including the query text, in
            // the trace.
            STimer.push(getTaskType() + " query timed out!  " + query);
            STimer.pop();
            SLog.logger.error("Time out " + e.getMessage());
            candidates.addGroup(new SuggestionGroup(suggestions, getTaskType()));
        }
        catch (Exception e)
        {
            SLog.logger.error(e.getMessage());
        }
        return candidates;
    }

    /**
     * Single-area variant that never throws checked exceptions: a timeout or IO error leaves
     * docIds null, and a conversion IO error leaves suggestions null; both cases yield an empty
     * list.
     */
    protected List<Suggestion> collectPreferredSuggestionList(IndexArea area,
            IndexSearcher indexSearcher,
            Query query,
            SuggestionRequest request,
            SuggestionContext context)
    {
        List<Suggestion> convertedList = new ArrayList<>();
        List<Integer> docIds = null;
        STimer.push("Searching docs for index path: " + area.getIndexPath());
        try
        {
            docIds = runQuery(indexSearcher, query, getRecallSize(request, context), getAutoSuggestTimeOut());
        } catch (TimeLimitingCollector.TimeExceededException e) {
            SLog.logger.error("Time out " + e.getMessage());
        }
        catch (IOException e)
        {
            SLog.logger.error(e.getMessage());
        }
        STimer.pop();
        STimer.push("Retrieval of docs: ");
        if (!CollectionUtils.isEmpty(docIds))
        {
            List<Suggestion> suggestions = null;
            try
            {
                suggestions = convertToSuggestionsFromDocList(request, context, getDocList(area, docIds));
            }
            catch (IOException e)
            {
                SLog.logger.error(e.getMessage());
            }
            if(CollectionUtils.isNotEmpty(suggestions))
            {
                convertedList.addAll(suggestions);
            }
        }
        STimer.pop();

        return convertedList;
    }

    /**
     * Filters docIds against docIdsSet and adds each new id to that set, so the set carries state
     * across calls and keeps only first occurrences, in order; e.g. set {3} and docIds [5,3,5,7]
     * return [5,7] and leave the set {3,5,7}. A null docIds list throws NullPointerException.
     */
    protected List<Integer> dedupDocIds(Set<Integer> docIdsSet, List<Integer> docIds)
    {
        List<Integer> uniqueDocIdsList = new ArrayList<>();
        for(Integer docId : docIds)
        {
            if(!docIdsSet.contains(docId))
            {
                docIdsSet.add(docId);
                uniqueDocIdsList.add(docId);
            }
        }
        return uniqueDocIdsList;
    }

    /**
     * Converts already-collected doc ids from one area; docIds must not be null because its size
     * is read for the trace before the emptiness check, and documents are loaded before that check
     * as well.
     */
    protected List<Suggestion> collectAllSuggestionList(IndexArea area,
            IndexSearcher indexSearcher,
            List<Integer> docIds,
            SuggestionRequest request,
            SuggestionContext context)
    {
        List<Suggestion> convertedList = new ArrayList<>();

        STimer.push("Retrieval of " + docIds.size() + " docs from " + indexSearcher.toString());
        List<Document> docList = getDocList(area, docIds);
        STimer.pop();

        STimer.push("Conversion of " + docIds.size() + " docs");
        if (!CollectionUtils.isEmpty(docIds))
        {
            List<Suggestion> suggestions = null;
            try
            {
                suggestions = convertToSuggestionsFromDocList(request, context, docList);
            }
            catch (IOException e)
            {
                // A conversion IO error is logged and leaves suggestions null, so the method
                // returns the empty list.
                SLog.logger.error(e.getMessage());
            }
            if(CollectionUtils.isNotEmpty(suggestions))
            {
                convertedList.addAll(suggestions);
            }
        }
        STimer.pop();

        return convertedList;
    }

    /**
     * Keeps the order and size of docIds, with one trace entry per document; documents are added
     * exactly as AreaStreetSearcher returns them, without filtering.
     */
    protected List<Document> getDocList(IndexArea area, List<Integer> docIds)
    {
        List<Document> docList = new ArrayList<>();
        for (Integer docId : docIds)
        {
            STimer.push("getting doc "+docId);
            Document document = AreaStreetSearcher.getDocument(area, docId);
            STimer.pop();
            docList.add(document);
        }
        return docList;
    }

    /**
     * Collects without any time limit into a DocIdsCollector sized by numHits; an IOException is
     * logged and the collector's ids are returned anyway rather than thrown.
     */
    protected List<Integer> collectAllDocument(IndexSearcher indexSearcher,
            Query query, int numHits)
    {
        STimer.push("searching "+query.toString());
        DocIdsCollector docIdsCollector = new DocIdsCollector(numHits);
        try
        {
            indexSearcher.search(query, docIdsCollector);
        }
        catch (IOException e)
        {
            SLog.logger.error("get exception when searching " + query.toString());
            SLog.logger.error(e.getMessage());
        }
        STimer.pop();
        return docIdsCollector.getIds();
    }

    /**
     * Delegates to AreaStreetSearcher; the TimeExceededException is left to propagate, which
     * generateSuggestions relies on to keep partial results.
     */
    public List<Integer> runQuery(IndexSearcher indexSearcher, Query query, int numHits, long timeoutMillis)
        throws TimeLimitingCollector.TimeExceededException, IOException
    {
        return AreaStreetSearcher.retrieveDocsWithTimeLimit(indexSearcher, query, numHits, timeoutMillis);
    }

    /**
     * Get the Geo Query
     * @param request The suggestion request
     * @param ctx The suggestion context
     * @return The query
     * @throws QueryBuildFaildException  The exception when query build
     * @throws ParseException  The exception when parse
     * @throws IOException The exception when query build
     */
    protected Query getGeoQuery(SuggestionRequest request, SuggestionContext ctx)
            throws QueryBuildFaildException, ParseException, IOException
    {
        // The geo query is chosen in a fixed order: the context's admin area first, then the
        // context's local-address geo query, and last a geohash prefix query around the user
        // location.
        if (ctx.getAdminArea() != null)
        {
            return GeocoderSuggestionQueryHelper.getAdminAllFieldsSuggestionQuery(ctx.getAdminArea(),
                    AddressSchema.getStreetSchemaName());
        }
        // Reached only without an admin area; getGeocodingSuggestionGeoQuery() must then return
        // non-null, or this line throws NullPointerException.
        if (ctx.getGeocodingSuggestionGeoQuery().getLocalAddressGeoQuery() != null) {
            return ctx.getGeocodingSuggestionGeoQuery().getLocalAddressGeoQuery();
        }
        // The fallback builds a prefix term query on the indexed street geohash field around the
        // request's user location, using the street schema.
        return GeoHashQueryBuilder.buildPrefixTermQuery(AddressSchema.STR_INDEXED_STREET_GEOHASH,
            request.getUserLocation(),
            4,
            50.0F,
            AddressSchema.getStreetSchemaName());
    }

    /**
     * Get index area list
     * @param request The suggestion request
     * @param context The suggestion context
     * @return The index area list
     * @throws ParseException The exception when parse
     * @throws IOException The exception when get index area
     */
    protected List<IndexArea> getIndexAreas(SuggestionRequest request,
            SuggestionContext context) throws ParseException, IOException
    {
        // Unlike the wrapper-based getIndexAreas, this overload ignores the country filter and the
        // context's stored areas; it uses only the admin area and the user position.
        return SuggestionQueryHelper.getStreetIndexAreas(context.getAdminArea(), request.getUserLat(), request.getUserLon());
    }

    protected SuggestionCandidates generateCandidates(SuggestionRequest request, List<Suggestion> suggestions)
    {

        SuggestionCandidates candidates = new SuggestionCandidates();
        for (Suggestion suggestion : suggestions)
        {
            // Mutates the given suggestions in place, setting the tag query and then the label on
            // each one, and wraps them all in a single group for the task type.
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

    @Override
    protected List<Tag> getMatchedFieldList() {
        return DEFAULT_TAGLIST;
    }

    @Override
    protected GeoCodedAddress getGeoCodedAddress(final Document doc, final RichAddress addr, final String id, final StdAddress std,
            RegionStdCache regionCache, final Locale locale, final ServiceRequest request) {
        // Street results are always built with the street builder, whatever the document type.
        return AddressBuilder.streetBuilder.buildOneResult(doc, addr, id, std, regionCache,locale,request);
    }

    /**
     * Street regions to search, filtered by the request's country filter and the context's admin area.
     */
    protected final List<StreetRegion> getStreetRegion(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextContextWrapper,
            ResponseWrapper<SuggestionResponse> responseResponseWrapper) throws Exception {
        SuggestionContext suggestionContext = contextContextWrapper.getContext();
        SuggestionRequest suggestionRequest = requestWrapper.getRequest();
        // Passes the country filter along with the admin area and user position, and uses the same
        // limit argument, 5, as getStreetRegions, which omits the country filter.
        return SuggestionQueryHelper.getStreetRegionsFitler(requestWrapper.getRequest().getCountryFilter(),
                suggestionContext.getAdminArea(), suggestionRequest.getUserLat(), suggestionRequest.getUserLon(),
                5);
    }

    /**
     * Convert doc ids of a street region to suggestions.
     */
    protected List<Suggestion> convertToSuggestionsFromDocsIds(StreetRegion region, SuggestionRequest request,
            List<Integer> docIds) throws Exception {
        // Doc ids are first resolved into geocoded addresses for the region and then made into
        // suggestions of this command's task type; each suggestion then gets the default
        // matched-field list.
        List<Suggestion> streetNameCandidates = SuggestionQueryHelper
                .generateSuggestion(request, getGeocodedAddresses(region, request, docIds), getTaskType());
        for (Suggestion suggestion : streetNameCandidates) {
            suggestion.setMatchedFieldList(getMatchedFieldList());
        }
        return streetNameCandidates;
    }

    protected List<StreetRegion> getStreetRegions(SuggestionRequest request, SuggestionContext context)
            throws ParseException, IOException {
        return SuggestionQueryHelper
                .getStreetRegions(context.getAdminArea(), request.getUserLat(), request.getUserLon(),
                        5);
    }

    protected List<GeoCodedAddress> getGeocodedAddresses(StreetRegion region, SuggestionRequest request,
            List<Integer> docIds) throws Exception {
        // Wraps the single region and its ids in a map so that StreetSearcher's multi-region
        // retrieval can be reused; null is passed as its fourth argument and the raw request query
        // as the last.
        Map<StreetRegion, List<Integer>> regionDocs = new HashMap<StreetRegion, List<Integer>>();
        regionDocs.put(region, docIds);
        return StreetSearcher
                .retrieveRichGeocodedAddress(request.getLocale(), request, regionDocs, null, request.getQuery());
    }
}
