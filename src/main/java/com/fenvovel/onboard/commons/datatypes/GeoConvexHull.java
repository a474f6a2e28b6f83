package com.fenvovel.onboard.commons.datatypes;

import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.shape.Point;
import com.spatial4j.core.shape.Rectangle;
import com.spatial4j.core.shape.Shape;
import com.spatial4j.core.shape.SpatialRelation;
import com.fenvovel.onboard.commons.utils.GeohashHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Convex Hull of geometry points,
 * 
 * 
 */
public class GeoConvexHull implements Shape{

    //international date line
    private static final double EAST_180 = 180.0;
    private static final double WEST_180 = -180.0;
    //the easterner boundary of Russia
    private static final double EASTEST_RUSSIA = -169.0;

    /**
     * Adding 360 moves western longitudes past the date line, e.g. -175 becomes 185, so an area
     * spanning it lies on one continuous axis.
     */
    private static final double LONTITUDE_SHIFT_OFFSET = EAST_180 * 2;


    private List<Point> inputPoints = null;
    /**
     * Once findConvexHull returns, both lists hold real longitudes again; the hull runs
     * counterclockwise from its lowest, then leftmost, point.
     */
    private List<Point> hullPoints = null;

    /**
     * Built from the reverted hull; getArea, getBuffered, getCenter, hasArea, isEmpty and relate
     * for non-point shapes all answer from this box, not the hull.
     */
    private Rectangle bbox = null;

    //when the geo area crosses the Antimeridian line,
    //we should shift the lontitude,
    //otherwise the geometry algorithms will fail.
    private boolean isCrossAntimeridian = false;

    /**
     * Instances come only from generateConvexHull.
     */
    private GeoConvexHull(){
    }

    /**
     * @Description : generate convex hull instance from geo polylines
     * @Parameters:
     * @param polylines
     * @return
     * @Return type: GeoConvexHull
     */
    public static GeoConvexHull generateConvexHull(List<Point> polylines){
        // Fewer than three points cannot form a hull, so null is returned; three or more are
        // accepted even if collinear.
        if(null == polylines
                || polylines.size() < 3){
            return null;
        }

        GeoConvexHull convexHull = new GeoConvexHull();
        convexHull.setInputPoints(polylines);
        convexHull.findConvexHull();
        return convexHull;
    }

    /**
     * @Description : get the geo hull polylies
     * @Parameters:
     * @return
     * @Return type: List<Point>
     */
    public List<Point> getHull(){
        return hullPoints;
    }

    public boolean contains(Point p){
        Point target = p;
        List<Point> geoHull = hullPoints;
        // The stored hull is unshifted, so the point and a fresh shifted copy of the hull are made
        // on every call.
        if(isCrossAntimeridian){
            target = shiftLontitude(p);
            geoHull = shiftLontitude(hullPoints);
        }

        return isInPolygon(target, geoHull) == 1;
    }

    /**
     * @Description : @Description : the ray casting algorithm to determine
     * the polygon contains the point or not
     * @Parameters:
     * @param p
     * @param polygon
     * @return
     * @Return type: int
     */
    private int isInPolygon(Point p, List<Point> polygon) {
        // Counts hull edges crossed by a ray from p toward larger x. The half-open y test counts a
        // shared vertex once and never admits a horizontal edge, so the division below cannot be
        // by zero.
        int counter = 0;
        int offset = polygon.size() - 1;
        Object va = null;
        Object vb = null;

        //Loop through each edge in the polygon
        for (int i = 0; i <= offset; i++) {
            //get current vertex
            va = polygon.get(i);
            //get next vertex, if i is last vertex, wrap around to 0, otherwise, +1
            vb = (i + 1) == polygon.size() ? polygon.get(0):polygon.get(i+1);

            //if the first polygon point Y and the second polygon point Y straddle the point's row
            if(((Point)va).getY() <= p.getY() && p.getY() < ((Point)vb).getY() ||
                ((Point)va).getY() > p.getY() && p.getY() >= ((Point)vb).getY()){
                //va and vb cross on p's row, now we need to find the column (distance)
                double dist = (p.getY() - ((Point)va).getY()) / (((Point)vb).getY() - ((Point)va).getY());

                //once we find the distance of the vertices, we add the distance to va's column.
                //If our point is to the left of this column, we have intersected the row.
                if(p.getX() < (((Point)va).getX() + (dist * (((Point)vb).getX() - ((Point)va).getX())))){
                    counter++;
                }
            }
        }

      //bitwise and with 1 is the same as % 2, but faster
      return (counter & 1);
    }


    private void setInputPoints(List<Point> pPolies){
        inputPoints = new ArrayList<Point>(pPolies);
        // The flag is taken from the raw input before any shifting and then governs every shift
        // and revert, including those in contains.
        isCrossAntimeridian = isCrossAntimeridian(pPolies);
    }


    /**
     * @Description : check whether the area cross anti-meridian
     * @Parameters:
     * @param pPolylies
     * @return
     * @Return type: boolean
     */
    private boolean isCrossAntimeridian(List<Point> pPolylies){
        boolean hasAreaInEast180 = false;
        boolean hasAreaInWest180 = false;

        // Crossing means points in [0, 180] and in (-180, -169) together; points between -169 and
        // 0 are in neither group, so points at 170 and -100 do not count as crossing.
        for (Point p : pPolylies) {
            if(EAST_180 >= p.getX()
                    && p.getX() >= 0){
                hasAreaInEast180 = true;
            } else if(WEST_180 < p.getX()
                    && EASTEST_RUSSIA > p.getX()){
                hasAreaInWest180 = true;
            }
        }

        if(hasAreaInEast180 && hasAreaInWest180){
            return true;
        } else {
            return false;
        }
    }

    /**
     * @Description : about test direction clockwise or counterclockwise
     * this function returns a positive value
     * if the path made by the points a->b->c turns counterclockwise,
     * a negative value if the path makes a clockwise turn
     * and zero if the points are collinear
     * @Parameters:
     * @param a
     * @param b
     * @param c
     * @return
     * @Return type: double
     */
    private double ccw(Point a, Point b, Point c){
        return (b.getX() - a.getX()) * (c.getY() - a.getY())
             - (b.getY() - a.getY()) * (c.getX() - a.getX());
    }

    /**
     * @Description : sort the points by polar angle with respect to p0, break ties by distance to p0.
     * @Parameters:
     * @Return type: void
     */
    private void sortInputPoints(){
        // The pivot is the lowest point, leftmost on ties; it goes to index 0 because the scan
        // starts from it.
        int fpId = 0;
        for(int i=1; i<inputPoints.size(); i+=1){
            if(inputPoints.get(i).getY() < inputPoints.get(fpId).getY()
                    || (inputPoints.get(i).getY() == inputPoints.get(fpId).getY()
                        && inputPoints.get(i).getX()< inputPoints.get(fpId).getX())){
                fpId = i;
            }
        }
        if(0 != fpId){
            Collections.swap(inputPoints, 0, fpId);
        }

        Point fp = inputPoints.get(0);
        // Selection sort by angle around the pivot, quadratic in point count; collinear points are
        // ordered nearest first.
        for(int i=1; i<(inputPoints.size()-1); i+=1){
            int fi = i;
            for(int j=i+1; j<(inputPoints.size()); j+=1){
                if(ccw(fp, inputPoints.get(j), inputPoints.get(fi)) > 0.0
                    || (ccw(fp, inputPoints.get(j), inputPoints.get(fi)) == 0.0
                            && (calcDistance(fp, inputPoints.get(j))
                                    < calcDistance(fp, inputPoints.get(fi))))){
                    fi = j;
                }
            }

            if(fi != i){
                Collections.swap(inputPoints, i, fi);
            }
        }
    }

    /**
     * @Description : calculate geo distance
     * @Parameters:
     * @param p1
     * @param p2
     * @return
     * @Return type: double
     */
    private double calcDistance(Point p1, Point p2){
        // Shifted points are reverted first so distances are measured on real longitudes.
        return GeohashHelper.calDistance(revertLontitude(p1), revertLontitude(p2));
    }

    /**
     * @Description : Grahamscan to determine the hull polylies
     * @Parameters:
     * @Return type: void
     */
    private void doGrahamScan(){
        Stack<Point> stack = new Stack<Point>();
        stack.push(inputPoints.get(0));
        stack.push(inputPoints.get(1));
        stack.push(inputPoints.get(2));

        // Stack tops that do not make a strict left turn with the new point are popped, so
        // collinear points on hull edges are dropped.
        for(int i=3; i<inputPoints.size(); i+=1){
            Point top = stack.peek();
            stack.pop();
            while(stack.size() > 1 && ccw(stack.peek(), top, inputPoints.get(i)) <= 0.0){
                top = stack.peek();
                stack.pop();
            }

            if(ccw(stack.peek(), top, inputPoints.get(i)) > 0.0){
                stack.push(top);
            }
            stack.push(inputPoints.get(i));
        }

        // Stack iterates bottom to top, so the list starts at the pivot.
        hullPoints = new ArrayList<Point>(stack);
    }


    /**
     * @Description : find convex hull
     * @Parameters:
     * @Return type: void
     */
    private void findConvexHull(){
        // Shift before sorting and scanning so a crossing area is contiguous, then revert both
        // lists so callers never see longitudes above 180.
        inputPoints = shiftLontitude(inputPoints);
        sortInputPoints();
        doGrahamScan();
        hullPoints = revertLontitude(hullPoints);
        inputPoints = revertLontitude(inputPoints);

        //save bbox
        bbox = GeohashHelper.makeRectangle(hullPoints);
    }

    /**
     * @Description : shift geo list point lon to the universe
     * to resolve the anti-meridian
     * @Parameters:
     * @param pGeos
     * @return
     * @Return type: List<Point>
     */
    private List<Point> shiftLontitude(List<Point> pGeos){
        if(!isCrossAntimeridian){
            return pGeos;
        }

        List<Point> shiftedPoints = new ArrayList<Point>();
        for (Point p : pGeos) {
            shiftedPoints.add(shiftLontitude(p));
        }
        return shiftedPoints;
    }

    /**
     * @Description : shift the point lontitude to the universe
     * to resolve Antimeridian
     * @Parameters:
     * @param p
     * @return
     * @Return type: Point
     */
    private Point shiftLontitude(Point p){
        if(!isCrossAntimeridian){
            return p;
        }
        // Only the western group moves; points between -169 and 0 keep their longitude even when
        // the area crosses.
        if(WEST_180 < p.getX()
                && EASTEST_RUSSIA > p.getX()){
            // The point is made at its in-range longitude and then reset, so the shifted value
            // never passes through makePoint.
            Point shiftPoint = SpatialContext.GEO.makePoint(p.getX(), p.getY());
            shiftPoint.reset(p.getX() + LONTITUDE_SHIFT_OFFSET, p.getY());
            return shiftPoint;
        } else {
            return p;
        }
    }

    /**
     * @Description : revert the geo list point lon
     * from universe to globe
     * @Parameters:
     * @param pGeos
     * @return
     * @Return type: List<Point>
     */
    private List<Point> revertLontitude(List<Point> pGeos){
        if(!isCrossAntimeridian){
            return pGeos;
        }

        List<Point> shiftedPoints = new ArrayList<Point>();
        for (Point p : pGeos) {
            shiftedPoints.add(revertLontitude(p));
        }
        return shiftedPoints;
    }

    /**
     * @Description : revert the point lon to globe
     * @Parameters:
     * @param p
     * @return
     * @Return type: Point
     */
    private Point revertLontitude(Point p){
        if(!isCrossAntimeridian){
            return p;
        }
        // Anything above 180 came from the shift, so subtracting 360 restores it, e.g. 185 becomes
        // -175.
        if(p.getX() > EAST_180){
            return SpatialContext.GEO.makePoint(p.getX() - LONTITUDE_SHIFT_OFFSET, p.getY());
        } else {
            return p;
        }
    }

    public double getArea(SpatialContext ctx){
        return bbox.getArea(ctx);
    }

    @Override
    public Rectangle getBoundingBox(){
        return bbox;
    }

    public Shape getBuffered(double distance, SpatialContext ctx){
        return bbox.getBuffered(distance, ctx);
    }

    @Override
    public Point getCenter(){
        return bbox.getCenter();
    }

    public boolean hasArea(){
        return bbox.hasArea();
    }

    public boolean isEmpty(){
        return bbox.isEmpty();
    }

    @Override
    public SpatialRelation relate(Shape geo){
        // Only points are tested against the hull outline; other shapes are related to the
        // bounding box.
        if(geo instanceof Point){
            if(contains((Point)geo)){
                return SpatialRelation.CONTAINS;
            }else{
                return SpatialRelation.DISJOINT;
            }
        }else{
            return bbox.relate(geo);
        }
    }

}
