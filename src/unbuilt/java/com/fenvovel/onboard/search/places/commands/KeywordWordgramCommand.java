/*
 * Builds the Lucene queries for the WORDGRAM place-search step. buildQuery takes a bounding-box
 * path or a smart-geo path. The bounding-box path emits one query per non-empty geohash list, each
 * tagged with its own match type. The smart-geo path joins a word-gram text query to the loose or
 * smart geo query held in the context, with special handling for CN. isSkipped adds region,
 * language and airport conditions on top of the base command's checks.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.BoundingBoxSpatial;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class KeywordWordgramCommand extends PlaceSearchCommand {
    public KeywordWordgramCommand() {
        super(MatchType.WORDGRAM);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
    	// Both paths are called with isMcd false, so the isMcd variant of the word-gram query is
    	// not requested from buildQuery.
    	if (context.isBoundingBoxSearch()) {
    		 return buildSearchByBoundingBoxQuery(request, context,false);
    	} else {
    		return buildSearchByRadiusSmartGeoQuery(request,context,false);
    	}
    }

    private List<SearchQuery> buildSearchByRadiusQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        // Candidates are restricted to geohash blocks that cover the stopped distance around the
        // search point. Brand-tag queries use an exact word-gram query on the single raw request
        // query instead of the expanded queries.
        List<String> gbList = getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(request.getSearchLat(), request.getSearchLon(), context.getStoppedDistance());
    	Query textQuery = null;
    	if (context.getQueryIdentifier().matchBrandTag()) {
    		// for brand searches only an exact match is done, fuzzy and slop search give poor results there
    		 textQuery = getSchemaPlaceQueryBuilder().getPlaceWordGramExactQuery(Arrays.asList(request.getQuery()));
    	} else {
    		textQuery = getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(context.getExpendedQueries(),context.getQueryLangs());
    	}
        Query combinedQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(textQuery, gbList, request.getAdmin());
        return Arrays.asList(new SearchQuery(combinedQuery, context.getSmartRecallNumber()));
    }
    
    protected List<SearchQuery> buildSearchByRadiusSmartGeoQuery(PlaceSearchRequest request, PlaceSearchContext context, boolean isMcd) throws IOException {
        Query textQuery = null;
        // Outside CN, an exact brand tag limits the text query to exact word-gram matches of the
        // expanded queries. In CN the looser word-gram query is always used.
        if (context.getQueryIdentifier().matchExactBrandTag() && !Region.is(Region.CN)) {
            textQuery = getSchemaPlaceQueryBuilder().getPlaceWordGramExactQuery(context.getExpendedQueries());
        } else {
            textQuery = getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(context.getExpendedQueries(),context.getQueryLangs(), isMcd);
    	}
        Query geoQ=null;
        
        //workaround: prefer "looseGeo", which is a geo query without admin, over the smart geo query.
        if(context.getLooseGeoQuery()!=null) {
        	geoQ=context.getLooseGeoQuery();
        }else{
        	geoQ = context.getSmartGeoQuery();
        }
        
        Query combinedQuery;
        if(geoQ!=null)
        {
        	// For CN with Chinese, the text is required and so is the inner query. The inner query
        	// holds only SHOULD clauses, so a hit must match either the geo query or the place
        	// boost query, weighted 10. The request admin is not applied in this branch.
        	if(Region.is(Region.CN) && context.getQueryLangs().contains("CHI")){
        		 BooleanQuery sr=new BooleanQuery();
        		 sr.add(textQuery, BooleanClause.Occur.MUST);
        		 BooleanQuery combinedQ=new BooleanQuery();
        	     combinedQ.add(geoQ, BooleanClause.Occur.SHOULD);
        		Query q=getSchemaPlaceQueryBuilder().getPlaceBoostQuery();
        		q.setBoost(10.0f);
        		combinedQ.add(q,BooleanClause.Occur.SHOULD);
        	    sr.add(combinedQ, BooleanClause.Occur.MUST);
        	    combinedQuery=sr;
        	}
        	else{
        		combinedQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(textQuery, request.getAdmin(),geoQ);
        	}
        	
        }else{
        	// only the CN region is expected to have no geo query
        	assert Region.is(Region.CN);
	        // With no geo query, the boost is a SHOULD next to the required text, so it changes
	        // the ordering of hits but does not filter them. The null geoQ is still passed to
	        // getLocationFilteredQuery together with the admin.
	        BooleanQuery geoQuery=new BooleanQuery();
	        geoQuery.add(textQuery, BooleanClause.Occur.MUST);
	        Query q=getSchemaPlaceQueryBuilder().getPlaceBoostQuery();
	        q.setBoost(10.0f);
	        geoQuery.add(q,BooleanClause.Occur.SHOULD);
	        combinedQuery=getSchemaPlaceQueryBuilder().getLocationFilteredQuery(geoQuery, request.getAdmin(),geoQ);
        }
        
        int recallNumber = context.getSmartRecallNumber();
        // Queries containing a street recall a fixed 20, replacing the context's smart recall
        // number.
        if (context.getQueryIdentifier().containsStreet()) {
           recallNumber = 20;
        } 
        
        return Arrays.asList(new SearchQuery(combinedQuery,recallNumber));
    }

    /**
     * A query is built only for each non-empty geohash list, so the result holds zero, one or two
     * queries. Each query carries the match type of its list instead of a recall number.
     */
    protected List<SearchQuery> buildSearchByBoundingBoxQuery(PlaceSearchRequest request, PlaceSearchContext context, boolean isMcd) throws IOException { 
        List<SearchQuery> searchQueries = new ArrayList<SearchQuery>();
        BoundingBoxSpatial boundingBoxSpatial = context.getBoundingBoxSpatial();
        
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList())) {
            Query query = getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(context.getExpendedQueries(), context.getQueryLangs(), boundingBoxSpatial.getGeohashInnerList(),null);
            searchQueries.add(new SearchQuery(query, MatchType.BOUNDINGBOX_INNER));
        }
        
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())) {
            Query query = getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(context.getExpendedQueries(), context.getQueryLangs(), boundingBoxSpatial.getGeohashAdjacentList(),null);
            searchQueries.add(new SearchQuery(query, MatchType.BOUNDINGBOX_ADJACENT));
        }
        
        return searchQueries;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // Skips when the base command does. In CN it also skips when the query languages lack ENG.
        // It skips as well as soon as any doc-id map entry already has the AIRPORT match type.
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        if (Region.is(Region.CN) && !contextWrapper.getContext().getQueryLangs().contains("ENG")) {
            return true;
        }

        for(Map.Entry<Integer, MatchType> entry: contextWrapper.getContext().getDocIdMap().entrySet()){
            if (MatchType.AIRPORT == entry.getValue()) {
                return true;
            }
        }

        return false;
    }

}
