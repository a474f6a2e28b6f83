/*
 * Produces street suggestions for multibox autosuggest requests whose intent is street, as one
 * command in a search flow that passes request, context and response wrappers. doExecute runs two
 * stages in order. When the request carries an admin part, validateStreets takes dictionary prefix
 * candidates for the street text, checks each one against the street index areas of the geocoded
 * admin address, and adds the ones that match to the response. Then, unless time has run out or
 * the word limit is reached, suggestStreet runs the Lucene query from getQuery over the index
 * areas and stores the generated suggestions in the context. The context is shared state: its word
 * count drives both stopping checks, and its word set stops a word from being validated twice.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowTimeoutException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.util.MultiboxIndexAreaUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.StreetDicSearcher;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.GeocodingUtils;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.types.Program;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TimeLimitingCollector;

public class MultiboxStreetSuggestionCommand extends AbstractMultiboxStreetSuggestionCommand
{

    /**
     * Passes the priority list straight to the parent and keeps no state of its own.
     */
    public MultiboxStreetSuggestionCommand(Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> priorityList)
    {
        super(priorityList);
    }

    /**
     * Runs only when the request's intent equals STREET, so a null intent or any other intent
     * skips the command.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        Intent intent = requestWrapper.getRequest().getIntent();
        if (null != intent && Intent.STREET.equals(intent))
        {
            return false;
        }
        return true;
    }

    /**
     * Every clause is added as MUST, so a document must match all of the clauses that are present.
     * The admin clause and the user-location clause exclude each other because both test the same
     * admin text. If the admin text is non-empty but buildAdminQuery returns null, neither area
     * clause is added. If both admin and street are empty, the query holds only the geohash
     * clause.
     */
    @Override
    protected Query getQuery(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
                                     throws Exception
    {
        BooleanQuery query = new BooleanQuery();

        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();

        // set admin query
        if (StringUtils.isNotEmpty(request.getAdmin()))
        {
            Query adminQuery = buildAdminQuery(request, context);
            if (null != adminQuery)
            {
                query.add(adminQuery, BooleanClause.Occur.MUST);
            }
        }

        // set street query
        String street = request.getStreet();

        if (StringUtils.isNotEmpty(street))
        {
            // The street text is matched through word grams, which lets a partly typed street
            // still match.
            query.add(buildStreetWordGramQuery(request.getStreet(), true), BooleanClause.Occur.MUST);
        }

        // user geo location query
        if (StringUtils.isEmpty(request.getAdmin()))
        {
            GeoCode userLocation = new GeoCode(request.getUserLat(), request.getUserLon());
            Query geoQuery = GeoHashQueryBuilder.buildPrefixTermQuery(AddressSchema.STR_INDEXED_STREET_GEOHASH,
                    userLocation, GEOHASH_LEN_5, getRadius(street),
                    AddressSchema.getStreetSchemaName());
            query.add(geoQuery, BooleanClause.Occur.MUST);
        }

        return query;
    }

    /**
     * Validation must run first, because needToSuggestStreet reads the word count and the
     * validated list that validateStreets fills.
     */
    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
                                     throws SearchFlowException
    {
        if (needToValidateStreet(requestWrapper, contextWrapper, responseWrapper))
        {
            validateStreets(requestWrapper, contextWrapper, responseWrapper);
        }

        if (needToSuggestStreet(requestWrapper, contextWrapper, responseWrapper))
        {
            suggestStreet(requestWrapper, contextWrapper, responseWrapper);
        }

    }

    /**
     * Validation needs an admin part, because validateStreets anchors its dictionary search and
     * index filter on the admin address.
     */
    private boolean needToValidateStreet(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                         ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                         ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        if (requestWrapper.getRequest().hasAdmin())
        {
            return true;
        }
        return false;
    }

    /**
     * The checks run in a fixed order: timeout gives false, a reached limit gives false, an empty
     * validated list gives true, onboard mode gives false, and anything else gives true. Example
     * with a limit of 5 and 2 validated words: in onboard mode the result is false, otherwise
     * true. With 0 validated words the result is true in either mode.
     */
    private boolean needToSuggestStreet(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                        ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                        ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        if (isTimeOut(requestWrapper, contextWrapper, responseWrapper))
        {
            return false;
        }
        else if (hasEnoughResults(requestWrapper, contextWrapper, responseWrapper))
        {
            return false;
        }
        else if (noReusltFound(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }
        else if (requestWrapper.getRequest().isOnboardMode())
        {
            return false;
        }
        return true;
    }

    /**
     * True when at least one document in the admin filter matches the candidate's normalized name
     * exactly. An IOException counts as no hit, and STimer is popped on both paths so the trace
     * stack stays balanced.
     */
    private boolean validateStreetByExactName(IndexSearcher indexSearcher, String indexAreaName, Filter filter,
            NameCandidate streetCandidate)
    {
        String name = streetCandidate.getNormalizedName();
        Query exactNameQuery = buildExactStreetQuery(name);
        FilteredQuery filteredQuery = new FilteredQuery(exactNameQuery, filter);

        boolean isActive = false;
        try
        {
            STimer.push("Multibox street validation for indexArea=" + indexAreaName + " and name:" + name);
            isActive = AreaStreetSearcher.hasHit(filteredQuery, indexSearcher);
            STimer.pop();
        }
        catch (IOException e)
        {
            STimer.pop();
        }
        return isActive;
    }

    /**
     * Same hit test as the exact-name check, but the query is built from the normalized name
     * together with the candidate's language. validateStreets tries this check first and runs the
     * exact-name check only when this one misses.
     */
    private boolean validateStreetByLanguage(IndexSearcher indexSearcher, String indexAreaName, Filter filter,
            NameCandidate streetCandidate)
    {
        String name = streetCandidate.getNormalizedName();
        String lang = streetCandidate.getLang();
        Query activeStreetQuery = buildStreetQueryByLanguage(name, lang);
        FilteredQuery filteredQuery = new FilteredQuery(activeStreetQuery, filter);

        boolean isActive = false;
        try
        {
            STimer.push("Multibox validation for indexArea =" + indexAreaName + " and name:" + name + " and lang: " + lang);
            isActive = AreaStreetSearcher.hasHit(filteredQuery, indexSearcher);
            STimer.pop();
        }
        catch (IOException e)
        {
            STimer.pop();
        }
        return isActive;
    }

    /**
     * Prefers the geohashes of the city. Otherwise it takes the neighbouring geohashes of the
     * admin address's location, at the length the street dictionary searcher uses for local STREET
     * entities. It returns null when there is no dictionary searcher or the length is -1, and
     * buildStreetRequest then leaves the geohash list unset.
     */
    private List<String> getGeohashList(GeoCodedAddress geoCodedAddress)
    {
        List<String> geohashList = getGeohashForCity(geoCodedAddress);
        if (CollectionUtils.isNotEmpty(geohashList))
        {
            return geohashList;
        }

        GeoPoint anchorPoint = GeocodingUtils.getLocation(geoCodedAddress);
        StreetDicSearcher streetDicSearcher = SearcherFactory.getStreetDicSearcher();
        if (null == streetDicSearcher)
        {
            return null;
        }

        int geohashLength = streetDicSearcher.getGeohashLengthForLocalEntity(Tag.STREET);
        if (geohashLength == -1)
        {
            return null;
        }
        else
        {
            return GeohashHelper.getAdjacentGeohashes(anchorPoint.getLat(), anchorPoint.getLon(), geohashLength);
        }
    }

    /**
     * Returns null when the admin address has no location. Otherwise it builds a local-only prefix
     * request for the street text, anchored at the admin location, with the languages chosen for
     * that admin center and the request's locale.
     */
    private NameSearcherRequest buildStreetRequest(MultiboxSuggestionRequest request, MultiboxSuggestionContext context,
                                                   GeoCodedAddress geoCodedAdministriveAddress)
    {
        GeoPoint anchorPoint = GeocodingUtils.getLocation(geoCodedAdministriveAddress);
        if (null == anchorPoint)
        {
            return null;
        }

        NameSearcherRequest streetSearcherRequest = new NameSearcherRequest();
        streetSearcherRequest.setQuery(request.getStreet());
        streetSearcherRequest.setAnchorPoint(anchorPoint);
        List<String> languages = getLangListByAdminCenter(anchorPoint, request.getLocale(), request.getPlace());
        for (String lang : languages)
        {
            streetSearcherRequest.addLanguage(lang);
        }

        List<String> geohashList = getGeohashList(geoCodedAdministriveAddress);
        if (null != geohashList)
        {
            streetSearcherRequest.setGeohashList(geohashList);
        }

        streetSearcherRequest.setLocale(request.getLocale());
        streetSearcherRequest.setSearchInLocalOnly();
        return streetSearcherRequest;
    }

    /**
     * For each street index area of the admin address, this pulls prefix candidates from the
     * street dictionary and keeps those that hit within the admin area in that index. Kept
     * candidates go both to the response's word list and to the context's word set. Any exception
     * inside the loop is rethrown as a SearchFlowException that carries the original message.
     */
    private void validateStreets(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                 ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                 ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
                                         throws SearchFlowException
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();
        GeoCodedAddress administiveAddress = getAdminFromOnebox(request);
        if (null == administiveAddress)
        {
            return;
        }
        List<IndexArea> indexAreas = SuggestionQueryHelper.getStreetIndexAreasByGeoCodedAddress(administiveAddress);
        if (CollectionUtils.isEmpty(indexAreas))
        {
            return;
        }
        try
        {
            for (IndexArea indexArea : indexAreas)
            {
                // A missing index searcher ends validation for this area and for every later one.
                IndexSearcher indexSearcher = AreaStreetSearcher.getSearcher(indexArea);
                if (indexSearcher == null)
                {
                    return;
                }
                NameSearcher streetSearcher = NameSearcher.getSearcher(Tag.STREET,
                        NameSource.DICTIONARY);
                // Without a dictionary searcher, only this area is skipped.
                if (streetSearcher == null)
                {
                    continue;
                }

                Query containedQuery = buildAdminQueryFromAddress(administiveAddress);
                // The admin restriction becomes a filter that is shared by both hit checks for
                // every candidate in this area.
                Filter filter = new CachingWrapperFilter(new QueryWrapperFilter(containedQuery));
                NameSearcherRequest streetSearcherRequest = buildStreetRequest(request, context, administiveAddress);

                // A false result from the prefix search ends validation for all remaining areas.
                if (!streetSearcher.prefixSearch(streetSearcherRequest))
                {
                    return;
                }

                while (streetSearcher.hasNext())
                {
                    NameCandidate streetCandidate = streetSearcher.next();
                    // Each retrieved candidate is recorded before any check, so duplicates and
                    // rejected candidates still count toward the retrieval cap in stopValidating.
                    context.addRetrievedCandidates(streetCandidate);

                    // The stop check comes after recording, so the candidate that trips it is not
                    // validated. The break leaves only this area's candidate loop.
                    if (stopValidating(requestWrapper, contextWrapper, responseWrapper))
                    {
                        break;
                    }
                    // Words already accepted are skipped, so a street found in several areas is
                    // added only once.
                    if (context.containsWord(streetCandidate.getWord()))
                    {
                        continue;
                    }

                    boolean isValidated = validateStreetByLanguage(indexSearcher, indexArea.toString(), filter, streetCandidate)
                            || validateStreetByExactName(indexSearcher, indexArea.toString(), filter, streetCandidate);
                    if (isValidated)
                    {
                        responseWrapper.getResponse().addWordCandidateToList(streetCandidate);
                        // Recording the word is what lets the duplicate check above skip later
                        // copies of it.
                        context.addWord(streetCandidate.getWord());
                    }

                }
            }
        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    /**
     * Stops when the word count reaches the limit, on timeout, or when the retrieved candidates
     * reach the configured maximum street count. Outside onboard mode that cap is twice the
     * maximum. Example with a maximum of 50: onboard mode stops at 50 retrieved candidates, other
     * modes stop at 100.
     */
    private boolean stopValidating(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                   ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                   ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        MultiboxSuggestionContext context = contextWrapper.getContext();
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        if (context.getWordCount() >= request.getLimit())
        {
            return true;
        }
        if (isTimeOut(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }

        if (request.isOnboardMode())
        {
            if (context.getRetrievedCandidates().size() >= WordSuggestionConfig.getMaxRetrievedStreetCount())
            {
                return true;
            }
        }
        else
        {
            if (context.getRetrievedCandidates().size() >= WordSuggestionConfig.getMaxRetrievedStreetCount()
                    * 2)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same limit test as the first check in stopValidating. Here it decides whether the
     * suggestion stage is still needed.
     */
    private boolean hasEnoughResults(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                     ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                     ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();
        if (context.getWordCount() >= request.getLimit())
        {
            return true;
        }

        return false;
    }

    /**
     * True when the response holds no validated word candidates. needToSuggestStreet then runs the
     * suggestion stage even in onboard mode.
     */
    private boolean noReusltFound(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                  ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                  ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        MultiboxSuggestionResponse resp = responseWrapper.getResponse();
        List<NameCandidate> wcList = resp.getValidatedWordCandidateList();
        if (wcList.isEmpty())
        {
            return true;
        }
        return false;
    }

    /**
     * One query, built once, is run against each index area with the request's recall size and
     * autosuggest timeout. The hits are turned into geocoded addresses, then into suggestions
     * tagged with this command's task type. Suggestions from all areas are collected in area
     * order, and the final list replaces the context's suggestions. A timeout and any other
     * exception are both rethrown as a SearchFlowException.
     */
    private void suggestStreet(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                               ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                               ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
                                       throws SearchFlowException
    {
        try
        {
            MultiboxSuggestionRequest request = requestWrapper.getRequest();
            List suggestions = new ArrayList<>();

            List<IndexArea> indexAreas = MultiboxIndexAreaUtil.getIndexAreas(requestWrapper, contextWrapper, responseWrapper);
            Query query = getQuery(requestWrapper, contextWrapper, responseWrapper);
            // When there is no query, the method returns before the context's suggestions are
            // touched.
            if (null == query)
            {
                return;
            }

            for (IndexArea indexArea : indexAreas)
            {
                // An area without an index searcher is skipped, and the remaining areas are still
                // searched.
                IndexSearcher indexSearcher = AreaStreetSearcher.getSearcher(indexArea);
                if (indexSearcher == null)
                {
                    continue;
                }

                // The push/pop pair is wrapped in try/finally so the trace stack stays balanced
                // even if runQuery throws.
                STimer.push(
                        "Multibox search for streetRegion =" + indexArea.toString() + " and query=" + getQueryString(request));
                List docIds;
                try
                {
                docIds = runQuery(indexSearcher, query, getRecallSize(requestWrapper.getRequest()),
                        getAutoSuggestTimeOut(requestWrapper));
                STimer.info("Query for Multibox Street Search", query.toString());
                STimer.info("DocIds returned", docIds.toString());
                }
                finally
                {
                STimer.pop();
                }

                STimer.push("Multibox retrieval for word: " + getQueryString(request));
                try
                {
                // An area with no hits adds nothing.
                if (!CollectionUtils.isEmpty(docIds))
                {
                    List geocodedAddressesResult = getGeocodedAddresses(indexArea,
                            requestWrapper.getRequest(), contextWrapper.getContext(), docIds);
                    List candidates_suggestions = generateSuggestion(requestWrapper.getRequest(),
                            contextWrapper.getContext(), geocodedAddressesResult);
                    setTaskType(candidates_suggestions);
                    suggestions.addAll(candidates_suggestions);
                }
                }
                finally
                {
                STimer.pop();
                }

            }
            // This runs even when no area produced suggestions, so any earlier suggestions in the
            // context are replaced by an empty list.
            contextWrapper.getContext().setSuggestions(suggestions);
        }
        catch (TimeLimitingCollector.TimeExceededException e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    /**
     * Builds a label for trace messages only. Example: admin "Springfield" and street "Main" give
     * "admin=Springfield; street=Main;", and an empty part is left out.
     */
    private String getQueryString(MultiboxSuggestionRequest request)
    {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(request.getAdmin()))
        {
            sb.append("admin=").append(request.getAdmin()).append(";");
        }
        if (StringUtils.isNotEmpty(request.getStreet()))
        {
            sb.append(" street=").append(request.getStreet()).append(";");
        }

        return sb.toString();
    }

    /**
     * Besides the parent's conditions, the search is skipped unless the request's program is
     * INTERNAL, and that includes a null program.
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                   ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                   ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        return super.isSkipSearch(requestWrapper, contextWrapper, responseWrapper) || requestWrapper.getRequest().getProgram() == null
                || requestWrapper.getRequest().getProgram() != Program.INTERNAL;
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.MULTIBOX_STREET;
    }

    /**
     * Turns the inherited checkTimeout into a boolean so both stages can poll it between steps.
     * Only a SearchFlowTimeoutException is caught and read as a timeout.
     */
    @Override
    protected boolean isTimeOut(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        try
        {
            checkTimeout(requestWrapper, contextWrapper, responseWrapper);
        }
        catch (SearchFlowTimeoutException e)
        {
            return true;
        }
        return false;
    }
}
