/*
 * Suggests street-plus-door-number addresses inside the admin area already recognized in the
 * query, then adds places found at those addresses. doSearch picks the language and country and
 * pulls a door number out of the query text using a rule chosen by region and language. For
 * English it standardizes the query and the door, then searches the street index with both door
 * forms and turns the matched streets into suggestions. The list is stored in the shared
 * SuggestionContext under ADMIN_DOOR, and isSkipSearch lets the inherited policy decide whether
 * doSearch runs at all.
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
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class AdminStreetDoorSuggestionCommand extends
		AbstractLocationSpecificSuggestionSearchCommand {
	
	/**
	 * The searcher goes to the parent and is used through the inherited poiSearcher field for the
	 * place lookups at each matched address.
	 */
	public AdminStreetDoorSuggestionCommand(POISearcher poiSearcher) {
		super(poiSearcher);
	}

	@Override
	protected TaskType getTaskType() {
		return TaskType.ADMIN_DOOR;
	}

	@Override
	protected void doSearch(
			RequestWrapper<SuggestionRequest> flowRequest,
			ContextWrapper<SuggestionContext> context,
			ResponseWrapper<SuggestionResponse> result)
			throws SearchFlowException {
		SuggestionRequest searchRequest = flowRequest.getRequest();
		SuggestionContext suggestionContext = context.getContext();
		// Works on the query with the admin part already removed, so only the street and door text
		// is matched against the context's admin area.
		String searchContent = suggestionContext.getQueryAfterRemoveAdmin();
		double centerLat = searchRequest.getUserLat();
		double centerLon = searchRequest.getUserLon();
		boolean strict = false;
		
		
		String lang;
		String country;
		// An empty locale language falls back to the first primary language of the language
		// context.
		if (!searchRequest.getLocale().getLanguage().isEmpty())
			lang = searchRequest.getLocale().getLanguage();
		else {
			lang = searchRequest.getLanguageContext().getPrimaryLanguages()
					.get(0);
		}
		if (searchRequest.getLocale().getCountry() != null)
			country = searchRequest.getLocale().getCountry();
		else {
			country = searchRequest.getLocationContext().getCountry();
		}
		// Where the door number sits in the query depends on region and language
		String negativeDoor;
		// Taiwan Chinese queries longer than three characters go through getSpecialTWDoor, Korean
		// takes the last numeric term, and every other language takes the first numeric term.
		if (Region.is(Region.TW)
				&& ACLanguage.parse(lang).equals(ACLanguage.CHINESE)
				&& searchContent.length() > 3) {
			negativeDoor = getSpecialTWDoor(searchContent);
		} else if(ACLanguage.parse(lang).equals(ACLanguage.KOREAN)){
			negativeDoor = getLastQueryTermNumeric(searchContent);
		} else {
			negativeDoor = getFirstQueryTermNumeric(searchContent);
		}
		
		// This runs after door extraction, so the door is taken from the unstandardized text and
		// is then rewritten through the request's standardization cache to line up with the
		// standardized street query.
		if (ACLanguage.parse(lang).equals(ACLanguage.ENGLISH)) {
			searchContent = QueryUtil.getStdStreetQuery(
					searchContent, lang, country);
			negativeDoor = QueryUtil.getStdCache(searchRequest)
					.getStdDoorNumber(negativeDoor).toString();
		}

		// Taiwan English queries get the common-word replacement on top of the already
		// standardized street query.
		if (Region.is(Region.TW)
				&& ACLanguage.parse(lang).equals(ACLanguage.ENGLISH)) {
			searchContent = QueryUtil.getStdStreetCommonWordReplaceBodyQuery(
					searchContent, lang, country);
		}
		
		try {
			List<Suggestion> finalSuggestions = new ArrayList<>();
			Map matchedStreetMap;
			STimer.push("AdminStreetDoorSuggestionCommand: Get Street Regions");
			List areas = SuggestionQueryHelper.getStreetIndexAreasFilter(suggestionContext.getAdminArea(), centerLat, centerLon, null);
			STimer.pop();
			String door = getProcessedDoor(negativeDoor);
			STimer.push("AdminStreetDoorSuggestionCommand: Search Street");
			// Both the extracted door and its processed form are passed, with recall capped at
			// DOOR_RECALL_SIZE and non-strict matching.
			matchedStreetMap = AreaAddressSearcherFactory.getStreetSearcher()
					.getDoorStreetsByPrefix(negativeDoor,
							door, 
							areas,
							searchContent, 
							null,
							suggestionContext.getAdminArea(), 
							suggestionContext.getLanguages(), 
							DOOR_RECALL_SIZE, 
							strict);
			STimer.pop();
				
			List<Suggestion> matchedAddressSuggestionList;
			
			STimer.push("AdminStreetDoorSuggestionCommand: Retrieve the results");
			matchedAddressSuggestionList = 
					retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), searchRequest, suggestionContext,
							matchedStreetMap, AddressType.STREET, door);
			STimer.pop();
			if (CollectionUtils.isNotEmpty(matchedAddressSuggestionList)) {
				finalSuggestions.addAll(matchedAddressSuggestionList);

				// The limit is checked once before the loop, so when street results fall short of
				// it every matched street gets a place lookup asking for one result.
				if (finalSuggestions.size() < searchRequest.getLimit()) {
					// Look up places at each matched street address
					for (Suggestion s : matchedAddressSuggestionList) {
						STimer.push("AdminStreetDoorSuggestionCommand: Search and Retrieve");
						List poiResponses = poiSearcher.searchByAddress(areas, s.getAddress(),
								1);
						List<Suggestion> r = retrievePlacesSuggestions(searchRequest, poiResponses);
						STimer.pop();
						finalSuggestions.addAll(r);
					}
				}
			}
			// The list is never null here, so an empty result is still stored for ADMIN_DOOR.
			suggestionContext.putSuggestionsForTaskType(getTaskType(), finalSuggestions);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, checked or unchecked, becomes a SearchFlowException and nothing is
			// stored for this task.
			throw new SearchFlowException(e, e.getMessage());
		}
			
	}

	@Override
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> flowRequest,
			ContextWrapper<SuggestionContext> context,
			ResponseWrapper<SuggestionResponse> result) {
		SuggestionRequest searchRequest = flowRequest.getRequest();
		SuggestionContext suggestionContext = context.getContext();
		// The search is skipped whenever the policy declines to run this command for the context
		// and request.
		return !policy.runAdminStreetDoorSuggestionCommand(suggestionContext,
				searchRequest);
	}

}
