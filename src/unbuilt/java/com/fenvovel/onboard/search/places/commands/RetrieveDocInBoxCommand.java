/*
 * Fills the context from the doc id map, whose MatchType tags decide which docs are read: GROUP1
 * and GROUP2 for group requests, BOUNDINGBOX_INNER and BOUNDINGBOX_ADJACENT otherwise. The cap is
 * the end of the requested page, which is start index plus number. Group results go to the
 * context's groups and leave candidates untouched. Plain results are written only when no
 * candidates exist yet, so a list from an earlier step is kept. IOException from the searcher
 * becomes a SearchFlowException with code RETRIEVE_ERROR.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.datatypes.GroupPOI;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.MercatorConvertHelper;
import com.fenvovel.onboard.commons.utils.group.GroupPoiConfig;
import com.fenvovel.onboard.commons.utils.group.GroupPoiHelper;
import com.fenvovel.onboard.commons.utils.group.SourceGroupPoi;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A command collect POIs within bounding-box.
 *
 * Retrieves the POIs of the docs inside the box first; if they are not enough, the docs adjacent to the box are
 * retrieved one by one and kept if they lie inside the box. For group requests, group POIs are merged by grid
 * and the merged groups inside the box are kept.
 */
public class RetrieveDocInBoxCommand extends SearchFlowCommand<PlaceSearchRequest
        , PlaceSearchContext
        , PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper
            , ContextWrapper<PlaceSearchContext> contextWrapper
            , ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest request = requestWrapper.getRequest();
        try {
            GeoRectangle geoRectangle = request.getSearchRectangle();
            // For example, start index 20 and number 10 give size 30, enough to cover every item
            // up to the end of that page.
            int size = request.getStartIndex() + request.getNumber();
            if (request.isGroup()) {
                List<Integer> outer = new ArrayList<>();
                List<Integer> inner = new ArrayList<>();
                // Docs tagged with any other match type are ignored.
                for (Map.Entry<Integer, MatchType> docId : context.getDocIdMap().entrySet()) {
                    switch (docId.getValue()) {
                        case GROUP1:
                            inner.add(docId.getKey());
                            break;
                        case GROUP2:
                            outer.add(docId.getKey());
                            break;
                        default:
                            break;
                    }
                }

                // GROUP2 docs are used only when no GROUP1 doc exists; the two sets are never
                // combined.
                if (inner.isEmpty()) {
                    inner = outer;
                }
                Map<Long, SourceGroupPoi> mbMap = new HashMap<>();
                // The grid cell size is looked up by the request's level.
                double unit = GroupPoiConfig.getUnits().get(request.getLevel());
                // Group POIs whose Mercator positions fall in the same cell are folded into the
                // first one stored for that cell through its merge method, so the map holds one
                // item per cell.
                for (SourceGroupPoi groupPoi : SearcherFactory.getPoiSearcher().retrieveGroupPois(inner)) {
                    long grid = GroupPoiHelper.calculateGrid(MercatorConvertHelper.convertX(groupPoi.getLongitude()),
                            MercatorConvertHelper.convertY(groupPoi.getLatitude()), unit, 0);
                    SourceGroupPoi p = mbMap.get(grid);
                    if (p == null) {
                        mbMap.put(grid, groupPoi);
                    } else {
                        p.merge(groupPoi);
                    }
                }

                List<POI> candicates = new ArrayList<>();
                // The rectangle test and size cap apply only after the level-based merge. Every
                // merged item is passed to returnInstance after its GroupPOI, if any, is built,
                // whether it was kept or not.
                for (SourceGroupPoi m : GroupPoiHelper.merge(mbMap.values(), request.getLevel(), 0)) {
                    if (candicates.size() < size && geoRectangle.contains(m.getLatitude(), m.getLongitude())) {
                        candicates.add(new GroupPOI(m));
                    }
                    GroupPoiHelper.returnInstance(m);
                }                
                context.setGroups(candicates);
                // Returns early, so the group path never touches the candidate list.
                return;
            }
            
            // Candidates are filled only when none exist, so candidates put in the context earlier
            // take precedence over box retrieval.
            if (context.getCandidates() == null || context.getCandidates().isEmpty()) {
                List<Integer> inner = new ArrayList<>();
                List<Integer> border = new ArrayList<>();
                for (Map.Entry<Integer, MatchType> docId : context.getDocIdMap().entrySet()) {
                    if (MatchType.BOUNDINGBOX_INNER == docId.getValue()) {
                        inner.add(docId.getKey());
                    } else if (MatchType.BOUNDINGBOX_ADJACENT == docId.getValue()) {
                        border.add(docId.getKey());
                    }
                }
                
                List<POI> candicates = new ArrayList<>();
                // All inner docs are retrieved even if they exceed size; the cap only limits how
                // many border docs are examined.
                candicates.addAll(SearcherFactory.getPoiSearcher().retrievePois(inner
                        , contextWrapper.getContext().getDoc2PoiHelper()));

                if (candicates.size() < size) {
                    // For example, with size 30 and 25 inner POIs, border docs are read one at a
                    // time until 5 lie inside the rectangle or the border list runs out.
                    for (Integer doc : border) {
                        POI poi = SearcherFactory.getPoiSearcher().retrievePoi(doc
                                , contextWrapper.getContext().getDoc2PoiHelper());
                        // Border POIs are tested with their integer latitude and longitude, while
                        // the group path tests the group's double coordinates.
                        if (geoRectangle.contains(poi.getIntLat(), poi.getIntLon())) {
                            candicates.add(poi);
                        }
                        if (candicates.size() >= size) {
                            break;
                        }
                    }
                }
                
                context.setCandidates(candicates);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new SearchFlowException(e, "RETRIEVE_ERROR");
        }
    }

}
