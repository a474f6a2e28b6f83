/*
 * Suggests faraway airports for the user: it builds a PopularPoiSuggestion from the expanded query
 * set and user position, converts its results, sets a tag query and label on each one, filters
 * them by name match with the raw query, and stores the list under the task type. isSkipSearch
 * lets the policy decide whether doSearch runs at all. A timeout leaves the context untouched and
 * skips setSkipCache. Any other exception is wrapped in SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.KnowledgeSuggestionToAutoSuggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.PopularPoiSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class GlobalAirportSuggestionCommand extends AbstractSuggestionSearchCommand {

	public GlobalAirportSuggestionCommand( POISearcher poiSearcher )
	{
		super( poiSearcher );
	}

	@Override
	protected void doSearch( RequestWrapper< SuggestionRequest > requestWrapper, ContextWrapper< SuggestionContext > contextWrapper, ResponseWrapper< SuggestionResponse > responseWrapper ) throws
			SearchFlowException
	{
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		// The raw request query is used only for the region length check and for setSkipCache, not
		// for the search itself.
		String query = request.getQuery();
		// Assigned only inside the try, and read afterwards only when the search completed.
		List< Suggestion > mergedKes = null;
		// Cleared only on timeout; it decides whether the skip-cache flag is set afterwards.
		boolean isComplete = true;
		try {
			double userLat = request.getUserLat();
			double userLon = request.getUserLon();
			PopularPoiSuggestion ppsea = new PopularPoiSuggestion( context.getQueryExpansionSetForPlacesSearch(), new GeoCode( userLat, userLon ), request.getLocale(), context.getLanguages(), request,
					context );
			STimer.push( "GlobalAirportSuggestionCommand: search & retrieve" );
			// Suggestions come from faraway airports for the expanded query set around the user
			// position.
			try {
				// The timer is popped in the finally block, so the trace stack stays balanced even
				// when the search throws, including on a timeout. The outer catch then pushes its
				// own marker.
				mergedKes = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion( ppsea.suggestFarawayAirport() );
			} finally {
				STimer.pop();
			}

			//attach tag-query, label to each suggestion
			for ( Suggestion knowledgeSug : mergedKes ) {
				// Each suggestion is updated in place, and the same list object is the one stored
				// below.
				knowledgeSug.setTagQuery( SuggestionQueryHelper.getTagQuery( knowledgeSug ) );
				knowledgeSug.setLabel( SuggestionQueryHelper.getLabel( request, knowledgeSug ) );
			}

			// The stored list and the count passed to setSkipCache both come from the list object
			// passed to this call.
			SuggestionQueryHelper.filterSuggestionsBasedOnNameMatchWithQuery( mergedKes, request, context );
			// On a timeout, neither the active command type nor the suggestions are written.
			context.setActiveCommandType( AutoSuggestCmdType.GLOBAL_KNOWLEDGE );
			context.putSuggestionsForTaskType( getTaskType(), mergedKes );
		} catch ( TimeLimitingCollector.TimeExceededException e ) {
			STimer.push( "GlobalAirport query timed out!" );
			isComplete = false;
			STimer.pop();
		} catch ( Exception e ) {
			// Wrapping ends the method here, so the cache step below is also skipped.
			throw new SearchFlowException( e, e.getMessage() );
		}

		// In CN, queries of three characters or fewer never set the skip-cache flag. Elsewhere any
		// completed search does.
		if ( !Region.is( Region.CN ) || query.length() > 3 ) {
			if ( isComplete ) {
				// Example: in CN, a completed search for "abcd" reaches this call but "abc" does
				// not. Outside CN, a completed search always reaches it.
				setSkipCache( CollectionUtils.size( mergedKes ), query, request, context );
			}
		}
	}

	/**
	 * Adds nothing beyond the parent's behaviour.
	 */
	@Override
	protected String getBrandName( Suggestion suggestion, String brand )
	{
		return super.getBrandName( suggestion, brand );
	}

	@Override
	public TaskType getTaskType()
	{
		return TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_NATIONAL_AIRPORT;
	}

	@Override
	protected boolean isSkipSearch( RequestWrapper< SuggestionRequest > requestWrapper, ContextWrapper< SuggestionContext > contextWrapper,
			ResponseWrapper< SuggestionResponse > responseWrapper )
	{
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		// The search runs only when the policy allows it for this context and request.
		return !policy.runGlobalAirportSuggestionCommand( context, request );
	}
}
