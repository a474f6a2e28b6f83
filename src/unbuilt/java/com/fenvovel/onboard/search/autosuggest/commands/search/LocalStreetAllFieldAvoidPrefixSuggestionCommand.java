/*
 * Suggests local streets for queries whose last token needs special handling, matching against all
 * street fields within a fixed radius of the user. isSkipSearch prepares the last-token object
 * from the raw query and search mode, and doSearch reads it, so isSkipSearch must run first on the
 * same instance. doSearch first searches with the modified query and keeps at most five results
 * that pass checkMatchFound. If none pass, it searches again with the original lowercased query
 * and keeps those results unfiltered.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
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

import org.apache.lucene.search.TimeLimitingCollector;

public class LocalStreetAllFieldAvoidPrefixSuggestionCommand extends AbstractSuggestionSearchCommand {

	private static final int GEOHASH_LEN_5 = 5;
	private static final int MAX_RECALL = 5;
	private static final int MAX = 1;
	/**
	 * Radius in kilometres for the geohash blocks searched, fixed per instance at construction.
	 */
	private double distanceInKM;
	/**
	 * Set by isSkipSearch for the current request and read by doSearch for the modified query, the
	 * token set and the last token.
	 */
	private LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj;
	
	public LocalStreetAllFieldAvoidPrefixSuggestionCommand(double distanceInKM){
		this.distanceInKM = distanceInKM;
	}
	
	@Override
	protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		String query = request.getQuery().toLowerCase();
		
		int allFieldMaxRecall = 0;
		boolean needSetCache = true;
		try {
			double lat = request.getUserLat();
			double lon = request.getUserLon();
			
			String queryWithoutLastTokenSpace = query;
			String queryModified = lastTokenProcessedSpeciallyObj.modifiedQuery;
			
			// allFieldMaxRecall is 0 here, so the first search requests 25 street documents.
			int recallSize = allFieldMaxRecall != 0 ? allFieldMaxRecall : 25;
			
			List streetRegions = SuggestionQueryHelper.getStreetRegions(context.getAdminArea(), lat, lon,
					GEOHASH_LEN_5);
			
			Map placeDocsByStreetDocs = null;
			
			List<Suggestion> suggestions = new ArrayList<Suggestion>();

			// The same policy decision on skipping the prefix applies to both searches.
			boolean skipPrefix = policy.skipPrefixForLocalStreetAllfield(query);
			
			STimer.push("LocalStreetAllFieldAvoidPrefixSuggestionCommand-1: search");
			// Uses the modified query, with geohash blocks of length 5 covering distanceInKM
			// around the user.
			placeDocsByStreetDocs = AddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(
					streetRegions, queryModified, request.getSearchMode(),POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_5) , null, context.getLanguages(),
					recallSize, skipPrefix);
			STimer.pop();
			
			STimer.push("LocalStreetAllFieldAvoidPrefixSuggestionCommand-1: retrieve");
			List<Suggestion> streetSuggestions = retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context, placeDocsByStreetDocs,
					AddressType.STREET, null);
			STimer.pop();
			int allFieldMaxRecallCount=0;
			for(Suggestion ss : streetSuggestions){
				boolean matchFound = checkMatchFound(ss,lastTokenProcessedSpeciallyObj.tokenSetWithoutLastCharacter,lastTokenProcessedSpeciallyObj.lastToken);
				// The counter advances only on a match because && skips it otherwise; with
				// post-increment the first five matches see 0 through 4 and are kept, and the
				// sixth sees 5 and is dropped.
				if(matchFound && allFieldMaxRecallCount++<MAX_RECALL)
					suggestions.add(ss);
			}
			
			//********* last token special handling**********
			if(suggestions.size() != 0 && lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded ){
				STimer.push("SpecialLogic-LocalStreetAllfield- Search successful using a single term last token!");
				STimer.pop();
			}
			
			if(suggestions.size() == 0){
				// The fallback asks for only MAX_RECALL (5) documents and adds them without
				// checkMatchFound.
				recallSize = MAX_RECALL; 
				// Fall back to original query search by geohashes if there are no results for last token single term.
				placeDocsByStreetDocs=null;		
				STimer.push("LocalStreetAllFieldAvoidPrefixSuggestionCommand-2: search");
				placeDocsByStreetDocs = AddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(
						streetRegions, query, request.getSearchMode(),POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_5) , null, context.getLanguages(),
						recallSize, skipPrefix);
				STimer.pop();
				
				STimer.push("LocalStreetAllFieldAvoidPrefixSuggestionCommand-2: retrieve");
				suggestions.addAll(retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context, placeDocsByStreetDocs,
						AddressType.STREET, null));
				STimer.pop();
			}

			context.putSuggestionsForTaskType(getTaskType(), suggestions);
			context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
		} catch (TimeLimitingCollector.TimeExceededException e) {
			// A timeout leaves the context without suggestions for this task.
			needSetCache = false;
			STimer.push("LocalStreetAllFieldAvoidPrefixSuggestionCommand query timed out!");
			STimer.pop();
		} catch (Exception e) {
			throw new SearchFlowException(e, e.getMessage());
		}
	}

	@Override
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		
		lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(request.getQuery(),request.getSearchMode());
		
		// Skips when the policy declines, when the query needs no last-token handling, or in the
		// CN region; the last-token object is computed even when skipping.
		return !policy.runStreetAllFieldSuggestionCommand(context, request) || !lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded || Region.is(Region.CN);
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.STREET_LOCAL_SPL_AVOID_PREFIX;
	}	
}
