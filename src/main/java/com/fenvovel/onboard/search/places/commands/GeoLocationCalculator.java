/*
 * For bounding box or polygon requests, builds the search shape and the geohash cells that cover
 * it, then stores both in the PlaceSearchContext. The bounding box path uses a rectangle and level
 * 6 cells; for group requests the rectangle is first widened by one group unit. The polygon path
 * uses a convex hull and keeps inner and adjacent cells apart. isSkipped gates the command, and
 * GroupBoundingBoxSearchCommand later reads the stored BoundingBoxSpatial.
 */
package com.fenvovel.onboard.search.places.commands;

import com.spatial4j.core.shape.Rectangle;
import com.fenvovel.onboard.commons.datatypes.GeoConvexHull;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoShapeHelper;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * Calculate geohash by geoshape
 *
 */
public class GeoLocationCalculator extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{

    /**
     * The non-group bounding box path passes level 6 directly rather than reading these fields.
     */
    private static int GREOUP_GEOHASH_LEVEL = 6;
    /**
     * Cell level for the polygon path; it sets how fine the inner and adjacent cells are.
     */
    private static int POLYGON_GEOHASH_LEVEL = 6;

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        if (request.isBoundingBoxSearch())
        {
            Rectangle geoShape = GeoShapeHelper.createBoundingBox(request.getSearchRectangle());
            // Both branches below assign this, so the null only survives if a helper itself
            // returns null, which the empty check covers.
            List<Cell> geohashCells = null;
            GeohashUtil.calcPoiGeohashLevel(request.getSearchRectangle());
            if (request.isGroup())
            {
                // Only checked when assertions are enabled. The level indexes GroupPoiConfig
                // units, and the value there is unboxed as a Double.
                assert request.getLevel() >= 0;
                int groupGeohashLvel = GREOUP_GEOHASH_LEVEL;
                GeoRectangle rect = request.getSearchRectangle();
                // delta is in Mercator units, added to or subtracted from converted coordinates
                // rather than degrees.
                double delta = GroupPoiConfig.getUnits().get(request.getLevel());
                GeoPoint leftLowerPoint = rect.getLeftLowerPoint();
                // Example with delta 500: a Mercator x of 1000 on the left edge becomes 500 and
                // 3000 on the right becomes 3500, so the box grows by 2 * delta in each axis
                // before converting back to lat/lon.
                GeoPoint rightUpperPoint = rect.getRightUpperPoint();
                // widen the rectangle by one group unit on each side in Mercator space
                GeoRectangle newRect = new GeoRectangle(
                        MercatorConvertHelper.revertY(MercatorConvertHelper.convertY(leftLowerPoint.getLat()) - delta),
                        MercatorConvertHelper.revertX(MercatorConvertHelper.convertX(leftLowerPoint.getLon()) - delta),
                        MercatorConvertHelper.revertY(MercatorConvertHelper.convertY(rightUpperPoint.getLat()) + delta),
                        MercatorConvertHelper.revertX(MercatorConvertHelper.convertX(rightUpperPoint.getLon()) + delta));
                // Covering the widened box lets groups that lie just outside the visible
                // rectangle, within one unit, still fall inside the geohash cover.
                geohashCells = GeohashHelper.getBoundingBoxGeohashCells(newRect, groupGeohashLvel);
            }
            else
            {
                geohashCells = GeohashHelper.getBoundingBoxGeohashCells(request.getSearchRectangle(), 6);
            }

            //Bounding box require for geo filter query.
            context.setGeoShape(geoShape);
            // The shape is stored before this check, so the geo filter still has a rectangle even
            // when no cells were produced.
            if (CollectionUtils.isEmpty(geohashCells))
            {
                // With no cells, BoundingBoxSpatial is left as it was.
                return;
            }
            // Only this branch replaces the context's spatial data; the group search reads its
            // inner and adjacent lists from it.
            context.setBoundingBoxSpatial(BoundingBoxSpatial.getSpatialFromCells(geohashCells));
        }
        else if (request.isPolygonSearch())
        {
            // Polygon searches store the hull as the geo shape, in the same context slot the
            // bounding box path uses for the filter query.
            GeoConvexHull geoShape = GeoShapeHelper.createPolygon(request.getPolygonPoints());
            context.setGeoShape(geoShape);
            List<Cell> innerList = new ArrayList<>();
            List<Cell> adjacentList = new ArrayList<>();
            // Both lists are filled through their arguments. Inner and adjacent cells are kept
            // apart.
            GeohashHelper.getPolygonGeohashCells(geoShape, POLYGON_GEOHASH_LEVEL, innerList, adjacentList);
            context.setBoundingBoxSpatial(BoundingBoxSpatial.getSpatialFromCells(innerList, adjacentList));
        }
    }

    /**
     * Both branches of doExecute depend on this check; with neither flag set, no shape or cells
     * are stored.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        PlaceSearchRequest request = requestWrapper.getRequest();
        // Runs only for bounding box or polygon requests. Bounding box wins when both flags are
        // set.
        return !request.isBoundingBoxSearch() && !request.isPolygonSearch();
    }
}
