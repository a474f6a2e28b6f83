/*
 * Retrieves candidates for bounding-box and polygon searches, the cases RetrieveDocCommand skips.
 * Group requests go through retriveInGroup, which merges group POIs by grid and writes those
 * inside the search rectangle to the context's groups. Other requests go through
 * retriveInGeoShape, which reads inner docs in bulk and then border docs one by one, keeping those
 * that the context's geo shape contains. Both take their doc ids from the context's doc id map by
 * MatchType, write only to the context and cap output at a computed size.
 */
package com.fenvovel.onboard.search.places.commands;

import com.spatial4j.core.shape.Shape;
import com.spatial4j.core.shape.SpatialRelation;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.datatypes.GroupPOI;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoShapeHelper;
import com.fenvovel.onboard.commons.utils.MercatorConvertHelper;
import com.fenvovel.onboard.commons.utils.group.GroupPoiConfig;
import com.fenvovel.onboard.commons.utils.group.GroupPoiHelper;
import com.fenvovel.onboard.commons.utils.group.SourceGroupPoi;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.config.PlaceRecallSizeConfig;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetrieveDocInGeoArea extends SearchFlowCommand<PlaceSearchRequest
        , PlaceSearchContext
        , PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper
            , ContextWrapper<PlaceSearchContext> contextWrapper
            , ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest request = requestWrapper.getRequest();
        try {
            if (request.isGroup()) {
                retriveInGroup(request, context);
            } else {
                retriveInGeoShape(request, context);
            }
        } catch (Exception ex) {
            // Only SearchFlowException is rethrown. Any other exception is dropped here, leaving
            // the context as the failed method left it, and the flow continues.
            if (ex instanceof SearchFlowException) {
                throw (SearchFlowException) ex;
            }
        }

    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper
            , ContextWrapper<PlaceSearchContext> contextWrapper
            , ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        PlaceSearchRequest request = requestWrapper.getRequest();
        // Runs when either a bounding-box or a polygon search is requested.
        return !request.isBoundingBoxSearch() && !request.isPolygonSearch();
    }

    /**
     * Uses the shape held in the context, so the context must already carry one before this runs.
     */
    protected void retriveInGeoShape(PlaceSearchRequest request, PlaceSearchContext context) throws SearchFlowException {
        try {
            Shape geoShape = context.getGeoShape();
            // The cap comes from configuration per search mode. Onboard mode uses the end of the
            // requested page instead, so start index 0 and number 20 give 20.
            int size = PlaceRecallSizeConfig.getBoundingBoxRecallSize(request.getSearchMode());
            if (request.getSearchMode() == SearchMode.Onboard) {
                size = request.getStartIndex() + request.getNumber();
            }

            // Retrieval is skipped when candidates already exist, keeping the earlier list.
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
                // Inner docs are read with the request locale, while border docs below use the
                // context's doc-to-POI helper.
                candicates.addAll(SearcherFactory.getPoiSearcher().retrievePois(inner, request.getLocale()));

                if (candicates.size() < size) {
                    // For example, with size 50 and 40 inner POIs, border docs are read until 10
                    // fall inside the shape or the list ends.
                    for (Integer doc : border) {
                        POI poi = SearcherFactory.getPoiSearcher().retrievePoi(doc
                                , context.getDoc2PoiHelper());

                        // Only a CONTAINS relation between the shape and the POI's point counts;
                        // any other relation leaves the POI out.
                        if (geoShape.relate(GeoShapeHelper.createPoint(new GeoPoint(poi.getLat(), poi.getLon()))) == SpatialRelation.CONTAINS) {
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
            // The IOException is wrapped as RETRIEVE_ERROR without being printed, unlike the group
            // path.
            throw new SearchFlowException(e, "RETRIEVE_ERROR");
        }
    }

    /**
     * Merged groups are filtered by the request's search rectangle, not the context's geo shape,
     * and the cap is the end of the requested page.
     */
    protected void retriveInGroup(PlaceSearchRequest request, PlaceSearchContext context) throws SearchFlowException {
        try {
            GeoRectangle geoRectangle = request.getSearchRectangle();
            int size = request.getStartIndex() + request.getNumber();
            // Already true when reached from doExecute; otherwise the method does nothing for
            // non-group requests.
            if (request.isGroup()) {
                List<Integer> outer = new ArrayList<>();
                List<Integer> inner = new ArrayList<>();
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

                // GROUP2 docs are used only when no GROUP1 doc exists.
                if (inner.isEmpty()) {
                    inner = outer;
                }
                Map<Long, SourceGroupPoi> mbMap = new HashMap<>();
                double unit = GroupPoiConfig.getUnits().get(request.getLevel());
                // Items in the same grid cell are folded into the first one stored for that cell
                // through its merge method.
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
                // Each merged item is passed to returnInstance after any GroupPOI is built from
                // it, whether it was kept or not; the size cap counts only kept groups.
                for (SourceGroupPoi m : GroupPoiHelper.merge(mbMap.values(), request.getLevel(), 0)) {
                    if (candicates.size() < size && geoRectangle.contains(m.getLatitude(), m.getLongitude())) {
                        candicates.add(new GroupPOI(m));
                    }
                    GroupPoiHelper.returnInstance(m);
                }
                // Only groups are set; candidates are not changed.
                context.setGroups(candicates);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new SearchFlowException(e, "RETRIEVE_ERROR");
        }
    }

}
