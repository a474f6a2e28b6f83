/*
 * Fills in category, category id, chain id and brand icon data on HERE_CLOUD candidates by copying
 * them from another POI with the same pvId. copyCategoryBrand groups candidates under each of
 * their pvIds, splitting HERE_CLOUD ones from the rest. For each cloud pvId the donor is the first
 * other candidate sharing it, or failing that the first index document found for that pvId. merge
 * then overwrites the cloud POIs in place, so the candidate list itself is not replaced.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;

/**
 * Go through the candidate list. If any of them is a "HERE_CLOUD" type,
 * and with the same pvId with other candidate, copy the brand, category, category id, and chain id to
 * HERE_CLOUD type candidate.
 */
public class MergeAttributesForCloudCommand extends
        SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    @Override
    protected void doExecute(
        RequestWrapper<PlaceSearchRequest> requestWrapper,
        ContextWrapper<PlaceSearchContext> contextWrapper,
        ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        try {
            PlaceSearchContext context = contextWrapper.getContext();
            List<POI> candidates = context.getCandidates();
            copyCategoryBrand(context.getIndexAreas(), candidates, context.getDoc2PoiHelper());
        } catch (Exception e) {
            // Any failure, including one from the index lookup, is printed and rethrown as a
            // SearchFlowException with code COPY_BY_PVID_ERROR, so the flow sees this step fail.
            e.printStackTrace();
            throw new SearchFlowException(e, "COPY_BY_PVID_ERROR");
        }
        return;
    }

    private void copyCategoryBrand(Collection<IndexArea> indexAreas, List<POI> candidates, Doc2PoiHelper doc2PoiHelper)
            throws Exception {
        // A null or empty candidate list leaves nothing to do.
        if(CollectionUtils.sizeIsEmpty(candidates)){
            return;
        }

        // Both maps are keyed by pvId. A POI with several pvIds is listed under each of them, so a
        // cloud POI can be merged more than once, and whichever merge runs last wins; HashMap
        // iteration order decides which that is.
        Map<String, List<POI>> cloudPartPois = new HashMap<>();
        Map<String, List<POI>> otherPois = new HashMap<>();
        for (POI poi : candidates) {
            // Candidates without pvIds never take part, either as cloud POIs or as donors.
            if (CollectionUtils.isNotEmpty(poi.getPvIDs())) {
                for (String pvId : poi.getPvIDs()) {
                    if (poi.getMatchType() == MatchType.HERE_CLOUD) {
                        if (!cloudPartPois.containsKey(pvId)) {
                            cloudPartPois.put(pvId, new ArrayList<POI>());
                        }
                        cloudPartPois.get(pvId).add(poi);
                    } else {
                        if (!otherPois.containsKey(pvId)) {
                            otherPois.put(pvId, new ArrayList<POI>());
                        }
                        otherPois.get(pvId).add(poi);
                    }
                }
            }
        }

        for (Map.Entry<String, List<POI>> entry : cloudPartPois.entrySet()) {
            String pvId = entry.getKey();
            // The donor is the first non-cloud candidate in candidate order. For example, cloud A
            // with pvIds [p1] and B with [p1, p2] give cloud {p1: [A]} and other {p1: [B], p2:
            // [B]}, so A takes B's attributes and no index search runs.
            if (otherPois.containsKey(pvId) && otherPois.get(pvId) != null && otherPois.get(pvId).size() > 0) {
                POI otherPoi = otherPois.get(pvId).get(0);
                merge(entry.getValue(), otherPoi);
            } else {
                // Without a candidate donor, the index is searched by pvId over the context's
                // index areas and the first document is converted into a POI. If no documents are
                // found, the cloud POIs stay unchanged.
                List<Document> docs = SearcherFactory.getPoiSearcher().searchByPvId(indexAreas, pvId);
                if (!CollectionUtils.sizeIsEmpty(docs)) {
                    Document firstDoc = docs.get(0);
                    POI poi = doc2PoiHelper.doc2Poi(firstDoc, null);
                    merge(entry.getValue(), poi);
                }
            }
        }
    }

    /**
     * Each cloud POI's categories, category ids and chain ids are replaced with the donor's
     * values. Its brand icons are cleared before the donor's are added, so none of its own remain.
     */
    private void merge(List<POI> cloudParts, POI otherPoi) {
        for (POI cloudPart : cloudParts) {
            cloudPart.setCategories(otherPoi.getCategories());
            cloudPart.setCategoryIds(otherPoi.getCategoryIds());
            cloudPart.setChainIds(otherPoi.getChainIds());
            cloudPart.clearBrandIcons();
            for (String brandIcon : otherPoi.getBrandIcons()) {
                cloudPart.addBrandIcon(brandIcon);
            }
        }
    }
}
