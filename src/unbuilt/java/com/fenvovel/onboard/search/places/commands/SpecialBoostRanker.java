/*
 * Reorders the candidate list in the search context in place. A first pass lifts one early exact
 * landmark, or in Chinese-habit keyword searches a unique exact match, to the top. The same pass
 * counts exact and brand-tag matches and moves a candidate named as a parent by an earlier
 * candidate up to that candidate's slot. A second pass pulls exact matches that sit after the
 * first non-exact one back up, until the capped number of chain matches has moved. Finally, in
 * Chinese-habit regions, descendants of an important top candidate are gathered directly behind
 * it.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Special boost various POI , it includes
 * // landmark or unique exact match boost to the top
 * // Chain match boost
 * // parent moved in front of its children
 * // children of an important top parent follow it
 */
public class SpecialBoostRanker extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    /**
     * Match types that count as landmarks: airport and landmark.
     */
    private static EnumSet<MatchType> MATCH_TYPE_LANDMARK = EnumSet.of(MatchType.AIRPORT, MatchType.LANDMARK);
    /**
     * Cap on chain matches pulled up: 50 in Chinese-habit regions and 0 elsewhere, which disables
     * the chain pass.
     */
    private static final int CHAIN_ADJUST_COUNT = KnowledgeHelper.isChineseHabitRegion() ? 50: 0;

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> input, ContextWrapper<PlaceSearchContext> context,
                             ResponseWrapper<PlaceSearchResponse> output) throws SearchFlowException {
        List<POI> candidates = context.getContext().getCandidates();
        // exactIndex counts exact matches seen so far. chainIndex counts brand-tag exact matches
        // found after the first non-exact one. firstNoExactIndex marks the first non-exact
        // position and stays -1 until one is found.
        int exactIndex = 0;
        int chainIndex = 0;
        int firstNoExactIndex = -1;
        boolean notAmbiguousSearch = KnowledgeHelper.isChineseHabitRegion() && context.getContext().isKeywordSearch();
        //don't bubble small place if it's ambiguous search
        Map<String, Integer> parentIndexMap = new HashMap<String, Integer>();
        for (int i = -1; ++i < candidates.size(); ) {
            POI POI = candidates.get(i);
            // Promotion happens only while no exact match has been counted yet, and never for
            // index 0. Landmarks must sit within the first six slots; unique exact matches may be
            // anywhere. For example, a landmark at 3 moves to 0 and slots 0 to 2 shift down one,
            // so a recorded firstNoExactIndex shifts too.
            if (exactIndex == 0 && i > 0 && ((i <= 5 && isExactLandMark(POI, context.getContext())) || (notAmbiguousSearch && isUniqueExact(POI)))) {
                candidates.add(0, candidates.remove(i));
                exactIndex++;
                if (firstNoExactIndex >= 0) {
                    firstNoExactIndex++;
                }
            } else if(isExactPoi(POI)){
                exactIndex++;
                if(firstNoExactIndex >= 0 && isChainMatch(POI)) {
                    chainIndex++;
                }
            }else if (firstNoExactIndex < 0) {
                // set the first non-exact match POI
                firstNoExactIndex = i;
            }
            //Top parent appearing after non-exact match should insert to front of itself
            String[] parentIds = POI.getParentIds();
            // Keeps the first position at which each parent id was named; later mentions do not
            // overwrite it.
            if (parentIds != null) {
                for (String parentId : parentIds) {
                    if (!parentIndexMap.containsKey(parentId)) {
                        parentIndexMap.put(parentId, i);
                    }
                }
            }
            // If this candidate was named as a parent earlier, it is moved to that recorded slot
            // and the rest shift down by one. The identity check skips the move when the promotion
            // above has already replaced slot i.
            Integer parentIndex = parentIndexMap.get(POI.getId());

            if (parentIndex != null && candidates.get(i) == POI) {
                candidates.add(parentIndex, candidates.remove(i));
            }
        }

        //Bubble chain match to top
        chainIndex = Math.min(chainIndex, CHAIN_ADJUST_COUNT);
        // With chainIndex capped, each exact candidate after firstNoExactIndex is inserted at that
        // index, which then advances, sliding non-exact ones down. The loop stops once the counted
        // chain matches are used up, so exact non-chain matches found before them move too. When
        // firstNoExactIndex is -1, chainIndex is 0 and nothing runs.
        for (int j = firstNoExactIndex; chainIndex > 0 && ++j < candidates.size(); ) {
            POI poi = candidates.get(j);
            if (isExactPoi(poi)) {
                //some exact poi is ignored so far
                if (isChainMatch(poi)) {
                    chainIndex--;
                }
                candidates.add(firstNoExactIndex++, candidates.remove(j));
            }
        }
        // The set starts with the top candidate's children, and each found child's own children
        // are added, so deeper descendants later in the list are gathered too. index is the next
        // free slot behind the parent; a descendant already passed by the loop is not revisited.
        if (KnowledgeHelper.isChineseHabitRegion() && PoiImportance.isImportantParent(candidates.get(0).getImportances())
                && candidates.get(0).getChildrenIds() != null) {
            Set<String> children = new HashSet<>(Arrays.asList(candidates.get(0).getChildrenIds()));
            int index = 1;
            for (int i = 0; ++i < candidates.size(); ) {
                POI poi = candidates.get(i);
                if (children.remove(poi.getId())) {
                    if (index < i) {
                        candidates.add(index, candidates.remove(i));
                    }
                    index++;
                    if (poi.getChildrenIds() != null && poi.getChildrenIds().length > 0) {
                        children.addAll(Arrays.asList(poi.getChildrenIds()));
                    }
                }
            }
        }
    }

    /**
     * Fewer than two candidates always skip. Chinese-habit category or chain-id searches run;
     * otherwise only keyword searches run.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> input, ContextWrapper<PlaceSearchContext> context,
                                ResponseWrapper<PlaceSearchResponse> output) {
        PlaceSearchContext ctx = context.getContext();
        //if count <2, especially count ==1, don't change anything
        if (ctx.getCandidates().size() < 2) {
            return true;
        }
        if(KnowledgeHelper.isChineseHabitRegion() && (ctx.isCategorySearch()|| ctx.isChainIdSearch())){
            return false;
        }
        return !ctx.isKeywordSearch();
    }

    /**
     * Airport or landmark matches qualify outright in NA and Chinese-habit regions. Elsewhere they
     * qualify only when the POI country parses and is in the nearby countries. An empty nearby
     * list, a blank country or an unparsable country gives false.
     */
    private boolean isExactLandMark(POI POI, PlaceSearchContext ctx) {
        if (MATCH_TYPE_LANDMARK.contains(POI.getMatchType())) {
            if (Region.is(Region.NA) || KnowledgeHelper.isChineseHabitRegion()) {
                return true;
            }
            if (CollectionUtils.isNotEmpty(ctx.getNearByCountries()) && StringUtils.isNotBlank(POI.getCountry())) {
                ACCountry acCountry = ACCountry.parse(POI.getCountry());
                if (acCountry != null) {
                    return ctx.getNearByCountries().contains(acCountry);
                }
            }
        }
        return false;
    }

    /**
     * True only for exact matches carrying the hamlet or university category.
     */
    private boolean isUniqueExact(POI POI) {
        boolean unique = false;
        for (int catId : POI.getCategoryIds()) {
            if (catId == InsensitiveCategoryHelper.HAMLET_CATEGORY || catId == InsensitiveCategoryHelper.UNIVERSITY_CATEGORY) {
                unique = true;
                break;
            }
        }
        return unique && isExactPoi(POI);
    }

    /**
     * A null match type counts as exact.
     */
    private boolean isExactPoi(POI POI){
        return POI.getMatchType() == null || MatchType.isExactMatchType(POI.getMatchType());
    }

    private boolean isChainMatch(POI POI) {
        return POI.getMatchType() == MatchType.BRANDTAG;
    }

}
