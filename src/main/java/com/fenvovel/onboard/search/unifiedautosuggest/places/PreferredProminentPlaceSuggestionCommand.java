/*
 * Runs a staged prominent-place search and turns the hits into one suggestion group. The name
 * query from getNameQuery and the type query from getPopularPlaceTypeQuery form a single cached
 * filter that every stage reuses. The stages are an optional divergence check, the nearby geo
 * tiers, the current country, and then an unrestricted global search. They append to one shared
 * candidate list and stop once it holds ENOUGH_DOC_NUM entries, after which generateSuggestions
 * drops duplicates and tags the group. Subclasses supply the name query, task type and scope,
 * since this class returns null for the last two.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.datatypes.UniqueDocId;
import org.apache.lucene.document.Document;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.queryunderstanding.PlaceQueryHelper;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.places.factual.PlaceRankTierType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;

public class PreferredProminentPlaceSuggestionCommand extends ProminentPlaceSuggestionCommand
{

    /**
     * Caps how many hits the divergence check will list. One extra id is collected, so a count of
     * 11 shows there are more than 10.
     */
    private static int MAX_DOC_COLLECT_NUM = 10;
    /**
     * Per-stage cap on the documents collected from each geo tier, from the current country and
     * from the global search.
     */
    private static int MAX_TIER_DOC_COLLECT_NUM = 10;
    /**
     * Candidate count that ends the staged search; it is checked after each stage and after each
     * nearby tier. isSkipSearch also skips this command when at least this many landmark results
     * already exist.
     */
    private static int ENOUGH_DOC_NUM = 3;

    /**
     * Task types whose existing place results isSkipSearch counts.
     */
    private static List<TaskType> LANDMARK_TASKTYPE_LIST = Arrays.asList(TaskType.LANDMARK_LOCAL);

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
                                                    ContextWrapper<SuggestionContext> contextWrapper,
                                                    ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException
    {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext suggestContext = contextWrapper.getContext();
        SuggestionCandidates suggestionCandidates = new SuggestionCandidates();
        try
        {

            // Keeps the first of any suggestions that are equal under Suggestion.equals. The stage
            // thresholds were checked before this step, so duplicates still counted toward
            // ENOUGH_DOC_NUM.
            List<Suggestion> candidateList = new ArrayList<>();
            List<Suggestion> suggestions = retrievePopularSuggestion(request, suggestContext);
            for (Suggestion suggestion : suggestions)
            {
                if (!candidateList.contains(suggestion))
                {
                    candidateList.add(suggestion);
                }
            }
            //set matched field list
            for (Suggestion suggestion:candidateList){
                // Every kept suggestion gets the same matched field list from getMatchedFieldList.
                suggestion.setMatchedFieldList(getMatchedFieldList());
            }
            suggestionCandidates.addGroup(new SuggestionGroup(candidateList,getTaskType()));

        } catch (TimeLimitingCollector.TimeExceededException e)
        {
            STimer.info("timeout",getTaskType());
            throw new SearchFlowException("timeout", e.getMessage());
        } catch (Exception ex)
        {
            throw new SearchFlowException(ex, ex.getMessage());
        }

        return suggestionCandidates;
    }


    /**
     * Combines the name and type queries with AND. The name query is required, and the type part
     * is a nested query of SHOULD clauses. With the boost-level flag off, the type query alone is
     * required; with it on, a document passes by matching either the type query or the
     * GLOBAL_BOOST_L1 level query.
     */
    protected BooleanQuery buildPopularPlaceQuery(SuggestionRequest request,
                                                  SuggestionContext suggestContext,
                                                  Query query) throws IOException, ParseException
    {
        BooleanQuery mainQuery = new BooleanQuery();
        mainQuery.add(query, BooleanClause.Occur.MUST);


        //place category type
        BooleanQuery placeTypeQuery = new BooleanQuery();
        placeTypeQuery.add(getPopularPlaceTypeQuery(request, suggestContext), BooleanClause.Occur.SHOULD);
        if(SearchConfig.getConf().getBoolean("placerank.boostlevel.unifiedautosuggest"))
        {
            placeTypeQuery.add(
                    PlaceSuggestionQueryHelper.getLevelQuery(PlaceRankTierType.GLOBAL_BOOST_L1.getBoostLevel()),
                    BooleanClause.Occur.SHOULD
            );
        }
        mainQuery.add(placeTypeQuery, BooleanClause.Occur.MUST);
        return mainQuery;
    }

    /**
     * An IOException from the hit check counts as no hit, so the current-country stage is skipped
     * instead of failing the request.
     */
    protected boolean isCountryIndexed(Query query)
    {
        boolean result = false;
        try
        {
            result = poiSearcher.hasHit(query);
        } catch (IOException e)
        {
            result = false;
        }
        return result;
    }
    protected List<Suggestion> retrievePopularSuggestion(SuggestionRequest request,
                                                         SuggestionContext suggestContext) throws Exception
    {
        List<Suggestion> candidates = new ArrayList<>();
        // The character length of the raw query drives both policy thresholds below.
        int queryLength = request.getQuery().length();
        //short query
        if (queryLength < placeCommandPolicy.getLocalPreferredPlaceMinLength(request,suggestContext))
        {
            return candidates;
        }

        Query popularNameQuery = getNameQuery(request, suggestContext);
        // Guards subclasses whose getNameQuery returns null; the search then ends with no
        // suggestions.
        if (popularNameQuery == null)
        {
            return candidates;
        }
        BooleanQuery popularPlaceQuery = buildPopularPlaceQuery(request, suggestContext, popularNameQuery);

        // Every geo-restricted stage reuses this same filter, so caching its per-segment result
        // saves re-running the name and type query for each tier.
        Filter popularPlaceFilter = new CachingWrapperFilter(new QueryWrapperFilter(popularPlaceQuery));
        //step 0 divergent query
        Query currentCountryGeoQuery = null;
        List<UniqueDocId> allDocList = null;
        // Only queries longer than the divergent length run this check, which counts the filter's
        // matches with no geo limit. No match ends the search empty, because every later stage is
        // limited by the same query. One to 10 matches become suggestions directly, while 11 is
        // too many to list and falls through to the geo stages.
        if (queryLength > placeCommandPolicy.getDivergentQueryLength(request,suggestContext))
        {
            allDocList = collectAllDocIds(new ConstantScoreQuery(popularPlaceFilter), request, MAX_DOC_COLLECT_NUM + 1);

            if (CollectionUtils.isEmpty(allDocList))
            {
                return candidates;
            }

            if (allDocList.size() <= MAX_DOC_COLLECT_NUM)
            {
                selectGoodSuggestionById(request, suggestContext, allDocList, candidates);
                // If none of the ids yields a good suggestion, the geo stages still run.
                if (CollectionUtils.isNotEmpty(candidates))
                {
                    return candidates;
                }
            }
        }

        //step 1 searcher nearby
        searchNearby(request, suggestContext, popularPlaceFilter, candidates);
        if (candidates.size() >= ENOUGH_DOC_NUM)
        {
            return candidates;
        }

        //step 2 current country

        currentCountryGeoQuery = getCurrentCountryGeoQuery(request, suggestContext);
        if(isCountryIndexed(currentCountryGeoQuery))
        {
            searchInCurrentCountry(request, suggestContext, popularPlaceFilter, currentCountryGeoQuery, candidates);
        }

        if (candidates.size() >= ENOUGH_DOC_NUM)
        {
            return candidates;
        }
        //global search
        List<Document> globalDocList =
                collectAllDocument(popularPlaceQuery, request, MAX_TIER_DOC_COLLECT_NUM);

        List<Suggestion> globalCandidates = selectGoodSuggestion(request, suggestContext, globalDocList);
        candidates.addAll(globalCandidates);

        return candidates;
    }



    /**
     * Tries the context's tiered geo queries in their given order, each filtered by the
     * popular-place filter and capped at MAX_TIER_DOC_COLLECT_NUM documents. It stops after the
     * first tier that brings the shared list to ENOUGH_DOC_NUM. For example, tiers giving 1, 1 and
     * 2 suggestions stop after the third with 4 entries.
     */
    protected void searchNearby(SuggestionRequest request,
                                SuggestionContext suggestContext, Filter popularSearchFilter,
                                List<Suggestion> candidates) throws IOException, ParseException
    {
        for (Query nearByQuery : suggestContext.getPlaceSuggestionGeoQuery().getTieredPreferredPlaceGeoQueryList())
        {
            List<Document> tieredqueryDocList = collectAllDocument(
                    new FilteredQuery(nearByQuery, popularSearchFilter), request, MAX_TIER_DOC_COLLECT_NUM);
            List<Suggestion> nearbyCandidates = selectGoodSuggestion(request, suggestContext,
                    tieredqueryDocList);
            candidates.addAll(nearbyCandidates);
            if (candidates.size() >= ENOUGH_DOC_NUM)
            {
                return;
            }
        }
    }


    /**
     * Makes a single pass over the whole current country and appends its suggestions to the shared
     * list. The country itself does not check ENOUGH_DOC_NUM; the caller does that afterwards.
     */
    protected void searchInCurrentCountry(SuggestionRequest request, 
                                          SuggestionContext suggestContext, Filter popularSearchFilter,
                                          Query currentCountryGeoQuery,List<Suggestion> candidates) throws IOException,ParseException{
        List<Document> allCountryDocList;
        allCountryDocList = collectAllDocument(
                new FilteredQuery(currentCountryGeoQuery, popularSearchFilter), request, MAX_TIER_DOC_COLLECT_NUM);
        List<Suggestion> allCountryCandidates = selectGoodSuggestion(request, suggestContext,
                allCountryDocList);
        candidates.addAll(allCountryCandidates);
    }


    protected void searchInGlobal(SuggestionRequest request,
                                  SuggestionContext suggestContext, Filter popularSearchFilter,List<Suggestion> candidates) throws IOException,ParseException
    {
        List<Document> tieredqueryDocList;
        List<Query> geoQueryList = new ArrayList<>();
        geoQueryList.addAll(suggestContext.getPlaceSuggestionGeoQuery().getTieredPreferredPlaceGeoQueryList());
        Query currentCountryGeoQuery = getCurrentCountryGeoQuery(request, suggestContext);
        if(poiSearcher.hasHit(currentCountryGeoQuery))
        {
            geoQueryList.add(currentCountryGeoQuery);
        }
        for (Query nearByQuery : geoQueryList)
        {
            tieredqueryDocList = collectAllDocument(
                    new FilteredQuery(nearByQuery, popularSearchFilter), request, MAX_TIER_DOC_COLLECT_NUM);
            List<Suggestion> nearbyCandidates = selectGoodSuggestion(request, suggestContext,
                    tieredqueryDocList);
            candidates.addAll(nearbyCandidates);
            if (candidates.size() >= ENOUGH_DOC_NUM)
            {
                break;
            }
        }
    }
    protected List<Query> getTierdGeoQueryList(SuggestionRequest request, SuggestionContext suggestContext)
    {
        List<Query> geoQueryList = new ArrayList<>();
        geoQueryList.addAll(suggestContext.getPlaceSuggestionGeoQuery().getTieredPreferredPlaceGeoQueryList());
        try
        {
            Query currentCountryGeoQuery = getCurrentCountryGeoQuery(request, suggestContext);
            if (poiSearcher.hasHit(currentCountryGeoQuery))
            {
                geoQueryList.add(currentCountryGeoQuery);
            }
        } catch (IOException e)
        {

        } catch (ParseException e)
        {

        }

        return geoQueryList;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper
    ) throws IOException, QueryBuildFaildException, ParseException
    {
        // Returns null because this class searches through generateSuggestions and getNameQuery
        // rather than through this hook.
        return null;
    }

    @Override
    protected Query getPopularPlaceTypeQuery(SuggestionRequest request,
                                             SuggestionContext suggestContext) throws IOException, ParseException
    {
        BooleanQuery result = new BooleanQuery();
        try
        {
            // IMPORTANCE must be POPULARCATEGORY. Since a MUST clause is present, the ParentPOI
            // term and the extra categories are optional: they only raise the score and never add
            // matches.
            result.add(new TermQuery(new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name())),
                    BooleanClause.Occur.MUST);
            result.add(new TermQuery(new Term("IMPORTANCE", PoiImportance.ParentPOI.name())),
                    BooleanClause.Occur.SHOULD);
            List<String> extraProminentCategoryList =
                    PlaceQueryHelper.getExtraProminentCategoryList();
            // Extra categories are matched exactly on CATEGORY_ID, and the clause is left out when
            // the list is null or empty.
            if(CollectionUtils.isNotEmpty(extraProminentCategoryList))
            {
                result.add(
                        SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(extraProminentCategoryList,
                                "CATEGORY_ID"),
                        BooleanClause.Occur.SHOULD);
            }
            return result;
        } catch (Exception e)
        {
            // Any failure here is rethrown unchecked, with the original cause kept.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }


    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        // Null here; a subclass such as PreferredLandmarkSuggestionCommand returns a concrete
        // scope.
        return null;
    }

    @Override
    protected TaskType getTaskType()
    {
        // Null here, so unless a subclass overrides this, the group and the timeout trace carry a
        // null task type.
        return null;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        // The inherited rule first skips queries made only of digits and spaces, before any
        // results are counted.
        if(super.isSkipSearch(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }

        // Counts place results already produced under LANDMARK_LOCAL. For example, 3 landmark
        // suggestions reach ENOUGH_DOC_NUM and this command is skipped, while 2 let it run.
        int count = SuggestionCommandPolicyHelper.getResultCount(contextWrapper.getContext(),
                Component.PLACES, LANDMARK_TASKTYPE_LIST);

        int totalCount = count;
        if(totalCount >= ENOUGH_DOC_NUM)
        {
            return true;
        }
        return false;
    }

}
