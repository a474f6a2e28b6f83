/*
 * Fetches place suggestions by running a subclass-built Lucene query against the POI searcher and
 * turning the hits into one suggestion group. generateSuggestions asks the subclass for the query
 * through getQuery, then runQuery adds the request filter and searches with this class's recall
 * size and the inherited timeout. convertToSuggestionsFromDocsIds loads the matched documents, and
 * every suggestion is tagged with getMatchedFieldList. Timer entries are pushed and popped in
 * pairs around the search and the retrieval steps.
 */
package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.places.commons.PlaceSearchQueryHelper;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.places.PlaceSuggestionQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.places.policy.PlaceSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.places.policy.PlaceSuggestionCommandPolicyFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * AbstractPlaceSuggestionCommand fetches place suggestions.
 */
public abstract class AbstractPlaceSuggestionCommand extends AbstractSuggestionCommand
{
	// default recall size for place suggestion
	private static int DEFAULT_RECALL_SIZE = 10;
	/**
	 * Every suggestion receives this same fixed-size list instance through getMatchedFieldList, so
	 * adding to it fails and changing an element would affect them all.
	 */
	private static List<Tag> DEFAULT_TAGLIST = Arrays.asList(Tag.BRAND);

	// poi searcher
	protected POISearcher poiSearcher = SearcherFactory.getPoiSearcher();
	protected ChainSearcher chainSearcher = SearcherFactory.getChainSearcher();
	protected CategorySearcher categorySearcher = SearcherFactory.getCategorySearcher();

	// query analyzer
	protected Analyzer queryAnalyzer = SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer();

	// place command policy
	protected PlaceSuggestionCommandPolicy placeCommandPolicy = PlaceSuggestionCommandPolicyFactory
			.getPolicy(Region.getCurrentRegion());

	/**
	 * Any failure, including a timeout, is rethrown as SearchFlowException, so callers never see a
	 * raw IOException or query-building exception.
	 */
	@Override
	public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
	{
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		SuggestionCandidates candidates = new SuggestionCandidates();
		try
		{
			List<Suggestion> suggestions = new ArrayList<>();
			// Built by the concrete subclass; any exception it throws ends up in the generic catch
			// below.
			Query query = getQuery(requestWrapper, contextWrapper, responseWrapper);
			STimer.push("Search command time ");
			// run query to get place list
			List<Integer> docsIds = runQuery(query, request, getRecallSize(request, context), getAutoSuggestTimeOut());
			STimer.pop();
			STimer.push("Retrieval time");
			// Null and empty results both take this path, and the "Retrieval time" entry is popped
			// first so the push/pop pairs stay balanced.
			if (CollectionUtils.isEmpty(docsIds))
			{
				STimer.pop();
				return SuggestionCandidates.EMPTY;
			}
			suggestions.addAll(convertToSuggestionsFromDocsIds(request, docsIds));
			for (Suggestion suggestion : suggestions)
			{
				// Each suggestion in the batch gets the same tag list, BRAND unless a subclass
				// overrides getMatchedFieldList.
				suggestion.setMatchedFieldList(getMatchedFieldList());
			}
			STimer.pop();
			// All hits from one search go into a single group labelled with this command's task
			// type.
			candidates.addGroup(new SuggestionGroup(suggestions, getTaskType()));
		}
		catch (TimeLimitingCollector.TimeExceededException timeExceededException)
		{
			// Pushes and pops immediately, leaving one timer entry that names the task type of the
			// command that timed out.
			STimer.push(getTaskType() + " query timed out!");
			STimer.pop();
			throw new SearchFlowException(timeExceededException, timeExceededException.getMessage());

		}
		catch (Exception e)
		{
			throw new SearchFlowException(e, e.getMessage());
		}
		return candidates;
	}

	/**
	 * The list created first is replaced by the one returned from retrievePlacesSuggestions, which
	 * loads the POI documents for the given ids.
	 */
	protected List<Suggestion> convertToSuggestionsFromDocsIds(SuggestionRequest request, Collection<Integer> docsIds)
			throws IOException
	{
		List<Suggestion> suggestions = new ArrayList<>();
		suggestions = AbstractSuggestionSearchCommand.retrievePlacesSuggestions(request, docsIds, poiSearcher,
				getTaskType());
		return suggestions;
	}

	/**
	 * The caller's query is combined with the request's filters before searching. A search that
	 * runs past timeOut throws TimeExceededException back to generateSuggestions instead of
	 * returning partial ids.
	 */
	protected List<Integer> runQuery(Query query, SuggestionRequest request, int recallSize, long timeOut)
			throws TimeLimitingCollector.TimeExceededException, IOException
	{
		List<Integer> docsIds = new ArrayList<>();
		Query queryWithFilter = PlaceSearchQueryHelper.getFilterQuery(query, request);
		docsIds = poiSearcher.searchDocsWithTimeLimitThrowsException(queryWithFilter, recallSize, timeOut);
		return docsIds;
	}

	/**
	 * The whole input text becomes one term, without being split into words, and is given to the
	 * brand prefix builder together with the field name "NAME_EXACT".
	 */
	protected Query getPrefixNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException
	{
		Object query = null;
		String inputText = request.getQuery();
		List<String> terms = Arrays.asList(inputText);
		query = PlaceSuggestionQueryHelper.getBrandPrefixQuery(terms, "NAME_EXACT");
		return (Query) query;
	}

	@Override
	protected Component getComponent()
	{
		return Component.PLACES;
	}

	/**
	 * Ignores both arguments and always returns 10, whatever the request or context contains.
	 */
	@Override
	protected int getRecallSize(SuggestionRequest request, SuggestionContext context)
	{
		return DEFAULT_RECALL_SIZE;
	}

	protected List<Tag> getMatchedFieldList()
	{
		return DEFAULT_TAGLIST;
	}
}
