/*
 * Checks the geohash, distance and Hilbert-key helpers against known values. For one fixed point
 * it checks the geohash, the decoded center and box, the neighbour and child cells, and the
 * geohash length picked for a search radius in km. It also checks the distance in meters between
 * two points on one parallel. Finally, it checks that consecutive Hilbert keys over a 32 x 32 grid
 * step through adjacent cells.
 */
package com.fenvovel.onboard.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;

/** Geohash, Hilbert key and distance rules that geocoding and place search filter by. */
public class GeoHashingTest {

	@Test
	public void geohashEncodesAndDecodesLatFirst() {
		// Latitude comes first; swapping the two would hash a different point, so this string pins
		// the argument order.
		assertEquals("u4pruydqqvj", GeohashHelper.getGeohash(57.64911, 10.40744, 11));
		GeoPoint center = GeohashHelper.getCenter("u4pruydqqvj");
		// The tolerance is needed because decoding gives the center of the 11-character cell, not
		// the exact input point.
		assertEquals(57.64911, center.getLat(), 1e-4);
		assertEquals(10.40744, center.getLon(), 1e-4);
		GeoRectangle box = GeohashHelper.getBoundingBox("u4pr");
		assertTrue(box.getLeftLowerPoint().getLat() < 57.64911 && 57.64911 < box.getRightUpperPoint().getLat());
		assertTrue(box.getLeftLowerPoint().getLon() < 10.40744 && 10.40744 < box.getRightUpperPoint().getLon());
	}

	@Test
	public void neighboursChildrenAndLengthByDistance() {
		List<String> around = GeohashHelper.getAdjacentGeohashesOnly(57.64911, 10.40744, 4);
		assertEquals(8, around.size());
		// The "Only" variant returns just the 8 cells around the point, leaving out the point's
		// own cell u4pr, which the plain variant includes.
		assertTrue(around.contains("u4pq") && !around.contains("u4pr"));
		assertTrue(GeohashHelper.getAdjacentGeohashes(57.64911, 10.40744, 4).contains("u4pr"));
		List<String> leaves = GeohashHelper.getAllLeafGeohashes("u4pr", 5);
		// 32 children, since each added geohash character splits a cell 32 ways, one level below
		// u4pr.
		assertEquals(32, leaves.size());
		assertTrue(leaves.contains("u4pru"));
		// thresholds are in km: 49.99 -> 4, 9.998 -> 5, anything smaller -> the max POI length
		assertEquals(4, GeohashHelper.getGeohashLengthByDistanceInKM(100));
		assertEquals(5, GeohashHelper.getGeohashLengthByDistanceInKM(20));
		assertEquals(GeohashUtil.getPoiGeohashMaxLevel(), GeohashHelper.getGeohashLengthByDistanceInKM(1));
		// A length of 3 maps to GEOHASH_4 and a length of 5 maps to GEOHASH_5, so the name does
		// not always echo the length passed in.
		assertEquals("GEOHASH_4", GeohashUtil.getQueryPoiGeohashName(3));
		assertEquals("GEOHASH_5", GeohashUtil.getQueryPoiGeohashName(5));
	}

	@Test
	public void distanceTakesLatitudeFirstAndGivesMeters() {
		// one degree of longitude at 60 degrees north is about 55.66 km, not the 111 km of a degree of latitude
		assertEquals(55659, GeoUtil.getDistance(60.0, 0.0, 60.0, 1.0), 5);
		// The GeoPoint overload must give the same meters as the four-double one.
		assertEquals(55659, GeoUtil.getDistance(new GeoPoint(60.0, 0.0), new GeoPoint(60.0, 1.0)), 5);
	}

	@Test
	public void hilbertKeysWalkTheGridCellByCell() {
		int n = 32; // times 2 -> 5 quad levels -> 32 x 32 cells
		Map<Long, int[]> cells = new HashMap<Long, int[]>();
		for (int x = 0; x < n; x++) {
			for (int y = 0; y < n; y++) {
				// Each call hashes a cell center. y picks latitude in 32 bands over -90..90, and x
				// picks longitude in 32 bands over -180..180. For x=0, y=0 that is lat -87.1875,
				// lon -174.375.
				long key = HilbertUtil.getHilbertKey(-90 + (y + 0.5) * 180.0 / n, -180 + (x + 0.5) * 360.0 / n, 2);
				cells.put(key, new int[] { x, y });
			}
		}
		// 1024 distinct keys means no two cells share a key.
		assertEquals(n * n, cells.size());
		// Each key and the next must be one grid step apart (Manhattan distance 1). A key missing
		// from 0..1023 would give null here and fail.
		for (long k = 0; k < n * n - 1; k++) {
			int[] a = cells.get(k), b = cells.get(k + 1);
			assertEquals("key " + k + " and the next are neighbours", 1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
		}
	}
}
