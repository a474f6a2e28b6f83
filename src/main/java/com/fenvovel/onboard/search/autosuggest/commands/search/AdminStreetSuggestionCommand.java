/*
 * Suggests street names inside the admin area recognized in the query, and widens recall with
 * extra street searches for weak candidate interpretations. doSearch resolves language and
 * country, standardizes the street text for English queries in some regions, and searches the
 * street index for the context's admin area. It then searches again for each qualifying tagged
 * candidate and merges those hits into the same map under the keys the street searcher returns.
 * The merged map becomes suggestions that are stored in the SuggestionContext under ADMIN_STREET,
 * and isSkipSearch defers to the inherited policy.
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
import com.fenvovel.onboard.search.autosuggest.datatypes.TaggedCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AdminStreetSuggestionCommand extends
		AbstractLocationSpecificSuggestionSearchCommand {

	@Override
	protected TaskType getTaskType() {
		return TaskType.ADMIN_STREET;
	}

	@Override
	protected void doSearch(
			RequestWrapper<SuggestionRequest> flowRequest,
			ContextWrapper<SuggestionContext> context,
			ResponseWrapper<SuggestionResponse> result)
			throws SearchFlowException {
		SuggestionRequest searchRequest = flowRequest.getRequest();
		SuggestionContext suggestionContext = context.getContext();		
		// Starts from the context's admin-stripped query, which the English branch below may
		// replace.
		String searchContent = suggestionContext.getQueryAfterRemoveAdmin();
		
		String lang;
		String country;
		// A null or empty locale language falls back to the first primary language.
		if (StringUtils.isNotEmpty(searchRequest.getLocale().getLanguage()))
			lang = searchRequest.getLocale().getLanguage();
		else {
			lang = searchRequest.getLanguageContext().getPrimaryLanguages().get(0);
		}
		if (searchRequest.getLocale().getCountry() != null)
			country = searchRequest.getLocale().getCountry();
		else{
			country = searchRequest.getLocationContext().getCountry();
		}
		// For English in China, Taiwan or Korea, the street text is rebuilt from the request's own
		// query without admin rather than from the context value read above.
		if((Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.KR)) 
				&& ACLanguage.parse(lang).equals(ACLanguage.ENGLISH)){
			searchContent = QueryUtil.getStdStreetQuery(
					searchRequest, searchRequest.getQueryWithoutAdmin());
		}

		// Taiwan English then also gets common-word replacement on that standardized text.
		if (Region.is(Region.TW)
				&& ACLanguage.parse(lang).equals(ACLanguage.ENGLISH)) {
			searchContent = QueryUtil
					.getStdStreetCommonWordReplaceBodyQuery(searchContent,
							lang, country);
		}
		
		try {
			List<Suggestion> finalSuggestions = new ArrayList<>();
			Map matchedStreetDocs = new HashMap<>();
			boolean strict = false;
			double centerLat = searchRequest.getUserLat();
			double centerLon = searchRequest.getUserLon();
			STimer.push("AdminStreetSuggestionCommand: Get street regions");
			// The areas come from the context's admin area; each candidate search below uses
			// the areas of its own admin area.
			List areas = SuggestionQueryHelper.getStreetIndexAreas(suggestionContext.getAdminArea(), centerLat, centerLon);
			STimer.pop();
			STimer.push("AdminStreetSuggestionCommand: Search street");
			// Searches the context's admin area with STREET_RECALL_SIZE and non-strict matching,
			// and the returned map becomes the target of the merges below.
			matchedStreetDocs = AreaAddressSearcherFactory.getStreetSearcher()
					.getStreetsByPrefix(areas,
							searchContent,
							null,
							suggestionContext.getAdminArea(),
							suggestionContext.getLanguages(),
							STREET_RECALL_SIZE,
							strict);
			STimer.pop();
			
			// Also search streets for weak, non-premium candidates without a build-up area
			for(TaggedCandidates candidates : suggestionContext.getTaggedCandidatesList()){
				if(candidates.isPreimum() || !candidates.isWeakCandidates()){
					continue;
				}
				// Candidates with no admin area are skipped, while one whose build-up value is
				// blank gets its own area lookup and a search with its candidate query and the
				// context's languages.
				if(null != candidates.getAdminArea() && StringUtils.isBlank(candidates.getAdminArea().getBuildUp())){
					STimer.push("AdminStreetSuggestionCommand: search with candidates");
					
					List candidateAreas = SuggestionQueryHelper.getStreetIndexAreas(candidates.getAdminArea(), centerLat, centerLon);
					Map streets = AreaAddressSearcherFactory.getStreetSearcher()
								.getStreetsByPrefix(candidateAreas, 
										candidates.getCandidateQuery(), 
										null, 
										candidates.getAdminArea(), 
										suggestionContext.getLanguages(), 
										STREET_RECALL_SIZE, 
										strict);
					// Values are cast to List and Collection, so this merge depends on the
					// searcher returning collection values.
					for(Object item : streets.entrySet()){
						Map.Entry entry = (Map.Entry) item;
						// For a key already present, the candidate's documents are appended in
						// place to the list from the first search, and a new key takes the
						// candidate's value as is.
						List docs = (List) matchedStreetDocs.get(entry.getKey());
						if(docs == null){
							matchedStreetDocs.put(entry.getKey(), entry.getValue());
						}else{
							docs.addAll((Collection) entry.getValue());
						}
					}
					STimer.pop();
				}				
			}			
			List<Suggestion> adminStreetSuggestions;
			
			STimer.push("AdminStreetSuggestionCommand: Retrieve the street suggestions");
			// Passes null where the door command passes its processed door.
			adminStreetSuggestions = retrieveAdminStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), searchRequest, suggestionContext,
							matchedStreetDocs, AddressType.STREET, null);

			finalSuggestions.addAll(adminStreetSuggestions);
			STimer.pop();
			suggestionContext.putSuggestionsForTaskType(getTaskType(), finalSuggestions);
		} catch (Exception e) {
			// Any exception from the searches or retrieval is wrapped in SearchFlowException and
			// nothing is stored for ADMIN_STREET.
			throw new SearchFlowException(e, e.getMessage());
		}
	}

	@Override
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> flowRequest,
			ContextWrapper<SuggestionContext> context,
			ResponseWrapper<SuggestionResponse> result) {

		SuggestionRequest searchRequest = flowRequest.getRequest();
		SuggestionContext suggestionContext = context.getContext();
		
		// The search is skipped whenever runAdminStreetCommand returns false for this context and
		// request.
		return !policy
				.runAdminStreetCommand(suggestionContext, searchRequest);
	}

}
