/*
 * Suggests nearby chains for a typed prefix. Chain ids recalled by tag prefix are scored against
 * the query and kept if similar enough, or kept regardless of score when the languages include
 * SZM. Each kept chain is then checked for POI hits around the user, and chains with hits become
 * CHAIN_LABEL_LOCAL label suggestions. For queries of at least three characters, the POIs of those
 * chains are then fetched, either within the admin area or over widening radius rings, and stored
 * under CHAIN_LOCAL. The summed hit count, poiCount, links the two phases by choosing the dense or
 * sparse ring list.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.util.AutoSuggestionCommandUtils;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

public class LocalChainSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    /**
     * Both searchers are handed to the parent; this class reads chainSearcher through super and
     * poiSearcher as an inherited field.
     */
    public LocalChainSuggestionCommand(POISearcher poiSearcher, ChainSearcher chainSearcher) {
        super(poiSearcher, chainSearcher);
    }


    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> parentRequest, ContextWrapper<SuggestionContext> shardContext, ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {

        SuggestionRequest suggestionRequest = parentRequest.getRequest();
        SuggestionContext context = shardContext.getContext();

        String query = suggestionRequest.getQuery();

        //1. Search chain ids by chain prefix;
        Map<String, Double> chainSimilarity = new LinkedHashMap<>();
        // chainSimilarity is a LinkedHashMap so later loops keep the order returned by
        // getChainIdByTagPrefix; chainNames is passed to that call and afterwards read by chain id
        // for both similarity and brand text.
        Map<String, String> chainNames = null;

        chainNames = new HashMap<>();
        try {

            //retrieve chain id
            STimer.push("LocalChainSuggestionCommand: Get chainIds");
            // Each STimer.push in this method is paired with a pop after the call it times.
            List<String> chainIds = super.chainSearcher.getChainIdByTagPrefix(suggestionRequest, context.getLanguages(), chainNames, CHAIN_RECALL_SIZE);
            STimer.pop();

            if (chainIds.isEmpty()) {
                // An empty recall reports size 0 to setSkipCache and ends the command; the later
                // early returns end it without calling setSkipCache.
                setSkipCache(CollectionUtils.size(chainIds), query, suggestionRequest, context);
                return;
            }

            //get similarity between user input and retrieved chains
            for (String chainId : chainIds) {
                // The score compares the recalled chain name with the raw query and is tested
                // against SHOW_CHAIN_THRESHOLD below.
                double similarity = super.chainSearcher.getChainSimilarityInPercentage(query, chainNames.get(chainId));
                chainSimilarity.put(chainId, similarity);
            }

            //2. Decide which chain to show as chain label

            Set<String> showChainIds = new LinkedHashSet<>();
            // Iterating the keys in recall order decides which chains reach the CHAIN_LABEL_SIZE
            // slots later.
            for (String chainId : chainSimilarity.keySet()) {

                // If using Pin Yin for prefix search ,we should ignore the similarity Check.
                if (context.getLanguages().contains("SZM") || chainSimilarity.get(chainId) >= SHOW_CHAIN_THRESHOLD) {

                    showChainIds.add(chainId);
                }

            }

            //if get no chain to show label
            if (showChainIds.isEmpty()) {
                // No chain passed the check, so nothing is written to the context.
                return;
            }

            //3. Search poi (for chain label)
            Set<Document> chainPoiDocs = new HashSet<>();
            // One builder serves both the per-chain hit counts and the later POI retrieval.
            SchemaPlaceQueryBuilder poiQueryBuilder = POISearcher.getSchemaPlaceQueryBuilder();
            Query chainQuery = null;

            //chains that have pois nearby and can be shown as chain label
            Set<String> chainLabelChainIds = new LinkedHashSet<>();
            //count the chain labels and the pois hit
            int chainCount = 0, poiCount = 0;

            // Hit counting is limited to the adjacent geohashes returned for the user's position
            // at length GEOHASH_LEN_4.
            List<String> geohashes = GeohashHelper.getAdjacentGeohashes(suggestionRequest.getUserLat(), suggestionRequest.getUserLon(), GEOHASH_LEN_4);

            STimer.push("get index area in LocalChainSuggestionCommand ");
            // The index areas are computed once from the admin area and the user position, and
            // reused for every chain's hit count.
            List<IndexArea> indexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(), suggestionRequest.getUserLat(), suggestionRequest.getUserLon(), 80.0);
            STimer.pop();

            poiCount = 0;
            // Each chain is counted alone, so a chain with no nearby POI gets no label. Chains are
            // checked in search rank order, so the top-ranked ones fill the CHAIN_LABEL_SIZE slots.
            // poiCount sums the hits of every chain checked and later chooses dense or sparse
            // ranges.
            for (String showChainId : showChainIds) {
                List<String> guaranteedChainIds = new ArrayList<>();
                guaranteedChainIds.add(showChainId);
                // This count query carries both the nearby geohashes and the admin area; the
                // retrieval in step 4 uses either geohash rings with a null admin area or the
                // admin area with null geohashes.
                chainQuery = poiQueryBuilder.getChainSuggestQuery(guaranteedChainIds, geohashes, context.getAdminArea(), suggestionRequest);
                STimer.push("use chain id query to search ");
                final int catchHits = poiSearcher.hitNum(indexAreas, chainQuery);
                poiCount += catchHits;
                STimer.pop();
                //chain (show/guaranteed) has poi
                if (catchHits > 0) {
                    //can show chain label
                    chainLabelChainIds.add(showChainId);
                    chainCount++;
                    // Example: if CHAIN_LABEL_SIZE were 2 and, of five shown chains, the first and
                    // third had hits, the loop stops after the third, and poiCount holds the hits
                    // of chains one to three.
                    if (chainCount == CHAIN_LABEL_SIZE) {
                        break;
                    }
                }

            }
            //no chain label add = skip chain
            if (chainLabelChainIds.isEmpty()) {
                // With no chain present near the user, neither labels nor POI suggestions are
                // added.
                return;
            }

            //Chain label
            List<Suggestion> chainSuggestions = new ArrayList<>();
            for (String chainId : chainLabelChainIds) {
                Suggestion s = new Suggestion();
                s.setTaskType(TaskType.CHAIN_LABEL_LOCAL);
                TagQuery tagQuery = new TagQuery();
                // The brand is the recalled chain name with its first character upper-cased; the
                // label below reuses it.
                tagQuery.setBrand(StringUtils.capitalize(chainNames.get(chainId)));
                setAdminTagQuery(context, tagQuery);
                // In the CN region under one specific index program the tag query is serialized
                // without encoding; every other case uses toString.
                if (Region.is(Region.CN) && ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
                    s.setTagQuery(tagQuery.toStringNoEncoding());
                } else {

                    s.setTagQuery(tagQuery.toString());
                }
                s.setLabel(tagQuery.getBrand());
                chainSuggestions.add(s);
            }

            // Labels are stored before POI retrieval, so they stay in the context even when step 4
            // finds nothing.
            context.putSuggestionsForTaskType(TaskType.CHAIN_LABEL_LOCAL, chainSuggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);

            //4. Search POI (for chain suggestion)
            if (!chainLabelChainIds.isEmpty() && StringUtils.length(query) >= 3) {

                // Retrieval needs a query of at least three characters (StringUtils.length counts
                // null as 0) and room under the request limit, both in the labels just built and
                // in the suggestions already in the context.
                if (chainSuggestions.size() < suggestionRequest.getLimit() && context.getSuggestions().size() < suggestionRequest.getLimit()) {
                    //Chain suggestion: (chain + poi)

                    // If use Pin Yin for prefix search ,we should query(chain + poi) with no geohash limit.
                    if (!context.getLanguages().contains("SZM")) {
                        // Without an admin area POIs are sought over radius rings around the user;
                        // with one, a single query bounded by the admin area runs instead.
                        if (context.getAdminArea() == null) {
                            // no admin
                            Set<String> allGeohashes = new HashSet<>();
                            //get geohash (n and n+1 range difference)

                            double[] dynamicDistanceRangeArray = LocalChainSuggestionCommand.denseDistanceRangeArray;

                            // A poiCount of 20 or fewer switches to the sparse list; for example,
                            // a dense list r0..r4 becomes r1, r3, r4.
                            if (needOptimizeSearch(poiCount)) {
                                dynamicDistanceRangeArray = expandSpanBetweenRange(dynamicDistanceRangeArray);
                            }

                            // Rings are tried in order, and docs accumulate across them until the
                            // recall size is reached.
                            for (double range : dynamicDistanceRangeArray) {
                                // In dense mode the full block list for each radius is queried as
                                // is; only sparse mode removes cells already queried.
                                List<String> guaranteedGeohashes = GeohashHelper.getGeohashBlocksByRadius(suggestionRequest.getUserLat(), suggestionRequest.getUserLon(), range);

                                STimer.push("LocalChainSuggestionCommand: Get chain suggestion query without admin");

                                if (needOptimizeSearch(poiCount)) {
                                    //reduce precision for geohashes
                                    List<String> currentGeohashes = PlaceGeoQueryHelper.simplifyGeohash(guaranteedGeohashes, 15);
                                    List<String> queriedGeohashes = new ArrayList(allGeohashes);

                                    //dedupe geohashes
                                    List<String> dedupGeohashes = AutoSuggestionCommandUtils.deDupCurrentList(currentGeohashes, queriedGeohashes);
                                    guaranteedGeohashes = dedupGeohashes;
                                    // allGeohashes records every cell sent so far, so each sparse
                                    // ring queries only what deDupCurrentList leaves after
                                    // removing those cells.
                                    allGeohashes.addAll(guaranteedGeohashes);
                                }


                                // All label chains are queried together here, with no admin area.
                                chainQuery = poiQueryBuilder.getChainSuggestQuery(chainLabelChainIds, guaranteedGeohashes, null, suggestionRequest);
                                STimer.pop();

                                STimer.push("LocalChainSuggestionCommand: Retrieve docs without admin");
                                Collection<Document> chainSuggestionDocs = poiSearcher.retrieveDocs(chainQuery, CHAIN_POI_RECALL_SIZE);
                                chainPoiDocs.addAll(chainSuggestionDocs);
                                STimer.pop();
                                // If the returned docs ahs been big enough , we don't need to get larger area to get more.
                                if (chainPoiDocs.size() >= CHAIN_POI_RECALL_SIZE) {
                                    break;
                                }
                            }
                        } else {
                            STimer.push("LocalChainSuggestionCommand: Get chain suggestion query with admin");
                            // With an admin area, one query over all label chains runs without
                            // geohashes and without the ring loop.
                            chainQuery = poiQueryBuilder.getChainSuggestQuery(chainLabelChainIds, null, context.getAdminArea(), suggestionRequest);
                            STimer.pop();

                            STimer.push("LocalChainSuggestionCommand: Retrieve docs with admin");
                            Collection<Document> chainSuggestionDocs = poiSearcher.retrieveDocs(chainQuery, CHAIN_POI_RECALL_SIZE);
                            chainPoiDocs.addAll(chainSuggestionDocs);
                            STimer.pop();
                        }
                    }

                    //5. Retrieve suggestion (for chain suggestion)
                    if (!chainPoiDocs.isEmpty()) {
                        //show Chain suggestion
                        List<Suggestion> pois = retrievePlacesSuggestions(suggestionRequest, chainPoiDocs);
                        // The suggestions are copied, in the order retrievePlacesSuggestions
                        // returns them, into a new list that is stored under CHAIN_LOCAL.
                        List<Suggestion> chainPois = new ArrayList<>();

                        for (Suggestion s : pois) {
                            chainPois.add(s);
                        }
                        context.putSuggestionsForTaskType(getTaskType(), chainPois);
                    }

                }

            }
        } catch (Exception e) {
            // Any failure in the steps above, including from the searchers, is rethrown as
            // SearchFlowException carrying the original message.
            throw new SearchFlowException(e, e.getMessage());
        }

    }

    @Override
    protected TaskType getTaskType() {
        // POI suggestions go under CHAIN_LOCAL while labels go under CHAIN_LABEL_LOCAL, so the two
        // lists are kept apart.
        return TaskType.CHAIN_LOCAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> parentRequest, ContextWrapper<SuggestionContext> shardContext, ResponseWrapper<SuggestionResponse> response) {
        SuggestionContext context = shardContext.getContext();
        SuggestionRequest request = parentRequest.getRequest();
        // The command runs only when the policy's runChainSuggestionCommand accepts the context
        // and request.
        if (!policy.runChainSuggestionCommand(context, request)) {
            return true;
        }
        return false;
    }

    //if the total count is at most 20 we do a sparse search for time saving
    private boolean needOptimizeSearch(int totalCount) {

        // Example: a total of 20 selects the sparse list, while 21 keeps the dense one.
        return totalCount <= 20;
    }

    /**
     * Builds the sparse list from the odd-indexed entries plus the last entry: [a0..a5] gives [a1,
     * a3, a5] and [a0..a4] gives [a1, a3, a4]. The input must not be empty, since size would be 0
     * and the write at size - 1 would fall outside the array.
     */
    private double[] expandSpanBetweenRange(double[] denseRange) {
        int size = 0;
        if (denseRange.length % 2 == 0) {

            size = denseRange.length / 2;
        } else {

            size = denseRange.length / 2 + 1;
        }

        double[] sparseRange = new double[size];
        // The loop stops before the last index, so the final slot is written once, by the line
        // after it.
        for (int pos = 1; pos < denseRange.length - 1; pos += 2) {

            sparseRange[pos / 2] = denseRange[pos];
        }
        sparseRange[size - 1] = denseRange[denseRange.length - 1];
        return sparseRange;

    }

}
