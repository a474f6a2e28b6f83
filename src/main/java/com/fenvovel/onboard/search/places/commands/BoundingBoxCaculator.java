/*
 * Turns the request's search rectangle into geohash cells and sorts them by how each cell relates
 * to that rectangle, then stores the result in the search context as a BoundingBoxSpatial. Cells
 * wholly inside go to the inner list, cells that cross the edge or enclose the rectangle go to the
 * adjacent list, and disjoint cells are dropped. For group requests the rectangle is first widened
 * on every side by a per-level gap in Mercator units. The request is only read, and the context is
 * written.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.MercatorConvertHelper;
import com.fenvovel.onboard.commons.utils.group.GroupPoiConfig;
import com.fenvovel.onboard.search.places.BoundingBoxSpatial;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.spatial.prefix.tree.Cell;

public class BoundingBoxCaculator extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        GeoRectangle searchGeoRectangle = request.getSearchRectangle();

        if(request.isGroup()) {
            // The assertion only runs when the JVM has assertions enabled. The same level then
            // selects the gap from GroupPoiConfig.getUnits().
            assert request.getLevel() >= 0;
            double gap = GroupPoiConfig.getUnits().get(request.getLevel()).doubleValue();
            GeoPoint leftLowerPoint = searchGeoRectangle.getLeftLowerPoint();
            GeoPoint rightUpperPoint = searchGeoRectangle.getRightUpperPoint();
            // Latitudes go through the Y projection and longitudes through the X projection. The
            // gap is subtracted from the lower-left corner and added to the upper-right corner,
            // then both corners are projected back to degrees. For example, a lower-left Y of 5000
            // with a gap of 100 becomes revertY(4900).
            searchGeoRectangle = new GeoRectangle(
                    MercatorConvertHelper.revertY(MercatorConvertHelper.convertY(leftLowerPoint.getLat()) - gap),
                    MercatorConvertHelper.revertX(MercatorConvertHelper.convertX(leftLowerPoint.getLon()) - gap),
                    MercatorConvertHelper.revertY(MercatorConvertHelper.convertY(rightUpperPoint.getLat()) + gap),
                    MercatorConvertHelper.revertX(MercatorConvertHelper.convertX(rightUpperPoint.getLon()) + gap)
            );
        }

        // The geohash precision is derived from the rectangle itself, and each returned cell
        // carries its spatial relation to that rectangle.
        List<Cell> cells = GeohashHelper.getBoundingBoxGeohashCells(searchGeoRectangle,
                GeohashUtil.calcPoiGeohashLevel(searchGeoRectangle));

        List<String> innerList = new ArrayList<>();
        List<String> adjacentList = new ArrayList<>();

        for(Cell cell:cells) {
            // CONTAINS means the cell encloses the whole rectangle. As with INTERSECTS, only part
            // of the cell lies inside, so it is put in the adjacent list.
            switch (cell.getShapeRel()) {
                case WITHIN:
                    innerList.add(cell.getTokenString());
                    break;
                case DISJOINT:
                    break;
                case INTERSECTS:
                    adjacentList.add(cell.getTokenString());
                    break;
                case CONTAINS:
                    adjacentList.add(cell.getTokenString());
                    break;
            }
        }

        // This replaces any BoundingBoxSpatial already in the context, and either list may be
        // empty.
        BoundingBoxSpatial boundingBoxAdjacent = new BoundingBoxSpatial();
        boundingBoxAdjacent.setGeohashInnerList(innerList);
        boundingBoxAdjacent.setGeohashAdjacentList(adjacentList);
        context.setBoundingBoxSpatial(boundingBoxAdjacent);
    }
}
