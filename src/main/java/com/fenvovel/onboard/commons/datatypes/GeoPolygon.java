/*
 * Holds a polygon of GeoPoint vertices in degrees with a cached longitude/latitude bounding box,
 * and tests points against it by ray casting. The constructor and setPoints rebuild the bounds
 * from every vertex, while addPoint only widens them by the new vertex. The list is kept as
 * passed, so addPoint also appends to the caller's list. contains first rejects points outside the
 * bounds, then flips inPoly once for each edge crossed by a ray running from the point toward
 * larger longitude.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.util.List;

public class GeoPolygon {
    private double minLng, minLat, maxLng, maxLat;
    private List<GeoPoint> points;

    public GeoPolygon(List<GeoPoint> points) {
        // A null list fails here with a NullPointerException from size().
        if (points.size() < 3) {
            throw new NegativeArraySizeException(
                    "A polygon must have 3 points at least!");
        }
        this.points = points;
        recomputeBounds();
    }

    /**
     * Recomputes the bounds from points. Starting bounds lie outside any real coordinate, so the
     * first point replaces all four.
     */
    private void recomputeBounds() {
        minLng = 1023;
        minLat = 1023;
        maxLng = -1022;
        maxLat = -1022;
        for (GeoPoint point : points) {
            updateBounds(point);
        }
    }

    private void updateBounds(GeoPoint point) {
        minLng = Math.min(point.getLon(), minLng);
        minLat = Math.min(point.getLat(), minLat);
        maxLng = Math.max(point.getLon(), maxLng);
        maxLat = Math.max(point.getLat(), maxLat);
    }

    public void addPoint(GeoPoint point) {
        points.add(point);
        updateBounds(point);
    }

    public GeoRectangle getBounds() {
        return new GeoRectangle(minLat, minLng, maxLat, maxLng);
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    public void setPoints(List<GeoPoint> _points) {
        points = _points;
        recomputeBounds();
    }

    /**
     * The comparisons are strict, so a point exactly on the box edge counts as outside: for a
     * square spanning 0..1, the point (0, 0.5) returns false.
     */
    private boolean inBounds(GeoPoint point) {
        if (this.points.size() <= 2)
            return false;
        double longitude = point.getLon();
        double latitude = point.getLat();
        return longitude > minLng && longitude < maxLng && latitude > minLat
                && latitude < maxLat;
    }

    public boolean contains(GeoPoint point) {
        double longitude = point.getLon();
        double latitude = point.getLat();

        boolean inPoly = false;
        int count = this.points.size();

        // shortcut!
        if (this.points.size() <= 2 || !inBounds(point))
            return inPoly;

        double xj, yj, xi, yi;
        double x1, x2, y2;
        // edge from the previous vertex (j) to the current vertex (i)
        for (int i = 0, j = count - 1; i < count; j = i++) {
            xi = this.points.get(i).getLon();
            yi = this.points.get(i).getLat();
            xj = this.points.get(j).getLon();
            yj = this.points.get(j).getLat();
            // if the y's are equal, do not count this intersection
            if (yi != yj) {
                // the point must be left of the edge's rightmost x
                if (xi < xj) {
                    // The ray only crosses the edge when the point lies left of the edge's larger
                    // longitude; x1 keeps the smaller one.
                    if (longitude >= xj)
                        continue;
                    x1 = xi;
                } else {
                    if (longitude >= xi)
                        continue;
                    x1 = xj;
                }

                if (yi < yj) {
                    // The half-open range [lower y, upper y) makes a vertex shared by two edges
                    // count for only one of them.
                    if (latitude < yi || latitude >= yj)
                        continue;
                    // x is on the left
                    if (longitude < x1) {
                        inPoly = !inPoly;
                        continue;
                    }
                    x2 = longitude - xi;
                    y2 = latitude - yi;
                } else {
                    if (latitude < yj || latitude >= yi)
                        continue;
                    // x is on the left
                    if (longitude < x1) {
                        inPoly = !inPoly;
                        continue;
                    }
                    x2 = longitude - xj;
                    y2 = latitude - yj;
                }

                // Compares the point's offset from the lower vertex with the edge's longitude
                // offset at that latitude: for the edge (0,0)->(2,2) and the point lon 0.5, lat 1,
                // x2 = 0.5 < 1/2*2 = 1, so it toggles.
                if (x2 < y2 / (yj - yi) * (xj - xi)) {
                    inPoly = !inPoly;
                }
            }
        }
        return inPoly;
    }
}
