/*
 * Holds a segment between two GeoCode endpoints and measures it: dist() returns the segment's
 * length, and dist(GeoCode) returns the distance from a point to the nearest spot on the segment,
 * both through GisHelper. reverse() swaps the endpoints in place. Equality and hashing use only
 * the endpoints, so two ranges with the same endpoints match whatever their id.
 */
package com.fenvovel.onboard.index.address.street.door;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PointRange {

	private GeoCode start = null;
	private GeoCode end = null;
	/**
	 * Integer.MIN_VALUE marks an unset id: valid() rejects it and reset() assigns it.
	 */
	private int id;
	private static final Pattern pattern = Pattern.compile("[^;]+;(\\d+);([^;]+);.+");
	private static Matcher matcher = PointRange.pattern.matcher("");

	public PointRange() {
	}

	public PointRange(GeoCode start, GeoCode end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Copies only the endpoint references, not the id; a null argument leaves both endpoints null.
	 */
	public PointRange(PointRange pr) {
		if (pr != null) {
			this.start = pr.start;
			this.end = pr.end;
		}
	}

    public GeoCode getStart() {
        return start;
    }

    public GeoCode getEnd() {
        return end;
    }

    public void reverse() {
        GeoCode temp = this.start;
        this.start = this.end;
        this.end = temp;
    }

    public boolean valid() {
        return !(start == null || !start.isValid() || end == null
				|| !end.isValid() || id == Integer.MIN_VALUE);
    }

    public double dist() {
        return GisHelper.distance(start, end);
    }

	/**
	 * get minimum distance from the given point to this range
	 */
    public double dist(GeoCode p) {
        GeoCode closestPoint = null;
		// A zero-length segment has no direction to project onto, so its single point is the
		// closest point.
		if (start.equals(end)) {
			closestPoint = start;
		} else {
			closestPoint = GisHelper.getClosestPointOnSegment(
					start, end, p);
		}
		return GisHelper.distance(closestPoint, p);
    }
    
    private void reset() {
    	this.start = null;
    	this.end = null;
    	this.id = Integer.MIN_VALUE;
    }

	@Override
	public String toString() {
		// Prints the start followed by the offset to the end: start (1.0,2.0) and end (1.5,2.25)
		// give "1.0,2.0~0.5,0.25". Both endpoints must be non-null.
		return ((start.getLatitude()) + "," + (start.getLongitude()) + "~"
				+ (end.getLatitude() - start.getLatitude()) + ","
				+ (end.getLongitude() - start.getLongitude()));
	}

	@Override
	public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof PointRange)) return false;

        PointRange that = (PointRange) o;

        // Null endpoints compare equal only to null endpoints; the id is not compared, which keeps
        // this consistent with hashCode.
        if (end != null ? !end.equals(that.end) : that.end != null) return false;
        if (start != null ? !start.equals(that.start) : that.start != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = (start != null ? start.hashCode() : 0);
		result = 31 * result + (end != null ? end.hashCode() : 0);
		return result;
	}

	/**
	 * Needs a non-null start; a null end yields whatever GeoCode.equals returns for null.
	 */
	public boolean isPoint() {
		return start.equals(end);
	}
}
