/*
 * Turns address-index data (single coordinates, cross-street point sets and lists of door-number
 * ranges) into compact byte arrays through ByteArray, and decodes the cross-street, geocode and
 * door-number forms back. Coordinates are stored as ints, and in the denser formats each value is
 * written as a difference from the one before it, so writer and reader must keep the same running
 * bases. For door ranges, pack sorts the list with DoorRangeComparator and splits it into five
 * sections. Each section except the first groups consecutive entries by the door pattern code that
 * RegionStdCache matches. unpack_doornum reads the sections back in the same order and files them
 * into seven maps keyed by that code.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.LatLon;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.street.door.ZipBlock;
import com.fenvovel.onboard.index.address.street.door.ZipRange;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Holds only static methods plus the nested comparator, so it keeps no state between calls.
 */
public class Packer {
	/**
	 * Layout is two ints, getLat then getLon; a null latLon writes nothing, so the result is
	 * whatever trim yields for an untouched buffer.
	 */
	public static byte[] pack(LatLon latLon) {
		ByteArray bytes = new ByteArray(100);
		if (latLon != null) {
			bytes.writeInt(latLon.getLat());
			bytes.writeInt(latLon.getLon());
		}
		return bytes.trim();
	}
	/**
	 * Writes the same two-int layout as pack(LatLon), which unpack_geocode reads back; point must
	 * be non-null because its getters run before any check.
	 */
	public static byte[] pack(GeoCode point) {
		ByteArray bytes = new ByteArray(100);
		LatLon latLon = new LatLon(point.getLatitude(), point.getLongitude());
		if (latLon != null) {
			bytes.writeInt(latLon.getLat());
			bytes.writeInt(latLon.getLon());
		}
		return bytes.trim();
	}

	/**
	 * Layout: a VInt count of segments, then for each segment its key as a VInt, a VInt count of
	 * points and each point's lat and lon as differences from the previous point; a null or empty
	 * xstreet writes nothing.
	 */
	public static byte[] pack(XStreet xstreet) {
		ByteArray bytes = new ByteArray(5 * 1024);
		if (xstreet != null && !xstreet.getXpoints().isEmpty()) {
			bytes.writeVInt(xstreet.getXpoints().size());
			// The bases are not reset per segment, so a segment's first point is coded against the
			// last point of the previous segment; unpack_xstreet relies on that same carry-over.
			int lastLat = 0;
			int lastLon = 0;
			for (Map.Entry<Integer, Set<String>> entry : xstreet.getXpoints().entrySet()) {
				bytes.writeVInt(entry.getKey());
				bytes.writeVInt(entry.getValue().size());
				for (String s : entry.getValue()) {
					// Each string must hold at least two comma-separated numeric fields (lat,
					// lon); otherwise the indexing or Double.parseDouble throws and nothing is
					// returned.
					String[] attrs = StringUtils.split(s, ",");
					LatLon latLon = new LatLon(Double.parseDouble(attrs[0]), Double.parseDouble(attrs[1]));
					// Example: points whose getLat values are 100 and then 130 are written as 100
					// and 30, because the first difference is taken from a base of zero.
					bytes.writeNVInt(latLon.getLat() - lastLat);
					bytes.writeNVInt(latLon.getLon() - lastLon);
					lastLat = latLon.getLat();
					lastLon = latLon.getLon();
				}
			}
		}
		return bytes.trim();
	}

	/**
	 * Reverses pack(XStreet); the result is built with new XStreet(0) and filled through
	 * getXpoints, one entry per segment key read.
	 */
	public static XStreet unpack_xstreet(byte[] bytes) {
		ByteArray ba = new ByteArray(bytes);

		int entrySize = ba.readVInt();
		XStreet xstreet = new XStreet(0);
		int lastLat = 0;
		int lastLon = 0;
		for (int i = 0; i < entrySize; i++) {
			int segmentId = ba.readVInt();
			int coordSize = ba.readVInt();
			Set<String> coords = new HashSet<String>();
			for (int j = 0; j < coordSize; j++) {
				// The running sums rebuild absolute values across segment boundaries, for example
				// 100 plus 30 gives 130.
				lastLat += ba.readNVInt();
				lastLon += ba.readNVInt();
				// Points come back as GeoCode strings in a HashSet, so any that render to the same
				// string collapse into one entry.
				coords.add(new GeoCode(lastLat, lastLon).toString());
			}
			xstreet.getXpoints().put(segmentId, coords);
		}

		return xstreet;
	}

	/**
	 * Older fixed-width layout: an int count, then for each block the start and end door strings
	 * and four ints (start lat, start lon, end lat, end lon) scaled by 100000.
	 */
	@Deprecated
	public static byte[] pack(ZipRange zipRange) {
		ByteArray bytes = new ByteArray(5 * 1024);
		if (zipRange != null) {
			Collection<ZipBlock> zipBlocks = zipRange.getBlocks();
			// Zero door ranges are filtered only when hasZeroZipBlock reports one; otherwise the
			// block collection is used as it is.
			if (zipRange.hasZeroZipBlock()) {
				zipBlocks = new ArrayList<ZipBlock>();
				for (ZipBlock zipBlock : zipRange.getBlocks()) {
					if (!zipBlock.getDoorRange().isZero()) {
						zipBlocks.add(zipBlock);
					}
				}
			}
			// When no block remains, not even the count is written, so the result carries no data.
			if (zipBlocks.size() > 0) {
				bytes.writeInt(zipBlocks.size());
				for (ZipBlock zipBlock : zipBlocks) {
					bytes.writeString(zipBlock.getDoorRange().getStart());
					bytes.writeString(zipBlock.getDoorRange().getEnd());
					// The int cast truncates toward zero; for example 48.856614 × 100000 =
					// 4885661.4 is stored as 4885661.
					bytes.writeInt((int) (zipBlock.getPointRange().getStart().getLatitude() * 100000));
					bytes.writeInt((int) (zipBlock.getPointRange().getStart().getLongitude() * 100000));
					bytes.writeInt((int) (zipBlock.getPointRange().getEnd().getLatitude() * 100000));
					bytes.writeInt((int) (zipBlock.getPointRange().getEnd().getLongitude() * 100000));
				}
			}
		}
		return bytes.trim();
	}

	/**
	 * Copies each block's door range into a new list before delegating, so the sort in pack
	 * reorders only that copy and leaves the zip range's blocks as they were.
	 */
	public static byte[] pack2(ZipRange zipRange, RegionStdCache stdCache) {
		if (zipRange != null) {
			List<DoorRange> doorRanges = new ArrayList<DoorRange>();
			for (ZipBlock zipBlock : zipRange.getBlocks()) {
				doorRanges.add(zipBlock.getDoorRange());
			}
			return pack(doorRanges, stdCache);
		}
		// A null zipRange yields trim of an empty buffer instead of the five-section layout.
		return new ByteArray(0).trim();
	}

	/**
	 * Sorts the caller's list in place with DoorRangeComparator, and that order decides both how
	 * pattern groups form and which values the deltas are taken against.
	 */
	public static byte[] pack(List<DoorRange> doorRanges, RegionStdCache stdCache) {
		Collections.sort(doorRanges, new DoorRangeComparator(stdCache));

		// embededBytes receives the final output; each of the other buffers holds either a section
		// body or the body of the group currently open in that section.
		ByteArray embededBytes = new ByteArray(5 * 1024);

		ByteArray zeroDoorsBytes = new ByteArray(5 * 1024);
		ByteArray numericPointsBytes = new ByteArray(5 * 1024);
		ByteArray numericPointsSubBytes = new ByteArray(5 * 1024);
		ByteArray alphanumericPointsBytes = new ByteArray(5 * 1024);
		ByteArray alphanumericPointsSubBytes = new ByteArray(5 * 1024);
		ByteArray numericRangesBytes = new ByteArray(5 * 1024);
		ByteArray numericRangesSubBytes = new ByteArray(5 * 1024);
		ByteArray alphanumericRangesBytes = new ByteArray(5 * 1024);
		ByteArray alphanumericRangesSubBytes = new ByteArray(5 * 1024);

		// Each section keeps its own counters and delta bases, and none of the bases is reset when
		// a pattern group is flushed, so deltas run on across group boundaries exactly as
		// unpack_doornum reads them.
		int zeroDoorsCount = 0;
		int lastZeroDoorsPointLatitude = 0;
		int lastZeroDoorsPointLongitude = 0;

		int numericPointsPatternCount = 0;
		int numericPointsPointCount = 0;

		int lastNpPointLatitude = 0;
		int lastNpPointLongitude = 0;
		int lastNpNumber = 0;

		// Null here means no numeric point group is open yet; the same holds for the other three
		// last*Pattern variables.
		String lastNpPattern = null;

		int alphanumericPointsPatternCount = 0;
		int alphanumericPointsPointCount = 0;

		int lastApPointLatitude = 0;
		int lastApPointLongitude = 0;

		String lastApPattern = null;

		int numericRangesPatternCount = 0;
		int numericRangesRangeCount = 0;

		int lastNrPointLatitude = 0;
		int lastNrPointLongitude = 0;
		int lastNrNumber = 0;

		String lastNrPattern = null;

		int alphanumericRangesPatternCount = 0;
		int alphanumericRangesRangeCount = 0;

		int lastArPointLatitude = 0;
		int lastArPointLongitude = 0;

		String lastArPattern = null;

		for (DoorRange doorRange : doorRanges) {
			// Ranges with no point range, or with a null start or end point, are skipped entirely
			// and are not counted in any section.
			if (doorRange.getPointRange() != null) {
				if (doorRange.getPointRange().getStart() != null && doorRange.getPointRange().getEnd() != null) {
					// Zero doors store four deltas: the start point against the previous zero
					// door's end point, then the end point against this door's own start point.
					// Example: start (100, 200) and end (105, 210) after a base of (0, 0) give
					// 100, 200, 5, 10, and the base becomes (105, 210).
					if (doorRange.isZero()) {// zero ranges
						zeroDoorsCount++;
						zeroDoorsBytes.writeNVInt((int) (doorRange.getPointRange().getStart().getLatitude() * 100000) - lastZeroDoorsPointLatitude);
						zeroDoorsBytes.writeNVInt((int) (doorRange.getPointRange().getStart().getLongitude() * 100000) - lastZeroDoorsPointLongitude);
						zeroDoorsBytes.writeNVInt((int) (doorRange.getPointRange().getEnd().getLatitude() * 100000) - (int) (doorRange.getPointRange().getStart()
								.getLatitude() * 100000));
						zeroDoorsBytes.writeNVInt((int) (doorRange.getPointRange().getEnd().getLongitude() * 100000) - (int) (doorRange.getPointRange().getStart()
								.getLongitude() * 100000));
						lastZeroDoorsPointLatitude = (int) (doorRange.getPointRange().getEnd().getLatitude() * 100000);
						lastZeroDoorsPointLongitude = (int) (doorRange.getPointRange().getEnd().getLongitude() * 100000);
					} else if (doorRange.isPoint()) {// point ranges
						// In commons-lang 2 an empty string counts as numeric, and
						// NumberUtils.toInt returns 0 for it or for digit strings too large for an
						// int, so such doors are stored as number 0.
						if (StringUtils.isNumeric(doorRange.getStart())) {
							MatchedDoorNumber pattern = stdCache.getStdDoorNumber(doorRange.getStart()).getMatcher().getExactMatchedPattern();
							// A group is flushed when the door's pattern differs from the current
							// group's code. The lastNpPattern != null test stops the first entry
							// from flushing an empty group, and a null pattern counts as "UN". The
							// same pattern code can appear in several groups when patterns
							// alternate in the sorted list.
							String code = pattern == null ? "UN" : pattern.getPattern().getCode();
							if (lastNpPattern != null && !code.equals(lastNpPattern)) {
								numericPointsPatternCount++;
								numericPointsBytes.writeString(lastNpPattern);
								numericPointsBytes.writeVInt(numericPointsPointCount);
								numericPointsBytes.writeBytes(numericPointsSubBytes.trim());
								numericPointsPointCount = 0;
								numericPointsSubBytes = new ByteArray(5 * 1024);
							}
							// The count is raised after any flush, so the current door opens the
							// new group instead of closing the old one.
							numericPointsPointCount++;
							if (pattern == null) {
								System.err.println("unknown door number pattern [" + doorRange.getStart() + "] in country[" + stdCache.getStandardizer().getDoorStandardizer().getCountry().getIso3Name() + "], please check");
							}
							lastNpPattern = code;

							// Door numbers are delta-coded within the section; for example doors
							// 2, 4 and 10 are written as 2, 2 and 6.
							numericPointsSubBytes.writeNVInt(NumberUtils.toInt(doorRange.getStart()) - lastNpNumber);
							lastNpNumber = NumberUtils.toInt(doorRange.getStart());
							// Point entries store only the start point, coded against the previous
							// point door's start; unpack_doornum rebuilds the end from the start.
							numericPointsSubBytes.writeNVInt((int) (doorRange.getPointRange().getStart().getLatitude() * 100000) - lastNpPointLatitude);
							numericPointsSubBytes.writeNVInt((int) (doorRange.getPointRange().getStart().getLongitude() * 100000) - lastNpPointLongitude);
							lastNpPointLatitude = (int) (doorRange.getPointRange().getStart().getLatitude() * 100000);
							lastNpPointLongitude = (int) (doorRange.getPointRange().getStart().getLongitude() * 100000);
						} else {
							// Alphanumeric point doors keep the full door string, so only their
							// coordinates are delta-coded.
							MatchedDoorNumber pattern = stdCache.getStdDoorNumber(doorRange.getStart()).getMatcher().getExactMatchedPattern();
							String code = pattern == null ? "UN" : pattern.getPattern().getCode();
							if (lastApPattern != null && !code.equals(lastApPattern)) {
								alphanumericPointsPatternCount++;
								alphanumericPointsBytes.writeString(lastApPattern);
								alphanumericPointsBytes.writeVInt(alphanumericPointsPointCount);
								alphanumericPointsBytes.writeBytes(alphanumericPointsSubBytes.trim());
								alphanumericPointsPointCount = 0;
								alphanumericPointsSubBytes = new ByteArray(5 * 1024);
							}
							alphanumericPointsPointCount++;
							if (pattern == null) {
								System.err.println("unknown door number pattern [" + doorRange.getStart() + "], please check");
							}
							lastApPattern = code;

							alphanumericPointsSubBytes.writeString(doorRange.getStart());
							alphanumericPointsSubBytes.writeNVInt((int) (doorRange.getPointRange().getStart().getLatitude() * 100000) - lastApPointLatitude);
							alphanumericPointsSubBytes.writeNVInt((int) (doorRange.getPointRange().getStart().getLongitude() * 100000) - lastApPointLongitude);
							lastApPointLatitude = (int) (doorRange.getPointRange().getStart().getLatitude() * 100000);
							lastApPointLongitude = (int) (doorRange.getPointRange().getStart().getLongitude() * 100000);
						}
					} else {// range
						// A range is numeric only if both ends are numeric; a mixed range such as
						// a numeric start with an alphanumeric end goes to the alphanumeric
						// ranges. In both cases the pattern comes from the start door alone.
						if (StringUtils.isNumeric(doorRange.getStart()) && StringUtils.isNumeric(doorRange.getEnd())) {
							MatchedDoorNumber pattern = stdCache.getStdDoorNumber(doorRange.getStart()).getMatcher().getExactMatchedPattern();
							String code = pattern == null ? "UN" : pattern.getPattern().getCode();
							if (lastNrPattern != null && !code.equals(lastNrPattern)) {
								numericRangesPatternCount++;
								numericRangesBytes.writeString(lastNrPattern);
								numericRangesBytes.writeVInt(numericRangesRangeCount);
								numericRangesBytes.writeBytes(numericRangesSubBytes.trim());
								numericRangesRangeCount = 0;
								numericRangesSubBytes = new ByteArray(5 * 1024);
							}
							numericRangesRangeCount++;
							if (pattern == null) {
								System.err.println("unknown door number pattern [" + doorRange.getStart() + "], please check");
							}
							lastNrPattern = code;

							// The start is coded against the previous range's end and the end
							// against this range's start. Example: 1–9 followed by 11–19 writes 1,
							// 8 and then 2, 8.
							numericRangesSubBytes.writeNVInt(NumberUtils.toInt(doorRange.getStart()) - lastNrNumber);
							numericRangesSubBytes.writeNVInt(NumberUtils.toInt(doorRange.getEnd()) - NumberUtils.toInt(doorRange.getStart()));
							lastNrNumber = NumberUtils.toInt(doorRange.getEnd());
							// As with zero doors, the start point is coded against the previous
							// range's end point and the end point against this range's start
							// point.
							numericRangesSubBytes.writeNVInt((int) (doorRange.getPointRange().getStart().getLatitude() * 100000) - lastNrPointLatitude);
							numericRangesSubBytes.writeNVInt((int) (doorRange.getPointRange().getStart().getLongitude() * 100000) - lastNrPointLongitude);
							numericRangesSubBytes.writeNVInt((int) (doorRange.getPointRange().getEnd().getLatitude() * 100000) - (int) (doorRange.getPointRange()
									.getStart().getLatitude() * 100000));
							numericRangesSubBytes.writeNVInt((int) (doorRange.getPointRange().getEnd().getLongitude() * 100000) - (int) (doorRange.getPointRange()
									.getStart().getLongitude() * 100000));
							// Parity and side are stored as enum ordinals and decoded with
							// values()[ordinal], so reordering or inserting constants in Parity or
							// Side changes the meaning of bytes already written.
							numericRangesSubBytes.writeVInt(doorRange.getParity().ordinal());
							numericRangesSubBytes.writeVInt(doorRange.getSide().ordinal());
							lastNrPointLatitude = (int) (doorRange.getPointRange().getEnd().getLatitude() * 100000);
							lastNrPointLongitude = (int) (doorRange.getPointRange().getEnd().getLongitude() * 100000);
						} else {
							MatchedDoorNumber pattern = stdCache.getStdDoorNumber(doorRange.getStart()).getMatcher().getExactMatchedPattern();
							String code = pattern == null ? "UN" : pattern.getPattern().getCode();
							if (lastArPattern != null && !code.equals(lastArPattern)) {
								alphanumericRangesPatternCount++;
								alphanumericRangesBytes.writeString(lastArPattern);
								alphanumericRangesBytes.writeVInt(alphanumericRangesRangeCount);
								alphanumericRangesBytes.writeBytes(alphanumericRangesSubBytes.trim());
								alphanumericRangesRangeCount = 0;
								alphanumericRangesSubBytes = new ByteArray(5 * 1024);
							}
							alphanumericRangesRangeCount++;
							if (pattern == null) {
								System.err.println("unknown door number pattern [" + doorRange.getStart() + "], please check");
							}
							lastArPattern = code;

							// Both ends are written as full strings; only coordinates, parity and
							// side follow in coded form.
							alphanumericRangesSubBytes.writeString(doorRange.getStart());
							alphanumericRangesSubBytes.writeString(doorRange.getEnd());
							alphanumericRangesSubBytes.writeNVInt((int) (doorRange.getPointRange().getStart().getLatitude() * 100000) - lastArPointLatitude);
							alphanumericRangesSubBytes.writeNVInt((int) (doorRange.getPointRange().getStart().getLongitude() * 100000) - lastArPointLongitude);
							alphanumericRangesSubBytes.writeNVInt((int) (doorRange.getPointRange().getEnd().getLatitude() * 100000) - (int) (doorRange.getPointRange()
									.getStart().getLatitude() * 100000));
							alphanumericRangesSubBytes.writeNVInt((int) (doorRange.getPointRange().getEnd().getLongitude() * 100000) - (int) (doorRange.getPointRange()
									.getStart().getLongitude() * 100000));
							alphanumericRangesSubBytes.writeVInt(doorRange.getParity().ordinal());
							alphanumericRangesSubBytes.writeVInt(doorRange.getSide().ordinal());
							lastArPointLatitude = (int) (doorRange.getPointRange().getEnd().getLatitude() * 100000);
							lastArPointLongitude = (int) (doorRange.getPointRange().getEnd().getLongitude() * 100000);
						}
					}
				}
			}
		}

		// The last group of each section is still open when the loop ends, so it is flushed here;
		// a section with no entries writes no group.
		if (numericPointsPointCount > 0) {
			numericPointsPatternCount++;
			numericPointsBytes.writeString(lastNpPattern);
			numericPointsBytes.writeVInt(numericPointsPointCount);
			numericPointsBytes.writeBytes(numericPointsSubBytes.trim());
		}
		if (alphanumericPointsPointCount > 0) {
			alphanumericPointsPatternCount++;
			alphanumericPointsBytes.writeString(lastApPattern);
			alphanumericPointsBytes.writeVInt(alphanumericPointsPointCount);
			alphanumericPointsBytes.writeBytes(alphanumericPointsSubBytes.trim());
		}
		if (numericRangesRangeCount > 0) {
			numericRangesPatternCount++;
			numericRangesBytes.writeString(lastNrPattern);
			numericRangesBytes.writeVInt(numericRangesRangeCount);
			numericRangesBytes.writeBytes(numericRangesSubBytes.trim());
		}
		if (alphanumericRangesRangeCount > 0) {
			alphanumericRangesPatternCount++;
			alphanumericRangesBytes.writeString(lastArPattern);
			alphanumericRangesBytes.writeVInt(alphanumericRangesRangeCount);
			alphanumericRangesBytes.writeBytes(alphanumericRangesSubBytes.trim());
		}

		// Output layout, in order: zero doors, numeric points, alphanumeric points, numeric ranges
		// and alphanumeric ranges, each as a VInt count followed by its body bytes. The first
		// count is a number of doors; the other four are numbers of pattern groups.
		embededBytes.writeVInt(zeroDoorsCount);
		embededBytes.writeBytes(zeroDoorsBytes.trim());

		embededBytes.writeVInt(numericPointsPatternCount);
		embededBytes.writeBytes(numericPointsBytes.trim());

		embededBytes.writeVInt(alphanumericPointsPatternCount);
		embededBytes.writeBytes(alphanumericPointsBytes.trim());
		
		embededBytes.writeVInt(numericRangesPatternCount);
		embededBytes.writeBytes(numericRangesBytes.trim());

		embededBytes.writeVInt(alphanumericRangesPatternCount);
		embededBytes.writeBytes(alphanumericRangesBytes.trim());

		return embededBytes.trim();
	}

	/**
	 * Reads the two ints written by pack(LatLon) or pack(GeoCode), latitude first, relying on
	 * Java's left-to-right evaluation of the constructor arguments.
	 */
	public static GeoCode unpack_geocode(byte[] bytes) {
		ByteArray ba = new ByteArray(bytes);
		return new GeoCode(ba.readInt(), ba.readInt());
	}

	/**
	 * Returns seven maps keyed by pattern code: 0 holds zero doors under "UN", 1 and 2 hold point
	 * doors with odd and even numbers, and 3 to 6 hold ranges with Parity.O, Parity.E, Parity.M
	 * and any other parity.
	 */
	public static List<Map<String, List<DoorRange>>> unpack_doornum(byte[] bytes, RegionStdCache stdCache) {
		ByteArray embededBytes = new ByteArray(bytes);

		List<Map<String, List<DoorRange>>> doorsList = new ArrayList<Map<String, List<DoorRange>>>();
		doorsList.add(new HashMap<String, List<DoorRange>>());
		doorsList.add(new HashMap<String, List<DoorRange>>());
		doorsList.add(new HashMap<String, List<DoorRange>>());
		doorsList.add(new HashMap<String, List<DoorRange>>());
		doorsList.add(new HashMap<String, List<DoorRange>>());
		doorsList.add(new HashMap<String, List<DoorRange>>());
		doorsList.add(new HashMap<String, List<DoorRange>>());

		int lastZdPointLatitude = 0;
		int lastZdPointLongitude = 0;

		// The count here is a number of doors, not groups, because the zero section was written
		// without pattern grouping.
		int zeroDoorsCount = embededBytes.readVInt();
		ByteArray zeroDoorsBytes = new ByteArray(embededBytes.readBytes());
		List<DoorRange> zeroDoors = new ArrayList<DoorRange>();
		for (int j = 0; j < zeroDoorsCount; j++) {
			int startPointLatitude = zeroDoorsBytes.readNVInt() + lastZdPointLatitude;
			int startPointLongitude = zeroDoorsBytes.readNVInt() + lastZdPointLongitude;
			int endPointLatitude = zeroDoorsBytes.readNVInt() + startPointLatitude;
			int endPointLongitude = zeroDoorsBytes.readNVInt() + startPointLongitude;
			lastZdPointLatitude = endPointLatitude;
			lastZdPointLongitude = endPointLongitude;
			GeoCode start = new GeoCode(startPointLatitude, startPointLongitude);
			GeoCode end = new GeoCode(endPointLatitude, endPointLongitude);
			// Zero doors were stored without numbers, parity or side, so each one is rebuilt as
			// 0–0 with Parity.U and Side.Default.
			zeroDoors.add(new DoorRange(0, 0, Parity.U, Side.Default, start, end));
		}
		// The "UN" key is always present in map 0, even when its list is empty.
		doorsList.get(0).put("UN", zeroDoors);

		int lastNpPointLatitude = 0;
		int lastNpPointLongitude = 0;
		int lastNpNumber = 0;

		// Each group is a pattern string, a VInt count and a byte block; the delta bases are not
		// reset between groups, matching the writer.
		int numericPointsPatternCount = embededBytes.readVInt();
		ByteArray numericPointsBytes = new ByteArray(embededBytes.readBytes());
		int patternCount = 0;
		String lastPattern = null;
		for (int j = 0; j < numericPointsPatternCount; j++) {
			String pattern = numericPointsBytes.readString();
			patternCount = numericPointsBytes.readVInt();
			ByteArray subNumericPointsBytes = new ByteArray(numericPointsBytes.readBytes());
			List<DoorRange> doors = null;
			for (int k = 0; k < patternCount; k++) {
				int door = subNumericPointsBytes.readNVInt() + lastNpNumber;
				lastNpNumber = door;
				int startPointLatitude = lastNpPointLatitude;
				startPointLatitude += subNumericPointsBytes.readNVInt();
				int startPointLongitude = lastNpPointLongitude;
				startPointLongitude += subNumericPointsBytes.readNVInt();
				lastNpPointLatitude = startPointLatitude;
				lastNpPointLongitude = startPointLongitude;
				GeoCode start = new GeoCode(startPointLatitude, startPointLongitude);
				// Point doors were stored with one coordinate, so start and end share the same
				// GeoCode instance.
				GeoCode end = start;
				DoorRange doorRange = new DoorRange(door, door, Parity.U, Side.Default, start, end);
				doors = null;

				// Routing uses the rebuilt door number; for example door 7 goes to map 1 and door
				// 0 or 8 to map 2. Since the writer accepts only digit strings, the number is
				// never negative.
				if (door % 2 == 1) {
					doors = doorsList.get(1).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(1).put(pattern, doors);
					}
				}
				else {
					doors = doorsList.get(2).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(2).put(pattern, doors);
					}
				}
				doors.add(doorRange);
			}
		}

		int lastApPointLatitude = 0;
		int lastApPointLongitude = 0;

		// Alphanumeric points hold their door string and a start point delta, with the same
		// carry-over of bases across groups.
		int alphanumericPointsPatternCount = embededBytes.readVInt();
		ByteArray alphanumericPointsBytes = new ByteArray(embededBytes.readBytes());
		patternCount = 0;
		lastPattern = null;
		for (int j = 0; j < alphanumericPointsPatternCount; j++) {
			String pattern = alphanumericPointsBytes.readString();
			patternCount = alphanumericPointsBytes.readVInt();
			ByteArray subAlphanumericPointsBytes = new ByteArray(alphanumericPointsBytes.readBytes());
			List<DoorRange> doors = null;
			for (int k = 0; k < patternCount; k++) {
				String number = subAlphanumericPointsBytes.readString();
				int startPointLatitude = lastApPointLatitude;
				startPointLatitude += subAlphanumericPointsBytes.readNVInt();
				int startPointLongitude = lastApPointLongitude;
				startPointLongitude += subAlphanumericPointsBytes.readNVInt();
				lastApPointLatitude = startPointLatitude;
				lastApPointLongitude = startPointLongitude;
				GeoCode start = new GeoCode(startPointLatitude, startPointLongitude);
				GeoCode end = start;
				DoorRange doorRange = new DoorRange(number, number, Parity.U, Side.Default, start, end);

				// Parity comes from the body of the standardized door, so an entry such as "12B"
				// would be filed by the number in its body rather than by the raw string.
				Door adorn = stdCache.getStdDoorNumber(number);
				doors = null;
				if (StringUtils.isNumeric(adorn.getBody())) {
					if (Integer.parseInt(adorn.getBody()) % 2 == 1) {
						doors = doorsList.get(1).get(pattern);
						if (doors == null) {
							doors = new ArrayList<DoorRange>();
							doorsList.get(1).put(pattern, doors);
						}
					}
					else {
						doors = doorsList.get(2).get(pattern);
						if (doors == null) {
							doors = new ArrayList<DoorRange>();
							doorsList.get(2).put(pattern, doors);
						}
					}
				}
				else {// non-numeric door bodies go to the odd set
					doors = doorsList.get(1).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(1).put(pattern, doors);
					}
				}
				doors.add(doorRange);
			}
		}
		
		int lastNrPointLatitude = 0;
		int lastNrPointLongitude = 0;
		int lastNrNumber = 0;

		// Decoding mirrors the writer: 1, 8, 2, 8 rebuilds ranges 1–9 and 11–19, and each start
		// point is the previous end point plus its delta.
		int numericRangesPatternCount = embededBytes.readVInt();
		ByteArray numericRangesBytes = new ByteArray(embededBytes.readBytes());
		patternCount = 0;
		lastPattern = null;
		for (int j = 0; j < numericRangesPatternCount; j++) {
			String pattern = numericRangesBytes.readString();
			patternCount = numericRangesBytes.readVInt();
			ByteArray subNumericRangesBytes = new ByteArray(numericRangesBytes.readBytes());
			List<DoorRange> doors = null;
			for (int k = 0; k < patternCount; k++) {
				int start = subNumericRangesBytes.readNVInt() + lastNrNumber;
				int end = subNumericRangesBytes.readNVInt() + start;
				lastNrNumber = end;
				int startPointLatitude = subNumericRangesBytes.readNVInt() + lastNrPointLatitude;
				int startPointLongitude = subNumericRangesBytes.readNVInt() + lastNrPointLongitude;
				int endPointLatitude = subNumericRangesBytes.readNVInt() + startPointLatitude;
				int endPointLongitude = subNumericRangesBytes.readNVInt() + startPointLongitude;
				lastNrPointLatitude = endPointLatitude;
				lastNrPointLongitude = endPointLongitude;
				// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, which
				// aborts the whole decode.
				Parity parity = Parity.values()[subNumericRangesBytes.readVInt()];
				Side side = Side.values()[subNumericRangesBytes.readVInt()];
				GeoCode startPoint = new GeoCode(startPointLatitude, startPointLongitude);
				GeoCode endPoint = new GeoCode(endPointLatitude, endPointLongitude);
				DoorRange doorRange = new DoorRange(start, end, parity, side, startPoint, endPoint);
				doors = null;
				
				// A range is filed only by its decoded parity, not by its numbers, so Parity.U and
				// any other value not listed here land in map 6.
				if (parity == Parity.O) {
					doors = doorsList.get(3).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(3).put(pattern, doors);
					}
				}
				else if (parity == Parity.E) {
					doors = doorsList.get(4).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(4).put(pattern, doors);
					}
				}
				else if (parity == Parity.M) {
					doors = doorsList.get(5).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(5).put(pattern, doors);
					}
				}
				else {
					doors = doorsList.get(6).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(6).put(pattern, doors);
					}
				}
				doors.add(doorRange);
			}
		}

		int lastArPointLatitude = 0;
		int lastArPointLongitude = 0;

		// Alphanumeric ranges use the same coordinate scheme and the same parity maps 3 to 6 as
		// numeric ranges, so lists from both sections can share a key.
		int alphanumericRangesPatternCount = embededBytes.readVInt();
		ByteArray alphanumericRangesBytes = new ByteArray(embededBytes.readBytes());
		patternCount = 0;
		lastPattern = null;
		for (int j = 0; j < alphanumericRangesPatternCount; j++) {
			String pattern = alphanumericRangesBytes.readString();
			patternCount = alphanumericRangesBytes.readVInt();
			ByteArray subAlphanumericRangesBytes = new ByteArray(alphanumericRangesBytes.readBytes());
			List<DoorRange> doors = null;
			for (int k = 0; k < patternCount; k++) {
				String start = subAlphanumericRangesBytes.readString();
				String end = subAlphanumericRangesBytes.readString();
				int startPointLatitude = subAlphanumericRangesBytes.readNVInt() + lastArPointLatitude;
				int startPointLongitude = subAlphanumericRangesBytes.readNVInt() + lastArPointLongitude;
				int endPointLatitude = subAlphanumericRangesBytes.readNVInt() + startPointLatitude;
				int endPointLongitude = subAlphanumericRangesBytes.readNVInt() + startPointLongitude;
				lastArPointLatitude = endPointLatitude;
				lastArPointLongitude = endPointLongitude;
				Parity parity = Parity.values()[subAlphanumericRangesBytes.readVInt()];
				Side side = Side.values()[subAlphanumericRangesBytes.readVInt()];
				GeoCode startPoint = new GeoCode(startPointLatitude, startPointLongitude);
				GeoCode endPoint = new GeoCode(endPointLatitude, endPointLongitude);
				DoorRange doorRange = new DoorRange(start, end, parity, side, startPoint, endPoint);
				doors = null;
				
				if (parity == Parity.O) {
					doors = doorsList.get(3).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(3).put(pattern, doors);
					}
				}
				else if (parity == Parity.E) {
					doors = doorsList.get(4).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(4).put(pattern, doors);
					}
				}
				else if (parity == Parity.M) {
					doors = doorsList.get(5).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(5).put(pattern, doors);
					}
				}
				else {
					doors = doorsList.get(6).get(pattern);
					if (doors == null) {
						doors = new ArrayList<DoorRange>();
						doorsList.get(6).put(pattern, doors);
					}
				}
				doors.add(doorRange);
			}
		}
		
		return doorsList;
	}
	
	/**
	 * Orders door ranges by their standardized start doors, using DoorComparator; stdCache must be
	 * non-null, since every comparison looks up both doors.
	 */
	public static final class DoorRangeComparator implements Comparator<DoorRange> {
		private final RegionStdCache stdCache;

		public DoorRangeComparator(RegionStdCache stdCache) {
			this.stdCache = stdCache;
		}

		@Override
		public int compare(DoorRange dr1, DoorRange dr2) {

			Door d1 = stdCache.getStdDoorNumber(dr1.getStart());
			Door d2 = stdCache.getStdDoorNumber(dr2.getStart());
			int val = DoorComparator.getComparator().compare(d1, d2);
			// Ranges that share a start are then ordered by their standardized end doors, for
			// example 10–12 against 10–20, so ties break in a fixed way.
			if (val == 0) {// if the number of door range is same,compare their end door
				d1 = stdCache.getStdDoorNumber(dr1.getEnd());
				d2 = stdCache.getStdDoorNumber(dr2.getEnd());
				val = DoorComparator.getComparator().compare(d1, d2);
			}
			return val;

		}
	}
}
