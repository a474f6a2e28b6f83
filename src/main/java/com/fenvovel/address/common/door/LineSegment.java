/*
 * Reduces a polyline to a single straight segment from its first coordinate to its last, with
 * coordinates held as integer LatLon values that the geometry divides by 100000 to get degrees.
 * parse pulls the coordinate list out of a semicolon-separated feature record. The other methods
 * compute perpendicular distances, a sideways-shifted copy, reversal and equality on the two
 * endpoints. All instances share one static Matcher, which parse resets for each call.
 */
package com.fenvovel.address.common.door;

import com.fenvovel.address.common.datatype.LatLon;
import com.fenvovel.address.common.helper.GisHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Parses/represents the polyline field of an OMP feature
 */
public class LineSegment {

    private LatLon start = null;
    private LatLon end = null;

    /**
     * Group 2 is the third semicolon field. For the record in main it is
     * "3234159,-10254070,3234255,-10254102".
     */
    private final static Pattern pattern = Pattern
            .compile("[^;]+;(\\d+);([^;]+);.+");
    private static Matcher m = pattern.matcher("");

    public LineSegment() {
    }

    public LineSegment(LatLon start, LatLon end) {
        this.start = start;
        this.end = end;
    }

    public LineSegment(String strPolyline) {
        parse(strPolyline);
    }

    public LineSegment(LineSegment ol) {
        if (ol != null) {
            this.start = ol.start;
            this.end = ol.end;
        }
    }

    /**
     * The polyline attribute is a comma separated list of at least 4 integers
     * lat1, lon1, ..., latN, lonN; the first and last pairs are taken as the
     * start and end coordinates.
     *
     * @return true for success
     */
    public boolean parse(String strPolyline) {
        // A blank input returns false before reset, so earlier coordinates are kept; every later
        // failure leaves both ends null.
        if (StringUtils.isBlank(strPolyline)) {
            return false;
        }
        reset();

        m.reset(strPolyline);

        if (!m.find()) {
            return false;
        }
        String polylineAttrStr = m.group(2);

        String[] coords = StringUtils.split(polylineAttrStr, ",");
        // Fewer than four numbers gives no complete start and end pair. With an odd count the last
        // two values are still taken as the end.
        if (coords == null || coords.length < 4) {
            return false;
        }
        try {
            this.start = new LatLon(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]));
            // For the sample record this gives start (3234159, -10254070) and end (3234255,
            // -10254102).
            this.end = new LatLon(Integer.parseInt(coords[coords.length - 2]), Integer.parseInt(coords[coords.length - 1]));
        } catch (NumberFormatException ne) {
            reset();
            return false;
        }
        return true;
    }

    public LatLon getStart() {
        return start;
    }

    public LatLon getEnd() {
        return end;
    }

    public void reverse() {
        LatLon aux = start;
        start = end;
        end = aux;
    }

    public boolean valid() {
        return start != null && start.isValid() && end != null && end.isValid();
    }

    /**
     * Given a pt X, and a line (a, b), the distance between point X and line (a, b)
     * is
     * d = |(deltaX * deltaA -deltaY * deltaB)| / (square_root((delta_X-square)  + (delta_Y-square) ))
     * <p>
     * where deltaX = bx - ax
     * deltaY = by - ay
     * deltaA = py - ay
     * deltaB = px - ax
     */
    public double dist(LatLon pt) {
        double px = pt.getLon() / 100000.0;
        double py = pt.getLat() / 100000.0;

        double ax = start.getLon() / 100000.0;
        double ay = start.getLat() / 100000.0;

        double bx = end.getLon() / 100000.0;
        double by = end.getLat() / 100000.0;

        // The numerator is the magnitude of the cross product of the segment vector with the
        // vector from the point, and the denominator is the segment length. The result is scaled
        // back to the 100000-based units; a one-point segment makes the denominator zero, giving
        // NaN or infinity.
        double distance = Math.abs((bx - ax) * (ay - py) - (ax - px) * (by - ay))
                / Math.sqrt(Math.pow(bx - ax, 2) + Math.pow(by - ay, 2));

        return distance * 100000.0;
    }

    public double maxDistFromPoints(List<LatLon> location) {
        // Starts at -1, so an empty list returns -1.
        double distance = -1;
        for (LatLon loc : location) {
            double dist = dist(loc);
            if (dist > distance) {
                distance = dist;
            }
        }
        return distance;
    }

    /**
     * Returns this segment shifted sideways by deltaPixels, scaled by the
     * segment length.
     */
    public LineSegment offset(double deltaPixels) {
        // Both ends move by the same perpendicular vector (dLon, -dLat) scaled by
        // deltaPixels/distance, so the copy stays parallel; the casts truncate toward zero.
        double distance = GisHelper.distance(getStart(), getEnd());

        double startLat = getStart().getLat()
                + (deltaPixels * (getEnd().getLon() - getStart().getLon()) / distance);
        double endLat = getEnd().getLat()
                + (deltaPixels * (getEnd().getLon() - getStart().getLon()) / distance);
        double startLon = getStart().getLon()
                + (deltaPixels * (getStart().getLat() - getEnd().getLat()) / distance);
        double endLon = getEnd().getLon()
                + (deltaPixels * (getStart().getLat() - getEnd().getLat()) / distance);

        return new LineSegment(new LatLon((int) startLat, (int) startLon), new LatLon((int) endLat, (int) endLon));
    }

    private void reset() {
        this.start = null;
        this.end = null;
    }

    @Override
    public String toString() {
        // Prints the start, then "~" and the end as deltas from the start; for the sample the
        // deltas are 96 and -32.
        return this.getStart().getLat() + "," + this.getStart().getLon()
                + "~" + (this.getEnd().getLat() - this.getStart().getLat())
                + "," + (this.getEnd().getLon() - this.getStart().getLon());
    }

    public static void main(String[] args) {
        String polyline = "RF;6589;3234159,-10254070,3234255,-10254102;1;3|3%VT=0%23=1;4;1;11;1;%ON" +
                "=10,CR-601:ENG|%AN=10,NE 601:ENG;%LS=1401%LE=1499%RS=1400%RE=1498%@8=11%@9=11%@L=2%@R=1%@A=1%HS=3%ON=10,CR-601:ENG" +
                "|%LS=1431%LE=1431%RS=1410%RE=1430%@8=11%@9=11%@L=2%@R=1%@A=1%HS=3%ON=10,CR-601:ENG|%LS=1401%LE=1499%RS=1400%RE=" +
                "1498%@8=11%@9=11%@L=2%@R=1%@A=1%HS=3%AN=10,NE 601:ENG|%LS=1431%LE=1431%RS=1410%RE=1430%@8=11%@9=11%@L=2%@R=1%@" +
                "A=1%HS=3%AN=10,NE 601:ENG" +
                ";%IC=3,USA%L2Rep=2,TX%L3=11,ANDREWS:ENG%L5=11,ANDREWS:ENG%PS=5,79714%18=-6;0;%50=1,3%ED=8,97356492;";

        LineSegment lineSegment = new LineSegment(polyline);
        System.out.println(lineSegment);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LineSegment)) return false;

        LineSegment that = (LineSegment) o;

        // The endpoints are compared in order, so a segment and its reversed copy are not equal.
        if (end != null ? !end.equals(that.end) : that.end != null) return false;
        if (start != null ? !start.equals(that.start) : that.start != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = start != null ? start.hashCode() : 0;
        result = 31 * result + (end != null ? end.hashCode() : 0);
        return result;
    }

    public boolean isOnePoint() {
        // Uses LatLon.equals, so it needs a non-null start.
        return this.start.equals(end);
    }
}
