/*
 * Turns geographic shapes (rectangles, convex hulls, polylines, band hulls, circles, lines and
 * points) into geohash cells or geohash strings by querying Lucene's GeohashPrefixTree over
 * spatial4j's geographic context. It also expands or decodes single geohash strings. Domain points
 * carry latitude first, while spatial4j points take x as longitude and y as latitude, so the
 * conversions here pass longitude first. Each query builds a fresh prefix tree capped at the
 * caller's level. The only shared state is the static context and rangeList, which is filled at
 * class load from GeohashUtil's region-dependent maximum POI level and maps a search distance to a
 * geohash length.
 */
package com.fenvovel.onboard.commons.utils;

import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.distance.DistanceCalculator;
import com.spatial4j.core.shape.Point;
import com.spatial4j.core.shape.Rectangle;
import com.spatial4j.core.shape.Shape;
import com.spatial4j.core.shape.ShapeCollection;
import com.spatial4j.core.shape.impl.BufferedLine;
import com.spatial4j.core.shape.impl.BufferedLineString;
import com.spatial4j.core.shape.impl.PointImpl;
import com.spatial4j.core.shape.impl.Range;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.GeoBandhull;
import com.fenvovel.onboard.commons.datatypes.GeoConvexHull;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoPolyline;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.spatial.prefix.tree.Cell;
import org.apache.lucene.spatial.prefix.tree.GeohashPrefixTree;
import org.apache.lucene.spatial.prefix.tree.SpatialPrefixTree;

public class GeohashHelper {
    /**
     * Geographic context shared by every method here and by HilbertUtil; its points use x for
     * longitude and y for latitude.
     */
    public static final SpatialContext spatialContext = SpatialContext.GEO;

    public static final double DM_DIFF = 0.00001;

    /**
     * Ordered from the largest distance threshold to the smallest; both length lookups return the
     * first entry the distance reaches, so this order decides the result.
     */
    public static final List<GeohashRange> rangeList = new ArrayList<>();

    static {
        // Thresholds start at 49.99 km for length 4 and shrink fivefold for each longer length, up
        // to one below the maximum. With a maximum of 6 the list is (49.99, 4), (9.998, 5), then
        // the catch-all for 6; with a maximum of 7 a (1.9996, 6) entry comes before the catch-all.
        double distance = 49.99;
        int maxLevel = GeohashUtil.getPoiGeohashMaxLevel();
        for (int i = 4; i < maxLevel; i++) {
            rangeList.add(new GeohashRange(distance, i));
            distance = distance / 5;
        }
        // Double.MIN_VALUE is the smallest positive double, so any positive distance reaches this
        // entry at worst; zero, negative or NaN distances match no entry and get the lookups'
        // default instead.
        rangeList.add(new GeohashRange(Double.MIN_VALUE, maxLevel));
    }

    //==========================================================================================
    /**
     * calculate distance between two points on Earth model
     */
    public static double calDistance(Point p1, Point p2) {
        // Great-circle distance from the geographic context, measured in degrees of arc rather
        // than kilometres.
        return spatialContext.getDistCalc().distance(p1, p2);
    }

    /**
     * get 3*3 adjacent geohash of that coordinate as center.
     */
    public static List<String> getAdjacentGeohashes(double lat, double lon, int precision) {
        return CommonGeoHashUtils.getAdjacentGeoHashInclusive(lat, lon, precision);
    }

    /**
     * get designated 8 adjacent geohash no including center hash
     */
    public static List<String> getAdjacentGeohashesOnly(double lat, double lon, int precision) {
        return CommonGeoHashUtils.getAdjacentGeoHash(lat, lon, precision);
    }

    public static String getGeohash(double lat, double lon, int precision) {
        return CommonGeoHashUtils.getGeoHash(lat, lon, precision);
    }

    public static List<String> getBoundingBoxGeohashes(double lat1, double lon1, double lat2, double lon2, int level) {
        // The rectangle takes latitude before longitude for each corner.
        GeoRectangle box = new GeoRectangle(lat1, lon1, lat2, lon2);
        return getBoundingBoxGeohashes(box, level);
    }

    public static List<String> getBoundingBoxGeohashes(GeoRectangle rectangle, int level) {
        return getGeohashStringList(getBoundingBoxGeohashCells(rectangle, level));
    }

    /**
     * Keeps the cells' order; each token string is the cell's geohash.
     */
    public static List<String> getGeohashStringList(List<Cell> cells) {
        List<String> cellStringList = new ArrayList<>();
        for (Cell cell : cells) {
            cellStringList.add(cell.getTokenString());
        }
        return cellStringList;
    }

    public static List<String> getBandhullGeohashes(GeoBandhull bandhull, int level) {
        List<Cell> cells = getBandhullGeohashCells(bandhull, level);
        List<String> cellStringList = new ArrayList<>();
        for (Cell cell : cells) {
            cellStringList.add(cell.getTokenString());
        }
        return cellStringList;
    }

    /**
     * Sorts the cells covering the hull's bounding box into the two output lists, which are
     * cleared first, and returns false when the hull or either list is null or the hull has no
     * points.
     */
    public static boolean getPolygonGeohashCells(GeoConvexHull hull, int maxLevel, List<Cell> containedCells, List<Cell> intersectingCells) {
        if (null == hull || null == containedCells || null == intersectingCells) {
            return false;
        }

        containedCells.clear();
        intersectingCells.clear();

        // A hull with no points yields null here and returns before the ring is built, so the
        // get(0) below never runs on an empty list.
        Rectangle boundBox = makeRectangle(hull.getHull());
        if (null == boundBox) {
            return false;
        }

        // Closed outline of the hull, used for cells that have no corner inside the hull.
        List<Point> ring = new ArrayList<>(hull.getHull());
        // The outline must end where it starts so that the closing edge back to the first point is
        // part of the line string.
        if (!ring.get(0).equals(ring.get(ring.size() - 1))) {
            ring.add(ring.get(0));
        }
        Shape hullBorder = spatialContext.makeLineString(ring);

        final boolean simplify = false;
        final boolean geo = false;

        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, maxLevel);
        // Enumerates every cell at maxLevel that touches the hull's bounding box; the hull itself
        // is tested per cell below.
        List<Cell> cells = grid.getCells(boundBox, maxLevel, geo, simplify);
        for (Cell cell : cells) {
            Shape shape = cell.getShape();
            // Geohash cells are rectangles; any other shape is silently left out of both lists.
            if (shape instanceof Rectangle) {
                List<Point> points = new ArrayList<>();
                Rectangle cellBound = (Rectangle) shape;
                // The four corners of the cell are tested against the hull.
                points.add(new PointImpl(cellBound.getMaxX(), cellBound.getMaxY(), spatialContext));
                points.add(new PointImpl(cellBound.getMaxX(), cellBound.getMinY(), spatialContext));
                points.add(new PointImpl(cellBound.getMinX(), cellBound.getMaxY(), spatialContext));
                points.add(new PointImpl(cellBound.getMinX(), cellBound.getMinY(), spatialContext));
                int containNum = 0;
                for (Point point : points) {
                    if (hull.contains(point)) {
                        ++containNum;
                    }
                }

                // All four corners inside marks the cell as contained; one to three inside marks
                // it as intersecting.
                if (containNum == points.size()) {
                    containedCells.add(cell);
                } else if (containNum > 0) {
                    intersectingCells.add(cell);
                } else {
                    // loop for intersect check
                    if (hullBorder.relate(cellBound).intersects()) {
                        intersectingCells.add(cell);
                    }
                }
            }
        }
        return true;
    }

    public static Rectangle makeRectangle(List<Point> points) {
        if (null == points || points.isEmpty()) {
            return null;
        }
        // Returns null on null or empty input, so callers can treat that as having no shape.
        return computeBoundingBox(points, spatialContext);
    }

    protected static Rectangle computeBoundingBox(Collection<? extends Shape> shapes, SpatialContext ctx) {
        // An empty collection gives a rectangle whose bounds are all NaN.
        if (shapes.isEmpty()) {
            return ctx.makeRectangle(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        }
        Range.LongitudeRange longitudeRange = null;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (Shape geom : shapes) {
            Rectangle bbox = geom.getBoundingBox();
            // Longitudes are merged as ranges rather than by min and max so that boxes crossing
            // the antimeridian stay narrow; latitudes need no wrap and use plain min and max.
            Range.LongitudeRange xRange = new Range.LongitudeRange(bbox.getMinX(), bbox.getMaxX());

            if (longitudeRange == null) {
                longitudeRange = xRange;
            } else {
                longitudeRange = expandRange(longitudeRange, xRange);
            }

            minY = Math.min(minY, bbox.getMinY());
            maxY = Math.max(maxY, bbox.getMaxY());
        }
        return ctx.makeRectangle(longitudeRange.getMin(), longitudeRange.getMax(), minY, maxY);
    }

    public static Range.LongitudeRange expandRange(Range.LongitudeRange range, Range.LongitudeRange expandTo) {
        // Merges two longitude ranges into one covering both, ordering them by compareTo first.
        Range.LongitudeRange westRange;
        Range.LongitudeRange eastRange;
        if (range.compareTo(expandTo) <= 0) {
            westRange = range;
            eastRange = expandTo;
        } else {
            westRange = expandTo;
            eastRange = range;
        }
        // The result starts at the west range's minimum unless the east range already covers that
        // point, and ends at the east range's maximum unless the west range already covers it.
        Range.LongitudeRange wrapRange = eastRange.contains(westRange.getMin()) ? eastRange : westRange;
        Range.LongitudeRange otherRange = westRange.contains(eastRange.getMax()) ? westRange : eastRange;
        // One range covering both end points already spans the other, so it is returned as is. For
        // [10,20] and [30,40], where [10,20] sorts first, neither covers the other's outer end and
        // the result is [10,40].
        if (wrapRange == otherRange) {
            return wrapRange;
        }
        return new Range.LongitudeRange(wrapRange.getMin(), otherRange.getMax());
    }

    public static List<Cell> getBoundingBoxGeohashCells(GeoRectangle rectangle, int level) {

        // Cells at exactly the requested level that touch the rectangle, with no parent cells and
        // no merging of fully covered cells.
        Rectangle inputExtent = GeoShapeHelper.createBoundingBox(rectangle);

        final boolean simplify = false;
        final boolean geo = false;

        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, level);
        return grid.getCells(inputExtent, level, geo, simplify);
    }

    public static List<Cell> getPolylineGeohashCells(GeoPolyline polyline, int level) {
        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, level);
        // Returns every cell at the given level that the polyline passes through.
        return grid.getCells(spatialContext.makeLineString(convertGeoPolylineToPoints(polyline)), level, false, false);
    }

    // closest distance between the line's end/center points and the rectangle's center/corners
    private static double calClosestDist(Rectangle rectangle, BufferedLine line) {
        // Approximates the gap between a segment and a cell by the smallest of 15 distances: the
        // segment's two ends and its midpoint against the cell's centre and four corners. The
        // distance is in degrees, and Double.MAX_VALUE is returned when either argument is null.
        double closestDist = Double.MAX_VALUE;
        if (null == rectangle || null == line) {
            return closestDist;
        }
        List<Point> linePoints = new ArrayList<>();
        linePoints.add(line.getA());
        linePoints.add(line.getB());
        linePoints.add(line.getCenter());
        List<Point> rectanglePoints = new ArrayList<>();
        rectanglePoints.add(rectangle.getCenter());
        rectanglePoints.add(new PointImpl(rectangle.getMaxX(), rectangle.getMaxY(), spatialContext));
        rectanglePoints.add(new PointImpl(rectangle.getMaxX(), rectangle.getMinY(), spatialContext));
        rectanglePoints.add(new PointImpl(rectangle.getMinX(), rectangle.getMaxY(), spatialContext));
        rectanglePoints.add(new PointImpl(rectangle.getMinX(), rectangle.getMinY(), spatialContext));

        DistanceCalculator distanceCalc = spatialContext.getDistCalc();

        for (Point linePoint : linePoints) {
            for (Point rectanglePoint : rectanglePoints) {
                double dist = distanceCalc.distance(linePoint, rectanglePoint);
                if (dist < closestDist) {
                    closestDist = dist;
                }
            }
        }

        return closestDist;
    }

    private static List<Cell> filterCells(List<Cell> candidate, BufferedLineString lineString, double width) {
        // Keeps a candidate cell when any segment of the line comes within width of it, as
        // measured by calClosestDist; a null argument yields an empty list.
        List<Cell> cells = new ArrayList<>();
        if (null == candidate || null == lineString) {
            return cells;
        }
        ShapeCollection bindhull = lineString.getSegments();
        for (Cell cell : candidate) {
            for (Object segment : bindhull) {
                Shape shape = cell.getShape();
                // width and the measured distance are both in degrees, so the band width must be
                // given in degrees too.
                if (shape instanceof Rectangle && calClosestDist((Rectangle) shape, (BufferedLine) segment) < width) {
                    cells.add(cell);
                    // Stop at the first close segment so a cell is added once even when several
                    // segments pass near it.
                    break;
                }
            }
        }
        return cells;
    }

    public static List<Cell> getBandhullGeohashCells(GeoBandhull bandhull, int level) {
        // Collects the cells touching the line buffered by the band width, then drops those whose
        // sampled distance to the line is not below that width.
        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, level);

        List<Point> points = convertGeoBandhullToPoints(bandhull);
        Shape bufferLine = spatialContext.makeBufferedLineString(points, bandhull.getWidth());
        Shape bandhullLine = spatialContext.makeLineString(points);

        // pick those inter-section cell whose closest distance to line less than width
        return filterCells(grid.getCells(bufferLine, level, false, false), (BufferedLineString) bandhullLine,
                bandhull.getWidth());
    }

    /**
     * Cells covering a circle of the given radius in degrees, centred at lon, lat.
     */
    public static List<Cell> getCircleGeohashCells(double lat, double lon, double radiusInDegree, int level) {
        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, level);
        // A distance of 0 asks the grid for its finest level, which is the level passed in, so the
        // circle is covered entirely with cells of that length.
        return grid.getCells(spatialContext.makeCircle(lon, lat, radiusInDegree), grid.getLevelForDistance(0), false, false);
    }

    public static List<Cell> getCircleGeohashCells(double lat, double lon, double radiusInDegree, int level,
            boolean simplify) {
        // Same as above, but with simplify set, fully covered cells may be returned as their
        // coarser parent.
        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, level);
        return grid.getCells(spatialContext.makeCircle(lon, lat, radiusInDegree), grid.getLevelForDistance(0), false, simplify);
    }

    public static List<Cell> getPOICircleGeohashCells(double lat, double lon, double radiusInDegree,
            double distanceInDegree, boolean simplify) {
        // The radius alone picks the grid's maximum length, and distanceInDegree then picks the
        // detail level within it, so the cells can be coarser than the grid's maximum.
        int level = getGeohashLengthByDistanceInDegree(radiusInDegree);

        // At length 4, the coarsest the range table yields, merging into parents is turned off.
        if (level == 4) {
            simplify = false;
        }
        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, level);
        return grid.getCells(spatialContext.makeCircle(lon, lat, radiusInDegree), grid.getLevelForDistance(distanceInDegree),
                false, simplify);
    }

    public static List<Cell> getLineGeohashCells(ShapePoints newShapePoints, int precission) {
        List<Point> spatial4jPoints = new ArrayList<>();
        // ShapePoints are converted with longitude as x and latitude as y.
        for (GeoCode geoCode : newShapePoints.getPoints()) {
            spatial4jPoints.add(spatialContext.makePoint(geoCode.getLongitude(), geoCode.getLatitude()));
        }

        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, precission);
        return grid.getCells(spatialContext.makeLineString(spatial4jPoints), grid.getLevelForDistance(0), false, false);
    }

    public static List<Cell> getPointGeohashCells(double lat, double lon, int precission) {
        // A point covers a single cell at the given precision, so this returns just that cell.
        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, precission);
        return grid.getCells(spatialContext.makePoint(lon, lat), grid.getLevelForDistance(0), false, false);
    }

    //==========================================================================================
    public static List<String> getAllLeafGeohashes(String parent, int maxLevel) {
        // Expands parent one level at a time until every string reaches maxLevel. For "wx4" with
        // maxLevel 5 the list grows to 32 and then 1024 geohashes.
        List<String> prefixes = new ArrayList<>();

        // A parent longer than the target level has no descendants at that level, so the result is
        // empty.
        if (parent.length() > maxLevel) {
            return prefixes;
        }

        if (parent.length() == maxLevel) {
            prefixes.add(parent);
            return prefixes;
        }

        int curLevel = parent.length();

        prefixes.add(parent);

        while (curLevel < maxLevel) {
            List<String> copyList = new ArrayList<>();
            copyList.addAll(prefixes);
            prefixes.clear();
            for (String prefix : copyList) {
                List<String> children = getChildrenGeohashes(prefix);
                // Children stop at the POI maximum level, so when maxLevel exceeds it the strings
                // stop growing there and are carried over unchanged.
                if (null == children) {
                    prefixes.add(prefix);
                } else {
                    prefixes.addAll(children);
                }
            }
            ++curLevel;
        }
        return prefixes;
    }

    private static List<String> getChildrenGeohashes(String parent) {
        // Lists the 32 geohashes one character longer than parent, or returns null once parent is
        // at or past the POI maximum level.
        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, GeohashUtil.getPoiGeohashMaxLevel());
        if (parent.length() >= GeohashUtil.getPoiGeohashMaxLevel()) {
            return null;
        }
        List<String> subCellsToken = new ArrayList<>();
        // A null argument asks for every child, not only those inside a shape.
        for (Cell subCell : grid.getCell(parent).getSubCells(null)) {
            subCellsToken.add(subCell.getTokenString());
        }
        return subCellsToken;
    }

    public static GeoRectangle getBoundingBox(String geohash) {
        // The tree only needs to reach the geohash's own length to decode it.
        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, geohash.length());
        Rectangle parentBox = grid.getCell(geohash).getShape().getBoundingBox();
        // Rebuilt as the domain rectangle, latitude before longitude for each corner.
        return new GeoRectangle(parentBox.getMinY(), parentBox.getMinX(), parentBox.getMaxY(), parentBox.getMaxX());
    }

    public static GeoPoint getCenter(String geoHash) {
        SpatialPrefixTree grid = new GeohashPrefixTree(spatialContext, geoHash.length());
        Point point = grid.getCell(geoHash).getCenter();
        // The cell centre's y is latitude and x is longitude, so they swap here.
        GeoPoint geoPoint = new GeoPoint(point.getY(), point.getX());
        return geoPoint;
    }

    //-----------interface function convert-------------------------------------------------------
    public static List<Point> convertGeoPolylineToPoints(GeoPolyline polyline) {
        // Each GeoPoint becomes a spatial4j point with longitude as x; order is kept.
        List<Point> results = new ArrayList<>();
        List<GeoPoint> geoPoints = polyline.getPoints();
        for (GeoPoint geoPoint : geoPoints) {
            results.add(new PointImpl(geoPoint.getLon(), geoPoint.getLat(), spatialContext));
        }
        return results;
    }

    public static List<Point> convertGeoBandhullToPoints(GeoBandhull bandhull) {
        // Same conversion for a band hull's points.
        List<Point> results = new ArrayList<>();
        List<GeoPoint> geoPoints = bandhull.getPoints();
        for (GeoPoint geoPoint : geoPoints) {
            results.add(new PointImpl(geoPoint.getLon(), geoPoint.getLat(), spatialContext));
        }
        return results;
    }

    /**
     * Walks rangeList from the widest threshold down and returns the length of the first entry the
     * distance reaches. With thresholds (49.99, 9.998) km converted to degrees, a radius worth 12
     * km gives length 5.
     */
    public static int getGeohashLengthByDistanceInDegree(double distanceInDegree) {
        // Returned only when the distance reaches no entry, i.e. zero, negative or NaN.
        int level = 6;
        for (GeohashRange range : rangeList) {
            if (distanceInDegree >= range.distanceInDegree) {
                level = range.geohashLength;
                break;
            }
        }
        return level;
    }

    public static int getGeohashLengthByDistanceInKM(double distanceInKM) {
        // Same lookup against the kilometre thresholds: 60 km gives 4, 12 km gives 5, anything
        // smaller but positive gives the maximum length.
        int level = 6;
        for (GeohashRange range : rangeList) {
            if (distanceInKM >= range.distanceInKM) {
                level = range.geohashLength;
                break;
            }
        }
        return level;
    }

    public static Point geoPoint2Spatial4jPoint(GeoPoint geoPoint) {
        // A null GeoPoint maps to a null point.
        if (null == geoPoint) {
            return null;
        }
        return new PointImpl(geoPoint.getLon(), geoPoint.getLat(), spatialContext);
    }

    public static List<Point> geoPointList2Spatial4jPointList(List<GeoPoint> geoPoints) {
        // Null or empty input returns null rather than an empty list; null elements become null
        // points.
        if (null == geoPoints || geoPoints.isEmpty()) {
            return null;
        }
        List<Point> point4jList = new ArrayList<>(geoPoints.size());
        for (GeoPoint geoPoint : geoPoints) {
            point4jList.add(geoPoint2Spatial4jPoint(geoPoint));
        }
        return point4jList;
    }

}
