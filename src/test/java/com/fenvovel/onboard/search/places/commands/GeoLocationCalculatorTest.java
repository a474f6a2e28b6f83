/*
 * Runs GeoLocationCalculator.execute on a fresh place search context and reads back the
 * BoundingBoxSpatial it stores there. For a rectangle and for a right triangle, assertSplit checks
 * that both cell lists are non-empty. It also checks that every inner cell has all four corners in
 * the area and that every adjacent cell has at least one corner outside. The polygon test adds a
 * check that each edge cell actually reaches into the triangle. A request with neither rectangle
 * nor polygon leaves the context's spatial null.
 */
package com.fenvovel.onboard.search.places.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.places.BoundingBoxSpatial;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.typesafe.config.ConfigFactory;

/**
 * A bounding-box or polygon place search filters on geohash cells: cells wholly inside the area go
 * to the inner list (taken without a shape check), cells crossing its edge to the adjacent list.
 */
public class GeoLocationCalculatorTest {

	/**
	 * The radii must be loaded before the place search classes read them at class load, hence a
	 * class-level setup.
	 */
	@BeforeClass
	public static void configure() {
		// the place radii that the search context's commands read at class load
		SearchConfig.load(ConfigFactory.parseString("radius.nearby = 50, radius.around.street = 10, "
				+ "width.along.route = 1, limit.along.route = 500, radius.brand.tag = 80"));
	}

	private static BoundingBoxSpatial run(PlaceSearchRequest request) throws Exception {
		ContextWrapper<PlaceSearchContext> context = new ContextWrapper<>();
		context.setContext(new PlaceSearchContext());
		new GeoLocationCalculator().execute(new RequestWrapper<>(request), context,
				new ResponseWrapper<PlaceSearchResponse>());
		return context.getContext().getBoundingBoxSpatial();
	}

	/** true when the cell lies in the area: all four corners pass */
	private interface Area {
		boolean holds(double lat, double lon);
	}

	/**
	 * Both lists must be non-empty, so an area that fell entirely into one list would fail here
	 * even if every cell were classified correctly.
	 */
	private static void assertSplit(BoundingBoxSpatial spatial, Area area) {
		assertFalse(spatial.getGeohashInnerList().isEmpty());
		assertFalse(spatial.getGeohashAdjacentList().isEmpty());
		for (String geohash : spatial.getGeohashInnerList()) {
			assertTrue(geohash, inside(area, GeohashHelper.getBoundingBox(geohash)));
		}
		for (String geohash : spatial.getGeohashAdjacentList()) {
			assertFalse(geohash, inside(area, GeohashHelper.getBoundingBox(geohash)));
		}
	}

	/**
	 * Both test areas are convex, so a cell whose four corners all lie in the area lies wholly
	 * inside it.
	 */
	private static boolean inside(Area area, GeoRectangle cell) {
		GeoPoint ll = cell.getLeftLowerPoint();
		GeoPoint ru = cell.getRightUpperPoint();
		return area.holds(ll.getLat(), ll.getLon()) && area.holds(ru.getLat(), ru.getLon())
				&& area.holds(ll.getLat(), ru.getLon()) && area.holds(ru.getLat(), ll.getLon());
	}

	@Test
	public void boundingBoxCellsAreSplitIntoInnerAndEdgeCells() throws Exception {
		PlaceSearchRequest request = new PlaceSearchRequest();
		request.setSearchRectangle(new GeoRectangle(37.30, -122.10, 37.34, -122.04));
		// The bounds are inclusive, so a cell corner sitting exactly on the rectangle's edge
		// counts as inside.
		assertSplit(run(request), (lat, lon) -> lat >= 37.30 && lat <= 37.34 && lon >= -122.10 && lon <= -122.04);
	}

	@Test
	public void polygonCellsAreSplitIntoInnerAndEdgeCells() throws Exception {
		PlaceSearchRequest request = new PlaceSearchRequest();
		// A right triangle with its right angle at (10.0, 20.0) and legs of 0.05 degrees, so a
		// point is inside when lat and lon are at least the corner and their offsets sum to at
		// most 0.05.
		request.setPolygonPoints(Arrays.asList(new GeoPoint(10.0, 20.0), new GeoPoint(10.05, 20.0),
				new GeoPoint(10.0, 20.05)));
		BoundingBoxSpatial spatial = run(request);
		// The 1e-9 slack lets corners that lie on the triangle's edges count as inside despite
		// floating point error in the geohash bounds.
		assertSplit(spatial, (lat, lon) -> lat >= 10.0 - 1e-9 && lon >= 20.0 - 1e-9
				&& (lat - 10.0) + (lon - 20.0) <= 0.05 + 1e-9);
		for (String geohash : spatial.getGeohashAdjacentList()) {
			// an edge cell touches the triangle: its lower-left corner, clipped to the box, lies in it
			GeoPoint ll = GeohashHelper.getBoundingBox(geohash).getLeftLowerPoint();
			// Clipping moves the corner onto the box's lower or left edge; e.g. a cell whose
			// lower-left is (9.99, 20.01) clips to (10.0, 20.01), an offset sum of 0.01, which is
			// within 0.05, so the cell reaches the triangle.
			assertTrue(geohash, (Math.max(ll.getLat(), 10.0) - 10.0) + (Math.max(ll.getLon(), 20.0) - 20.0) <= 0.05 + 1e-9);
		}
	}

	@Test
	public void otherSearchesGetNoCells() throws Exception {
		// A default request has neither a rectangle nor a polygon, so no spatial is computed.
		assertNull(run(new PlaceSearchRequest()));
	}
}
