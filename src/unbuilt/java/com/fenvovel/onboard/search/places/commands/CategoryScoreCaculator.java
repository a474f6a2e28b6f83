/*
 * Adjusts candidate scores for category searches and is skipped for any other search. For cloud
 * searches sorted by best match, it first scores every candidate with the distance band scorer
 * registered for the first requested category id, wrapped in that scorer's pre- and post-scoring
 * steps. It then adds a penalty on top of the current score. When the query carries an address
 * tag, the penalty scales with address dissimilarity. Otherwise, under best-match sorting with
 * several nearby countries, a flat penalty goes to POIs outside the request's country.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.v4.SortType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.ranking.AddressMatchingScorer;
import com.fenvovel.onboard.search.places.commands.ranking.DistanceBandScorer;
import com.fenvovel.onboard.search.places.commands.ranking.RankingCatalogManager;
import com.fenvovel.search.commons.types.SearchMode;

public class CategoryScoreCaculator extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Largest amount either adjustment below adds to a score.
     */
    private static final double MAX_PENALITY = 10;

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {

        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchResponse response = responseWrapper.getResponse();

        if (request.getSearchMode() == SearchMode.Cloud &&
                request.getSort() == SortType.best_match) {
            // The scorer is looked up by the first category id as a string, so this path needs a
            // non-empty category id list.
            DistanceBandScorer scorer = RankingCatalogManager.getInstance()
                    .getScorer(request.getCatIds().get(0) + "");
            // Context and request are set before preScoring; preScoring runs before any per-POI
            // score and postScoring after all of them.
            scorer.setContext(context);
            scorer.setRequest(request);
            scorer.preScoring(request, response, context);

            for (POI poi : context.getCandidates()) {
                final double score = scorer.score(poi, request.getQuery(), request.getUserOrigQuery());
                // Replaces any earlier score, so the penalties below build on this value.
                poi.setScore(score);
            }
            scorer.postScoring(request, response, context);
        }

        //Ranking by address matched
        if (context.getQueryIdentifier().isAddressTagNotEmpty()) {
            final AddressMatchingScorer localsNLocalsPOIScorer = new AddressMatchingScorer(
                    context.getQueryIdentifier().getAddressTag(), context.getCandidates());

            for (POI poi : context.getCandidates()) {
                double similarity = localsNLocalsPOIScorer.calculateSimilarity(poi);
                // The penalty grows as similarity falls: similarity 0.7 adds 10 × 0.3 = 3, a full
                // match adds 0, and similarity 0 adds 10.
                poi.setScore(poi.getScore() + MAX_PENALITY * (1 - similarity));
            }
        } else if (context.getNearByCountries() != null && context.getNearByCountries().size() > 1 //nearby multiple countries
                && request.getLocationContext() != null
                && request.getLocationContext().getAcCountry() != null && request.getSort() == SortType.best_match) {
            for (POI poi : context.getCandidates()) {
                if (poi.getCountry() != null) {
                    ACCountry ac = ACCountry.parse(poi.getCountry());
                    // POIs whose country is missing or cannot be parsed get no penalty; only a
                    // parsed country that differs from the request's adds the full 10.
                    if (ac != null && !ac.equals(request.getLocationContext().getAcCountry())) {
                        poi.setScore(poi.getScore() + MAX_PENALITY);
                    }
                }
            }
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        PlaceSearchContext context = contextWrapper.getContext();
        return !context.isCategorySearch();
    }
}
