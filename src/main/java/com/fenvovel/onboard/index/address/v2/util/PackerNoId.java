/*
 * Packs address points and door ranges into one compact binary block made of four sections joined
 * in a fixed order: delta-coded coordinates, a stream of counts, codes and flags, delta-coded door
 * numbers, and a byte stream of ids, key bytes and text door numbers. Each public entry point
 * creates fresh streams and a PointData seeded with the reference coordinate, runs one or both
 * private packers, then concatenates the sections. The packers group records by street name id or
 * way, then by door-number pattern and by parity or a packed road-type/side/parity byte, sort each
 * group by standardized door number, and write each count before its entries, so a reader must
 * walk the streams in exactly the same order. Static counters accumulate sizes and record counts
 * across every call in the process.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.utils.BitArray;
import com.fenvovel.onboard.index.address.utils.ByteArray;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Holds only static packing methods plus process-wide statistics counters; no instance state is
 * kept between calls except those counters.
 */
public class PackerNoId
{
	/**
	 * Running totals, in bytes, of each of the four sections, added to only by
	 * packAddressPointsAndDoorRange.
	 */
	public static volatile AtomicInteger	points = new AtomicInteger(),
											smallInts = new AtomicInteger(), doorNumbers = new AtomicInteger(),
											others = new AtomicInteger();

	/**
	 * Running tallies of packed records: count is bumped once per packAddressPointsAndDoorRange
	 * call, wayIdCount and streetNameIdCount only by packDoorRangeV2, doorRangeCount and
	 * addressPointCount by the per-entry loops that every packer reaches.
	 */
	public static volatile AtomicInteger	count = new AtomicInteger(),
											wayIdCount = new AtomicInteger(),
											streetNameIdCount = new AtomicInteger(),
											doorRangeCount = new AtomicInteger(),
											addressPointCount = new AtomicInteger();

	/**
	 * Packs address points and door ranges into one block whose four sections are shared by both
	 * kinds of record, so the address-point entries come first inside each section and the
	 * door-range entries follow.
	 */
	public static byte[] packAddressPointsAndDoorRange(final List<AddressPoint> addressPoints,
														Map<String, List<DoorRange>> doorRangesByWay,
														final GeoCode ref, final RegionStdCache stdCache,
														final List<String> deletedIds,
														final List<String> deletedDoorRangeIds)
	{
		final BitArray doorNumberBits = new BitArray(5120, 2);
		final BitArray smallIntBits = new BitArray(5120, 2);
		final ByteArray textBytes = new ByteArray(5120);

		PointData pointData = new PointData();
		pointData.ref = ref;

		// The smallInt stream fills the index parameter and the doorNumber stream the number
		// parameter of both private packers; the order of these two calls is part of the format.
		packAddressPointsV2(addressPoints, deletedIds, stdCache, pointData, smallIntBits, doorNumberBits, textBytes);
		// Door ranges reuse the same PointData, so the first shape point of the first way is
		// delta-coded against the last address point written, not against ref.
		packDoorRangeV2(doorRangesByWay, deletedDoorRangeIds, stdCache, pointData, smallIntBits, doorNumberBits,
				textBytes);
		count.incrementAndGet();

		// Sections are appended as points, small ints, door numbers, text; a reader has to split
		// them in this same order, and each length is also added to its static counter.
		ByteArray dest = new ByteArray(5120);
		byte[] bytes = pointData.points.toBytes();
		points.addAndGet(bytes.length);
		dest.writeBytes(bytes);
		bytes = smallIntBits.toBytes();
		smallInts.addAndGet(bytes.length);
		dest.writeBytes(bytes);
		bytes = doorNumberBits.toBytes();
		doorNumbers.addAndGet(bytes.length);
		dest.writeBytes(bytes);
		bytes = textBytes.trim();
		others.addAndGet(bytes.length);
		dest.writeBytes(bytes);

		return dest.trim();
	}

	/**
	 * Cursor for coordinate delta coding: points collects the encoded deltas and ref holds the
	 * coordinate the next point is measured from, which writePoint moves forward after every
	 * write.
	 */
	static class PointData
	{
		BitArray	points	= new BitArray(5120, 3);
		GeoCode		ref		= null;

		PointData()
		{}
	}

	/**
	 * Packs only address points, grouped by street, and returns the four sections in the same
	 * order as the combined packer.
	 */
	public static byte[] packAddressPointsV2(final List<AddressPoint> addressPoints, final GeoCode ref,
												final RegionStdCache stdCache, final Collection<String> deletedIds)
	{
		final BitArray numberBits = new BitArray(5120, 2);
		final BitArray indexBits = new BitArray(5120, 2);
		final ByteArray textBytes = new ByteArray(5120);
		PointData pointData = new PointData();
		pointData.ref = ref;

		// indexBits is passed before numberBits to match the parameter order of the private
		// method.
		packAddressPointsV2(addressPoints, deletedIds, stdCache, pointData, indexBits, numberBits, textBytes);
		ByteArray dest = new ByteArray(5120);
		dest.writeBytes(pointData.points.toBytes());
		dest.writeBytes(indexBits.toBytes());
		dest.writeBytes(numberBits.toBytes());
		dest.writeBytes(textBytes.trim());
		return dest.trim();
	}

	/**
	 * Writes the street count, then per street its id as a long in textBytes followed by three
	 * pattern buckets (numeric, digit-only text under another pattern, everything else), each laid
	 * out by packAddressPoints.
	 */
	private static void packAddressPointsV2(List<AddressPoint> addressPoints, Collection<String> deletedIds,
											final	RegionStdCache stdCache, PointData pointData,
											BitArray indexBits, BitArray numberBits, ByteArray textBytes)
	{
		// String keys in a TreeMap sort lexically, so street id "10" is written before "9"; the
		// reader sees streets in that order.
		Map<String, List<AddressPoint>> mapStreetNameId = new TreeMap<>();
		for (AddressPoint AddressPoint : addressPoints)
		{
			addToMap(mapStreetNameId, AddressPoint.getStreetNameId(), AddressPoint);
		}

		indexBits.writeVInt(mapStreetNameId.size());

		for (String streetNameId : mapStreetNameId.keySet())
		{
			// Long.parseLong throws NumberFormatException, aborting the whole pack, if a street
			// name id is not a plain decimal number.
			textBytes.writeLong(Long.parseLong(streetNameId));

			Map<String, Map<Parity, List<AddressPoint>>> numericDoorNumberPatterns = new TreeMap<>();
			Map<String, Map<Parity, List<AddressPoint>>> numericAlphabeticDoorNumberPatterns = new TreeMap<>();
			Map<String, Map<Parity, List<AddressPoint>>> alphabeticDoorNumberPatterns = new TreeMap<>();

			// Sorting by standardized door number before bucketing keeps every bucket list
			// ascending, which the non-negative deltas written later depend on.
			Collections.sort(mapStreetNameId.get(streetNameId), new Comparator<AddressPoint>()
			{
				@Override
				public int compare(AddressPoint o1, AddressPoint o2)
				{
					Door door1 = stdCache.getStdDoorNumber(o1.getHouseNumber());
					Door door2 = stdCache.getStdDoorNumber(o2.getHouseNumber());
					return DoorComparator.getComparator().compare(door1, door2);
				}
			});

			for (AddressPoint AddressPoint : mapStreetNameId.get(streetNameId))
			{
				Door door = stdCache.getStdDoorNumber(AddressPoint.getHouseNumber());
				MatchedDoorNumber matchedDoorNumber = door.getMatchedDoorNumber();
				// A house number with no matched pattern is grouped under "UN", which is later
				// written as pattern code 0.
				String doorNumberPattern = matchedDoorNumber == null ? "UN" : matchedDoorNumber.getPattern().getCode();
				// NumberUtils.toInt gives 0 for a null or non-numeric body, so such doors count as
				// even; a body of "17" gives 17 % 2 = 1 and goes to the odd list.
				Parity parity = NumberUtils.toInt(door.getBody()) % 2 == 0 ? Parity.E : Parity.O;

				if (DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(doorNumberPattern))
				{
					Map<Parity, List<AddressPoint>> map = numericDoorNumberPatterns.get(doorNumberPattern);
					if (map == null)
					{
						map = new TreeMap<Parity, List<AddressPoint>>();
						numericDoorNumberPatterns.put(doorNumberPattern, map);
					}
					addToMap(map, parity, AddressPoint);
				}
				else
				{
					// The isNotBlank check is needed because commons-lang StringUtils.isNumeric
					// returns true for an empty string.
					if (StringUtils.isNotBlank(AddressPoint.getHouseNumber())
							&& StringUtils.isNumeric(AddressPoint.getHouseNumber()))
					{
						Map<Parity, List<AddressPoint>> map = numericAlphabeticDoorNumberPatterns
								.get(doorNumberPattern);
						if (map == null)
						{
							map = new TreeMap<Parity, List<AddressPoint>>();
							numericAlphabeticDoorNumberPatterns.put(doorNumberPattern, map);
						}
						addToMap(map, parity, AddressPoint);
					}
					else
					{
						Map<Parity, List<AddressPoint>> map = alphabeticDoorNumberPatterns.get(doorNumberPattern);
						if (map == null)
						{
							map = new TreeMap<Parity, List<AddressPoint>>();
							alphabeticDoorNumberPatterns.put(doorNumberPattern, map);
						}
						addToMap(map, parity, AddressPoint);
					}
				}
			}

			// The three buckets are always written in this order, all with display points, and
			// only the third stores house numbers as text.
			packAddressPoints(numericDoorNumberPatterns, pointData, numberBits, indexBits, textBytes, true, false,
					stdCache);
			packAddressPoints(numericAlphabeticDoorNumberPatterns, pointData, numberBits, indexBits, textBytes, true,
					false, stdCache);
			packAddressPoints(alphabeticDoorNumberPatterns, pointData, numberBits, indexBits, textBytes, true, true,
					stdCache);
		}
	}

	/**
	 * Packs address points without street grouping, writing the deleted ids first; note that it
	 * sorts the caller's list in place.
	 */
	public static byte[] packAddressPoints(final List<AddressPoint> addressPoints, final GeoCode ref,
											final RegionStdCache stdCache, final Collection<String> deletedIds)
	{
		final BitArray numberBits = new BitArray(5120, 2);
		final BitArray indexBits = new BitArray(5120, 2);
		final ByteArray textBytes = new ByteArray(5120);

		writeDeletedIds(deletedIds, indexBits);

		Map<String, Map<Parity, List<AddressPoint>>> numericDoorNumberPatterns = new TreeMap<>();
		Map<String, Map<Parity, List<AddressPoint>>> numericAlphabeticDoorNumberPatterns = new TreeMap<>();
		Map<String, Map<Parity, List<AddressPoint>>> alphabeticDoorNumberPatterns = new TreeMap<>();

		Collections.sort(addressPoints, new Comparator<AddressPoint>()
		{
			@Override
			public int compare(AddressPoint o1, AddressPoint o2)
			{
				Door door1 = stdCache.getStdDoorNumber(o1.getHouseNumber());
				Door door2 = stdCache.getStdDoorNumber(o2.getHouseNumber());
				return DoorComparator.getComparator().compare(door1, door2);
			}
		});

		for (AddressPoint AddressPoint : addressPoints)
		{
			Door door = stdCache.getStdDoorNumber(AddressPoint.getHouseNumber());
			MatchedDoorNumber matchedDoorNumber = door.getMatchedDoorNumber();
			String doorNumberPattern = matchedDoorNumber == null ? "UN" : matchedDoorNumber.getPattern().getCode();
			Parity parity = NumberUtils.toInt(door.getBody()) % 2 == 0 ? Parity.E : Parity.O;

			if (DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(doorNumberPattern))
			{
				Map<Parity, List<AddressPoint>> map = numericDoorNumberPatterns.get(doorNumberPattern);
				if (map == null)
				{
					map = new TreeMap<Parity, List<AddressPoint>>();
					numericDoorNumberPatterns.put(doorNumberPattern, map);
				}
				addToMap(map, parity, AddressPoint);
			}
			else
			{
				if (StringUtils.isNotBlank(AddressPoint.getHouseNumber())
						&& StringUtils.isNumeric(AddressPoint.getHouseNumber()))
				{
					Map<Parity, List<AddressPoint>> map = numericAlphabeticDoorNumberPatterns.get(doorNumberPattern);
					if (map == null)
					{
						map = new TreeMap<Parity, List<AddressPoint>>();
						numericAlphabeticDoorNumberPatterns.put(doorNumberPattern, map);
					}
					addToMap(map, parity, AddressPoint);
				}
				else
				{
					Map<Parity, List<AddressPoint>> map = alphabeticDoorNumberPatterns.get(doorNumberPattern);
					if (map == null)
					{
						map = new TreeMap<Parity, List<AddressPoint>>();
						alphabeticDoorNumberPatterns.put(doorNumberPattern, map);
					}
					addToMap(map, parity, AddressPoint);
				}
			}
		}

		PointData pointData = new PointData();
		pointData.ref = ref;
		packAddressPoints(numericDoorNumberPatterns, pointData, numberBits, indexBits, textBytes, true, false,
				stdCache);
		packAddressPoints(numericAlphabeticDoorNumberPatterns, pointData, numberBits, indexBits, textBytes, true, false,
				stdCache);
		packAddressPoints(alphabeticDoorNumberPatterns, pointData, numberBits, indexBits, textBytes, true, true,
				stdCache);

		ByteArray dest = new ByteArray(5120);
		dest.writeBytes(pointData.points.toBytes());
		dest.writeBytes(indexBits.toBytes());
		dest.writeBytes(numberBits.toBytes());
		dest.writeBytes(textBytes.trim());
		return dest.trim();
	}

	/**
	 * Writes the number of ids (0 for null or empty) followed by each id; Integer.valueOf throws
	 * on an id that is not a decimal integer.
	 */
	private static void writeDeletedIds(final Collection<String> deletedIds, BitArray indexBits)
	{
		int size = 0;
		if (deletedIds != null)
		{
			size = deletedIds.size();
		}
		indexBits.writeVInt(size);
		if (CollectionUtils.isNotEmpty(deletedIds))
		{
			for (String id : deletedIds)
			{
				indexBits.writeVInt(Integer.valueOf(id));
			}
		}
	}

	/**
	 * Appends v to the list stored under k, creating the list on first use, so each list keeps
	 * insertion order and duplicates are kept.
	 */
	private static <K, V> void addToMap(Map<K, List<V>> map, K k, V v)
	{
		List<V> list = map.get(k);
		if (list == null)
		{
			list = new ArrayList<>();
			map.put(k, list);
		}
		list.add(v);
	}

	/**
	 * Writes the pattern count, then per pattern an optional pattern code and the odd and even
	 * entry lists; a Numeric pattern gets no code, so its presence must be inferred by the reader.
	 */
	private static void packAddressPoints(Map<String, Map<Parity, List<AddressPoint>>> doorNumbers, PointData pointData,
											BitArray numberBits, BitArray indexBits, ByteArray textBytes,
											boolean isCompress, boolean isAlphabetic, final RegionStdCache stdCache)
	{
		indexBits.writeVInt(doorNumbers.keySet().size());
		for (final String doorNumberPattern : doorNumbers.keySet())
		{
			if (!DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(doorNumberPattern))
			{
				if ("UN".equals(doorNumberPattern))
				{
					indexBits.writeVInt(0);
				}
				else
				{
					// Codes are the pattern ordinal plus one, leaving 0 free for "UN".
					indexBits.writeVInt(DoorNumberPattern.parseFromCode(doorNumberPattern).ordinal() + 1);
				}
			}
			// Odd is always written before even, and a parity missing from the map yields null and
			// is written as an empty list.
			packAddressPointsByParity(textBytes, doorNumbers.get(doorNumberPattern).get(Parity.O), Parity.O,
					doorNumberPattern, pointData, numberBits, indexBits, isCompress, isAlphabetic, stdCache);
			packAddressPointsByParity(textBytes, doorNumbers.get(doorNumberPattern).get(Parity.E), Parity.E,
					doorNumberPattern, pointData, numberBits, indexBits, isCompress, isAlphabetic, stdCache);
		}
	}

	/**
	 * Writes the entry count, then for each entry either its house number as text or a delta
	 * against the previous number, plus its navigation point and optionally its display point.
	 */
	private static void packAddressPointsByParity(ByteArray textBytes, List<AddressPoint> addressPoints, Parity parity,
													String doorNumberPattern, PointData pointData, BitArray numberBits,
													BitArray indexBits, boolean isCompress, boolean isAlphabetic,
													final RegionStdCache stdCache)
	{
		if (CollectionUtils.isEmpty(addressPoints))
		{
			indexBits.writeVInt(0);
		}
		else
		{
			indexBits.writeVInt(addressPoints.size());
			int previous = 0;
			for (AddressPoint addressPoint : addressPoints)
			{
				addressPointCount.incrementAndGet();
				if (isAlphabetic)
				{
					textBytes.writeString(addressPoint.getHouseNumber());
				}
				else
				{
					// All numbers in one list share a parity, so halving loses nothing: odd
					// numbers 1, 3, 7 become 0, 1, 3 and are written as 0, 1, 2.
					int current = NumberUtils.toInt(addressPoint.getHouseNumber()) / 2;
					// The delta is expected to be non-negative because the list was sorted
					// beforehand; the assert only runs when assertions are enabled.
					assert (current - previous) >= 0;
					numberBits.writeVInt(current - previous);
					previous = current;
				}
				writePoint(pointData, addressPoint.getNavPoint());
				if (isCompress)
				{
					writePoint(pointData, addressPoint.getDisplayPoint());
				}
			}
		}
	}

	/**
	 * Packs only door ranges in the V2 layout and returns the four sections in the standard order.
	 */
	public static byte[] packDoorRangesV2(Map<String, List<DoorRange>> doorRangesByWay, final GeoCode ref,
											final RegionStdCache stdCache, final List<String> deletedIds)
	{
		final BitArray numberBits = new BitArray(5120, 2);
		final BitArray indexBits = new BitArray(5120, 2);
		final ByteArray textBytes = new ByteArray(5120);

		PointData pointData = new PointData();
		pointData.ref = ref;

		packDoorRangeV2(doorRangesByWay, deletedIds, stdCache, pointData, indexBits, numberBits, textBytes);

		ByteArray dest = new ByteArray(5120);
		dest.writeBytes(pointData.points.toBytes());
		dest.writeBytes(indexBits.toBytes());
		dest.writeBytes(numberBits.toBytes());
		dest.writeBytes(textBytes.trim());
		return dest.trim();
	}

	/**
	 * Per way writes the shape points, the zero-range marker, the street count and, per street,
	 * its id in textBytes followed by three pattern buckets laid out by packDoorRanges.
	 */
	private static void packDoorRangeV2(Map<String, List<DoorRange>> doorRangesByWay, List<String> deletedIds,
										final	RegionStdCache										stdCache,
										PointData pointData, BitArray indexBits, BitArray numberBits, ByteArray textBytes)
	{
		indexBits.writeVInt(doorRangesByWay.keySet().size());
		wayIdCount.addAndGet(doorRangesByWay.size());
		for (String wayId : doorRangesByWay.keySet())
		{
			// The way's geometry is taken from its first range, so each way's list must hold at
			// least one range or get(0) throws.
			ShapePoints shapePoints = doorRangesByWay.get(wayId).get(0).getShapePoints();

			indexBits.writeVInt(shapePoints.size());
			for (GeoCode geoCode : shapePoints.getPoints())
			{
				writePoint(pointData, geoCode);
			}

			Map<String, List<DoorRange>> mapStreetNameId = new TreeMap<>();
			// Only one zero range is kept per way; if several are present the last one seen is
			// written.
			DoorRange zeroDoorRange = null;
			for (DoorRange doorRange : doorRangesByWay.get(wayId))
			{
				if (doorRange.isZero())
				{
					zeroDoorRange = doorRange;
				}
				else
				{
					addToMap(mapStreetNameId, doorRange.getStreetNameId(), doorRange);
				}
			}
			// Unlike packDoorRanges, this layout writes the zero marker before the streets and
			// does not write the way id.
			packZero(zeroDoorRange, indexBits);
			indexBits.writeVInt(mapStreetNameId.size());
			streetNameIdCount.addAndGet(mapStreetNameId.size());
			for (String streetNameId : mapStreetNameId.keySet())
			{
				textBytes.writeLong(Long.parseLong(streetNameId));

				Map<String, Map<Byte, List<DoorRange>>> numericDoorNumberPatterns = new TreeMap<>();
				Map<String, Map<Byte, List<DoorRange>>> numericAlphabeticDoorNumberPatterns = new TreeMap<>();
				Map<String, Map<Byte, List<DoorRange>>> alphabeticDoorNumberPatterns = new TreeMap<>();
				for (DoorRange doorRange : mapStreetNameId.get(streetNameId))
				{
					MatchedDoorNumber matchedDoorNumber = doorRange.isZero() ? null
							: stdCache.getStdDoorNumber(doorRange.getStart()).getMatchedDoorNumber();
					String doorNumberPattern = matchedDoorNumber == null ? "UN"
							: matchedDoorNumber.getPattern().getCode();

					// The key byte also decides grouping, so ranges differing only in road type,
					// side or parity land in separate lists.
					Byte roadTypeSideAndParity = packRoadTypeSideAndParity(Integer.parseInt(doorRange.getRoadType()),
							doorRange.getSide().ordinal(), doorRange.getParity().ordinal());

					if (DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(doorNumberPattern))
					{
						Map<Byte, List<DoorRange>> map = numericDoorNumberPatterns.get(doorNumberPattern);
						if (map == null)
						{
							map = new TreeMap<Byte, List<DoorRange>>();
							numericDoorNumberPatterns.put(doorNumberPattern, map);
						}
						addToMap(map, roadTypeSideAndParity, doorRange);
					}
					else
					{
						// Both start and end must be non-empty digit strings for the
						// numeric-alphabetic bucket, since its numbers are later read with
						// Integer.parseInt.
						if (StringUtils.isNotBlank(doorRange.getStart())
								&& StringUtils.isNumeric(doorRange.getStart())
								&& StringUtils.isNotBlank(doorRange.getEnd())
								&& StringUtils.isNumeric(doorRange.getEnd()))
						{
							Map<Byte, List<DoorRange>> map = numericAlphabeticDoorNumberPatterns.get(doorNumberPattern);
							if (map == null)
							{
								map = new TreeMap<Byte, List<DoorRange>>();
								numericAlphabeticDoorNumberPatterns.put(doorNumberPattern, map);
							}
							addToMap(map, roadTypeSideAndParity, doorRange);
						}
						else
						{
							Map<Byte, List<DoorRange>> map = alphabeticDoorNumberPatterns.get(doorNumberPattern);
							if (map == null)
							{
								map = new TreeMap<Byte, List<DoorRange>>();
								alphabeticDoorNumberPatterns.put(doorNumberPattern, map);
							}
							addToMap(map, roadTypeSideAndParity, doorRange);
						}
					}
				}

				// Only the third bucket stores start and end as text; the first two delta-code
				// them in numberBits.
				packDoorRanges(numericDoorNumberPatterns, shapePoints, numberBits, indexBits, textBytes, false,
						stdCache);
				packDoorRanges(numericAlphabeticDoorNumberPatterns, shapePoints, numberBits, indexBits, textBytes, false,
						stdCache);
				packDoorRanges(alphabeticDoorNumberPatterns, shapePoints, numberBits, indexBits, textBytes, true,
						stdCache);
			}
		}
	}

	/**
	 * Older layout: deleted ids come first, each way's id is written as a long to textBytes, and
	 * the zero marker follows the three buckets instead of preceding them.
	 */
	public static byte[] packDoorRanges(Map<String, List<DoorRange>> doorRangesByWay, final GeoCode ref,
										final RegionStdCache stdCache, final List<String> deletedIds)
	{
		final BitArray numberBits = new BitArray(5120, 2);
		final BitArray indexBits = new BitArray(5120, 2);
		final ByteArray textBytes = new ByteArray(5120);

		PointData pointData = new PointData();
		pointData.ref = ref;

		writeDeletedIds(deletedIds, indexBits);

		indexBits.writeVInt(doorRangesByWay.keySet().size());
		for (String wayId : doorRangesByWay.keySet())
		{
			ShapePoints shapePoints = doorRangesByWay.get(wayId).get(0).getShapePoints();

			textBytes.writeLong(Long.parseLong(wayId));

			indexBits.writeVInt(shapePoints.size());
			for (GeoCode geoCode : shapePoints.getPoints())
			{
				writePoint(pointData, geoCode);
			}

			Map<String, Map<Byte, List<DoorRange>>> numericDoorNumberPatterns = new TreeMap<>();
			Map<String, Map<Byte, List<DoorRange>>> numericAlphabeticDoorNumberPatterns = new TreeMap<>();
			Map<String, Map<Byte, List<DoorRange>>> alphabeticDoorNumberPatterns = new TreeMap<>();
			DoorRange zeroDoorRange = null;
			for (DoorRange doorRange : doorRangesByWay.get(wayId))
			{
				if (doorRange.isZero())
				{
					zeroDoorRange = doorRange;
					continue;
				}

				MatchedDoorNumber matchedDoorNumber = doorRange.isZero() ? null
						: stdCache.getStdDoorNumber(doorRange.getStart()).getMatchedDoorNumber();
				String doorNumberPattern = matchedDoorNumber == null ? "UN" : matchedDoorNumber.getPattern().getCode();

				Byte roadTypeSideAndParity = packRoadTypeSideAndParity(Integer.parseInt(doorRange.getRoadType()),
						doorRange.getSide().ordinal(), doorRange.getParity().ordinal());

				if (DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(doorNumberPattern))
				{
					Map<Byte, List<DoorRange>> map = numericDoorNumberPatterns.get(doorNumberPattern);
					if (map == null)
					{
						map = new TreeMap<Byte, List<DoorRange>>();
						numericDoorNumberPatterns.put(doorNumberPattern, map);
					}
					addToMap(map, roadTypeSideAndParity, doorRange);
				}
				else
				{
					if (StringUtils.isNotBlank(doorRange.getStart()) && StringUtils.isNumeric(doorRange.getStart())
							&& StringUtils.isNotBlank(doorRange.getEnd()) && StringUtils.isNumeric(doorRange.getEnd()))
					{
						Map<Byte, List<DoorRange>> map = numericAlphabeticDoorNumberPatterns.get(doorNumberPattern);
						if (map == null)
						{
							map = new TreeMap<Byte, List<DoorRange>>();
							numericAlphabeticDoorNumberPatterns.put(doorNumberPattern, map);
						}
						addToMap(map, roadTypeSideAndParity, doorRange);
					}
					else
					{
						Map<Byte, List<DoorRange>> map = alphabeticDoorNumberPatterns.get(doorNumberPattern);
						if (map == null)
						{
							map = new TreeMap<Byte, List<DoorRange>>();
							alphabeticDoorNumberPatterns.put(doorNumberPattern, map);
						}
						addToMap(map, roadTypeSideAndParity, doorRange);
					}
				}
			}

			packDoorRanges(numericDoorNumberPatterns, shapePoints, numberBits, indexBits, textBytes, false, stdCache);
			packDoorRanges(numericAlphabeticDoorNumberPatterns, shapePoints, numberBits, indexBits, textBytes, false,
					stdCache);
			packDoorRanges(alphabeticDoorNumberPatterns, shapePoints, numberBits, indexBits, textBytes, true, stdCache);
			packZero(zeroDoorRange, indexBits);
		}

		ByteArray dest = new ByteArray(5120);
		dest.writeBytes(pointData.points.toBytes());
		dest.writeBytes(indexBits.toBytes());
		dest.writeBytes(numberBits.toBytes());
		dest.writeBytes(textBytes.trim());
		return dest.trim();
	}

	/**
	 * Writes 0 when the way has no zero range, else 1 followed by its full road type, which is not
	 * limited to the four bits kept in the key byte.
	 */
	private static void packZero(DoorRange zeroDoorRange, BitArray indexBits)
	{
		if (zeroDoorRange == null)
		{
			indexBits.writeVInt(0);
		}
		else
		{
			indexBits.writeVInt(1);
			indexBits.writeVInt(Integer.parseInt(zeroDoorRange.getRoadType()));
		}
	}

	/**
	 * Writes pattern count, optional pattern code, key count, and per key the key byte, the range
	 * count and each range's numbers and two flags.
	 */
	private static void packDoorRanges(Map<String, Map<Byte, List<DoorRange>>> doorNumbers, ShapePoints points,
										BitArray numberBits, BitArray indexBits, ByteArray textBytes,
										boolean isAlphabetic, final RegionStdCache stdCache)
	{
		indexBits.writeVInt(doorNumbers.keySet().size());
		for (String doorNumberPattern : doorNumbers.keySet())
		{
			if ("UN".equals(doorNumberPattern))
			{
				indexBits.writeVInt(0);
			}
			else
			{
				if (!DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(doorNumberPattern))
				{
					indexBits.writeVInt(DoorNumberPattern.parseFromCode(doorNumberPattern).ordinal() + 1);
				}
			}
			indexBits.writeVInt(doorNumbers.get(doorNumberPattern).keySet().size());
			// Byte keys compare as signed values, so keys with road type 8 to 15 (high bit set)
			// are written before keys with road types 0 to 7.
			for (Byte roadTypeSideAndParity : doorNumbers.get(doorNumberPattern).keySet())
			{
				// Deltas restart at zero for each key, so each key's list can be decoded without
				// the previous one.
				int previous = 0;
				textBytes.writeByte(roadTypeSideAndParity);
				indexBits.writeVInt(doorNumbers.get(doorNumberPattern).get(roadTypeSideAndParity).size());
				// Ranges are sorted by start, then end; when both ranges are zero ranges with
				// equal ends, the tie is broken by shape start and end coordinates at 1e-5 degree
				// resolution.
				Collections.sort(doorNumbers.get(doorNumberPattern).get(roadTypeSideAndParity),
						new Comparator<DoorRange>()
						{
							@Override
							public int compare(DoorRange arg0, DoorRange arg1)
							{
								Door door0 = stdCache.getStdDoorNumber(arg0.getStart());
								Door door1 = stdCache.getStdDoorNumber(arg1.getStart());
								int result = DoorComparator.getComparator().compare(door0, door1);
								if (result == 0)
								{
									Door end0 = stdCache.getStdDoorNumber(arg0.getEnd());
									Door end1 = stdCache.getStdDoorNumber(arg1.getEnd());
									result = DoorComparator.getComparator().compare(end0, end1);
									if (result == 0 && arg0.isZero() && arg1.isZero())
									{
										result = (int) ((Math.round(arg0.getShapePoints().getStart().getLatitude()
												* 100000.0d)
												- Math.round(arg1.getShapePoints().getStart().getLatitude()
														* 100000.0d)));
										if (result == 0)
										{
											result = (int) ((Math.round(arg0.getShapePoints().getStart().getLongitude()
													* 100000.0d)
													- Math.round(arg1.getShapePoints().getStart().getLongitude()
															* 100000.0d)));
										}
										if (result == 0)
										{
											result = (int) ((Math.round(arg0.getShapePoints().getEnd().getLatitude()
													* 100000.0d)
													- Math.round(arg1.getShapePoints().getEnd().getLatitude()
															* 100000.0d)));
										}
										if (result == 0)
										{
											result = (int) ((Math.round(arg0.getShapePoints().getEnd().getLongitude()
													* 100000.0d)
													- Math.round(arg1.getShapePoints().getEnd().getLongitude()
															* 100000.0d)));
										}
									}
								}
								return result;
							}
						});
				for (DoorRange doorRange : doorNumbers.get(doorNumberPattern).get(roadTypeSideAndParity))
				{
					doorRangeCount.incrementAndGet();
					if (isAlphabetic)
					{
						textBytes.writeString(doorRange.getStart());
						textBytes.writeString(doorRange.getEnd());
					}
					else
					{
						// Bits 0-1 of the key hold the parity ordinal; masking the sign-extended
						// byte still yields only those two bits.
						Parity parity = Parity.values()[(roadTypeSideAndParity & 0x03)];
						int start = Integer.parseInt(doorRange.getStart());
						int end = Integer.parseInt(doorRange.getEnd());
						// Odd and even ranges step by two, so halving packs them tighter: odd
						// ranges 1-9 then 11-21 become 0-4 and 5-10 and are written as 0, 4, 1, 5.
						if (parity == Parity.O || parity == Parity.E)
						{
							start = start / 2;
							end = end / 2;
						}
						assert (start - previous) >= 0;
						assert (end - start) >= 0;
						numberBits.writeVInt(start - previous);
						numberBits.writeVInt(end - start);
						// The next start is measured from this end, so sorted, non-overlapping
						// ranges give non-negative deltas.
						previous = end;
					}
					// Flag is 1 when the range's own shape starts or ends somewhere other than the
					// way's shape, telling the reader this range's geometry differs from the
					// shared one.
					int zero = 0;
					if (!points.getStart().equals(doorRange.getShapePoints().getStart())
							|| !points.getEnd().equals(doorRange.getShapePoints().getEnd()))
					{
						zero = 1;
					}
					indexBits.writeVInt(zero);
					indexBits.writeVInt(doorRange.isActual() ? 1 : 0);
				}
			}
		}
	}

	/**
	 * Writes one coordinate as the difference from pointData.ref in 1e-5 degree units, then makes
	 * this point the new reference so consecutive points form a delta chain.
	 */
	private static void writePoint(PointData pointData, GeoCode geoPoint)
	{
		int lat0 = 0;
		int lon0 = 0;
		// For example a latitude of 52.00123 rounds to 5200123; against a reference of 52.00000
		// (5200000) the written value is 123.
		int lat1 = (int) (Math.round(geoPoint.getLatitude() * 100000.0d));
		int lon1 = (int) (Math.round(geoPoint.getLongitude() * 100000.0d));
		// With no reference the first point is written as its absolute scaled value.
		if (pointData.ref != null)
		{
			lat0 = (int) (Math.round(pointData.ref.getLatitude() * 100000.0d));
			lon0 = (int) (Math.round(pointData.ref.getLongitude() * 100000.0d));
		}
		// The differences can be negative, so they go through writeNVInt rather than the writeVInt
		// used for counts.
		pointData.points.writeNVInt(lat1 - lat0);
		pointData.points.writeNVInt(lon1 - lon0);
		pointData.ref = geoPoint;
	}

	// road type in the high nibble, side in bits 2-3, parity (capped at 3) in bits 0-1
	private static byte packRoadTypeSideAndParity(int roadType, int side, int parity)
	{
		// For road type 5, side 1 and parity 2 this gives 0x50 | 0x04 | 0x02 = 0x56; a parity
		// ordinal above 3 is stored as 3.
		return (byte) (((side & 0x03) << 2) | (parity > 3 ? 3 : parity & 0x03) & 0x0F | (roadType & 0x0F) << 4);
	}
}
