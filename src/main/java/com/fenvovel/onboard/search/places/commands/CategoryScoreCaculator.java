/*
 * Rescores the candidate POIs of a category search in place, in a fixed order of steps. It first
 * fills the context's leaf category list; in cloud mode a DistanceBandScorer, chosen by the first
 * requested category id, then overwrites every score. Brand-tag POIs whose chain id is recognized
 * with confidence above 0.90 have their score replaced by CHAIN_BOOST. After that, either an
 * address-matching term or a cross-border country term is added, never both, and then an
 * open-hours term when that is enabled. The overwriting steps must stay ahead of the adding steps,
 * or the added terms would be lost.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.v4.SortType;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.ranking.AddressMatchingScorer;
import com.fenvovel.onboard.search.places.commands.ranking.DistanceBandScorer;
import com.fenvovel.onboard.search.places.commands.ranking.OpenHoursScorer;
import com.fenvovel.onboard.search.places.commands.ranking.RankingCatalogManager;
import com.fenvovel.onboard.search.places.config.PlaceHardFilteringConfig;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.knowledge.datatype.BorderType;
import com.fenvovel.search.knowledge.navigability.NavigabilityManager;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryScoreCaculator extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    /**
     * Weight for address mismatch, and the base for the partial-border (half) and unknown-border
     * (two thirds) country penalties.
     */
    private static final double COUNTRY_PENALITY       = 10.0;
    /**
     * Added in full when the border between the POI's country and the user's country is closed.
     */
    private static final double CLOSE_COUNTRY_PENALITY = 20.0;
    /**
     * Assigned, not added, to matching brand POIs, so it replaces whatever score the POI had at
     * that point.
     */
    private static final double CHAIN_BOOST            = -5.0;

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchResponse response = responseWrapper.getResponse();

        // Runs before any scoring so the context already carries the leaf categories when it is
        // handed to the scorer below.
        setLeafCategoryList(context);
        if (request.getSearchMode() == SearchMode.Cloud)
        {
            // The scorer is looked up by the first requested category id as a string, so cloud
            // requests need at least one category id.
            DistanceBandScorer scorer = RankingCatalogManager.getInstance().getScorer(request.getCatIds().get(0) + "");
            scorer.setContext(context);
            scorer.setRequest(request);
            // preScoring and postScoring bracket the per-POI loop; each POI's score is replaced by
            // the scorer's result rather than added to.
            scorer.preScoring(request, response, context);
            for (POI poi : context.getCandidates())
            {
                double langPenaltyScore = scorer.score(poi, request.getQuery(), request.getUserOrigQuery());
                poi.setScore(langPenaltyScore);
            }
            scorer.postScoring(request, response, context);
        }

        // boost brand poi whose chain id is recognized with high confidence
        for (POI poi : context.getCandidates())
        {
            // Only POIs matched by brand tag can receive the chain boost.
            if (poi.getMatchType() != MatchType.BRANDTAG)
            {
                continue;
            }
            // Guards against a missing query identifier, an empty chain-confidence map or a POI
            // without chain ids.
            if (context.getQueryIdentifier() != null
                && context.getQueryIdentifier().getChainIdConf() != null
                && context.getQueryIdentifier().getChainIdConf().size() > 0
                && poi.getChainIds() != null
                && poi.getChainIds().size() > 0)
            {
                for (String chainId : poi.getChainIds())
                {
                    // The threshold is strict, so a confidence of exactly 0.90 gets no boost;
                    // break stops at the first qualifying chain id.
                    if (context.getQueryIdentifier().getChainIdConf().get(chainId) != null
                        && context.getQueryIdentifier().getChainIdConf().get(chainId) > 0.90)
                    {
                        poi.setScore(CHAIN_BOOST);
                        break;
                    }
                }
            }
        }

        //Address Matching score
        if(context.getQueryIdentifier().isAddressTagNotEmpty())
        {
            // The scorer receives the full candidate list along with the address tag and the
            // geocoder addresses.
            AddressMatchingScorer addressScorer = new AddressMatchingScorer(context.getQueryIdentifier().getAddressTag(),
                    request.getAddressListFromGeocoder(), context.getCandidates());
            for (POI poi : context.getCandidates())
            {
                double similarity = addressScorer.calculateSimilarity(poi);
                // A mismatch adds weight: similarity 0.3 gives benefit 0.7 and adds 7.0 to the
                // score, while a full match of 1.0 adds nothing.
                double benefit = 1.0 - similarity;
                double score = poi.getScore() + COUNTRY_PENALITY * benefit;
                poi.setScore(score);
                // The raw similarity is stored as a relevance feature, separate from the weighted
                // score change.
                poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.AddressMatchingScore, similarity);
                // With no address similarity, Exact and MediumExact relevance are lowered to
                // Medium; other levels stay as they are.
                if(similarity <= 0)
                {
                    Precision relevance = poi.getQuantizedRelevance();
                    if(relevance == Precision.Exact || relevance == Precision.MediumExact)
                    {
                        poi.setQuantizedRelevance(Precision.Medium);
                    }
                }
            }
        }
        else // Cross border country score
        {
            // The country penalty applies only when more than one nearby country is known, the
            // user's country is known and the sort is best match.
            if (context.getNearByCountries() != null && context.getNearByCountries().size() > 1
                && request.getLocationContext() != null
                && request.getLocationContext().getAcCountry() != null
                && request.getSort() == SortType.best_match)
            {
                for (POI poi : context.getCandidates())
                {
                    if (poi.getCountry() != null)
                    {
                        ACCountry poiCountry = KnowledgeUtil.getInstance().parseACCountry(poi.getCountry());
                        // POIs in the user's own country, or whose country cannot be parsed, get
                        // neither a penalty nor a recorded feature.
                        if (poiCountry != null && !poiCountry.equals(request.getLocationContext().getAcCountry()))
                        {
                            double countryScore = 0;
                            // Closed adds 20.0, partial adds 5.0 and unknown adds 10.0 * 2 / 3,
                            // about 6.67; any other border type leaves 0.
                            if (NavigabilityManager.getInstance().getBorderType(poiCountry.getIso3Name(), request.getLocationContext().getAcCountry().getIso3Name()) == BorderType.CLOSED)
                            {
                                countryScore = CLOSE_COUNTRY_PENALITY;
                            }
                            else if (NavigabilityManager.getInstance().getBorderType(poiCountry.getIso3Name(), request.getLocationContext().getAcCountry().getIso3Name()) == BorderType.PARTIAL)
                            {
                                countryScore = COUNTRY_PENALITY / 2;
                            }
                            else if (NavigabilityManager.getInstance().getBorderType(poiCountry.getIso3Name(), request.getLocationContext().getAcCountry().getIso3Name()) == BorderType.UNKNOWN)
                            {
                                countryScore = COUNTRY_PENALITY * 2 / 3;
                            }
                            // The feature is recorded even when the penalty stays 0.
                            poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.CountryScore, countryScore);
                            poi.setScore(poi.getScore() + countryScore);
                        }
                    }
                }
            }

        }

        // Open Hour Scorer
        if(PlaceHardFilteringConfig.enableOpenhour())
        {
            // One scorer instance is used for all candidates; its result for the request's time
            // context is added to each score.
            OpenHoursScorer openHourScorer = new OpenHoursScorer();
            for(POI poi : context.getCandidates())
            {
                double score = openHourScorer.score(poi, request.getTimeContext());

                poi.setScore(poi.getScore() + score);
            }
        }
    }

    @Override protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        // Runs only for category searches sorted by best match.
        return !(contextWrapper.getContext().isCategorySearch() && requestWrapper.getRequest().getSort() == SortType.best_match);
    }

    /**
     * Collects the child ids of every exact category match into one list; ids shared by several
     * categories appear more than once, and no matches give an empty list.
     */
    public static void setLeafCategoryList(PlaceSearchContext context)
    {
        List<CategoryConfidence> categories = context.getQueryIdentifier().getExactCategoryConf();
        List<Integer> leafCategoryList = new ArrayList<Integer>();
        for(CategoryConfidence catConf : categories)
        {
            leafCategoryList.addAll(catConf.getCategory().getChildrenIds());
        }
        context.setLeafCategoryList(leafCategoryList);
    }
}
