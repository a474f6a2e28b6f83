package com.fenvovel.onboard.search.address.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Door;

/**
 * Where a geocoded door number lands on its street: the position is interpolated by body number
 * between the two ends of the door range, and door bodies are ordered by number, not as text.
 */
public class DoorCalculatorTest {

	@Test
	public void doorIsPlacedProportionallyAlongItsRange() {
		GeoCode start = new GeoCode(0.0, 0.0);
		GeoCode end = new GeoCode(0.002, 0.004);
		GeoCode door = DoorCalculator.calGeoCode(start, end, 100, 200, 150);
		assertEquals(0.001, door.getLatitude(), 1e-12);
		assertEquals(0.002, door.getLongitude(), 1e-12);
		GeoCode quarter = DoorCalculator.calGeoCode(start, end, 200, 100, 175);
		assertEquals(0.0005, quarter.getLatitude(), 1e-12);
		assertSame(start, DoorCalculator.calGeoCode(start, end, 100, 200, 100));
		assertSame(end, DoorCalculator.calGeoCode(start, end, 100, 200, 200));
		assertSame(start, DoorCalculator.calGeoCode(start, new GeoCode(0.0, 0.0), 100, 200, 150));
	}

	@Test
	public void doorBodiesCompareByNumberThenByParts() {
		DoorComparator comparator = DoorComparator.getComparator();
		assertTrue(comparator.compare(new Door("9", "9", null, null), new Door("10", "10", null, null)) < 0);
		assertTrue(comparator.compare(new Door("12b", "12", "", "b"), new Door("12a", "12", "", "a")) > 0);
		assertEquals(0, comparator.compare(new Door("12A", "12", "", "a"), new Door("12a", "12", "", "b")));
	}
}
