/*
 * Suggests places from the POI index held by the injected POISearcher. getQuery joins up to three
 * MUST constraints: the admin area, the place name, and a set of geohash blocks around the user.
 * The request's ftag switches each part between exact and looser matching. doExecute runs the
 * query with the autosuggest time limit, turns the resulting document ids into place suggestions
 * through AbstractSuggestionSearchCommand, and stores them on the context. It wraps failures in
 * SearchFlowException and closes each STimer section in a finally block.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.api.OneboxSearchAPI;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.util.GeohashUtil;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.StreetSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;

public class MultiboxPlaceSuggestionCommand
    extends AbstractMultiboxSuggestionCommand
{

    /**
     * Passed to OneboxSearchAPI.searchAdmin as the limit on admin candidates to resolve.
     */
    private static final int CITY_LIMIT = 5;
    /**
     * Radius passed to getGeohashBlocksByRadius when building the geohash constraint.
     */
    public static final int RADIUS_IN_METER = 80;
    /**
     * Geohash length passed together with RADIUS_IN_METER.
     */
    public static final int GEOHASH_LEN = 4;
    /**
     * Supplies the index searcher for runQuery and is passed on for converting document ids into
     * suggestions.
     */
    private POISearcher poiSearcher;

    public MultiboxPlaceSuggestionCommand( POISearcher poiSearcher, Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> supportedTypes )
    {
        super(supportedTypes);
        this.poiSearcher = poiSearcher;
    }

    /**
     * Use MUST query for every constraint if has value (name, geoHash, admin)
     */
    @Override protected Query getQuery( RequestWrapper<MultiboxSuggestionRequest> requestWrapper, ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                    ResponseWrapper<MultiboxSuggestionResponse> responseWrapper ) throws Exception
    {
        BooleanQuery query = new BooleanQuery();

        // A missing wrapper or request yields an empty BooleanQuery, which matches nothing in
        // Lucene.
        if( requestWrapper == null || requestWrapper.getRequest() == null )
        {
            return query;
        }

        MultiboxSuggestionRequest request = requestWrapper.getRequest();

        String admin = request.getAdmin();
        if(StringUtils.isNotEmpty(admin)) {
            // With the ADMIN ftag the admin text is matched directly against CITY. Otherwise it is
            // first resolved into candidate places through the admin search.
            query.add(buildAdminQuery(admin, Tag.ADMIN == request.getFtag(), request.getUserLat(), request.getUserLon()), BooleanClause.Occur.MUST);
        }

        String place = request.getPlace();
        if(StringUtils.isNotEmpty(place)) {
            // A BRAND ftag asks for prefix matching on the name; any other ftag asks for an exact
            // term match.
            query.add(buildPlaceQuery(place, Tag.BRAND == request.getFtag()), BooleanClause.Occur.MUST);
        }

        //geohash
        if(StringUtils.isEmpty(admin) || Tag.ADMIN == request.getFtag())
        {
            // Reached when there is no admin text, or when the ftag is ADMIN. If an admin is given
            // with another ftag, the distance-boosted admin subqueries are the only location
            // constraint.
            List<String> geoHashVals = POISearcher.getSchemaPlaceQueryBuilder()
                    .getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(),
                            RADIUS_IN_METER, GEOHASH_LEN);

            // Converts the block list into a query on the GEOHASH field, added as MUST so results
            // stay inside the blocks.
            Query geoHashQuery = GeohashUtil.convert2Query(geoHashVals, "GEOHASH");
            query.add(geoHashQuery, BooleanClause.Occur.MUST);
        }


        return query;
    }

    /**
     * exactMatch is true only for the ADMIN ftag; lat and lon are used only on the non-exact path,
     * to rank admin candidates near the user.
     */
    private Query buildAdminQuery(String admin, boolean exactMatch, double lat, double lon) throws IOException {

        if(exactMatch) {
            return LuceneQueryHelper.createExactPrefixQuery(admin, "CITY", SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
        }else{

            // Resolves free admin text into geocoded candidates near the user's point, with
            // CITY_LIMIT (5) as the limit.
            List<GeoCodedAddress> geoAddress = OneboxSearchAPI.searchAdmin(admin, new GeoPoint(lat, lon), CITY_LIMIT);

            // An empty BooleanQuery returned here is added as MUST by getQuery, so an admin that
            // resolves to nothing yields no results rather than being ignored.
            if(CollectionUtils.isEmpty(geoAddress)) {
                return new BooleanQuery();
            }

            BooleanQuery query = new BooleanQuery();
            for(GeoCodedAddress geo:geoAddress) {

                // One subquery per candidate, joined as SHOULD, so a document matching any
                // candidate counts and the candidate's boost shapes its score.
                BooleanQuery subQuery = new BooleanQuery();

                // Null candidates or candidates without an address are skipped and add no clause.
                if(geo == null || geo.getAddress() == null) {
                    continue;
                }

                // County name stands in for the city when the address has no city.
                String city = null;
                if(geo.getAddress().getCity() != null) {
                    city = geo.getAddress().getCity().getOriginalName();
                }else if(geo.getAddress().getCounty() != null){
                    city = geo.getAddress().getCounty().getOriginalName();
                }

                if(StringUtils.isNotEmpty(city)){
                    BooleanQuery cityQuery = getAdminQuery("CITY", city);
                    // Adding an empty term query as MUST would make the subquery match nothing, so
                    // it is added only when analysis produced terms.
                    if(cityQuery.getClauses().length > 0) {
                        subQuery.add(cityQuery, BooleanClause.Occur.MUST);
                    }
                }

                String state = null;
                if(geo.getAddress().getState() != null) {
                    state = geo.getAddress().getState().getOriginalName();
                }
                if(StringUtils.isNotEmpty(state)){
                    BooleanQuery subAdminQuery = getAdminQuery("STATE", state);
                    if(subAdminQuery.getClauses().length > 0) {
                        // State is SHOULD: when a MUST city or country clause exists it only
                        // raises the score of matching documents and does not filter.
                        subQuery.add(subAdminQuery, BooleanClause.Occur.SHOULD);
                    }
                }

                // The country's ISO3 name is upper-cased and matched as a single term on COUNTRY.
                String country = geo.getAddress().getCountry().getIso3Name();
                if(StringUtils.isNotEmpty(country)){
                    subQuery.add(new TermQuery(new Term("COUNTRY", country.toUpperCase())), BooleanClause.Occur.MUST);
                }

                // Boost is derived from the candidate's distance through the inherited
                // convert2Boost.
                subQuery.setBoost(convert2Boost(geo.getDistance()));
                query.add(subQuery, BooleanClause.Occur.SHOULD);
            }

            return query;

        }
    }

    /**
     * Splits the value into terms with the place query builder's analysis for the field and
     * requires every term (all MUST). An empty or null term list gives an empty query, which
     * callers check before using it.
     */
    protected BooleanQuery getAdminQuery(String field, String value) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        List<Term> termList = SchemaPlaceQueryBuilder.getInstance().getTermList(field, value);
        if(CollectionUtils.isNotEmpty(termList))
        {
            for(Term term : termList)
            {
                query.add(new TermQuery(term), BooleanClause.Occur.MUST);
            }
        }
        return query;
    }


    /**
     * Both branches target NAME_EXACT with the place query analyzer; the flag only picks prefix
     * matching (BRAND ftag) or exact term matching.
     */
    private Query buildPlaceQuery(String place, boolean facetMatchFlag) throws IOException {
        Query query = null;
        if(facetMatchFlag){
            query = LuceneQueryHelper.createExactPrefixQuery(place, "NAME_EXACT", SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
        }else{
            query = LuceneQueryHelper.createExactTermQuery(place, "NAME_EXACT", SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
        }

        return query;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.MULTIBOX_PLACE;
    }


    @Override
    protected List<Integer> runQuery( IndexSearcher indexSearcher, Query query, int recallSize, long timeout )throws TimeLimitingCollector.TimeExceededException, IOException
    {
        // Unlike the city command, this call passes the timeout on, so a slow search can end in
        // TimeExceededException, which doExecute wraps.
        return StreetSearcher.retrieveDocsWithTimeLimit(indexSearcher, query, recallSize, timeout);
    }

    @Override
    protected void doExecute( RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper )
            throws SearchFlowException
    {
        List suggestions = new ArrayList<>();

        Query query = new BooleanQuery();


        try {
            // Any failure while building the query, including the IOException from analysis or
            // admin resolution, is wrapped before any search runs.
            query = getQuery(requestWrapper, contextWrapper, responseWrapper);
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

        STimer.push("Multibox place search");
        Exception ex = null;
        List<Integer> docIds = null;
        try {
            // Searches the injected POI index, capped at the inherited recall size and autosuggest
            // timeout.
            docIds = runQuery(poiSearcher.getIndexSearcher(), query, getRecallSize(), getAutoSuggestTimeOut());
        }catch(Exception e) {
            ex = e;
            throw new SearchFlowException(ex, ex.getMessage());
        }finally {
            STimer.pop();
        }

        // A null or empty id list skips retrieval, and the context then receives the empty list.
        if(!CollectionUtils.isEmpty(docIds))
        {
            STimer.push("Multibox retrieval");
            try{
                // Converts the ids to place suggestions; getTaskType() is passed so the
                // suggestions carry MULTIBOX_PLACE.
                suggestions.addAll(AbstractSuggestionSearchCommand.retrievePlacesSuggestions(requestWrapper.getRequest(), docIds, poiSearcher, getTaskType()));
            } catch (IOException e) {
                ex = e;
                throw new SearchFlowException(ex, ex.getMessage());
            }finally {
                STimer.pop();
            }
        }

        // Set on every normal path, possibly to an empty list; a thrown exception skips this line.
        contextWrapper.getContext().setSuggestions(suggestions);
    }


}
