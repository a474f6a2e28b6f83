/*
 * Holds a polyline of GeoCode points and the geometry the address code runs on it. It parses a
 * comma-separated string, measures length, splits or simplifies the line against a distance
 * threshold, finds nearest points, and interpolates house numbers. Interpolation maps a
 * house-number range linearly onto distance along the line, so a number's share of the range
 * becomes the same share of distance(). The public constructors build or copy their own list.
 * subShapePoints, and through it reglin, returns objects that view the parent's list, so changes
 * made through one show in the other.
 */
package com.fenvovel.onboard.index.address.datatype;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.index.address.street.door.PointRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ShapePoints
{

    // a list of GeoCode
    private List<GeoCode> points = null;

    public static final int maxDistance = 10;
    public static final double tolerance = 10;

    public ShapePoints()
    {
        this.points = new ArrayList<>();
    }

    public ShapePoints(GeoCode point)
    {
        this.points = new ArrayList<>();
        this.points.add(point);
    }

    public ShapePoints(GeoCode start, GeoCode end)
    {
        this.points = new ArrayList<>();
        this.points.add(start);
        this.points.add(end);
    }

    public ShapePoints(List<GeoCode> points)
    {
        super();
        this.points = new ArrayList<>(points);
    }

    protected ShapePoints(List<GeoCode> points, int fromIndex, int toIndex)
    {
        // subList gives a view backed by points, so reverse, reset or parse on this object rewrite
        // that range of the parent. A structural change made directly to the parent leaves this
        // view undefined.
        this.points = points.subList(fromIndex, toIndex);
    }

    public boolean parse(String shapePoints)
    {
        reset();
        if (StringUtils.isBlank(shapePoints))
        {
            return false;
        }
        // Values come in groups of four: the first two of each group become latitude and
        // longitude, and the other two are skipped. Example: "1,2,x,y,3,4,x,y" gives points (1,2)
        // and (3,4). splitPreserveAllTokens keeps empty fields, so the grouping does not shift.
        String[] values = StringUtils.splitPreserveAllTokens(shapePoints, ",");
        // The bound i < length - 1 ensures values[i + 1] exists, so a last group may lack its
        // final two fields.
        for (int i = 0; i < values.length - 1; i += 4)
        {
            try
            {
                this.points.add(new GeoCode(Double.parseDouble(values[i]), Double.parseDouble(values[i + 1])));
            }
            catch (NumberFormatException e)
            {
                // Parsing stops at the first bad number, but points read before it stay in the
                // list.
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public void reset()
    {
        // Clears in place instead of replacing the list, so on a subShapePoints view this removes
        // that range from the parent.
        if (this.points != null)
            this.points.clear();
        else
            this.points = new ArrayList<GeoCode>();
    }

    /**
     * @return the points
     */
    public List<GeoCode> getPoints()
    {
        // Returns the live list; edits change this shape, and the parent too for a sub view.
        return points;
    }

    public GeoCode getStart()
    {
        // getStart and getEnd both return null for an empty shape.
        if (this.points.size() < 1)
        {
            return null;
        }
        return this.points.get(0);
    }

    public GeoCode getEnd()
    {
        if (this.points.size() < 1)
        {
            return null;
        }
        return this.points.get(this.points.size() - 1);
    }

    public int size()
    {
        return this.points.size();
    }

    /**
     * returns the index of the node that satisfies the requirement
     * 
     * aka return an index "i" that dist(p0, pi, pe)>=threshold where 0 is the
     * top-index and e is the end index, probing with halving steps
     * 
     * @param though
     *            the threshold
     */
    public int distToPointRangeLargerThan(double though)
    {
        // With two points or fewer there is no interior point to test.
        if (this.points.size() <= 2)
        {
            return -1;
        }

        PointRange line = new PointRange(getStart(), getEnd());
        // min holds the end index, and step starts at the largest power of two not above the
        // interior count n - 2. Each pass visits odd multiples of step, then step halves, so every
        // interior index is probed exactly once, coarse to fine. Example: 6 points give step 4 and
        // the order 4, 2, 1, 3. The first hit is returned, which need not be the farthest point.
        int max = 0, min = points.size() - 1, step = Integer.highestOneBit(min - max - 1);
        do
        {
            for (int i = max + step; i < min; i += 2 * step)
            {
                GeoCode point = this.points.get(i);
                if (line.dist(point) >= though)
                {
                    return i;
                }
            }
            step = step / 2;
        }
        while (step > 0);
        return -1;
    }

    public ShapePoints subShapePoints(int fromIndex, int toIndex)
    {
        return new ShapePoints(this.points, fromIndex, toIndex);
    }

    public double distance()
    {
        double result = 0d;
        // Sums the GisHelper distance of each consecutive pair; a shape with fewer than two points
        // gives 0.
        for (int i = 1; i < this.points.size(); i++)
        {
            result += GisHelper.distance(this.points.get(i - 1), this.points.get(i));
        }
        return result;
    }

    // splits the shape recursively at points farther than the threshold from the start-end line
    public List<ShapePoints> reglin(double levels)
    {
        List<ShapePoints> result = new ArrayList<>();

        // A found index is at least 1 and at most size - 2, so both halves are shorter than this
        // shape. The recursion therefore ends, at the latest when pieces shrink to two points.
        int i = distToPointRangeLargerThan(levels);
        if (i > 0)
        {
            // The halves share point i, so each piece ends where the next begins. Pieces are
            // subList views of this shape, and a shape that is not split is returned as itself.
            ShapePoints a = subShapePoints(0, i + 1);
            ShapePoints b = subShapePoints(i, size());
            result.addAll(a.reglin(levels));
            result.addAll(b.reglin(levels));
        }
        else
        {
            result.add(this);
        }

        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        for (GeoCode geopoint : points)
        {
            str.append('<').append(geopoint.toString()).append('>');
        }
        return str.toString();
    }

    public void reverse()
    {
        // Reverses in place; on a sub view this reverses that range inside the parent.
        Collections.reverse(points);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((points == null) ? 0 : points.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Compares the <...> strings from toString, so two shapes are equal when all their points
        // print the same, in the same order.
        return this.toString().equals(obj.toString());
    }

    public void reduceWithTolerance(double tol_meters)
    {
        if (points== null)
        {
            return;
        }
        final int size = points.size();
        // A tolerance of zero or less, or fewer than three points, leaves the shape unchanged.
        if (tol_meters <= 0 || size < 3)
            return;

        boolean[] includes = new boolean[size];
        for (int i = 1; i < size - 1; i++)
        {
            includes[i] = false; // mark for exclusion
        }
        includes[size - 1] = true;
        // Both endpoints are always kept; interior points start excluded and are switched on by
        // douglasPeuckerReduction.
        includes[0] = true; // start & end points always included

        douglasPeuckerReduction(points, includes, tol_meters, 0, size - 1);

        List<GeoCode> reducedPoints = new ArrayList<>(size);
        for (int i = 0; i < size; i++)
            if (includes[i])
                reducedPoints.add(points.get(i));

        // Replaces the list with a new one, so a shape built by subShapePoints stops sharing its
        // parent's list after this call.
        points = reducedPoints;
    }

    /**
     * Uses the <a href="http://en.wikipedia.org/wiki/Ramer-Douglas-Peucker_algorithm">Ramer-Douglas-Peucker algorithm</a>.
     * 
     * @param inputPoints
     *            the original input points which will be reduced
     * @param includes
     *            initial array with begin and last set to true
     * @param tolerance
     *            the distance tolerance
     */
    private void douglasPeuckerReduction(List<GeoCode> inputPoints, boolean[] includes, double tolerance, int startIndex,
        int endIndex)
    {
        // A range with no interior point has nothing to drop.
        if (endIndex <= startIndex + 1)
        {
            return;
        }
        double maxDist = 0;
        int maxDistIndex = 0;
        GeoCode start = inputPoints.get(startIndex), end = inputPoints.get(endIndex);
        for (int i = startIndex + 1; i < endIndex; i++)
        {
            GeoCode point = inputPoints.get(i);
            // Each point is measured against the chord from the current range's start to its end,
            // using PointRange.dist.
            double currentDist = new PointRange(start, end).dist(point);
            if (currentDist > maxDist)
            {
                maxDistIndex = i;
                maxDist = currentDist;
            }
        }

        // The test is strictly greater, so a point exactly at the tolerance is dropped.
        // maxDistIndex is read only here, where a maxDist above a positive tolerance proves an
        // interior point was found. Example: with 5 points, index 2 lying 15 from the chord and
        // tolerance 10, index 2 is kept and ranges 0–2 and 2–4 are checked next.
        if (maxDist > tolerance)
        {
            includes[maxDistIndex] = true;
            douglasPeuckerReduction(inputPoints, includes, tolerance, startIndex, maxDistIndex);
            douglasPeuckerReduction(inputPoints, includes, tolerance, maxDistIndex, endIndex);
        }
    }

    /**
     * @param point
     * @return the minimum distance from the <code>point</code> to the shape
     */
    public double minDistTo(GeoCode point)
    {
        // Measures to the closest point on any segment, not only to vertices; an empty shape gives
        // Double.MAX_VALUE.
        GeoCode close = minDistPointTo(point);
        if (close == null)
        {
            return Double.MAX_VALUE;
        }
        return GisHelper.distance(close, point);
    }

    /**
     * @param point
     * @return the point in the shape points closest the <code>point</code>
     */
    public GeoCode getClosestPointTo(GeoCode point)
    {
        if (this.points == null || CollectionUtils.isEmpty(this.points) || this.points.get(0) == null)
        {
            return null;
        }
        GeoCode close = null;
        double minDist = Double.MAX_VALUE;
        // Checks vertices only, and the strict < keeps the first vertex on a tie.
        for (GeoCode point1 : this.points)
        {
            double dist = GisHelper.distance(point1, point);
            if (dist < minDist)
            {
                minDist = dist;
                close = point1;
            }
        }
        return close;
    }

    /**
     * @param point
     * @return the point on the shape's segments closest the <code>point</code>
     */
    public GeoCode minDistPointTo(GeoCode point)
    {
        if (this.points == null || CollectionUtils.isEmpty(this.points))
        {
            return null;
        }
        if (this.points.size() == 1)
        {
            return this.points.get(0);
        }
        if (this.points.size() == 2)
        {
            // A two-point shape is a single segment, so it is projected directly.
            return GisHelper.getClosestPointOnSegment(this.points.get(0), this.points.get(1), point);
        }
        int j = 0;
        double minDist = Double.MAX_VALUE;
        GeoCode close = this.points.get(j);
        // Projects the point onto each consecutive segment and keeps the nearest result; the
        // strict < keeps the earliest segment on a tie.
        for (int i = 0; i < this.points.size() - 1; i++)
        {
            GeoCode pointMinDistToSegment = GisHelper.getClosestPointOnSegment(this.points.get(i), this.points.get(i + 1),
                point);
            double dis = GisHelper.distance(pointMinDistToSegment, point);
            if (dis < minDist)
            {
                minDist = dis;
                close = pointMinDistToSegment;
            }
        }
        return close;
    }

    /**
     * points of the shapepoint is mapped to the range of [from, to] Interpolate address inside the [fromIndex, toIndex] to latitude/longitude point.
     * 
     * @param from
     *            from house number
     * @param to
     *            to house number
     * @param index
     *            the house number we need to interpolate
     * @return the latitude and longitude of the house number(index).
     */
    public GeoCode interpolate(int from, int to, int index)
    {
        if (this.points == null)
        {
            return null;
        }

        List<GeoCode> ps = new ArrayList<GeoCode>(this.points);
        // A descending range is swapped and walked on a reversed copy, so the lower number still
        // sits at the walk's start; this.points itself is never reversed.
        if (from > to)
        {
            int fromIndex = to;
            to = from;
            from = fromIndex;
            Collections.reverse(ps);
        }
        // Checked after the swap, so either order of from and to accepts the same numbers.
        if (index < from || index > to)
        {
            return null;
        }

        double length = 0;
        if (to == from)
        {
            length = 0;
        }
        else
        {
            // Example: two segments of 100 each, range 1 to 11, index 8 gives length = 7 / 10 ×
            // 200 = 140.
            length = (double) (index - from) / (double) (to - from) * this.distance();
        }
        GeoCode preGeocodePoint = null;
        double totalDistance = 0;
        GeoCode resultPoint = null;

        // Zero length covers index == from, from == to, and a shape of zero length; all of them
        // return the first point of the walk, which is the last original point when the range was
        // reversed.
        if (length == 0)
        {
            return ps.get(0);
        }

        for (GeoCode geocodePoint : ps)
        {
            if (preGeocodePoint != null)
            {
                totalDistance += GisHelper.distance(preGeocodePoint, geocodePoint);
            }

            // length is positive here, so the first vertex always continues and preGeocodePoint is
            // set before the else branch runs.
            if (totalDistance < length)
            {
                preGeocodePoint = geocodePoint;
                continue;
            }
            else
            {
                double factor = 0;
                if (GisHelper.distance(preGeocodePoint, geocodePoint) == 0)
                {
                    factor = 0;
                }
                else
                {
                    // factor is the share of the current segment that lies before the target. In
                    // the example, the total at the third point is 200, so factor = 1 - (200 -
                    // 140) / 100 = 0.4, which is 40% of the way from the second point to the
                    // third.
                    factor = 1 - (totalDistance - length) / GisHelper.distance(preGeocodePoint, geocodePoint);
                }
                double InterpolatedLat = preGeocodePoint.getLatitude()
                    + (geocodePoint.getLatitude() - preGeocodePoint.getLatitude()) * factor;
                double InterpolatedLon = preGeocodePoint.getLongitude()
                    + (geocodePoint.getLongitude() - preGeocodePoint.getLongitude()) * factor;
                resultPoint = new GeoCode(InterpolatedLat, InterpolatedLon);
                break;
            }
        }
        return resultPoint;
    }

    /**
     * points of the shapepoint is mapped to the range of [fromIndex, toIndex]. When clip is true, returns the shape from its start up to
     * the point interpolated for pointIndex. When clip is false, returns the interpolated point followed by the rest of the shape.
     * 
     * @param fromIndex
     *            from house number
     * @param toIndex
     *            to house number
     * @param pointIndex
     *            the house number we need to sub
     * @param clip
     *            whether to keep the part before or after pointIndex
     * @return the sub shape points, or null if pointIndex is outside [fromIndex, toIndex].
     */
    public ShapePoints sub(int fromIndex, int toIndex, int pointIndex, boolean clip)
    {
        if (points == null)
        {
            return null;
        }

        // Unlike interpolate, this does not swap the range, so a fromIndex above toIndex always
        // fails this check and returns null.
        if (pointIndex < fromIndex || pointIndex > toIndex)
        {
            System.out.println("start:" + fromIndex + ", end:" + toIndex + ", input:" + pointIndex);
            new Exception().printStackTrace();
            return null;
        }

        List<GeoCode> ps = new ArrayList<GeoCode>();
        double length = 0;
        if (toIndex == fromIndex)
        {
            length = 0;
        }
        else
        {
            length = (double) (pointIndex - fromIndex) / (double) (toIndex - fromIndex) * this.distance();
        }
        GeoCode preGeocodePoint = null;
        double totalDistance = 0;

        // At zero length the cut falls on the first point: clip returns only that point, and
        // otherwise the result is a copy of the whole shape.
        if (length == 0)
        {
            if (clip)
            {
                List<GeoCode> subPoints = new ArrayList<GeoCode>();
                subPoints.add(points.get(0));
                return new ShapePoints(subPoints);
            }
            else
            {
                return new ShapePoints(new ArrayList<GeoCode>(points));
            }
        }

        for (int i = 0; i < points.size(); i++)
        {
            GeoCode geocodePoint = points.get(i);
            if (preGeocodePoint != null)
            {
                totalDistance += GisHelper.distance(preGeocodePoint, geocodePoint);
            }

            // With clip, every vertex up to and including the one that reaches length is
            // collected, and that last vertex is then replaced by the cut point.
            if (clip)
            {
                ps.add(geocodePoint);
            }

            if (totalDistance < length)
            {
                preGeocodePoint = geocodePoint;
                continue;
            }
            else
            {
                double factor = 0;
                if (GisHelper.distance(preGeocodePoint, geocodePoint) == 0)
                {
                    factor = 0;
                }
                else
                {
                    factor = 1 - (totalDistance - length) / GisHelper.distance(preGeocodePoint, geocodePoint);
                }
                double InterpolatedLat = preGeocodePoint.getLatitude()
                    + (geocodePoint.getLatitude() - preGeocodePoint.getLatitude()) * factor;
                double InterpolatedLon = preGeocodePoint.getLongitude()
                    + (geocodePoint.getLongitude() - preGeocodePoint.getLongitude()) * factor;
                GeoCode subEndPoint = new GeoCode(InterpolatedLat, InterpolatedLon);

                if (clip)
                {
                    ps.remove(ps.size() - 1);
                    ps.add(subEndPoint);
                }
                else
                {
                    // Without clip, the result is the cut point followed by vertex i and every
                    // vertex after it; when the cut lands exactly on vertex i, that point appears
                    // twice.
                    ps.add(subEndPoint);
                    for (int m = i; m < points.size(); m++)
                    {
                        ps.add(points.get(m));
                    }
                }
                break;
            }
        }
        return new ShapePoints(ps);
    }

}
