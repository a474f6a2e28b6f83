/*
 * Suggests important airports whose fields match the raw query, searched within the landmark index
 * areas derived from the tagged admin area or the user's position. doSearch runs only when the
 * inherited policy allows it (isSkipSearch). It turns the searcher's hits into suggestions,
 * decides cache skipping from their count, stores them under the AIRPORT_ALLFIELD task type and
 * marks LOCAL_ALLFIELD as the active command type. Any failure is rethrown as a
 * SearchFlowException carrying the original message.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AirportAllFieldSuggestionCommand extends AbstractSuggestionSearchCommand {

	public AirportAllFieldSuggestionCommand( POISearcher poiSearcher )
	{
		super( poiSearcher );
	}

	@Override
	protected void doSearch( RequestWrapper< SuggestionRequest > requestWrapper, ContextWrapper< SuggestionContext > contextWrapper, ResponseWrapper< SuggestionResponse > responseWrapper )
			throws SearchFlowException
	{
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		String query = request.getQuery();

		try {
			// Airports are searched in the landmark index areas of the admin area or user position.
			List< Suggestion > idxSugs = retrievePlacesSuggestions( request, poiSearcher.suggestImportantAirportAllField(
					SuggestionQueryHelper.getLandmarkIndexAreas( context.getAdminArea(), request.getUserLat(), request.getUserLon() ), query ) );

			// The number of suggestions found decides, through the inherited setSkipCache, whether
			// this response may be cached.
			setSkipCache( CollectionUtils.size( idxSugs ), query, request, context );
			context.putSuggestionsForTaskType( getTaskType(), idxSugs );
			context.setActiveCommandType( AutoSuggestCmdType.LOCAL_ALLFIELD );
		} catch ( Exception e ) {
			// Wrapping keeps the cause and message, so the flow framework gets one exception type
			// from every search command.
			throw new SearchFlowException( e, e.getMessage() );
		}
	}

	/**
	 * Builds the label as name, city and state joined by ", ", for example "Name, City, ST".
	 * Commons-lang join writes a null city or state as an empty string, so the separators stay in
	 * place.
	 */
	protected String setLabel( SuggestionRequest request, Suggestion suggestion )
	{
		String brandSeparator = ", ";
		String name = suggestion.getPlace().getName();
		String city = suggestion.getPlace().getCity();
		String state = suggestion.getPlace().getState();
		String tags = StringUtils.join( new String[] { city, state }, brandSeparator );
		String label = name + brandSeparator + tags;
		suggestion.setLabel( label );
		return label;
	}

	@Override
	public TaskType getTaskType()
	{
		return TaskType.AIRPORT_ALLFIELD;
	}

	@Override
	protected boolean isSkipSearch( RequestWrapper< SuggestionRequest > requestWrapper, ContextWrapper< SuggestionContext > contextWrapper,
			ResponseWrapper< SuggestionResponse > responseWrapper )
	{
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		// Skips the search unless the inherited policy approves this request and context.
		return !policy.runAirportAllFieldSuggestionCommand( context, request );
	}


}
