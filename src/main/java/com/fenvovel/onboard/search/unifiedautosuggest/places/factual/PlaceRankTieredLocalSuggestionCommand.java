/*
 * Produces place suggestions for one tier by requiring both the name query and the tier's
 * boost-level query to match. When the query is longer than the policy's divergent length, up to
 * eleven matching documents are collected. If ten or fewer come back, they are loaded as POIs and
 * kept only when they lie within the tier's radius of the user. Otherwise, including for short
 * queries, the same combined query runs through the adaptive queries instead. All suggestions
 * receive the matched field list and form one group labelled with the tier's task type.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places.factual;

import org.apache.lucene.document.Document;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.places.LocalPlaceSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.places.PlaceSuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

public class PlaceRankTieredLocalSuggestionCommand extends LocalPlaceSuggestionCommand
{
    /**
     * Collecting one more than this limit shows whether more than ten documents match without
     * collecting them all; eleven results send the request to the adaptive path.
     */
    private static int MAX_DOC_COLLECT_NUM = 10;
    private PlaceRankTierType placeRankTierType;

    public PlaceRankTieredLocalSuggestionCommand(PlaceRankTierType placeRankTierType)
    {
        this.placeRankTierType = placeRankTierType;
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
                                                    ContextWrapper<SuggestionContext> contextWrapper,
                                                    ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        SuggestionCandidates suggestionCandidates = new SuggestionCandidates();

        try {
            List<Suggestion> suggestions = new ArrayList<>();

            Query nameQuery = getNameQuery(request, context);
            // A missing name or level query ends this tier with the shared empty candidates, so no
            // empty group is added.
            if (nameQuery == null) {
                return SuggestionCandidates.EMPTY;
            }

            Query levelQuery = PlaceSuggestionQueryHelper.getLevelQuery(placeRankTierType.getBoostLevel());
            if(levelQuery == null) {
                return SuggestionCandidates.EMPTY;
            }

            BooleanQuery bq = new BooleanQuery();
            bq.add(nameQuery, BooleanClause.Occur.MUST);
            bq.add(levelQuery, BooleanClause.Occur.MUST);

            // Stays null for queries no longer than the divergent length; e.g. with the threshold
            // 5 from PlaceSuggestionCommandPolicy, the five-letter query "store" skips collection
            // and takes the adaptive path.
            List<Document> poiIdList = null;
            if (request.getQuery().length() > placeCommandPolicy.getDivergentQueryLength(request, context)) {
                ConstantScoreQuery csq = new ConstantScoreQuery(bq);
                poiIdList = collectAllDocument(csq, request, MAX_DOC_COLLECT_NUM + 1);
                // No match at all ends the tier here, before any adaptive query runs.
                if (poiIdList.isEmpty()) {
                    return SuggestionCandidates.EMPTY;
                }
            }

            // Only a small set of one to ten documents is resolved to POIs directly, and the
            // distance filter applies on this path alone.
            if (poiIdList != null && poiIdList.size() <= MAX_DOC_COLLECT_NUM) {
                // suggestions from poiIdList
                STimer.push("Retrieval of docs");
                List<POI> poiList = poiSearcher.retrievePois(poiIdList, request.getLanguageContext());
                STimer.pop();

                List<POI> localPoiList = getLocalPOIList(poiList, request.getUserLocation(), placeRankTierType);
                if (!CollectionUtils.isEmpty(localPoiList)) {
                    for (POI poi : localPoiList) {
                        Suggestion suggestion = AbstractSuggestionSearchCommand.convertSuggestion(poi, request, getTaskType());
                        suggestions.add(suggestion);
                    }
                }
            } else {
                // suggestions from adaptive queries
                List<Query> boostQueryStrings = getAdaptiveQuery(request, context);
                // The adaptive path wraps the same combined query as a constant-score query, and
                // getLocalPOIList is not applied to its results here.
                ConstantScoreQuery csq = new ConstantScoreQuery(bq);
                runAdaptiveQuery(csq, boostQueryStrings, request, context, suggestions);
            }

            // Applied to every suggestion from either path before grouping.
            for (Suggestion suggestion : suggestions) {
                suggestion.setMatchedFieldList(getMatchedFieldList());
            }
            suggestionCandidates.addGroup(new SuggestionGroup(suggestions, getTaskType()));
        } catch (TimeLimitingCollector.TimeExceededException ex) {
            STimer.push(getTaskType() + " query timed out!");
            STimer.pop();
            throw ex;
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

        return suggestionCandidates;
    }

    /**
     * Keeps POIs whose distance to the user is at most the tier radius scaled by 1000, preserving
     * input order; e.g. LOCAL_BOOST_L2_C1 with 8 km admits distances up to 8000. A null user
     * location with a non-empty list throws NullPointerException, which generateSuggestions wraps.
     */
    protected List<POI> getLocalPOIList(List<POI> originList, GeoCode userLocation, PlaceRankTierType placeRankTierType)
    {
        List<POI> result = new ArrayList<>(originList.size());
        for (POI poi : originList) {
            double distance = GeoUtil.getDistance(poi.getLat(), poi.getLon(), userLocation.getLatitude(), userLocation.getLongitude());
            if (distance <= placeRankTierType.getDistance() * 1000) {
                result.add(poi);
            }
        }
        return result;
    }

    @Override
    protected TaskType getTaskType()
    {
        // Maps each tier to the task type of the same name; every current tier has a case, so
        // BRAND_LOCAL is returned only for a tier added without one.
        switch (placeRankTierType) {
            case LOCAL_BOOST_L1:
                return TaskType.LOCAL_BOOST_L1;
            case LOCAL_BOOST_L2_C1:
                return TaskType.LOCAL_BOOST_L2_C1;
            case LOCAL_BOOST_L2_C2:
                return TaskType.LOCAL_BOOST_L2_C2;
            case LOCAL_BOOST_L2_C3:
                return TaskType.LOCAL_BOOST_L2_C3;
            case LOCAL_BOOST_L2_C4:
                return TaskType.LOCAL_BOOST_L2_C4;
            case LOCAL_BOOST_L2_C5:
                return TaskType.LOCAL_BOOST_L2_C5;
            case GLOBAL_BOOST_L1:
                return TaskType.GLOBAL_BOOST_L1;
            default:
                return TaskType.BRAND_LOCAL;
        }
    }
}
