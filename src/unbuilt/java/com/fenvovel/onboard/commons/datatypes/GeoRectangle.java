package com.fenvovel.onboard.commons.datatypes;

public class GeoRectangle {
    private GeoPoint leftLowerPoint = null;
    private GeoPoint rightUpperPoint = null;

    public GeoRectangle(double startLat, double startLon, double endLat,
            double endLon) {
        // When start latitude is above end latitude both corners stay null, so isValid and every
        // contains return false.
        if (startLat > endLat)
            return;
        leftLowerPoint = new GeoPoint(startLat, startLon);
        rightUpperPoint = new GeoPoint(endLat, endLon);
    }

    public GeoRectangle(GeoPoint point1, GeoPoint point2) {
        leftLowerPoint = point1;
        rightUpperPoint = point2;
    }

    public GeoPoint getLeftLowerPoint() {
        return leftLowerPoint;
    }

    public void setLeftLowerPoint(GeoPoint leftLowerPoint) {
        this.leftLowerPoint = leftLowerPoint;
    }

    public GeoPoint getRightUpperPoint() {
        return rightUpperPoint;
    }

    public void setRightUpperPoint(GeoPoint rightUpperPoint) {
        this.rightUpperPoint = rightUpperPoint;
    }

    public boolean isValid() {
        if (null == leftLowerPoint || null == rightUpperPoint)
            return false;
        //Check if Rectangle have zero area
        return ( (leftLowerPoint.getIntLat() != rightUpperPoint.getIntLat()) && (leftLowerPoint.getIntLon() != rightUpperPoint.getIntLon()));
    }

    public boolean contains(double lat, double lon) {
        // Degrees are truncated to 1/100000 units before comparing.
        return contains(new GeoPoint(lat, lon));
    }

    public boolean contains(int lat, int lon) {
        //Rectangle is invalid if rectangle is zero area or incorrect point passed..
        if (!isValid()) {
            return false;
        }

        //upper and right bounds are exclusive
        if (lat >= leftLowerPoint.getIntLat() && lat < rightUpperPoint.getIntLat()) {
            boolean retVal = false;
            if (lon >= leftLowerPoint.getIntLon() && lon < rightUpperPoint.getIntLon()) {
                retVal = true;
            }
            // Left longitude above right means a wrapping box: inside unless in the gap between the
            // right and left edges; with left 170 and right -170, lon 175 counts as inside, -170 and
            // 0 do not.
            if (leftLowerPoint.getIntLon() > rightUpperPoint.getIntLon()) { // Reversing contains check if Rectangle have longitude reversed
                retVal = !(lon >= rightUpperPoint.getIntLon() && lon < leftLowerPoint.getIntLon());

            }
            return retVal;
        }

        return false;
    }

    public boolean contains(GeoPoint point) {
        return contains(point.getIntLat(), point.getIntLon());
    }

    @Override
    public String toString() {
        return "[" + leftLowerPoint + "-" + rightUpperPoint + "]";
    }
}
