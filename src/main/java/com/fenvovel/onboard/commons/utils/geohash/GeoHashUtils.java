package com.fenvovel.onboard.commons.utils.geohash;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;
import com.spatial4j.core.shape.Rectangle;
import com.spatial4j.core.shape.Shape;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * Geohash helpers for the datatypes of this project.
 */
public class GeoHashUtils
{
    private GeoHashUtils()
    {
    }

    /**
     * The geohash of the point with the given number of chars.
     */
    public static String encode(GeoPoint point, int precision)
    {
        return CommonGeoHashUtils.getGeoHash(point.getLat(), point.getLon(), precision);
    }

    /**
     * The geohashes of the given length whose cells lie inside the polygon: all four corners of
     * the cell are inside it. Cells that the boundary crosses are not included.
     */
    public static Set<String> geoHashesForPolygonFullyContained(int precision, GeoPolygon polygon)
    {
        Set<String> result = new LinkedHashSet<String>();
        if (polygon == null || polygon.getPoints() == null || polygon.getPoints().size() < 3)
        {
            return result;
        }
        List<Cell> cells = GeohashHelper.getBoundingBoxGeohashCells(polygon.getBounds(), precision);
        for (Cell cell : cells)
        {
            Shape shape = cell.getShape();
            if (!(shape instanceof Rectangle))
            {
                continue;
            }
            Rectangle box = (Rectangle) shape;
            if (polygon.contains(new GeoPoint(box.getMinY(), box.getMinX()))
                    && polygon.contains(new GeoPoint(box.getMinY(), box.getMaxX()))
                    && polygon.contains(new GeoPoint(box.getMaxY(), box.getMinX()))
                    && polygon.contains(new GeoPoint(box.getMaxY(), box.getMaxX())))
            {
                result.add(cell.getTokenString());
            }
        }
        return result;
    }
}
