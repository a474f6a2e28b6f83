/*
 * Axis-aligned latitude/longitude box held as lower-left and upper-right GeoPoints, compared in
 * GeoPoint's integer units. isValid rejects only missing or zero-width boxes. contains uses
 * half-open bounds and handles boxes whose left longitude exceeds the right. isValidBoundingBox is
 * stricter, also rejecting such wrapped boxes and any side over 80000 units.
 */
package com.fenvovel.onboard.commons.datatypes;

public class GeoRectangle {

    private GeoPoint leftLowerPoint; //the latitude and longitude coordinates of lower left hand corner
    private GeoPoint rightUpperPoint;//the latitude and longitude coordinates of upper right hand corner.

    public GeoRectangle(double leftLowerLat, double leftLowerLon, double rightUpperLat, double rightUpperLon) {
    	leftLowerPoint = null;
    	rightUpperPoint = null;
    	
    	// Only latitude order is checked. An inverted latitude leaves both corners null, so
    	// isValid is false, while a left longitude larger than the right is kept as a box wrapping
    	// the antimeridian.
    	if (leftLowerLat > rightUpperLat) {
    		return;
    	}
    	
        leftLowerPoint = new GeoPoint(leftLowerLat, leftLowerLon);
        rightUpperPoint = new GeoPoint(rightUpperLat, rightUpperLon);
    }
    
    public GeoRectangle(GeoPoint leftLowerPoint, GeoPoint rightUpperPoint) {
        this.leftLowerPoint = leftLowerPoint;
        this.rightUpperPoint = rightUpperPoint;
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
        if (null != leftLowerPoint && null != rightUpperPoint) {
        	if (leftLowerPoint.getIntLat() == rightUpperPoint.getIntLat() || leftLowerPoint.getIntLon() == rightUpperPoint.getIntLon()) {
        		return false;
        	} else {
        		return true;
        	}
        } else {
            return false;
        }
    }
    
    /**
     * In GeoPoint units of 1e-5 degree, 80000 is 0.8 degree per side.
     */
    private static final int MAX_DELTA_MDEG = 80000;
    /**
     * validates if the box is a meaningful valid bounding box that is used for computation by search
     */
    public boolean isValidBoundingBox() {
    	if (null != leftLowerPoint && null != rightUpperPoint) {
    		int deltaLat = rightUpperPoint.getIntLat() - leftLowerPoint.getIntLat();
    		int deltaLon = rightUpperPoint.getIntLon() - leftLowerPoint.getIntLon();
    		// Both deltas must be positive, so a wrapped box whose left longitude is above its
    		// right fails here even though contains accepts it.
    		if (deltaLat > 0 && deltaLat <= MAX_DELTA_MDEG && deltaLon > 0 && deltaLon <= MAX_DELTA_MDEG) {
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return false;
    	}
    }
    

	public boolean contains(double lat, double lon) {
		GeoPoint p = new GeoPoint(lat, lon);
		return contains(p);
	}

	public boolean contains(int lat, int lon) {
		if (!isValid())
			return false;

		// Lower edges are inclusive and upper edges exclusive: with latitudes 100 to 200, lat 100
		// is inside and lat 200 is not.
		if (lat >= leftLowerPoint.getIntLat()
				&& lat < rightUpperPoint.getIntLat()) {
			boolean isIn = (lon >= leftLowerPoint.getIntLon() && lon < rightUpperPoint
					.getIntLon());
			if (leftLowerPoint.getIntLon() > rightUpperPoint.getIntLon()) {
				// box crosses the antimeridian: inside unless in the gap between right and left edges
				isIn = !(lon >= rightUpperPoint.getIntLon() && lon < leftLowerPoint
						.getIntLon());
			}
			return isIn;
		} else {
			return false;
		}
	}
    public boolean contains(GeoPoint p) {
    	return contains(p.getIntLat(), p.getIntLon());
    }

    public String toString() {
    	return "[" + leftLowerPoint + "-" + rightUpperPoint + "]";
    }
}
