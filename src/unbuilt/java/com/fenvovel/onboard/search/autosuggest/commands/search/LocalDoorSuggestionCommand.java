/*
 * Builds door-level street suggestions near the user, adds one matching place per street, and
 * stores the result in the suggestion context under the DOOR_LOCAL task. With an admin area in the
 * context it runs a single street search bounded by that area. Without one it widens the search
 * ring by ring through the inherited distance ranges, searching only geohash blocks not yet
 * searched. The resulting count goes to the inherited skip-cache logic, except for the query
 * shapes listed below.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class LocalDoorSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

	/**
	 * Street documents requested per search; doSearch sets it to 10 when the region is CN.
	 */
	private static int RECALL_SIZE = 5;
	private static final int GEOHASH_LEN_5 = 5;
	
	public LocalDoorSuggestionCommand(POISearcher poiSearcher) {
		super(poiSearcher);
	}

	@Override
	protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		String query = request.getQuery().toLowerCase();
		// Prefers the locale's language and otherwise takes the first primary language from the
		// language context.
		String language = (request.getLocale().getLanguage()) != null ? request.getLocale().getLanguage()
				: request.getLanguageContext().getPrimaryLanguages().get(0);
		// Only CN-region English requests replace the lowercased query with the normalized query
		// from QueryUtil.
		if(Region.is(Region.CN) && ACLanguage.parse(language).equals(ACLanguage.ENGLISH)){
			query = QueryUtil.getNormalizedQuery(request);
		}
		try {
			String firstQueryTerm = getFirstQueryTermNumeric(query);
			// True for a query such as "42", meaning one token made only of digits; it ends ring
			// widening after the first ring searched and disables caching.
			boolean singleNumericTerm = queryTokenSize(query) == 1 && StringUtils.isNumeric(query);
			
			double lat = request.getUserLat();
			double lon = request.getUserLon();
			
			// Stays false on the admin-area path; only the ring path asks the policy.
			boolean skipPrefix = false;
			
			List streetRegions = SuggestionQueryHelper.getStreetRegions(context.getAdminArea(), lat, lon,
					GEOHASH_LEN_5);
			if(Region.is(Region.CN)){
				RECALL_SIZE = 10;
			}
			
			List<Suggestion> suggestions = new ArrayList<Suggestion>();
			Map placeDocsByStreetDocs = null;
			if(context.getAdminArea() != null){
				STimer.push("LocalDoorSuggestionCommand: Search with admin");
				placeDocsByStreetDocs = AddressSearcherFactory.getStreetSearcher().getDoorStreetsByPrefix(firstQueryTerm, streetRegions,
						query, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE, skipPrefix);
				STimer.pop();
			}else{
				skipPrefix = policy.skipPrefixForLocalDoor(query, firstQueryTerm);
				
				List<String> searchedGeohashes = new ArrayList<String>();
				// Each ring's blocks minus those already searched are queried: if the first radius
				// yields {a,b} with no streets and the second yields {a,b,c,d}, only {c,d} are
				// searched; a ring with no new blocks is skipped.
				for(double radius : distanceRangeArray){
					List<String> geoHashList = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat, lon, radius, GEOHASH_LEN_5);
					geoHashList.removeAll(searchedGeohashes);
					if(geoHashList.size() >= 1){
						STimer.push("LocalDoorSuggestionCommand:Search with "+radius);
						placeDocsByStreetDocs = AddressSearcherFactory.getStreetSearcher().getDoorStreetsByPrefix(
								 firstQueryTerm, streetRegions, query, geoHashList, null,
								context.getLanguages(), RECALL_SIZE, skipPrefix);
						STimer.pop();
						// placeDocsByStreetDocs keeps only the last search's result and stays null
						// if no ring had new blocks.
						if(getStreetDocCount(placeDocsByStreetDocs) > 0 || singleNumericTerm){
							break;
						}else{
							searchedGeohashes.addAll(geoHashList);
						}
					}
				}
			}
			
			STimer.push("LocalDoorSuggestionCommand:Retrieve the results");
			List<Suggestion> streetSuggestions = retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context, placeDocsByStreetDocs,
					AddressType.STREET, firstQueryTerm);
			STimer.pop();
			
			if(CollectionUtils.isNotEmpty(streetSuggestions)){
				suggestions.addAll(streetSuggestions);
				// The limit is checked once, so when it passes, a place is looked up for every
				// street suggestion however large the total grows.
				if(suggestions.size() < request.getLimit()){
					for(Suggestion suggestion : streetSuggestions){
						List places = poiSearcher.searchByAddress(suggestion.getAddress(), 1);
						suggestions.addAll(retrievePlacesSuggestions(request, places));
					}
				}
			}
			
			// Caching is skipped for prefix-skipped queries, single numeric terms, and CN requests
			// whose context languages lack "ENG".
			boolean needSetCache = true;
			if (skipPrefix){
				needSetCache = false;
			}
			
			if(singleNumericTerm){
				needSetCache = false;
			} else if(Region.is(Region.CN) && !context.getLanguages().contains("ENG")){
				needSetCache = false;
			}
			
			// caching optimization
			if(needSetCache){
				super.setSkipCache(CollectionUtils.size(suggestions), query, request, context);
			}
			
			context.putSuggestionsForTaskType(getTaskType(), suggestions);
			context.setActiveCommandType(AutoSuggestCmdType.LOCAL);
		} catch (Exception e) {
			// Any failure, including from the searchers, is rethrown as SearchFlowException with
			// the original cause.
			throw new SearchFlowException(e, e.getMessage());
		}
	}

	@Override
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		
		return !policy.runLocalDoorSuggestionCommand(context, request);
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.DOOR_LOCAL;
	}

}
