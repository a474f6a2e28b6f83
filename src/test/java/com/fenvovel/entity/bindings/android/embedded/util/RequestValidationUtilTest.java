/*
 * Calls the static validators RequestValidationUtil, VerificationUtils, ResponseStatusUtil and
 * QueryUtil directly, without starting a service. Refusals go through assertRefused, which accepts
 * only an EntityInvalidRequestException and compares its message exactly. The status test reuses
 * one response, so each handler call overwrites the status set by the call before.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.fenvovel.entity.bindings.android.EntityException;
import com.fenvovel.entity.bindings.android.embedded.exception.EntityInvalidRequestException;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.Polygon;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.onboard.commons.searchprocess.InvalidRequestException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowTimeoutException;

/**
 * The checks every embedded request passes before a search runs: a missing parameter is refused
 * with a message naming it, a polygon needs three points, a "lat, lon" query is read as a location,
 * and an error ends as the response's status.
 */
public class RequestValidationUtilTest {

	/**
	 * Like Runnable, but allowed to throw EntityException, so validator calls can be written as
	 * lambdas.
	 */
	private interface Check {
		void run() throws EntityException;
	}

	/**
	 * Passes only when check throws EntityInvalidRequestException with exactly this message. Any
	 * other EntityException propagates out of the test, and if nothing is thrown the test reaches
	 * fail.
	 */
	private static void assertRefused(String message, Check check) throws EntityException {
		try {
			check.run();
		} catch (EntityInvalidRequestException e) {
			assertEquals(message, e.getMessage());
			return;
		}
		fail("request was not refused: " + message);
	}

	@Test
	public void missingParametersAreRefusedByName() throws Exception {
		// The (Object) cast makes the null match an Object parameter. The next case shows that an
		// empty list is refused with the same wording.
		assertRefused("Missing Mandatory parameter: Please provide value for 'query' parameter.",
				() -> RequestValidationUtil.validateMandatoryParameter("query", (Object) null));
		assertRefused("Missing Mandatory parameter: Please provide value for 'ids' parameter.",
				() -> RequestValidationUtil.validateMandatoryParameter("ids", Collections.emptyList()));
		assertRefused("Missing Mandatory parameter: Please provide value for at least of the following parameters: 'location' or 'anchor' .",
				() -> RequestValidationUtil.validateAtLeastOneMandatoryParameter("location", null, "anchor", null));
		// With a third argument, the given text replaces the standard message.
		assertRefused("no location", () -> RequestValidationUtil.validateMandatoryParameter("location", null, "no location"));
		// Cases that pass: a one-element list is enough, and so is one non-null value out of two
		// alternatives.
		RequestValidationUtil.validateMandatoryParameter("ids", Arrays.asList("a"));
		RequestValidationUtil.validateAtLeastOneMandatoryParameter("location", null, "anchor", "x");
	}

	@Test
	public void polygonNeedsThreePoints() throws Exception {
		Polygon polygon = new Polygon();
		// Wrapped in an ArrayList so a third point can be added later. Two points are refused and
		// three are accepted.
		polygon.setPoints(new ArrayList<GeoPoint>(Arrays.asList(new GeoPoint(1, 1), new GeoPoint(2, 2))));
		assertRefused("Invalid polygon parameter, at least three geo points are needed.",
				() -> RequestValidationUtil.validatePolygon(polygon));
		polygon.getPoints().add(new GeoPoint(1, 2));
		RequestValidationUtil.validatePolygon(polygon);
	}

	@Test
	public void verifyRefusesEmptyTextAndMissingObjects() throws Exception {
		// An empty string counts as missing, just like null.
		assertRefused("field <query> is expected", () -> VerificationUtils.verify("", "query"));
		assertRefused("field <location> is expected", () -> VerificationUtils.verify((Object) null, "location"));
		VerificationUtils.verify("pizza", "query");
	}

	@Test
	public void errorsBecomeTheResponseStatus() {
		EntitySearchResponse response = new EntitySearchResponse();
		// The first argument is null in every call here, and the code depends on the exception
		// type. EntityInvalidRequestException and the onboard InvalidRequestException both give
		// 12400, and a flow timeout gives 12504.
		ResponseStatusUtil.handleErrorResponse(null, response, new EntityInvalidRequestException("field <query> is expected"));
		assertEquals("12400", response.getStatus().getCode());
		assertEquals("field <query> is expected", response.getStatus().getMessage());
		ResponseStatusUtil.handleErrorResponse(null, response, new SearchFlowTimeoutException("slow"));
		assertEquals("12504", response.getStatus().getCode());
		ResponseStatusUtil.handleErrorResponse(null, response, new InvalidRequestException("bad"));
		assertEquals("12400", response.getStatus().getCode());
		// For any other exception, only the message INTERNAL_SERVER_ERROR is checked.
		ResponseStatusUtil.handleErrorResponse(null, response, new IllegalStateException("boom"));
		assertEquals("INTERNAL_SERVER_ERROR", response.getStatus().getMessage());
	}

	@Test
	public void queryIsReadAsALocationOnlyWhenItIsAValidLatLonPair() {
		// Spaces around both numbers are accepted.
		GeoPoint point = QueryUtil.parseQueryAsLatLon(" 37.5 , -122.25");
		assertEquals(37.5, point.getLatitude(), 1e-9);
		assertEquals(-122.25, point.getLongitude(), 1e-9);
		// Latitude 95 is beyond 90, the next query has three values, and the last has a part that
		// is not a number, so each returns null.
		assertNull(QueryUtil.parseQueryAsLatLon("95,10"));
		assertNull(QueryUtil.parseQueryAsLatLon("1.2,3.5,0"));
		assertNull(QueryUtil.parseQueryAsLatLon("pizza, 3"));
	}
}
