package com.fenvovel.onboard.commons.utils;

import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.distance.DistanceCalculator;
import com.spatial4j.core.distance.DistanceUtils;
import com.spatial4j.core.shape.Point;
import com.spatial4j.core.shape.Rectangle;
import com.spatial4j.core.shape.Shape;
import com.spatial4j.core.shape.ShapeCollection;
import com.spatial4j.core.shape.SpatialRelation;
import com.spatial4j.core.shape.impl.BufferedLine;
import com.spatial4j.core.shape.impl.BufferedLineString;
import com.spatial4j.core.shape.impl.PointImpl;
import com.spatial4j.core.shape.impl.Range.LongitudeRange;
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

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.spatial.prefix.tree.Cell;
import org.apache.lucene.spatial.prefix.tree.GeohashPrefixTree;

public class GeohashHelper {

	public static final SpatialContext spatialContext = SpatialContext.GEO;
	public static final double DM_DIFF = 0.00001;
	public static final List<GeohashRange> rangeList = new ArrayList<GeohashRange>();
	public static final List<GeohashRange> geocoderRangeList = new ArrayList<GeohashRange>();
	
	static {
	    // Thresholds start at 49.99 degrees for length 4 and shrink by a factor of 5 per length.
	    // With a max of 6 this gives 49.99→4, 9.998→5, then 6.
	    double dist = 49.99;
	    int maxLength = GeohashUtil.getPoiGeohashMaxLevel();
	    for (int i = 4; i < maxLength; i ++) {
	        rangeList.add(new GeohashRange(dist, i));
	        dist /= 5;
	    }
	    // Double.MIN_VALUE is the smallest positive double, so any positive distance matches this
	    // last entry. Zero, negative or NaN distances fall through to the caller's default.
	    rangeList.add(new GeohashRange(Double.MIN_VALUE, maxLength));
	    
        dist = 49.99;
        maxLength = GeohashUtil.getGeocoderGeohashMaxLevel();
        for (int i = 4; i < maxLength; i ++) {
            geocoderRangeList.add(new GeohashRange(dist, i));
            dist /= 5;
        }
        // The geocoder max is 5, so this list is just 49.99→4 and then 5.
        geocoderRangeList.add(new GeohashRange(Double.MIN_VALUE, maxLength));
	}	
		
	public static double calDistance(Point p1, Point p2){
		return spatialContext.getDistCalc().distance(p1, p2);
	}
	
	/**
	 * An empty geohash centers on a default GeoPoint.
	 */
	public static List<String> getAdjacentGeohashesOnly(String geohash, int len){
		GeoPoint p = getCenter(geohash);
		return getAdjacentGeohashesOnly(p.getLat(), p.getLon(), len);
	}	
	
	public static List<String> getAdjacentGeohashes(double lat, double lon, int len){
		return CommonGeoHashUtils.getAdjacentGeoHashInclusive(lat, lon, len);
	}

	public static List<String> getAdjacentGeohashesOnly(double lat, double lon, int len){
		return CommonGeoHashUtils.getAdjacentGeoHash(lat, lon, len);
	}	

	/**
	 * This takes lat first, while spatial4j points below are built as (x=lon, y=lat).
	 */
	public static String getGeohash(double lat, double lon, int len){
		return CommonGeoHashUtils.getGeoHash(lat, lon, len);
	}		
	

	/**
	 * @param minLat
	 * @param minLon
	 * @param maxLat
	 * @param maxLon
	 * @param length
	 * @return geohashes
	 */
	public static List<String> getBoundingBoxGeohashes(double minLat, double minLon, 
			double maxLat, double maxLon, int length){		
		// GeoRectangle takes left bottom and right top
		GeoRectangle   rectangle = new GeoRectangle(minLat, minLon, maxLat, maxLon);
		List<Cell> cells = getBoundingBoxGeohashCells(rectangle, length);
		return getGeohashStringList(cells);
	}
	
	public static List<String> getBoundingBoxGeohashes(GeoRectangle rectangle, int length){
		List<Cell> cells = getBoundingBoxGeohashCells(rectangle, length);
		return getGeohashStringList(cells);
	}

	public static List<String> getGeohashStringList(List<Cell> cells){
		List<String> geohashes = new ArrayList<String>();
		for(Cell cell: cells){
			geohashes.add(cell.getTokenString());
		}
		return geohashes;
	}

	public static List<String> getBandhullGeohashes(GeoBandhull geoBandhull, int length){
		List<Cell> cells = getBandhullGeohashCells(geoBandhull, length);
		List<String> geohashes = new ArrayList<String>();
		for(Cell cell: cells){
			geohashes.add(cell.getTokenString());
		}
		return geohashes;
	}	
		
	public static boolean getPolygonGeohashCells(GeoConvexHull neighborhoodBoundary, int length,
			List<Cell> containedCells, List<Cell> intersectingCells){
		// make sure parameters are not null
		if(neighborhoodBoundary == null || null == containedCells
				|| null == intersectingCells){
			return false;
		}

		// clear output list
		containedCells.clear();
		intersectingCells.clear();
		// make a recangle which contains the hull
		Rectangle rectangle = makeRectangle(neighborhoodBoundary.getHull());
		
		// create rectangle failed
		if(null == rectangle){
			// Both output lists were already cleared, so a false result here leaves them empty.
			// Null arguments return false before any clearing.
			return false;
		}
		// closed outline of the hull, for cells with no corner inside the hull
		List<Point> ring = new ArrayList<Point>(neighborhoodBoundary.getHull());
		if(!ring.get(0).equals(ring.get(ring.size() - 1))){
			ring.add(ring.get(0));
		}
		Shape hullBorder = spatialContext.makeLineString(ring);
		// create GeohashPrefixTree
		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, length);
		// get all Cells are intersected with rectangle
		int detailLevel = length;
		boolean isParent = false;
		boolean simplify = false; // the output is geohash with given length, needn't simplify

		// Detail level equals the grid's max length and simplify is off, so every cell has exactly
		// the given length.
		List<Cell> cells = grid.getCells(rectangle, detailLevel, isParent, simplify);
		for(Cell cell: cells){
			final Shape shape = cell.getShape();
			// Cells whose shape is not a Rectangle are dropped from both outputs.
			if(shape instanceof Rectangle){
				final Rectangle cellBoundBox = (Rectangle) shape;
				// construct 4 corners
				List<Point> corners = new ArrayList<Point>();
				corners.add(new PointImpl(cellBoundBox.getMaxX(), cellBoundBox.getMaxY(), spatialContext));
				corners.add(new PointImpl(cellBoundBox.getMaxX(), cellBoundBox.getMinY(), spatialContext));
				corners.add(new PointImpl(cellBoundBox.getMinX(), cellBoundBox.getMaxY(), spatialContext));
				corners.add(new PointImpl(cellBoundBox.getMinX(), cellBoundBox.getMinY(), spatialContext));
				// check if the corners are all within the neighborhoodBoundary
				int nbrOfCorners = 0;
				for(Point corner : corners){
					if(neighborhoodBoundary.contains(corner)){
						nbrOfCorners++;
					}
				}				
				// Four corners inside means the whole cell is inside only when the boundary is
				// convex.
				if(nbrOfCorners == corners.size()){
					// if all corners are within neighborhoodBoundary, contained
					containedCells.add(cell);
				}else{
					// some of the four corners are within neighborhoodBoundary, intersect
					if(nbrOfCorners > 0){
						intersectingCells.add(cell);
						continue;
					}
					// check if the hull outline and the cell intersect
					SpatialRelation relation  = hullBorder.relate(cellBoundBox);
					// When no corner is inside, the cell intersects the hull only where the hull's
					// outline crosses or lies in it.
					if(relation.intersects()){
						intersectingCells.add(cell);
					}
				}
			}
		}
		return true;
	}
	
	public static Rectangle makeRectangle(List<Point> shapePoints){
		if (null == shapePoints || shapePoints.isEmpty()) {
			return null;
		}
		return computeBoundingBox(shapePoints, spatialContext);	
	}
	
	/**
	 * from Spatial4j code
	 * @param shapes
	 * @param spatialContext
	 * @return
	 */
  protected static Rectangle computeBoundingBox(Collection<? extends Shape> shapes, 
		  SpatialContext spatialContext)
  {
    if (shapes.isEmpty())
      return spatialContext.makeRectangle(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    // Longitudes are merged as ranges so that boxes crossing the antimeridian stay narrow.
    // Latitudes use plain min and max.
    LongitudeRange xRange = null;
    double minY = Double.POSITIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    for (Shape geom : shapes) {
      Rectangle bbox = geom.getBoundingBox();
      LongitudeRange xRange2 = new LongitudeRange(bbox.getMinX(), bbox.getMaxX());
      if (xRange == null)
        xRange = xRange2;
      else {
        xRange = expandRange(xRange, xRange2);
      }
      minY = Math.min(minY, bbox.getMinY());
      maxY = Math.max(maxY, bbox.getMaxY());
    }
    return spatialContext.makeRectangle(xRange.getMin(), xRange.getMax(), minY, maxY);
  }
  /**
   * from Spatial4j code
   * @param a
   * @param b
   * @return
   */
  public static LongitudeRange expandRange(LongitudeRange a, LongitudeRange b) {
    LongitudeRange left;
    LongitudeRange right;
    // The ranges are ordered by compareTo so that left starts first.
    if (a.compareTo(b) <= 0) {
      left = a;
      right = b;
    } else {
      left = b;
      right = a;
    }

    // If one range already covers the other's end, it is reused. Otherwise the result spans from
    // newLeft's min to newRight's max, which may wrap past 180.
    LongitudeRange newLeft = right.contains(left.getMin()) ? right : left;
    LongitudeRange newRight = left.contains(right.getMax()) ? left : right;
    if (newLeft == newRight)
      return newLeft;
    return new LongitudeRange(newLeft.getMin(), newRight.getMax());
  }

	public static List<Cell> getBoundingBoxGeohashCells(GeoRectangle rectangle, int length){
		Rectangle cellRect = GeoShapeHelper.createBoundingBox(rectangle);
		
		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, length);
		int detailLevel = length;
		boolean isParent = false;
		boolean simplify = false;
		// Only leaf cells of exactly the given length come back, with no parent cells.
		List<Cell> cells = grid.getCells(cellRect, detailLevel, isParent, simplify);
		return cells;
	}
		
	
	/**
	 * @param polyline
	 * @param length
	 * @return a list of Cells intersect with the polyline
	 */
	public static List<Cell> getPolylineGeohashCells(GeoPolyline polyline, int length){
		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, length);
		int detailLevel = length;
		boolean isParent = false;
		boolean simplify = false;
		
		List<Cell> cells = grid.getCells(spatialContext.makeLineString(convertGeoPolylineToPoints(polyline)),
				detailLevel, isParent, simplify);
		return cells;
	}
	
	/**
	 * return closest distance between the rectangle and line
	 * @param rectangle
	 * @param bLine
	 * @return
	 */
	private static double calClosestDist(Rectangle rectangle, BufferedLine bLine){
		// Returning MAX_VALUE on null input means filterCells never keeps such a cell.
		double closestDist = Double.MAX_VALUE;	
		// check if parameters are valid
		if(null == rectangle || null == bLine){
			return closestDist;
		}
		
		// Only sample points are compared: A, B and the center against the rectangle's center and
		// four corners, 15 pairs in all. The minimum over them is never below the true gap, so a
		// cell can be judged farther away than it is. Distances are in degrees.
		List<Point> linePoints = new ArrayList<Point>();
		// bufferedline has 3 important anchor points, A and B reflect real anchor points
		linePoints.add(bLine.getA());
		linePoints.add(bLine.getB());
		// because case of  corridor, we still need center point
		linePoints.add(bLine.getCenter());
		
		List<Point> rectanglePoints = new ArrayList<Point>();
		rectanglePoints.add(rectangle.getCenter());
		rectanglePoints.add(new PointImpl(rectangle.getMaxX(), rectangle.getMaxY(), spatialContext));
		rectanglePoints.add(new PointImpl(rectangle.getMaxX(), rectangle.getMinY(), spatialContext));
		rectanglePoints.add(new PointImpl(rectangle.getMinX(), rectangle.getMaxY(), spatialContext));
		rectanglePoints.add(new PointImpl(rectangle.getMinX(), rectangle.getMinY(), spatialContext));
		
		// calculate the distance between every two points between two lists, then get the min
		DistanceCalculator distanceCalculator = spatialContext.getDistCalc();		
		for(Point linePoint : linePoints){
			for(Point rectanglePoint : rectanglePoints){
				double dist = distanceCalculator.distance(linePoint, rectanglePoint);
				if(dist < closestDist){
					closestDist = dist;
				}
			}
		}
		return closestDist;
	}
	
	/**
	 * delete cell in the list with distance to the line string is bigger than the distance 
	 * @param cells
	 * @param lineString
	 * @param distance
	 * @return a list of those cells with distance to the line is smaller than distance
	 */
	private static List<Cell> filterCells(List<Cell> cells, BufferedLineString lineString, double distance){
		List<Cell> filteredCells = new ArrayList<Cell>();
		if(null == cells || null == lineString){
			return filteredCells;
		}
		
		ShapeCollection<BufferedLine> bLines = lineString.getSegments();
		
		for(Cell cell: cells){
			// check if find a BufferedLine in BufferedLineString whose closest distance is smaller than the given distance
			for(BufferedLine bLine : bLines){
				Shape shape = cell.getShape();
				// make sure shape class is rectangle
				if(shape instanceof Rectangle){
					Rectangle rectangle = (Rectangle) shape;
					if(calClosestDist(rectangle, bLine) < distance){
						filteredCells.add(cell);
						// Stop at the first close segment so a cell is added only once. Null
						// inputs give an empty list, and non-rectangle cells are never kept.
						break;
					}
				}
			}
		}
		return filteredCells;		
	}
	
	// length is geohash length
	public static List<Cell> getBandhullGeohashCells(GeoBandhull geoBandhull, int length){
		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, length);		
		// convert geoBand path to points list
		List<Point> pathPoints = convertGeoBandhullToPoints(geoBandhull);
				
		// The width is in degrees. It serves as the buffer here and as the filter threshold below.
		Shape bufferedLineShape = spatialContext.makeBufferedLineString(pathPoints, geoBandhull.getWidth()); 
		Shape lineShape = spatialContext.makeLineString(pathPoints);
		// get all cells interset width bufferedLine
		int detailLevel = length;
		boolean isParent = false;
		// no simplify, then all cells are leaf
		boolean simplify = false;
		
		// list storing cells intersect with bufferedLineShape, whose length are geohash length
		List<Cell> cells = grid.getCells(bufferedLineShape, detailLevel, isParent, simplify);
		
		// filter out those un-necesary cell, unless admin is strict
		if(!FeatureManager.isStrictAdmin()){
		    // This cast relies on spatial4j's makeLineString returning a BufferedLineString. In
		    // strict-admin regions every buffered cell is kept.
		    cells = filterCells(cells, (BufferedLineString) lineShape, geoBandhull.getWidth());
		}
		return cells;
	}
	
	public static List<Cell> getCircleGeohashCells(double lat, double lon, double distance, int length){
		// makeCircle takes (lon, lat) and a radius in degrees. getLevelForDistance(0) is the
		// grid's max level, so cells have the full given length.
		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, length);		
		
		Shape cycShape = spatialContext.makeCircle(lon, lat, distance); 
		// get all cells intersect with the circle
		int detailLevel = grid.getLevelForDistance(0);
		boolean isParent = false;
		// no simplify, then all cells are leaf
		boolean simplify = false;
		
		List<Cell> cells = grid.getCells(cycShape, detailLevel, isParent, simplify);		
		return cells;

	}
	
	public static List<Cell> getCircleGeohashCells(double lat, double lon, double distance, 
			int length, boolean simplify){
		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, length);		
		
		Shape cycShape = spatialContext.makeCircle(lon, lat, distance);  
		// get all cells intersect with the circle
		int detailLevel = grid.getLevelForDistance(0);
		boolean isParent = false;
		List<Cell> cells = grid.getCells(cycShape, detailLevel, isParent, simplify);		
		return cells;

	}
	
	public static List<Cell> getPOICircleGeohashCells(double lat, double lon, double distance, double err, 
			boolean simplify){
		// The length comes from the radius. For example, with a max of 6, 20 degrees gives 5 and 1
		// degree gives 6.
		int geohashLength = GeohashHelper.getGeohashLengthByDistanceInDegree(distance);
		// At length 4 there is no coarser level to merge into, so simplify is forced off.
		if(geohashLength == 4) { // coarsest length, never simplify
		    simplify = false;
		}
		// A larger err gives a coarser detail level. With simplify on, fully covered parents may
		// replace their children, so the result can mix lengths.
		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, geohashLength);		
		Shape cycShape = spatialContext.makeCircle(lon, lat, distance); 
		// get all cells intersect with the circle
		int detailLevel = grid.getLevelForDistance(err);
		boolean isParent = false;
		List<Cell> cells = grid.getCells(cycShape, detailLevel, isParent, simplify);		
		return cells;
	}
	
	public static List<Cell> getGeocoderCircleGeohashCells(double lat, double lon, double distance, 
	            double err, 
	            boolean simplify){
        // The geocoder list is only 4 and 5, so any positive distance below 49.99 degrees gives 5.
        int geohashLength = GeohashHelper.getGeocoderGeohashLengthByDistanceInDegree(distance);
        if(geohashLength == 4) { // coarsest length, never simplify
            simplify = false;
        }
        final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, geohashLength);       
        Shape cycShape = spatialContext.makeCircle(lon, lat, distance); 
        // get all cells intersect with the circle
        int detailLevel = grid.getLevelForDistance(err);
        boolean isParent = false;
        List<Cell> cells = grid.getCells(cycShape, detailLevel, isParent, simplify);       
        return cells;	    
	}
	
	public static List<Cell> getLineGeohashCells(ShapePoints sp,int length){
	    List<Point> points = new ArrayList<Point>();
	    for(GeoCode gc : sp.getPoints()){
	        points.add(spatialContext.makePoint(gc.getLongitude(), gc.getLatitude()));
	    }
	    
	    final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, length);
	    // The level is the grid max, so segments are covered by cells of the given length.
	    int detailLevel = grid.getLevelForDistance(0);
        boolean isParent = false;
        boolean simplify = false;
        List<Cell> cells = grid.getCells(spatialContext.makeLineString(points), detailLevel, isParent, simplify);       
        return cells;	    
	}
	
	public static List<Cell> getPointGeohashCells(double lat, double lon, int length){

		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, length);		

		// get all cells containing the point
		int detailLevel = grid.getLevelForDistance(0);
		boolean isParent = false;
		// no simplify, then all cells are leaf
		boolean simplify = false;
		List<Cell> cells = grid.getCells(spatialContext.makePoint(lon, lat), detailLevel, isParent, simplify);		
		return cells;

	}	
		
	// length is geohash length
	public static List<String> getAllLeafGeohashes(String geohash, int length){
		// A geohash longer than length gives an empty list, and an equal one gives itself.
		List<String> geohashes = new ArrayList<String>();
		// cannot get all leaf geohash
		if(geohash.length() > length){
			return geohashes;
		}		
		// is same length, then return current geohash
		if(geohash.length() == length){
			geohashes.add(geohash);
			return geohashes;
		}
		// need find all sub geohashes in the specific depth
		int level = geohash.length();
		geohashes.add(geohash);
		// Each round replaces every hash with its 32 children. For example, going from length 4 to
		// 6 yields 1024 hashes.
		while(level < length){
			List<String> parentHashes = new ArrayList<String>();
			parentHashes.addAll(geohashes);
			geohashes.clear();
			for(String parentHash : parentHashes){
				List<String> childHashes = getChildrenGeohashes(parentHash);
				if(childHashes == null){
					geohashes.add(parentHash);
					continue;
				}
				for(String childHash : childHashes){
					geohashes.add(childHash);
				}
			}
			
			level++;
		}
		return geohashes;
	}
	
	private static List<String> getChildrenGeohashes(String geohash){
		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, GeohashUtil.getPoiGeohashMaxLevel());
		// cannot get geohashes beyond the poi geohash max level
		if(geohash.length() >= GeohashUtil.getPoiGeohashMaxLevel()){
			// The grid is capped at the POI max level, so no children exist at or beyond it and
			// null is returned.
			return null;
		}
		
		Cell cell = grid.getCell(geohash);
		Collection<Cell> subs = cell.getSubCells(null);
		List<String> children = new ArrayList<String>();
		for(Cell sub : subs){
			children.add(sub.getTokenString());
		}
		return children;
	}
	
	
	// return bounding rectangle of the geohash
	public static GeoRectangle getBoundingBox(String geohash){

		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, geohash.length());
		Cell cell = grid.getCell(geohash);
		Rectangle rectangle = cell.getShape().getBoundingBox();		
		// attention to Rectangle constructor, the parameters: min_lat, min_lon, max_lat, max_lon
		return new GeoRectangle(rectangle.getMinY(), rectangle.getMinX(), 
				rectangle.getMaxY(), rectangle.getMaxX());
	}
	
	// return center of geohash
	public static GeoPoint getCenter(String geohash){
		// check empty geohash
		if(StringUtils.isEmpty(geohash)){
			// StringUtils.isEmpty also covers null, so both give a default GeoPoint.
			return new GeoPoint();
		}
		
		final GeohashPrefixTree grid = new GeohashPrefixTree(spatialContext, geohash.length());		
		Cell cell = grid.getCell(geohash);
		Point center = cell.getCenter();		
		// GeoPoint takes lat, lon
		return new GeoPoint(center.getY(), center.getX());
	}		
	
	
	public static List<Point> convertGeoPolylineToPoints(GeoPolyline geoPolyline){
		List<Point> points = new ArrayList<Point>();

		for(GeoPoint geoPoint : geoPolyline.getPoints()){
			points.add(new PointImpl(geoPoint.getLon(), geoPoint.getLat(), spatialContext));
		}
		return points;		
	}
	
	public static List<Point> convertGeoBandhullToPoints(GeoBandhull geoBandhull){
		List<Point> points = new ArrayList<Point>();

		for(GeoPoint geoPoint : geoBandhull.getPoints()){
			points.add(new PointImpl(geoPoint.getLon(), geoPoint.getLat(), spatialContext));
		}
		return points;		
	}	
	
	/**
	 * The first range whose threshold the distance meets wins, so the list must stay in descending
	 * threshold order. The default of 6 applies only when nothing matches.
	 */
	public static int getGeohashLengthByDistanceInDegree(double distance) {
        int geohashLength = 6; // default length
        for(GeohashRange range : rangeList) {
            if(distance >= range.distanceInDegree) {
                geohashLength = range.geohashLength;
                break;
            }
        }
		return geohashLength;
	}
	
	public static int getGeocoderGeohashLengthByDistanceInDegree(double distance) {
        int geohashLength = 5; // default length
        for(GeohashRange range : geocoderRangeList) {
            if(distance >= range.distanceInDegree) {
                geohashLength = range.geohashLength;
                break;
            }
        }
        return geohashLength;
	}
	
	/**
	 * This walks the same rangeList but compares against each range's distanceInKM.
	 */
	public static int getGeohashLengthByDistanceInKM(double distance) {
		int geohashLength = 6; // default length
		for(GeohashRange range : rangeList) {
		    if(distance >= range.distanceInKM) {
		        geohashLength = range.geohashLength;
		        break;
		    }
		}
		return geohashLength;
	}
	
	public static Point geoPoint2Spatial4jPoint(GeoPoint gp){
		Point p = null;
		if(null == gp){
			return p;
		}
		return new PointImpl(gp.getLon(), gp.getLat(), spatialContext);
	}
	
	public static List<Point> geoPointList2Spatial4jPointList(List<GeoPoint> gps){
		List<Point> points = null;
		if(null == gps || gps.isEmpty()){
			return points;
		}
		
		points = new ArrayList<Point>(gps.size());
		for(GeoPoint gp : gps){
			points.add(geoPoint2Spatial4jPoint(gp));
		}
		return points;
		
	}
	
	/**
	 * check whether two geo-point are in the same geohash block or not according to the geohash length
	 * @param gp1 GeoPoint to be checked
	 * @param gp2 GeoPoint to be compared
	 * @param length
	 * @return
	 */
	public static boolean isInSameGeohash(GeoPoint gp1, GeoPoint gp2, int length) {
		String hash1 = getGeohash(gp1.getLat(), gp1.getLon(), length);
		String hash2 = getGeohash(gp2.getLat(), gp2.getLon(), length);
		return hash1.equals(hash2);
	}	

    /**
     * get distance between geohash block center and point
     * geohash block as a point
     */
    public static double calculateDistance(String geohash, GeoPoint point) {
        double dist = Double.MAX_VALUE;
        
        // An empty geohash or an invalid point gives MAX_VALUE. Otherwise the result is in
        // degrees.
        if(!geohash.isEmpty() && point.isValid()) {
            GeoPoint center = getCenter(geohash);
            Point p1 = geoPoint2Spatial4jPoint(point);
            Point p2 = geoPoint2Spatial4jPoint(center);
            dist = calDistance(p1, p2);
        }
        return dist;
    }
    
    public static List<String> getGeohashBlocksByRadius(double lat, double lon, double radius) {
    	// convert km into degree unit
    	double degreeUnit = DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM);
	    // The radius is in km. For example, about 111.2 km is 1 degree. err is a tenth of the
	    // radius and simplify is on, so blocks can mix lengths.
	    List<Cell> geohashList = GeohashHelper.getPOICircleGeohashCells(lat, lon, degreeUnit, degreeUnit/10, true);
	    List<String> blocks = new ArrayList<String>();
	    for(Cell cell: geohashList) {
	    	blocks.add(cell.getTokenString());
	    }
	    return blocks;	    
    }
    
    public static List<String> getGeohashBlocksByRadius(double lat, double lon, double radius, int length) {
        // convert km into degree unit
        double degreeUnit = DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        // Every block has the given length, and simplify is off.
        List<Cell> geohashList = GeohashHelper.getCircleGeohashCells(lat, lon, degreeUnit, length);
        List<String> blocks = new ArrayList<String>();
        for(Cell cell: geohashList) {
            blocks.add(cell.getTokenString());
        }
        return blocks;      
    }    
}
