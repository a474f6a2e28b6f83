/*
 * Reorders the place-search candidate list in place as one step of the search flow, pulling exact
 * matches, nearby landmarks, chain matches and good-precision POIs toward the head. doExecute
 * first makes one forward pass that counts the leading exact POIs and records startPos, the index
 * of the first non-exact one. It then uses startPos for a chain catch-up pass and a good-precision
 * pass. In strict-admin mode it also groups Exact-precision POIs and the head's descendants, or
 * moves a POI named exactly like the user's query to the head. When the place.reorder setting is
 * on, a final stable sort by match type runs over the whole list.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.config.CategoryPriorityConfig;
import com.fenvovel.onboard.search.places.config.PlaceBoostConfig;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Moves exact and special matches toward the head of the candidate list.
 */
public class SpecialBoostRanker
        extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Read once at class load; when true, isSkipped leaves category searches inside a bounding box
     * untouched.
     */
    private static boolean SEARCH_CATEGORY_WITH_PRIORITY = CategoryPriorityConfig.isCategorySearchWithPriority();
    private static EnumSet<MatchType> MATCH_TYPE_LANDMARK = EnumSet.of(MatchType.AIRPORT, MatchType.LANDMARK);
    /**
     * Cap on the chain catch-up pass; outside strict-language mode it is 0, so the second loop in
     * doExecute never runs.
     */
    private static final int CHAIN_ADJUST_COUNT = FeatureManager.isStrictLanguage() ? 50 : 0;
    /**
     * Read once at class load from the search configuration.
     */
    private static final boolean IS_PLACE_REORDER = SearchConfig.getConf().getBoolean("place.reorder");

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
                             ResponseWrapper<PlaceSearchResponse> response) throws SearchFlowException {

        // The candidate list is reordered in place, and every move below is a remove followed by
        // an add, so its size never changes.
        List<POI> results = context.getContext().getCandidates();

        // Maps each parent id to the index of the first POI that listed it, so a parent found
        // later can be moved in front of that child.
        Map<String, Integer> parentIndex = new HashMap<>();
        int exactSize = 0;
        int fromChainSize = 0;
        // startPos: pos of the first non-exact POI
        int startPos = -1;

        // Starts at -1 because both loops pre-increment.
        int i = -1;
        // if it is text search
        boolean adjustExactChain = FeatureManager.isStrictLanguage() && context.getContext().isKeywordSearch();
        while (++i < results.size()) {
            POI poi = results.get(i);
            // before any exact match is seen, move an exact landmark among the first five POIs to the head
            if (exactSize == 0 && i > 0
                    && ((i <= 5 && isExactLandMark(poi, context.getContext()))
                    ||(adjustExactChain && isUniqueExact(poi)))) {
                // Example: for [A fuzzy, B exact landmark], A sets startPos to 0 at i=0; at i=1 B
                // moves to the head and startPos shifts to 1, so it still points at A.
                results.add(0, results.remove(i));
                exactSize++;
                if (startPos >= 0) startPos++;
            } else if (isExactPoi(poi)) {
                exactSize++;
                // Counts exact chain (BRANDTAG) matches found after the first non-exact POI, that
                // is, ones left behind it.
                if (startPos >= 0 && isChainMatch(poi)) fromChainSize++;
            }else if (startPos < 0){
                startPos = i;
            }

            String[] parentIds = poi.getParentIds();
            if (parentIds != null) {
                for (String id : parentIds) {
                    if (!parentIndex.containsKey(id)) {
                        parentIndex.put(id, i);
                    }
                }
            }
            // If this POI is the parent of an earlier POI, it is moved to that child's recorded
            // index. The identity check skips the move when the POI was already sent to the head,
            // because index i then holds a different POI.
            Integer pos = parentIndex.get(poi.getId());
            if (pos != null && results.get(i) == poi) {
                results.add(pos, results.remove(i));
            }
        }

        // make sure the fromChainSize is not too large.
        fromChainSize = Math.min(fromChainSize, CHAIN_ADJUST_COUNT);

        // Second pass from just after startPos: each exact POI is moved into startPos and startPos
        // advances. Only chain matches count down, so non-chain exact POIs found earlier move too.
        // Example: startPos=3, fromChainSize=1, a non-chain exact at 5 and a chain match at 7; 5
        // moves to 3, then 7 moves to 4 and the loop stops.
        i = startPos;
        while (fromChainSize > 0 && ++i < results.size()) {
            POI poi =  results.get(i);
            if (isExactPoi(poi)) {
                results.add(startPos++, results.remove(i));
                if(isChainMatch(poi)) fromChainSize--;
            }
        }
        
        // goodMatch should not take advantage of far exact match
        if (startPos >= 0) boostGoodPrecision(results, request.getRequest(), context.getContext(), startPos);
        
        // in strict admin regions, move exact precision POIs ahead when the first POI is not exact
        if (FeatureManager.isStrictAdmin()) {
            // Runs only when Exact ranks better than the head's quantized relevance. Every later
            // Exact-precision POI is moved, in order, starting at index 0, so the old head ends up
            // behind all of them.
            if (Precision.Exact.better(results.get(0).getQuantizedRelevance())) {
                int pos = 0;
                for (i = 0; ++i < results.size();) {
                    if (results.get(i).getQuantizedRelevance() == Precision.Exact) {
                        results.add(pos++, results.remove(i));
                    }
                }
            }
            // The head is treated as a parent when it has children and is marked important or is an
            // Exact match. Its children, and theirs in turn, are pulled up behind it.
            if ((PoiImportance.isImportantParent(results.get(0).getImportances())
                    || Precision.Exact == results.get(0).getQuantizedRelevance()) && results.get(0).getChildrenIds() != null) {
                
                // just try sort the parent and parent's children
                int pos = 1;
                // Seeded with the head's children; ids are removed as they are matched, and each
                // matched POI's own children are added.
                Set<String> children = new HashSet<>(Arrays.asList(results.get(0).getChildrenIds()));
                for (i = 0; ++i < results.size();) {
                    POI poi = results.get(i);
                    // The insertion point also advances past every Exact POI the scan passes, as
                    // well as past each child that is placed.
                    if (poi.getQuantizedRelevance() == Precision.Exact) {
                        pos ++;
                    }
                    if (children.remove(poi.getId())) {
                        if (pos < i) {
                            results.add(pos, results.remove(i));
                        }
                        pos ++;
                        String[] arr = poi.getChildrenIds();
                        if (arr != null && arr.length > 0) {
                            // Adding grandchildren lets descendants further down the list be
                            // pulled up in turn. A descendant that sits before its parent was
                            // already passed and is not revisited.
                            children.addAll(Arrays.asList(poi.getChildrenIds()));
                        }
                    }
                }
            } else if (context.getContext().getPlaceSearchType() == PlaceSearchContext.PlaceSearchType.CATEGORY_LABEL) {
                // Only when the request carries admin data.
                if (!request.getRequest().getAdmin().isEmpty()) {
                    String origin = request.getRequest().getUserOrigQuery();
                    if (StringUtils.isNotEmpty(origin)) {
                        for (i = 0; ++i < results.size();) {
                            // Case-sensitive equality with the original query; only the first
                            // match moves, hence the break.
                            if (origin.equals(results.get(i).getName())) {
                                results.add(0, results.remove(i));
                                break;
                            }
                        }
                    }
                }
            }
            
        }
        if(IS_PLACE_REORDER && StringUtils.isNotEmpty(request.getRequest().getQuery())) {
            // The query is lower-cased with Locale.ROOT, as compare does for names.
            // Collections.sort is stable, so POIs that compare equal keep the order built above.
            Collections.sort(results, new KorPoiCompare(request.getRequest().getQuery().toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * try to boost good match.
     *
     * @param results
     */
    private void boostGoodPrecision(List<POI> results, PlaceSearchRequest request, PlaceSearchContext context, int startPos) {
        // Stable partition of the tail: good-precision POIs keep their relative order and are
        // packed from startPos on. Example: startPos=2 with good POIs at 2 and 5; 2 stays and
        // startPos becomes 3, then 5 moves to 3.
        for (int i = startPos ; i < results.size(); i++) {
            POI poi = results.get(i);
            if (isGoodPrecisionPoi(poi, request, context)) {
                if (startPos < i) {
                    results.add(startPos, results.remove(i));
                }
                startPos++;
            }
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
                                ResponseWrapper<PlaceSearchResponse> response) {
        PlaceSearchContext ctx = context.getContext();

        // if we have category priority Config, then we will have category search
        // with priority, so we don't need to re-arrange the results in this stage
        if (SEARCH_CATEGORY_WITH_PRIORITY && ctx.isBoundingBoxSearch() && ctx.isCategorySearch()) {
            // Priority-based category search orders these results elsewhere.
            return true;
        }
        // fewer than two POIs, nothing to reorder
        if (ctx.getCandidates().size() < 2) {
            // Fewer than two candidates cannot be reordered.
            return true;
        }

        // In strict-admin mode, category and chain-id searches run even when they are not keyword
        // searches.
        if(FeatureManager.isStrictAdmin() && (ctx.isCategorySearch() || ctx.isChainIdSearch())) {
            return false;
        }

        // Otherwise only keyword searches are reranked.
        return !ctx.isKeywordSearch();
    }

    /**
     * True for an airport or landmark match in North America or strict-admin mode. Elsewhere it is
     * true only when the POI's country parses and is among the context's nearby countries; a
     * missing list, a blank country or an unparsable country gives false.
     */
    private boolean isExactLandMark(POI poi, PlaceSearchContext context) {
        if (MATCH_TYPE_LANDMARK.contains(poi.getMatchType())) {
            if (Region.is(Region.NA) || FeatureManager.isStrictAdmin()) {
                return true;
            }
            if (CollectionUtils.isNotEmpty(context.getNearByCountries()) && StringUtils.isNotBlank(poi.getCountry())) {
                ACCountry country = KnowledgeUtil.getInstance().parseACCountry(poi.getCountry());
                if (country != null) {
                    return context.getNearByCountries().contains(country);
                }
            }
        }
        return false;
    }

    /**
     * True only for an exact POI carrying the hamlet or university category; the loop stops at the
     * first such category.
     */
    private boolean isUniqueExact(POI poi) {
        boolean isSpecifiedCategory = false;
        for (int category : poi.getCategoryIds()) {
            if (category == InsensitiveCategoryHelper.HAMLET_CATEGORY ||
                    category == InsensitiveCategoryHelper.UNIVERSITY_CATEGORY) {
                isSpecifiedCategory = true;
                break;
            }
        }
        return isSpecifiedCategory && isExactPoi(poi);
    }

    /**
     * A POI with no match type counts as exact.
     */
    private boolean isExactPoi(POI poi) {
        return poi.getMatchType() == null || MatchType.isExactMatchType(poi.getMatchType());
    }

    private boolean isGoodPrecisionPoi(POI poi, PlaceSearchRequest request, PlaceSearchContext context) {
        boolean matchRelevence = isExactPoi(poi) || poi.getQuantizedRelevance() == Precision.Exact
                || poi.getQuantizedRelevance() == Precision.MediumExact;
        // limit is in miles, distance in meters
        boolean distance = poi.getDistance() <= PlaceBoostConfig.getBoostDistanceLimitInMile(request, context) * 1609.344;

        return matchRelevence && distance;
    }

    /**
     * Only a BRANDTAG match type counts as a chain match.
     */
    private boolean isChainMatch(POI poi) {
        return poi.getMatchType() == MatchType.BRANDTAG;
    }

    /**
     * Orders by match type: exact before medium, medium before fuzzy. Two exacts or two fuzzies
     * tie. Two mediums put first the one whose name starts with the query and whose selected
     * language is not the English ISO3 code.
     */
    private static class KorPoiCompare implements  Comparator<POI> {
        /**
         * The query this instance compares names against.
         */
        private final String originalQuery;

        /**
         * Names are lower-cased before the prefix test, so callers pass an already lower-cased
         * query.
         */
        public KorPoiCompare(String query) {
            originalQuery = query;
        }

        @Override
        public int compare(POI o1, POI o2) {
            // Two exact or two fuzzy matches tie, so the stable sort leaves their order unchanged.
            if ((MatchType.isExactMatchType(o1.getMatchType())
                    && MatchType.isExactMatchType(o2.getMatchType())) || (MatchType.isFuzzyMatchType(o1.getMatchType())
                    && MatchType.isFuzzyMatchType(o2.getMatchType())))
                return 0;

            if(MatchType.isMediumMatchType(o1.getMatchType())&&MatchType.isMediumMatchType(o2.getMatchType()))
            {
                // Locale.ENGLISH.getISO3Language() is "eng", so a name whose selected language is
                // English never wins the prefix preference.
                boolean first1 = o1.getName().toLowerCase(Locale.ROOT).startsWith(originalQuery)
                        && !Locale.ENGLISH.getISO3Language().equalsIgnoreCase(o1.getSelectedLang());
                boolean first2 = o2.getName().toLowerCase(Locale.ROOT).startsWith(originalQuery)
                        && !Locale.ENGLISH.getISO3Language().equalsIgnoreCase(o2.getSelectedLang());
                if (first1 && !first2)
                    return -1;
                else if (!first1 && first2)
                    return 1;
                else
                    return 0;
            }

            // o1 comes first for exact against medium or fuzzy, and for medium against fuzzy;
            // every other pairing returns 1.
            if ((MatchType.isExactMatchType(o1.getMatchType())
                    && (MatchType.isMediumMatchType(o2.getMatchType()) || MatchType.isFuzzyMatchType((o2.getMatchType()))))
                    || MatchType.isMediumMatchType(o1.getMatchType())&& MatchType.isFuzzyMatchType((o2.getMatchType())))
                return -1;
            else
                return 1;

        }
    }
}
