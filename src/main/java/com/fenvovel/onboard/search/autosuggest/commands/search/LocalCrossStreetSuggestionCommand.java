/*
 * Suggests street intersections near the user from a street and cross-street pair that earlier
 * steps placed in the suggestion context. doSearch picks the query pair, possibly the standardized
 * form from QueryUtil, and passes it to retrieveCrossStreet. That method finds candidate street
 * documents either inside the context's admin area or in widening geohash rings around the user,
 * then resolves them into intersection suggestions. Results are stored under CROSS_STREET_LOCAL,
 * which doSearch reads back to decide whether to retry with the standardized pair. Region checks,
 * the request language and the context languages choose both the standardization and the searcher
 * method.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.Timer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.types.SearchComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class LocalCrossStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    
    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
                    
        String street = context.getCrossStreetQueryData().getStreet();
        String xstreet = context.getCrossStreetQueryData().getXstreet();
        // Both parts are required; if either is missing, the command returns without storing
        // anything for CROSS_STREET_LOCAL.
        if (street == null || xstreet == null) {
            return;
        }
        String[] streetQueries = {street, xstreet};
        // The locale language is used when it is non-empty; otherwise the first primary language
        // of the request's language context is used.
        String lang = StringUtils.isNotEmpty(request.getLocale().getLanguage())?request.getLocale().getLanguage():request.getLanguageContext().getPrimaryLanguages().get(0);
        // For CN with English input, unless the index program equals the excluded program name
        // (compared ignoring case), only the standardized pair is searched and there is no retry.
        if(Region.is(Region.CN) && ACLanguage.parse(lang).equals(ACLanguage.ENGLISH) &&
        		!ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
        	String[] streetQueriesSpc = QueryUtil.getStdCrossStreetQuery(request, context);
        	retrieveCrossStreet(request, context, streetQueriesSpc);
        } else {
        	// Elsewhere the raw pair goes first, and the standardized pair is tried only if this
        	// stored an empty list and the standardized form actually differs.
        	retrieveCrossStreet(request, context, streetQueries);
        	//if no results found, retry with the standardized cross street query
        	if(CollectionUtils.isEmpty(context.getSuggestionsForTaskType(TaskType.CROSS_STREET_LOCAL))) {
        		String[] streetQueriesSpc = QueryUtil.getStdCrossStreetQuery(request, context);
        		// Avoids a second identical search: raw {"Main St","Oak Ave"} against standardized
        		// {"main st","oak ave"} counts as equal. A retry overwrites the empty result under
        		// the same task type.
        		if(isDiff(streetQueries, streetQueriesSpc))
        			retrieveCrossStreet(request, context, streetQueriesSpc);
        	}
        }
    }

    /**
     * Returns false only when both arrays are non-null, have the same length and match position by
     * position ignoring case; two null elements at the same position count as equal.
     */
    private boolean isDiff(String[] arr1, String[] arr2) {
		if(arr1==null || arr2==null || arr1.length!=arr2.length)
			return true;
		for(int i=0; i<arr1.length; i++) {
			if(!StringUtils.equalsIgnoreCase(arr1[i], arr2[i]))
				return true;
		}
		return false;
	}

	/**
	 * Runs one full lookup for a {street, cross street} pair and replaces what is stored under
	 * CROSS_STREET_LOCAL; streetQueries needs at least two entries because index 1 is read
	 * unconditionally.
	 */
	public void retrieveCrossStreet(SuggestionRequest request, SuggestionContext context, String[] streetQueries)
			throws SearchFlowException {

        String query = request.getQuery().trim().toLowerCase(Locale.ROOT);
        boolean belongToAdmin = false;
        String street = StringUtils.trim(streetQueries[0]);
        String xstreet = StringUtils.trim(streetQueries[1]);
        String lang = StringUtils.isNotEmpty(request.getLocale().getLanguage())?request.getLocale().getLanguage():request.getLanguageContext().getPrimaryLanguages().get(0);
        // The country is used only by the TW standardization below and comes from the locale
        // unless the locale's country is null.
        String country = request.getLocale().getCountry()!=null?request.getLocale().getCountry():request.getLocationContext().getCountry();
        if(Region.is(Region.TW) && ACLanguage.parse(lang).equals(ACLanguage.ENGLISH)) {
        	// Standardizes from the untrimmed inputs, replacing the trimmed values set above.
        	street = QueryUtil.getStdStreetCommonWordReplaceBodyQuery(streetQueries[0], lang, country);
        	xstreet = QueryUtil.getStdStreetCommonWordReplaceBodyQuery(streetQueries[1], lang, country);
        }
        
        try {

            new Timer().start();
            
            double userLat = request.getUserLat();
            double userLon = request.getUserLon();

            STimer.push("LocalCrossStreetSuggestionCommand: get street regions");
            // Street index areas are derived from the admin area and the user's position, and this
            // same list is passed to every searcher call below.
            List<IndexArea> streetRegions = SuggestionQueryHelper.getStreetIndexAreasFilter(context.getAdminArea(), userLat, userLon,
                null);
            STimer.pop();

            List<Suggestion> suggestions = new ArrayList<>();

            int recallSize = CROSS_STREET_RECALL_SIZE;
            
            // Raises recall to 100 for CN when the street text holds only Latin letters and
            // whitespace and the locale language is Chinese; "Nanjing Road" qualifies, "Nanjing
            // Rd." does not because of the period.
            if (Region.is(Region.CN) && street.matches("^[A-Za-z\\s]+$") && request.getLocale() != null && Locale.CHINESE.getLanguage().equals(request.getLocale().getLanguage())) {
                recallSize = 100;
            }

            Map<IndexArea, List<Integer>> streetDocs = null;

            // first try streets within the admin area
            if (context.getAdminArea() != null) {
                // With an admin area, one search scoped to that area is made, with no geohash
                // blocks and belongToAdmin false.
                STimer.push("LocalCrossStreetSuggestionCommand: search with admin");

                // TW with ENG among the context languages searches both names at once. Outside TW
                // and CN, or in CN with SZM, all fields are searched using the request's search
                // mode. The remaining cases (TW without ENG, CN without SZM) use the plain street
                // prefix search.
                if (Region.is(Region.TW) && context.getLanguages().contains("ENG")) {
                	streetDocs = AreaAddressSearcherFactory.getStreetSearcher().getXStreetsByPrefix(streetRegions, street, xstreet, null, context.getAdminArea(), context.getLanguages(), recallSize, belongToAdmin);
                } else if (!Region.is(Region.TW) && (!Region.is(Region.CN) || context.getLanguages().contains("SZM"))) {
                	streetDocs = AreaAddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(streetRegions, street, request.getSearchMode(), null, context.getAdminArea(), context.getLanguages(), recallSize, belongToAdmin);
                } else {
                	streetDocs = AreaAddressSearcherFactory.getStreetSearcher().getStreetsByPrefix(streetRegions, street, null, context.getAdminArea(), context.getLanguages(), recallSize, belongToAdmin);
                }

                STimer.pop();

                STimer.push("LocalCrossStreetSuggestionCommand: retrieve with admin");
                // Uses the street and xstreet values that TW standardization may have replaced,
                // unlike the ring search below.
                List<Suggestion> sgsts = SuggestionQueryHelper.retrieveXstreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(),
                    request, context, streetDocs, AddressType.STREET, street, streetQueries.length > 1 ? StringUtils.trim(xstreet) : "",
                    RECALL_SIZE);
                STimer.pop();

                if (CollectionUtils.isNotEmpty(sgsts)) {
                    suggestions.addAll(sgsts);
                }

            } else {
                // Doc IDs already seen in inner rings; they are removed from each later ring's
                // hits so the same streets are not resolved twice.
                Set<Integer> foundedStreetIds = new HashSet<>();
                // Without an admin area, the searchers receive belongToAdmin true, the opposite of
                // the branch above.
                belongToAdmin = true;

		        // widen the search radius step by step, skipping blocks already searched
		        List<String> outterRegions = new ArrayList<>();
		        // Radii are tried in array order, and each pass searches only the length-5 geohash
		        // blocks that earlier passes did not cover.
		        double[] searchRadiuses = LocalCrossStreetSuggestionCommand.distanceRangeArray;
		        for (double searchRadius : searchRadiuses) {
		            
		            List<String> subRegions = GeohashHelper.getGeohashBlocksByRadius(userLat, userLon, searchRadius, GEOHASH_LEN_5);
		            // Example: if the first radius yields blocks {a, b} and the second yields {a,
		            // b, c, d}, the second pass searches only {c, d}.
		            subRegions.removeAll(outterRegions);

		            // A radius that adds no new blocks is skipped without searching.
		            if(subRegions.size() < 1) {
		                continue;
		            }
		            
		            STimer.push("LocalCrossStreetSuggestionCommand: search without admin");
		            
		            if (Region.is(Region.TW) && context.getLanguages().contains("ENG")) {
		            	streetDocs = AreaAddressSearcherFactory.getStreetSearcher().getXStreetsByPrefix(streetRegions, street, xstreet, subRegions, null, context.getLanguages(), recallSize, belongToAdmin);
		            } else if (!Region.is(Region.TW) && (!Region.is(Region.CN) || context.getLanguages().contains("SZM"))) {
		            	streetDocs = AreaAddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(streetRegions, street, request.getSearchMode(), subRegions, null, context.getLanguages(), recallSize, belongToAdmin);
		            } else {
		            	streetDocs = AreaAddressSearcherFactory.getStreetSearcher().getStreetsByPrefix(streetRegions, street, subRegions, null, context.getLanguages(), recallSize, belongToAdmin);
		            }
                    
		            STimer.pop();
		            
		            if(streetDocs != null){
		                for(Map.Entry<IndexArea, List<Integer>> entry: streetDocs.entrySet()){
		                    List<Integer> docIds = entry.getValue();
		                    // Mutates the lists inside streetDocs in place, so getStreetDocCount
		                    // and the retrieval below see only new doc IDs.
		                    docIds.removeAll(foundedStreetIds);
		                }
		            }

		            if (getStreetDocCount(streetDocs) > 0) {

		                STimer.push("LocalCrossStreetSuggestionCommand: retrieve without admin");
		                // Here the raw streetQueries entries are passed, not the street and
		                // xstreet values that TW standardization may have replaced.
		                List<Suggestion> sgsts = SuggestionQueryHelper.retrieveXstreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(),
                            request, context, streetDocs, AddressType.STREET, streetQueries[0], streetQueries.length > 1 ? StringUtils.trim(streetQueries[1]) : "",
                            RECALL_SIZE);
		                STimer.pop();

		                if (CollectionUtils.isNotEmpty(sgsts)) {
		                    suggestions.addAll(sgsts);
		                    // Stops at the first ring that yields any suggestion, so wider rings
		                    // are not searched.
		                    break;
		                }
		            }

		            // Reached when a ring gave no suggestions; its doc IDs and blocks are recorded
		            // so the next, wider ring excludes them.
		            foundedStreetIds.addAll(getStreetDocIds(streetDocs));
		            outterRegions.addAll(subRegions);
		        }
		    }

            // Even an empty result is stored, which lets doSearch detect the empty case and retry
            // with the standardized pair.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
            setTaskType(suggestions);
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL);
            
        } catch (Exception e) {
            // Any failure in the lookup is rethrown as SearchFlowException, and the store above is
            // not reached, so the previous entry for this task type stays in place.
            throw new SearchFlowException(e, e.getMessage());
        }
    }
    
    @Override
    public TaskType getTaskType() {
        return TaskType.CROSS_STREET_LOCAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper) {
        
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        SearchComponent caller = request.getSearchComponent();
        
        // Word prediction callers never run this command, whatever the policy says.
        if (SearchComponent.WORDPREDICTION.equals(caller)) {
            return true;
        }
        
        return !policy.runLocalCrossStreetSuggestionCommand(context, request);
    }

}
