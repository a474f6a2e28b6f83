/*
 * Runs one step of place search. A concrete subclass turns the request and context into a list of
 * search queries, and each query is run against the Lucene index areas. Its hits are merged into
 * the context's shared doc map and doc id list under a match type. Queries run in list order, and
 * the loop stops early once a single query alone yields the enough-result number of documents. A
 * variant of the loop filters hits by location and address before merging. isSkipped lets the flow
 * bypass the step when the address tag was marked invalid, or, for commands built to do so, when
 * earlier steps already found documents.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.ranking.AddressMatchingScorer;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.commons.PlaceSearchQueryHelper;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.SpellCheckSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

public abstract class PlaceSearchCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    static final int GEOHASH_LEN4 = 4;
    static final int GEOHASH_LEN5 = 5;
    static final int GEOHASH_LEN6 = 6;

    /**
     * Default cap with two uses: it is the early-stop threshold for each query, and it is the
     * fetch size for queries with a negative limit. Subclasses change it by overriding
     * getEnoughResultNumber.
     */
    static int ENOUGH_RESULT_NUM = 200;

    public static final double STOPPED_RADIUS = PlaceRadiusConfig.NEARBY_MAX_RADIUS;

    /**
     * Distance from the search point within which the location filter keeps a document without
     * scoring its address. It is compared against GeoUtil.getDistance results.
     */
    private static double LOCAL_LANDMARK_DISTANCE = PlaceRadiusConfig.NEARBY_MAX_RADIUS;

    protected MatchType matchType;

    /**
     * When true, isSkipped bypasses this command once the context's doc map is non-empty.
     */
    protected boolean skipExecutionIfDocumentExist = false;

    protected PlaceSearchCommand(MatchType matchType)
    {
        this(matchType, false);
    }

    protected PlaceSearchCommand(MatchType matchType, boolean skipExecutionIfDocumentExist)
    {
        this.matchType = matchType;
        this.skipExecutionIfDocumentExist = skipExecutionIfDocumentExist;
    }

    /**
     * Any failure while building or running queries, including an IOException from the index, is
     * rethrown as a SearchFlowException tagged SEARCH_ERROR. A null or empty query list ends the
     * step without touching the context.
     */
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        try
        {
            List<SearchQuery> searchQueries = buildQuery(requestWrapper.getRequest(), context);

            if (null == searchQueries || searchQueries.isEmpty())
            {
                return;
            }
            executeSearchQuery(searchQueries, requestWrapper, contextWrapper, responseWrapper);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }
    }

    protected void executeSearchQuery(List<SearchQuery> searchQueries, RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws IOException
    {
        for (SearchQuery searchQuery : searchQueries)
        {
           List<Document> docs = null;
            // Landmark-only queries search just the searcher's landmark areas instead of the index
            // areas held in the context.
            if(searchQuery.isOnlyLandmark())
            {
                docs = retrieveIndex(searchQuery, requestWrapper.getRequest(), getSearcher().getLandmarkAreas());
            }
            else
            {
                docs = retrieveIndex(searchQuery, requestWrapper.getRequest(), contextWrapper.getContext());
            }
            if (null == docs || docs.isEmpty())
            {
                continue;
            }
            // A query's own match type wins; otherwise the command's default is used. This local
            // shadows the field.
            MatchType matchType = searchQuery.getMatchType() == null ? this.matchType : searchQuery.getMatchType();
            // Hits go into the context's shared doc map and doc id list, so later commands see
            // them and isSkipped can react to them.
            DocIdMapUtils.putDocs(contextWrapper.getContext().getDocMap(), contextWrapper.getContext().getDocIds(), docs, matchType);

            if (requestWrapper.isDebug())
            {
                contextWrapper.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType=" + matchType.name() + " docNum=" + docs.size() + ">");
            }
            // The threshold applies to this query's hit count, not the running total. With the
            // default 200, two queries returning 150 each both run, while a first query returning
            // 250 stops the loop.
            if (docs.size() >= getEnoughResultNumber())
            {
                break;
            }
        }
    }
    /**
     * Same loop as executeSearchQuery, but when the query identifier carries an address tag, hits
     * are narrowed before merging.
     */
    protected void executeSearchQueryWithLocationFilter(List<SearchQuery> searchQueries, RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws IOException {
        PlaceSearchRequest placeSearchRequest = requestWrapper.getRequest();
        PlaceSearchContext placeSearchContext = contextWrapper.getContext();
        for (SearchQuery searchQuery : searchQueries) {
            List<Document> docs = null;
            if(searchQuery.isOnlyLandmark())
            {
                docs = retrieveIndex(searchQuery, placeSearchRequest, getSearcher().getLandmarkAreas());
            }
            else
            {
                docs = retrieveIndex(searchQuery, placeSearchRequest, placeSearchContext);
            }
            if (null == docs || docs.isEmpty()) {
                continue;
            }
            if(placeSearchContext.getQueryIdentifier().isAddressTagNotEmpty()){
                List<Document> restrictDocs = new ArrayList<>();
                Address address = contextWrapper.getContext().getQueryIdentifier().getAddressTag();
                // Scores each POI against the tagged address and the geocoder's address list from
                // the request.
                AddressMatchingScorer addressSimilarityCalculator = new AddressMatchingScorer(address, placeSearchRequest.getAddressListFromGeocoder() , null);
                for (Document doc: docs
                ) {
                    POI pos = getSearcher().retrievePoi(doc, placeSearchContext.getDoc2PoiHelper());
                    double dis  = GeoUtil.getDistance(pos.getLat(), pos.getLon(), placeSearchRequest.getSearchLat(), placeSearchRequest.getSearchLon());
                    // A document near the search point is kept without scoring. A farther one
                    // survives only with a positive address score, so a document that is both far
                    // and unmatched is dropped.
                    if (dis <= LOCAL_LANDMARK_DISTANCE) {
                        restrictDocs.add(doc);
                        continue;
                    }
                    if (addressSimilarityCalculator != null ) {
                        if (addressSimilarityCalculator.score(pos, placeSearchRequest.getQuery(), placeSearchRequest.getUserOrigQuery()) > 0) {
                            restrictDocs.add(doc);
                        }
                    }
                }
                // The debug count and the early stop below use the filtered list, so heavy
                // filtering can let later queries run.
                docs = restrictDocs;
            }

            MatchType matchType = searchQuery.getMatchType() == null ? this.matchType : searchQuery.getMatchType();
            DocIdMapUtils.putDocs(placeSearchContext.getDocMap(), placeSearchContext.getDocIds(), docs, matchType);

            if (requestWrapper.isDebug()) {
                contextWrapper.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType=" + matchType.name() + " docNum=" + docs.size() + ">");
            }
            if (docs.size() >= getEnoughResultNumber()) {
                break;
            }
        }
    }

    protected int getEnoughResultNumber()
    {
        return ENOUGH_RESULT_NUM;
    }

    protected abstract List<SearchQuery> buildQuery(final PlaceSearchRequest request, final PlaceSearchContext context) throws IOException;

    public List<Document> retrieveIndex(SearchQuery query, PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        return retrieveIndex(query, request, context.getIndexAreas());
    }

    /**
     * Wraps the query with the request's filters and then picks the retrieval call from the query
     * limit. Null or empty areas give an empty list without any search.
     */
    protected List<Document> retrieveIndex(SearchQuery query, PlaceSearchRequest request, Collection<IndexArea> indexAreas) throws IOException
    {
        if (CollectionUtils.isEmpty(indexAreas))
        {
            return Collections.emptyList();
        }
        
        int limit = query.getLimit();
        Query luceneQuery = PlaceSearchQueryHelper.getFilterQuery(query.getQuery(), request);
        // A positive limit caps the hits, and a time budget applies only when timeLimit is also
        // positive. For example, limit 50 with timeLimit 0 calls retrieveDocs with 50.
        if (limit > 0)
        {
            long timeLimit = query.getTimeLimit();
            if (timeLimit > 0)
            {
                return getSearcher().retrieveDocsWithTimeLimit(indexAreas, luceneQuery, limit, timeLimit);
            }
            else
            {
                return getSearcher().retrieveDocs(indexAreas, luceneQuery, limit);
            }
        }
        else if (limit == 0)
        {
            // A zero limit means no cap, so every matching document is fetched.
            return getSearcher().retrieveAllDocs(indexAreas, luceneQuery);
        }
        else
        {
            // A negative limit falls back to the enough-result cap, which is 200 by default.
            return getSearcher().retrieveDocs(indexAreas, luceneQuery, getEnoughResultNumber());
        }
    }

    /**
     * An invalid address tag skips the command regardless of the constructor flag.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (contextWrapper.getContext().isInvalidAddressTag())
        {
            return true;
        }

        if (!skipExecutionIfDocumentExist)
        {
            return false;
        }

        // With the flag set, the command runs only while no earlier step has put documents into
        // the doc map.
        return !contextWrapper.getContext().getDocMap().isEmpty();
    }

    protected POISearcher getSearcher()
    {
        return SearcherFactory.getPoiSearcher();
    }

    protected ChainSearcher getChainSearcher()
    {
        return SearcherFactory.getChainSearcher();
    }

    protected SpellCheckSearcher getSpellChecker()
    {
        return SearcherFactory.getSpellChecker();
    }

    protected SchemaPlaceQueryBuilder getSchemaPlaceQueryBuilder()
    {
        return POISearcher.getSchemaPlaceQueryBuilder();
    }

    protected String getPlaceId(Document doc)
    {
        // Reads the stored ID field; Lucene returns null when the document lacks it.
        return doc.get("ID");
    }
}
