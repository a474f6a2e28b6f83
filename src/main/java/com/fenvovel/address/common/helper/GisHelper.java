/*
 * Static geometry helpers for latitude and longitude points: spherical distance in meters on an
 * earth radius of 6378137, geohash encoding and neighbor lookup handed to CommonGeoHashUtils, the
 * closest point on a segment, and a segment crossing test. LatLon overloads divide their integer
 * coordinates by LatLon.TENE5 to get degrees, and GeoCode overloads unpack latitude and longitude,
 * before calling the double-based versions. The segment methods use planar arithmetic directly on
 * degree values.
 */
package com.fenvovel.address.common.helper;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.LatLon;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.util.List;

public class GisHelper {
  public static final double RADIAN_PER_DEGREE = Math.PI / 180;
  public static final double EARTH_RADIUS = 6378137;
  public static final double KM_PER_MILE = 1.609344;

  public static double distance(LatLon p1, LatLon p2) {
    // If either point is invalid the result is 0, the same value as for two identical points, so
    // callers cannot tell the two cases apart by the return value.
    if (p1.isValid() && p2.isValid()) {
      return distance(
          p1.getLat() / (double) LatLon.TENE5,
          p1.getLon() / (double) LatLon.TENE5,
          p2.getLat() / (double) LatLon.TENE5,
          p2.getLon() / (double) LatLon.TENE5);
    } else {
      return 0d;
    }
  }

  public static double distance(double lat1, double lon1, double lat2, double lon2) {
    double s = 0;
    double rlat1 = lat1 * RADIAN_PER_DEGREE;
    double rlon1 = lon1 * RADIAN_PER_DEGREE;
    double rlat2 = lat2 * RADIAN_PER_DEGREE;
    double rlon2 = lon2 * RADIAN_PER_DEGREE;
    // Spherical law of cosines: this is the cosine of the central angle between the two points.
    double internalValue =
        Math.sin(rlat1) * Math.sin(rlat2)
            + Math.cos(rlat1) * Math.cos(rlat2) * Math.cos(rlon1 - rlon2);
    // Rounding can push the value just above 1 for identical or very close points, where acos
    // would return NaN; the guard leaves s at 0 so the distance comes out 0.
    if (internalValue <= 1) {
      s = Math.acos(internalValue);
    }
    // The central angle in radians times the radius in meters gives the arc length in meters.
    return s * EARTH_RADIUS;
  }

  public static double distance(GeoCode p1, GeoCode p2) {
    return distance(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
  }

  public static String getGeoHash(GeoCode geoCode) {
    // Uses a default geohash length of 4 characters.
    return getGeoHash(geoCode, 4);
  }

  public static String getGeoHash(GeoCode geoCode, int length) {
    return CommonGeoHashUtils.getGeoHash(geoCode.getLatitude(), geoCode.getLongitude(), length);
  }

  public static String getGeoHash(LatLon latlon) {
    return getGeoHash(latlon, 4);
  }

  public static String getGeoHash(LatLon latlon, int length) {
    return CommonGeoHashUtils.getGeoHash(
        latlon.getLat() / (double) LatLon.TENE5, latlon.getLon() / (double) LatLon.TENE5, length);
  }

  public static List<String> getNeighbors(String geohash) {
    return CommonGeoHashUtils.getAdjacentGeoHash(geohash);
  }

  public static GeoCode getClosestPointOnSegment(GeoCode segPt1, GeoCode segPt2, GeoCode point) {
    return getClosestPointOnSegment(
        segPt1.getLatitude(),
        segPt1.getLongitude(),
        segPt2.getLatitude(),
        segPt2.getLongitude(),
        point.getLatitude(),
        point.getLongitude());
  }

  /**
   * Compute the closest point on line segment (x1,y1) -> (x2,y2) for point (px,py). When the
   * segment start and end points are equal, the start point is returned.
   */
  public static GeoCode getClosestPointOnSegment(
      double x1, double y1, double x2, double y2, double px, double py) {
    double xDelta = x2 - x1;
    double yDelta = y2 - y1;
    if ((xDelta == 0) && (yDelta == 0)) {
      return new GeoCode(x1, y1);
    } else {
      // u is the projection of the point onto the segment as a fraction of its length, e.g.
      // segment (0,0)->(2,0) and point (1,5) give u = (1*2 + 5*0) / 4 = 0.5, so the result is
      // (1,0). Values below 0 clamp to the start and above 1 to the end.
      double u = ((px - x1) * xDelta + (py - y1) * yDelta) / (xDelta * xDelta + yDelta * yDelta);
      GeoCode closestPoint = null;
      if (u < 0) {
        closestPoint = new GeoCode(x1, y1);
      } else if (u > 1) {
        closestPoint = new GeoCode(x2, y2);
      } else {
        closestPoint = new GeoCode(x1 + u * xDelta, y1 + u * yDelta);
      }
      return closestPoint;
    }
  }

  public static double degree2meter(float degree) {
    // Fixed factor of 111.1951 km per degree, scaled to meters: 1 degree gives 111195.1.
    return degree * 111.1951 * 1000;
  }

  public static boolean isIntersect(GeoCode p1, GeoCode p2, GeoCode p3, GeoCode p4) {
    double mu, u, v;
    // mu is the cross-product denominator of the two direction vectors; it is zero for parallel or
    // collinear segments, which are reported as not intersecting even when they overlap.
    mu = (p4.getLatitude() - p3.getLatitude()) * (p2.getLongitude() - p1.getLongitude())
            - (p4.getLongitude() - p3.getLongitude()) * (p2.getLatitude() - p1.getLatitude());

    if (mu == 0d) {
      return false;
    }

    u = (p4.getLongitude() - p3.getLongitude()) * (p1.getLatitude() - p3.getLatitude())
        - (p4.getLatitude() - p3.getLatitude()) * (p1.getLongitude() - p3.getLongitude());

    v = (p2.getLongitude() - p1.getLongitude()) * (p1.getLatitude() - p3.getLatitude())
        - (p2.getLatitude() - p1.getLatitude()) * (p1.getLongitude() - p3.getLongitude());

    // After division, u is the crossing position along p1->p2 and v along p3->p4; both must lie in
    // [0,1], so touching at an endpoint counts as an intersection.
    u /= mu;
    v /= mu;

    if (u >= 0d && u <= 1d && v >= 0d && v <= 1d) {
      return true;
    }

    return false;
  }

  public static void main(String[] args) {
    // Prints a sample distance in meters between two nearby points.
    System.out.println(GisHelper.distance(30.013261, -95.590084, 30.054330, -95.616750));

    LatLon latlon = new LatLon("37373687,-122000839");
    GisHelper.getGeoHash(latlon);
  }
}
