/*
 * Builds TgStreet rows by hand and runs DBRecordConverterV2.generateDoorRange, which fills the
 * door-range list of a StreetRecord. The helpers make shape points, ranges from start/end pairs,
 * and door ranges that each carry the same two-point shape. The tests cover missing bounds,
 * repeated ranges, ordering, a range with no segments, a street with no door ranges, and a door
 * range with no shape points.
 */
package com.fenvovel.onboard.db.tools.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgRange;
import com.fenvovel.onboard.db.model.TgShapePoint;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.tools.model.StreetRecord;
import com.fenvovel.onboard.db.tools.model.TnDoorRange;

/**
 * The door ranges a street's index record gets from its database rows: missing bounds become "0",
 * repeated ranges are stored once, in order, a range row without segments keeps its shape, and a
 * door range without shape points (an area built without street shapes) still gives its ranges.
 */
public class DBRecordConverterV2Test {

	private static TgShapePoint point(double lat, double lng) {
		TgShapePoint p = new TgShapePoint();
		p.setLat(lat);
		p.setLng(lng);
		return p;
	}

	private static TgRange range(String... bounds) {
		TgRange range = new TgRange();
		List<TgRange.Segment> segments = new ArrayList<>();
		// Bounds are read as start/end pairs. Calling range() with no bounds gives an empty
		// segment list, which the second test relies on.
		for (int i = 0; i < bounds.length; i += 2) {
			// Segment is an inner class, so it is created through its TgRange instance.
			TgRange.Segment seg = range.new Segment();
			seg.setStart(bounds[i]);
			seg.setEnd(bounds[i + 1]);
			segments.add(seg);
		}
		range.setSegList(segments);
		return range;
	}

	private static TgDoorRange doorRange(TgRange... ranges) {
		TgDoorRange dr = new TgDoorRange();
		// Every door range gets the same shape, listed as 37.2 then 37.1.
		dr.setShapePointList(new ArrayList<>(Arrays.asList(point(37.2, -122.0), point(37.1, -122.1))));
		dr.setRangeList(Arrays.asList(ranges));
		return dr;
	}

	@Test
	public void doorRangesAreNormalizedDeduplicatedAndSorted() throws Exception {
		TgStreet street = new TgStreet();
		street.setDoorRangeList(Arrays.asList(doorRange(range("200", "298", "100", null)),
				doorRange(range("200", "298", "null", "1"))));
		StreetRecord record = new StreetRecord();
		DBRecordConverterV2.generateDoorRange(record, street);
		List<TnDoorRange> ranges = record.getDoorRangeList();
		// Four segments give three door ranges, because the repeated 200-298 is stored once.
		assertEquals(3, ranges.size());
		// Both the Java null and the string "null" become "0", and the ranges come back by
		// ascending start: 0-1, 100-0, 200-298.
		assertEquals("0-1 100-0 200-298", ranges.get(0).getStart() + "-" + ranges.get(0).getEnd() + " "
				+ ranges.get(1).getStart() + "-" + ranges.get(1).getEnd() + " " + ranges.get(2).getStart() + "-"
				+ ranges.get(2).getEnd());
		// The stored shape starts with 37.1, the second point listed, so the points are not kept
		// in the listed order.
		assertEquals(37.1, ranges.get(2).getShapePoints().getPoints().get(0).getLatitude(), 1e-9);
	}

	@Test
	public void rangeWithoutSegmentsKeepsItsShapeAsZeroRange() throws Exception {
		TgStreet street = new TgStreet();
		StreetRecord record = new StreetRecord();
		DBRecordConverterV2.generateDoorRange(record, street);
		// A street with no door-range list leaves the record's list null, not empty.
		assertNull(record.getDoorRangeList());
		street.setDoorRangeList(Arrays.asList(doorRange(range())));
		// The same record is reused; this call fills its list from the new segment-less door
		// range.
		DBRecordConverterV2.generateDoorRange(record, street);
		assertEquals(1, record.getDoorRangeList().size());
		// A range with no segments still yields one door range, with start "0" and both shape
		// points.
		assertEquals("0", record.getDoorRangeList().get(0).getStart());
		assertEquals(2, record.getDoorRangeList().get(0).getShapePoints().size());
	}

	@Test
	public void rangesOfADoorRangeWithoutShapePointsAreStillStored() throws Exception {
		TgDoorRange noShape = doorRange(range("1", "9"));
		noShape.setShapePointList(new ArrayList<TgShapePoint>());
		TgStreet street = new TgStreet();
		street.setDoorRangeList(Arrays.asList(noShape));
		StreetRecord record = new StreetRecord();
		DBRecordConverterV2.generateDoorRange(record, street);
		assertEquals(1, record.getDoorRangeList().size());
		// With no shape points, the stored door range has null shape points, while its 1-9 range
		// is still kept.
		assertNull(record.getDoorRangeList().get(0).getShapePoints());
	}
}
