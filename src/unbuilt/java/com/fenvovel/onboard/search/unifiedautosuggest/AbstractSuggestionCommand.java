package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.autosuggest.commands.search.SkipCommandCache;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.RankUtil;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;

import java.io.IOException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
 * AbstractSuggestionCommand is the command class to generate suggestions
 */
public abstract class AbstractSuggestionCommand
		extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
		implements SuggestionGenerator
{
	/**
	 * This is the recall size for commands that do not override getRecallSize.
	 */
	protected static final int DEFAULT_RECALL_SIZE = 10;

	// query timeout
	protected static final long DEFAULT_TIMEOUT = RankingConfig.getInstance().getAutoSuggestQueryTimeOut();

	// cache of queries whose search can be skipped
	private SkipCommandCache cache = new SkipCommandCache();

	/**
	 * get the given command's task type
	 *
	 * @return the task type
	 */
	protected abstract TaskType getTaskType();

	/**
	 * get the result group's scope
	 *
	 * @return the scope type
	 */
	protected abstract SuggestionScopeType getSuggestionScopeType();

	/**
	 * get the autosuggest compnent for the command
	 *
	 * @return
	 */
	protected abstract Component getComponent();

	/**
	 * check whether the current command should call cache mechanism
	 *
	 * @return if skip, return true otherwise, return false
	 */
	protected abstract boolean shouldSkipCache();

	/**
	 * get auto suggest time out
	 *
	 * @return
	 */
	protected long getAutoSuggestTimeOut()
	{
		// DEFAULT_TIMEOUT is read from RankingConfig once, when the class loads, so later config
		// changes are not seen here.
		return DEFAULT_TIMEOUT;
	}

	/**
	 * get the query object
	 *
	 * @param requestWrapper
	 * @param contextWrapper
	 * @param responseWrapper
	 * @return
	 * @throws IOException
	 * @throws QueryBuildFaildException
	 * @throws ParseException
	 */
	protected abstract Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException,
			ParseException;

	protected int getRecallSize(SuggestionRequest request, SuggestionContext context)
	{
		return DEFAULT_RECALL_SIZE;
	}

	/**
	 * The order matters. Suggestions are generated and ranked, then the empty-result cache is
	 * updated from the final count, and only then are the candidates published to the context.
	 */
	@Override
	protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
	{
		SuggestionCandidates candidates = generateSuggestions(requestWrapper, contextWrapper, responseWrapper);
		RankUtil.rankSuggestionsWithoutWeight(requestWrapper.getRequest(),
				contextWrapper.getContext(), candidates.getAllSuggestions());
		// CollectionUtils.size returns 0 for a null collection, so a null list is cached like an
		// empty one.
		setSkipCache(CollectionUtils.size(candidates.getAllSuggestions()), requestWrapper.getRequest().getQuery(),
				requestWrapper.getRequest(), contextWrapper.getContext());
		//add the generated Candidates into context
		addSuggestionCandidateToContext(candidates, requestWrapper, contextWrapper, responseWrapper);
	}

	private void addSuggestionCandidateToContext(SuggestionCandidates candidates,
			RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper)
	{
		// Candidates are stored under this command's component; TieredSuggestionCommand reads them
		// back by component.
		contextWrapper.getContext().addSuggestionCandidates(getComponent(), candidates);
	}

	/**
	 * put the current query into the cache if necessary
	 *
	 * @param count
	 * @param query
	 * @param request
	 * @param context
	 */
	protected void setSkipCache(int count, String query, SuggestionRequest request, SuggestionContext context)
	{
		// Only zero-result queries are recorded, and only by commands whose shouldSkipCache
		// returns true. A later identical key then skips the search.
		if (shouldSkipCache() && count == 0)
		{
			cache.setCache(query, getLocationCacheString(request, context));
		}
	}

	/**
	 * get the location relative string from request
	 *
	 * @param request
	 * @param context
	 * @return
	 */
	protected String getLocationCacheString(SuggestionRequest request, SuggestionContext context)
	{
		String geoHash = "";
		// Non-local scopes add no location part to the key, so a cached query is skipped
		// everywhere.
		if (getSuggestionScopeType() != SuggestionScopeType.LOCAL)
		{
			return geoHash;
		}
		// For local scope, the key includes a 4-character geohash of the user position. The same
		// query in another cell is therefore searched again.
		geoHash = GeohashHelper.getGeohash(request.getUserLat(), request.getUserLon(),
				4);
		return geoHash;
	}

	/**
	 * check whether current command could skil the search if the query is cached
	 *
	 * @param requestWrapper
	 * @param contextWrapper
	 * @param responseWrapper
	 * @return
	 */
	@Override
	final protected boolean isSkipped(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
	{
		SuggestionRequest request = requestWrapper.getRequest();
		String query = request.getQuery();
		// The key must be built exactly as in setSkipCache, or recorded entries never match.
		boolean skip = cache.skip(query, getLocationCacheString(request, contextWrapper.getContext()));
		boolean doSearch = isSkipSearch(requestWrapper, contextWrapper, responseWrapper);
		// The command is skipped on a cache hit or when the subclass hook says so.
		boolean result = skip || doSearch;
		return result;
	}

	/**
	 * check whether current query should be skipped, skip this command if returns true, MUST override this method if
	 * the caching behavior are required
	 *
	 * @param requestWrapper
	 * @param contextWrapper
	 * @param responseWrapper
	 * @return
	 */
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
	{
		// By default a command is never skipped except through the cache.
		return false;
	}
}
